/*
 * Builds the RocketMQ producer and the push consumer as Spring beans that share one name server
 * address. Spring starts each when it is created and shuts it down with the context. The consumer
 * feeds both the business topic and the parallel topic into the MqMessageListener bean.
 */
package cn.com.gallania.proxy.biz.mq;

import cn.com.gallania.proxy.common.util.TopicUtil;

import org.apache.rocketmq.client.consumer.DefaultMQPushConsumer;
import org.apache.rocketmq.client.exception.MQClientException;
import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.apache.rocketmq.common.protocol.heartbeat.MessageModel;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * rocketmq 生产者与消费者
 */
@Configuration
public class RocketMqConfig {

	/**
	 * Read from rocketmq.namesrv-addr and set on both clients before they start.
	 */
	@Value("${rocketmq.namesrv-addr}")
	private String namesrvAddr;

	@Bean(initMethod = "start", destroyMethod = "shutdown")
	public DefaultMQProducer defaultMQProducer(@Value("${rocketmq.producer.group}") String group) {
		DefaultMQProducer producer = new DefaultMQProducer(group);
		producer.setNamesrvAddr(namesrvAddr);
		return producer;
	}

	/**
	 * Broadcasting: every node sees each business and parallel message, since the clients they
	 * name may be on any node.
	 */
	@Bean(initMethod = "start", destroyMethod = "shutdown")
	public DefaultMQPushConsumer defaultMQPushConsumer(@Value("${rocketmq.consumer.group}") String group,
			MqMessageListener bootRocketMqMessageListener) throws MQClientException {
		DefaultMQPushConsumer consumer = new DefaultMQPushConsumer(group);
		consumer.setNamesrvAddr(namesrvAddr);
		consumer.setMessageModel(MessageModel.BROADCASTING);
		// A "*" tag expression takes every message on the topic; the service topic is not
		// subscribed here.
		consumer.subscribe(TopicUtil.getBusinessTopic(), "*");
		consumer.subscribe(TopicUtil.getParallelTopic(), "*");
		// Registered before the start init method runs, since a push consumer refuses to start
		// without a listener.
		consumer.registerMessageListener(bootRocketMqMessageListener);
		return consumer;
	}
}

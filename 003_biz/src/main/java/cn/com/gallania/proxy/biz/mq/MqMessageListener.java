/*
 * Consumes RocketMQ message batches concurrently and sends each message to MqBodyProcess by topic.
 * Each body is decoded as UTF-8; business-topic messages go to processBusiness and parallel-topic
 * messages go to processParallel. Messages on any other topic are skipped. The batch is always
 * reported as CONSUME_SUCCESS.
 */
package cn.com.gallania.proxy.biz.mq;

import cn.com.gallania.proxy.common.util.TopicUtil;

import java.nio.charset.Charset;
import java.util.List;

import javax.annotation.Resource;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyContext;
import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyStatus;
import org.apache.rocketmq.client.consumer.listener.MessageListenerConcurrently;
import org.apache.rocketmq.common.message.MessageExt;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component("bootRocketMqMessageListener")
public class MqMessageListener implements MessageListenerConcurrently {

    private static final Logger LOGGER = LoggerFactory.getLogger(MqMessageListener.class);

    @Resource
    private MqBodyProcess mqBodyProcess;

    @Override
    public ConsumeConcurrentlyStatus consumeMessage(List<MessageExt> list, ConsumeConcurrentlyContext consumeConcurrentlyContext) {
        try{
            if(CollectionUtils.isEmpty(list)){
                return ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
            }

            // The try wraps the whole loop, so an exception from one message stops the rest of the
            // batch, and those remaining messages are still acknowledged.
            list.forEach(message -> {
                String topic = message.getTopic();
                String body = new String(message.getBody(), Charset.forName("utf-8"));

                // Topic names come from TopicUtil and are compared again for every message.
                if(StringUtils.equals(topic, TopicUtil.getBusinessTopic())){
                    // The Boolean results of processBusiness and processParallel are discarded,
                    // and logging happens only after processing returns.
                    mqBodyProcess.processBusiness(body);
                    LOGGER.info("[MQ] [Business] " + body);
                } else if(StringUtils.equals(topic, TopicUtil.getParallelTopic())){
                    mqBodyProcess.processParallel(body);
                    LOGGER.info("[MQ] [Parallel] " + body);
                }
            });

        } catch (Exception e) {
            LOGGER.error("message consume error msg={}",e);
        }
        // Success is returned even after an exception, so the broker does not redeliver failed
        // messages.
        return ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
    }

}

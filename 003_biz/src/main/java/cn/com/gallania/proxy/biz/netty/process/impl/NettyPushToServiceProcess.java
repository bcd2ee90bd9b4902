/*
 * Publishes a message a client sends toward the service side through the RocketMQ producer. It
 * uses the service topic and sends the raw frame text as the UTF-8 body, and no copy is kept here.
 */
package cn.com.gallania.proxy.biz.netty.process.impl;

import cn.com.gallania.proxy.api.enums.RequestCodeEnums;
import cn.com.gallania.proxy.api.protocol.KeepAliveProtocolHead;
import cn.com.gallania.proxy.biz.netty.process.NettyProcess;
import cn.com.gallania.proxy.biz.netty.process.NettyProcessDecider;
import cn.com.gallania.proxy.common.util.TopicUtil;

import io.netty.channel.Channel;

import java.nio.charset.Charset;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.apache.rocketmq.common.message.Message;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 用户主动发消息 回调服务平台
 */
@Component
public class NettyPushToServiceProcess implements NettyProcess {
	private static final Logger LOGGER = LoggerFactory.getLogger(NettyPushToServiceProcess.class);

	@Resource
	private DefaultMQProducer defaultMQProducer;

	@PostConstruct
	public void init() {
		NettyProcessDecider.registActionProcess(RequestCodeEnums.TO_SERVICE, this);
	}

	@Override
	public Boolean process(KeepAliveProtocolHead head, Channel channel, String message) {

		//用户主动向服务平台发信息,不缓存消息.
		Message msg = new Message(TopicUtil.getServiceTopic(), // topic
				TopicUtil.getServiceTopic(), // tag
				message.getBytes(Charset.forName("utf-8"))); // body
		// 上报消息
		try {
			// Any send exception is logged and returned as false. The WebSocket handler ignores
			// that result, so the client gets no failure reply.
			defaultMQProducer.send(msg);
		} catch (Exception e) {
			LOGGER.error("send MQ Parallel error msg={}", e);
			return Boolean.FALSE;
		}
		return Boolean.TRUE;
	}
}

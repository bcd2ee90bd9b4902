/*
 * Forwards a client message to the service side through RocketMQ, registered as the processor for
 * the TO_SERVICE code.
 */
package cn.com.gallania.proxy.biz.engine.impl;

import cn.com.gallania.proxy.api.enums.RequestCodeEnums;
import cn.com.gallania.proxy.api.protocol.KeepAliveProtocolHead;
import cn.com.gallania.proxy.biz.engine.ActionProcess;
import cn.com.gallania.proxy.biz.engine.ActionProcessDecider;
import cn.com.gallania.proxy.common.util.TopicUtil;

import java.nio.charset.Charset;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import org.apache.mina.core.session.IoSession;
import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.apache.rocketmq.common.message.Message;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class PushToServiceProcess implements ActionProcess {

	private static final Logger LOGGER = LoggerFactory.getLogger(PushToServiceProcess.class);


	@Resource
	private DefaultMQProducer defaultMQProducer;


	@PostConstruct
	public void init(){
		ActionProcessDecider.registActionProcess(RequestCodeEnums.TO_SERVICE,this);
	}

	@Override
	public Boolean process(KeepAliveProtocolHead protocol, IoSession session, Object message) {
		// The message's text is sent as UTF-8 bytes, with the service topic used as both topic and
		// tag, so consumers filtering on that tag receive it.
		Message msg = new Message(TopicUtil.getServiceTopic(), TopicUtil.getServiceTopic(), message.toString().getBytes(Charset.forName("utf-8")));
		try {
			// The send is synchronous; any exception is logged and turned into FALSE, so the
			// caller learns delivery failed instead of seeing the exception.
			defaultMQProducer.send(msg);
		} catch (Exception e) {
			LOGGER.error("send MQ Parallel error msg={}", e);
			return Boolean.FALSE;
		}
		return Boolean.TRUE;
	}
}

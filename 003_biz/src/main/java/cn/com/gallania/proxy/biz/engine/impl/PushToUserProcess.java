/*
 * Delivers a message addressed to a machine or user: it first looks for the target's session on
 * this node and writes straight to it if found, otherwise it falls back to msgProcess for users
 * and then to a RocketMQ topic.
 */
package cn.com.gallania.proxy.biz.engine.impl;

import cn.com.gallania.proxy.api.enums.RequestCodeEnums;
import cn.com.gallania.proxy.api.enums.SessionTypeEnums;
import cn.com.gallania.proxy.api.protocol.KeepAliveProtocolHead;
import cn.com.gallania.proxy.biz.engine.ActionProcess;
import cn.com.gallania.proxy.biz.engine.ActionProcessDecider;
import cn.com.gallania.proxy.biz.mina.SessionManager;
import cn.com.gallania.proxy.biz.netty.MsgProcess;
import cn.com.gallania.proxy.common.util.TopicUtil;

import java.nio.charset.Charset;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import org.apache.mina.core.session.IoSession;
import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.apache.rocketmq.common.message.Message;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PushToUserProcess implements ActionProcess {

	private static final Logger LOGGER = LoggerFactory.getLogger(PushToUserProcess.class);

	private static SessionManager sessionManager = SessionManager.getInstance();

	@Resource
	private DefaultMQProducer defaultMQProducer;

	@Autowired
	private MsgProcess msgProcess;

	@PostConstruct
	public void init(){
		ActionProcessDecider.registActionProcess(RequestCodeEnums.TO_MACHINE,this);
		ActionProcessDecider.registActionProcess(RequestCodeEnums.TO_USER,this);
	}

	@Override
	public Boolean process(KeepAliveProtocolHead protocol, IoSession session, Object message) {

		Integer act = protocol.getAct();
		String to = protocol.getTo();
		// The request code gives the session type and the head's to field gives the client id, the
		// same pair CreateMachineSessionProcess used when it stored the session.
		SessionTypeEnums sessionTypeEnums = SessionTypeEnums.getByRequestCode(act);

		IoSession ioSession =  sessionManager.get(sessionTypeEnums.getCode(),to);

		if(null == ioSession){

			// Only the USER type tries msgProcess.wsProcess; when that reports false, or for any
			// other type, the message goes on to the parallel topic.
			if(sessionTypeEnums.getCode() == SessionTypeEnums.USER.getCode()){
				boolean ret = msgProcess.wsProcess(to,message.toString());
				if(ret){
					return Boolean.TRUE;
				}
			}

			// Published on the parallel topic as UTF-8 text, with the topic as tag, for consumers
			// elsewhere to deliver; only a failed send returns FALSE.
			Message msg = new Message(TopicUtil.getParallelTopic(), TopicUtil.getParallelTopic(), message.toString().getBytes(Charset.forName("utf-8")));
			try {
				defaultMQProducer.send(msg);
			} catch (Exception e) {
				LOGGER.error("send MQ Parallel error msg={}", e);
				return Boolean.FALSE;
			}
		}else{
			ioSession.write(message);
		}

		return Boolean.TRUE;
	}
}

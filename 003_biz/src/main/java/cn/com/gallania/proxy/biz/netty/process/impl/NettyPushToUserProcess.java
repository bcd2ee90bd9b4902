/*
 * Delivers a message to the client named in the head's to field, and is registered for the
 * to-machine and to-user acts. It tries local connections first: a Mina session of the type chosen
 * by the act, then a WebSocket channel in the group. Otherwise it publishes the raw text to the
 * parallel topic for a node that holds the connection.
 */
package cn.com.gallania.proxy.biz.netty.process.impl;

import cn.com.gallania.proxy.api.enums.RequestCodeEnums;
import cn.com.gallania.proxy.api.protocol.KeepAliveProtocolHead;
import cn.com.gallania.proxy.biz.mina.SessionManager;
import cn.com.gallania.proxy.biz.netty.channel.NettyChannel;
import cn.com.gallania.proxy.biz.netty.group.WChannelGroup;
import cn.com.gallania.proxy.biz.netty.process.NettyProcess;
import cn.com.gallania.proxy.biz.netty.process.NettyProcessDecider;
import cn.com.gallania.proxy.common.util.TopicUtil;

import io.netty.channel.Channel;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;

import java.nio.charset.Charset;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import org.apache.mina.core.session.IoSession;
import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.apache.rocketmq.common.message.Message;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class NettyPushToUserProcess implements NettyProcess {
	private static final Logger LOGGER = LoggerFactory.getLogger(NettyPushToUserProcess.class);

	private static WChannelGroup wChannelGroup = WChannelGroup.getInstance();

	private static SessionManager sessionManager = SessionManager.getInstance();

	@Resource
	private DefaultMQProducer defaultMQProducer;

	@PostConstruct
	public void init() {
		NettyProcessDecider.registActionProcess(RequestCodeEnums.TO_MACHINE, this);
		NettyProcessDecider.registActionProcess(RequestCodeEnums.TO_USER, this);
	}

	@Override
	public Boolean process(KeepAliveProtocolHead head, Channel channel, String message) {
		String to = head.getTo();
		Integer act = head.getAct();
		// 客户端连接网关是mina 消息来源也是netty
		Map<String, IoSession> sessionMap = sessionManager.getSessionByType(act);
		if (null != sessionMap && !sessionMap.isEmpty()) {
			IoSession session = sessionMap.get(to);
			if (null != session) {
				session.write(message);
				return Boolean.TRUE;
			}
		}
		// 客户端连接网关是websocket 消息来源也是websocket
		Map<String, NettyChannel> channelMap = wChannelGroup.getUserChannel();
		// A local WebSocket channel gets the text as a frame, and true is returned without waiting
		// for the write to finish.
		if (null != channelMap && !channelMap.isEmpty() && null != channelMap.get(to)) {
			NettyChannel nettyChannel = channelMap.get(to);
			nettyChannel.write(new TextWebSocketFrame(message));
		}else{
			// 不在本台机器上 扔mq
			Message msg = new Message(TopicUtil.getParallelTopic(), // topic
					TopicUtil.getParallelTopic(), // tag
					message.getBytes(Charset.forName("utf-8"))); // body
			try {
				 defaultMQProducer.send(msg);
			} catch (Exception e) {
				// A failed publish returns false, while a local write always returns true.
				LOGGER.error("send MQ Parallel error msg={}",e);
				return Boolean.FALSE;
			}
		}
		return Boolean.TRUE;
	}
}

/*
 * Handles the three create acts. It registers the sending connection in the channel group under
 * the head's from id, then replies with the original message plus a success body.
 */
package cn.com.gallania.proxy.biz.netty.process.impl;

import cn.com.gallania.proxy.api.constant.Constants;
import cn.com.gallania.proxy.api.enums.RequestCodeEnums;
import cn.com.gallania.proxy.api.protocol.KeepAliveProtocolHead;
import cn.com.gallania.proxy.biz.netty.channel.NettyChannel;
import cn.com.gallania.proxy.biz.netty.group.WChannelGroup;
import cn.com.gallania.proxy.biz.netty.process.NettyProcess;
import cn.com.gallania.proxy.biz.netty.process.NettyProcessDecider;

import com.alibaba.fastjson.JSONObject;

import io.netty.channel.Channel;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 注册 netty channel
 */
@Component
public class CreateNettyChannelProcess implements NettyProcess {

	private static final Logger LOGGER = LoggerFactory.getLogger(CreateNettyChannelProcess.class);
	private static WChannelGroup wChannelGroup = WChannelGroup.getInstance();

	/**
	 * Runs after Spring builds the bean and registers this instance under each create act, so the
	 * handler's lookup finds it.
	 */
	@PostConstruct
	public void init() {
		NettyProcessDecider.registActionProcess(RequestCodeEnums.CREATE_MACHINE, this);
		NettyProcessDecider.registActionProcess(RequestCodeEnums.CREATE_USER, this);
		NettyProcessDecider.registActionProcess(RequestCodeEnums.CREATE_SERVICE, this);
	}

	public Boolean process(KeepAliveProtocolHead head, Channel channel, String message) {
		String id =  head.getFrom();
		Integer act = head.getAct();
		NettyChannel nettyChannel = NettyChannel.attachChannel(channel);
		// The result of add is ignored. A second create on the same channel still gets a success
		// reply, even though the channel keeps its first id.
		wChannelGroup.add(id, nettyChannel);
		JSONObject body = new JSONObject();
		body.put("resp",Constants.ResponseCode.CREATE_SUCCESS);
		// The reply is the request JSON with body set to the create-success resp. This overwrites
		// any body the client sent.
		JSONObject mesJson = JSONObject.parseObject(message);
		mesJson.put("body",body);
		nettyChannel.write(new TextWebSocketFrame(mesJson.toJSONString()));
		LOGGER.info("netty----register channel success clientId={} requestCode={} pushStr={}", id,act,message);
		return Boolean.TRUE;
	}

}

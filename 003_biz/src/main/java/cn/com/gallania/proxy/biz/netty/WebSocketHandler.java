/*
 * Handles inbound WebSocket text frames. Each frame is parsed as JSON and its "head" field is read
 * into a protocol head, whose act code chooses the path. Heartbeats are answered at once. Other
 * frames must pass a token check, and then the act is mapped to a request enum and from that to a
 * registered processor, which gets the head, the channel and the raw text. Frames that fail a step
 * are dropped without reply, except create requests that fail the sign check, which get an error
 * body. I/O and decoder exceptions close the channel.
 */
package cn.com.gallania.proxy.biz.netty;

import cn.com.gallania.proxy.api.constant.Constants;
import cn.com.gallania.proxy.api.enums.RequestCodeEnums;
import cn.com.gallania.proxy.api.protocol.KeepAliveProtocolHead;
import cn.com.gallania.proxy.biz.netty.channel.NettyChannel;
import cn.com.gallania.proxy.biz.netty.process.NettyProcess;
import cn.com.gallania.proxy.biz.netty.process.NettyProcessDecider;
import cn.com.gallania.proxy.common.util.SignUtil;
import cn.com.gallania.proxy.common.util.StackTraceUtil;

import com.alibaba.fastjson.JSONObject;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
@ChannelHandler.Sharable
public class WebSocketHandler extends SimpleChannelInboundHandler<TextWebSocketFrame> {

	private static final Logger LOGGER = LoggerFactory.getLogger(WebSocketHandler.class);

	private NettyProcessDecider nettyProcessDecider;

	public WebSocketHandler(NettyProcessDecider nettyProcessDecider) {
		this.nettyProcessDecider = nettyProcessDecider;
	}

    @Override
	public void channelActive(ChannelHandlerContext ctx) {
		// Calls attachChannel as soon as the connection is active. CreateNettyChannelProcess and
		// the group's close listener later call it again for the same Netty channel.
		NettyChannel.attachChannel(ctx.channel());
	}

	@Override
	protected void channelRead0(ChannelHandlerContext ctx, TextWebSocketFrame frame) throws Exception {
		String message = frame.text();
		JSONObject jsonObject = JSONObject.parseObject(message);
		String headStr = jsonObject.getString("head");
		// A parse that throws goes to exceptionCaught. If the head parses to null, the frame is
		// dropped with no reply.
		KeepAliveProtocolHead keepAliveProtocol = JSONObject.parseObject(headStr, KeepAliveProtocolHead.class);
		// 解析失败 忽略
		if(null == keepAliveProtocol){
			return;
		}
		//心跳检测
		int act = keepAliveProtocol.getAct();
		// Heartbeats skip the sign check. The reply head carries only the act, as
		// {"head":{"act":<heart check code>}}, and nothing else from the request is echoed.
		if(act == RequestCodeEnums.HEART_CHECK.getCode()){
			JSONObject protocol = new JSONObject();
			JSONObject protocolHead = new JSONObject();
			protocolHead.put("act",RequestCodeEnums.HEART_CHECK.getCode());
			protocol.put("head",protocolHead);
			ctx.channel().writeAndFlush(new TextWebSocketFrame(protocol.toJSONString()));
			return;
		}
		// 签名校验是否通过
		String from = keepAliveProtocol.getFrom();
		if (!SignUtil.checkToken(keepAliveProtocol)) {
			LOGGER.info("[webSocket] [channelRead0] clientId:" + from + " " + message + " sign fail");
			// On a sign failure, only the three create acts get a reply. That reply is the
			// original JSON with a body whose resp is the create-error code. All other acts are
			// dropped silently.
			if(act == RequestCodeEnums.CREATE_SERVICE.getCode() ||
					act == RequestCodeEnums.CREATE_MACHINE.getCode() ||
						act == RequestCodeEnums.CREATE_USER.getCode()){
				JSONObject body = new JSONObject();
				body.put("resp",Constants.ResponseCode.CREATE_ERROR);
				jsonObject.put("body",body);
				ctx.channel().writeAndFlush(new TextWebSocketFrame(jsonObject.toJSONString()));
			}
			return;
		}
		//找行为处理
		RequestCodeEnums actionEnum = RequestCodeEnums.getByCode(act);
		// An act with no enum value is dropped. So is an enum with no processor registered through
		// NettyProcessDecider.
		if(null == actionEnum){
			 //当前无处理方式存在,或者实现类注册时已经失败
			return;
		}
		//处理逻辑
		NettyProcess nettyProcess = nettyProcessDecider.decideActionProcess(actionEnum);
		if(null == nettyProcess){
			return;
		}
		LOGGER.info("[webSocket] [channelRead0] clientId:" + from + " " + message);
		// The processor's Boolean result is not used here. The raw message text is passed so
		// processors can forward it unchanged or parse it again.
		nettyProcess.process(keepAliveProtocol,ctx.channel(),message);
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
    	Channel ch = ctx.channel();
		// IOException and DecoderException close the channel, which fires the group's close
		// listener. Any other exception, such as a fastjson parse error thrown in channelRead0, is
		// only logged, and the connection stays open.
		if (cause instanceof IOException) {
			LOGGER.error("An I/O exception was caught: {}, force to close channel: {}.", StackTraceUtil.stackTrace(cause), ch);
			ch.close();
		} else if (cause instanceof DecoderException) {
			LOGGER.error("Decoder exception was caught: {}, force to close channel: {}.", StackTraceUtil.stackTrace(cause), ch);
			ch.close();
		} else {
			LOGGER.error("Unexpected exception was caught: {}, channel: {}.", StackTraceUtil.stackTrace(cause), ch);
		}
	}
}

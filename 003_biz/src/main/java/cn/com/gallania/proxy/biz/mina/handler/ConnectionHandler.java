/*
 * Handles the JSON text messages of MINA client sessions. Each message carries a "head" object
 * that is read into a KeepAliveProtocolHead. Heartbeats are answered at once, other messages must
 * pass SignUtil.checkToken, and the head's act code is then mapped to a RequestCodeEnums value and
 * handed to the ActionProcess that ActionProcessDecider chooses. Closing, reader idleness and
 * IOExceptions remove the session from the shared SessionManager singleton, and MqBodyProcess
 * looks up sessions in that same registry.
 */
package cn.com.gallania.proxy.biz.mina.handler;

import cn.com.gallania.proxy.api.constant.Constants;
import cn.com.gallania.proxy.api.enums.RequestCodeEnums;
import cn.com.gallania.proxy.api.protocol.KeepAliveProtocolHead;
import cn.com.gallania.proxy.biz.engine.ActionProcess;
import cn.com.gallania.proxy.biz.engine.ActionProcessDecider;
import cn.com.gallania.proxy.biz.mina.SessionManager;
import cn.com.gallania.proxy.common.util.SignUtil;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;

import javax.annotation.Resource;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * mina连接消息处理
 *
 */
@Service
public class ConnectionHandler extends IoHandlerAdapter {

	private static final Logger LOGGER = LoggerFactory.getLogger(ConnectionHandler.class);

	/**
	 * Process-wide registry shared with MqBodyProcess, so removing a session here also stops MQ
	 * pushes to that client.
	 */
	private SessionManager sessionManager = SessionManager.getInstance();

	@Resource
	private ActionProcessDecider actionProcessDecider;

	public void sessionClosed(final IoSession session) throws Exception {
		if (session == null) {
			return;
		}
		// Unregistering here means MQ pushes no longer look up this closed session.
		sessionManager.remove(session);

		LOGGER.error("[socket] [sessionClosed] sessionId:" + session.getId() + " clientId:"
				+ session.getAttribute(SessionManager.CLIENT_ID));

	}

	public void messageReceived(final IoSession session, final Object message) throws Exception {

		if (null == message) {
			return;
		}
		// json to object
		String messageStr = String.valueOf(message);
		JSONObject jsonObject = JSONObject.parseObject(messageStr);
		String headStr = jsonObject.getString("head");
		KeepAliveProtocolHead keepAliveProtocol = JSONObject.parseObject(headStr, KeepAliveProtocolHead.class);

		// When no head object is obtained, the message is dropped without any reply.
		if (null == keepAliveProtocol) {
			return;
		}
		int act = keepAliveProtocol.getAct();
		// Heartbeats are answered before the token check and before CLIENT_ID is set, so a client
		// that only sends heartbeats is never tagged. The reply is {"head":{"act":<HEART_CHECK
		// code>}}.
		if (act == RequestCodeEnums.HEART_CHECK.getCode()) {
			JSONObject protocol = new JSONObject();
			JSONObject protocolHead = new JSONObject();
			protocolHead.put("act", RequestCodeEnums.HEART_CHECK.getCode());
			protocol.put("head", protocolHead);
			session.write(protocol.toJSONString());
			return;
		}
		String from = keepAliveProtocol.getFrom();
		// CLIENT_ID is stored before the token check, so even a message whose sign fails tags the
		// session, and later log lines read this attribute.
		session.setAttribute(SessionManager.CLIENT_ID, from);
		if (!SignUtil.checkToken(keepAliveProtocol)) {
			LOGGER.info("[socket] [messageReceived] sessionId:" + session.getId() + " clientId:" + from + " "
					+ messageStr + " sign fail");
			// Only the three create acts get a failure reply: the original JSON is echoed back
			// with its body replaced by {"resp": CREATE_ERROR}. Any other act that fails the sign
			// check gets no reply.
			if (act == RequestCodeEnums.CREATE_SERVICE.getCode() || act == RequestCodeEnums.CREATE_MACHINE.getCode()
					|| act == RequestCodeEnums.CREATE_USER.getCode()) {
				JSONObject body = new JSONObject();
				body.put("resp", Constants.ResponseCode.CREATE_ERROR);
				jsonObject.put("body", body);
				session.write(jsonObject.toJSONString());

			}
			return;
		}

		// An act with no enum value, or one with no registered processor, is dropped silently.
		RequestCodeEnums actionEnum = RequestCodeEnums.getByCode(act);
		if (null == actionEnum) {
			return;
		}

		ActionProcess actionProcess = actionProcessDecider.decideActionProcess(actionEnum);
		if (null == actionProcess) {
			return;
		}

		LOGGER.info("[socket] [messageReceived] sessionId:" + session.getId() + " clientId:" + from + " "
				+ messageStr + "]");
		// The raw message is passed along with the parsed head, so the processor can read the body
		// itself.
		actionProcess.process(keepAliveProtocol, session, message);

	}

	public void sessionIdle(IoSession session, IdleStatus status) {
		LOGGER.error("[socket] [sessionIdle] sessionId:" + session.getId() + " clientId:" + session.getAttribute(SessionManager.CLIENT_ID)
				+ " idleStatus:" + status);
		// Only READER_IDLE unregisters the session; WRITER_IDLE and BOTH_IDLE are only logged.
		if (status == IdleStatus.READER_IDLE) {
			try {
				sessionManager.remove(session);
			} catch (Exception e) {
				LOGGER.error("close session error msg={}", e);
			}
		}
	}

	public void exceptionCaught(IoSession session, Throwable cause) {

		LOGGER.error("[socket] [exceptionCaught] sessionId:" + session.getId() + " clientId:" + session.getAttribute(SessionManager.CLIENT_ID));

		// Only IOExceptions unregister the session; any other Throwable is logged and the session
		// stays registered.
		if (cause instanceof IOException) {
			sessionManager.remove(session);
		}

	}

}

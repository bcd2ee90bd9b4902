/*
 * Handles the three session-creation request codes: it stores the caller's session in
 * SessionManager under its sender id and session type, then answers the caller with its own
 * request carrying a success body.
 */
package cn.com.gallania.proxy.biz.engine.impl;

import cn.com.gallania.proxy.api.constant.Constants;
import cn.com.gallania.proxy.api.enums.RequestCodeEnums;
import cn.com.gallania.proxy.api.enums.SessionTypeEnums;
import cn.com.gallania.proxy.api.protocol.KeepAliveProtocolHead;
import cn.com.gallania.proxy.biz.engine.ActionProcess;
import cn.com.gallania.proxy.biz.engine.ActionProcessDecider;
import cn.com.gallania.proxy.biz.mina.SessionManager;

import com.alibaba.fastjson.JSONObject;

import javax.annotation.PostConstruct;

import org.apache.mina.core.session.IoSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class CreateMachineSessionProcess implements ActionProcess {

	private static final Logger LOGGER = LoggerFactory.getLogger(CreateMachineSessionProcess.class);

	private static SessionManager sessionManager = SessionManager.getInstance();

	@PostConstruct
	public void init(){
		ActionProcessDecider.registActionProcess(RequestCodeEnums.CREATE_MACHINE,this);
		ActionProcessDecider.registActionProcess(RequestCodeEnums.CREATE_USER,this);
		ActionProcessDecider.registActionProcess(RequestCodeEnums.CREATE_SERVICE,this);
	}

	@Override
	public Boolean process(KeepAliveProtocolHead protocol, IoSession session, Object message) {

		String from = protocol.getFrom();
		int act = protocol.getAct();

		// The request code selects the session type, which keys the outer map in SessionManager; a
		// later add with the same type and sender id replaces the stored session.
		SessionTypeEnums sessionTypeEnums = SessionTypeEnums.getByRequestCode(act);

		sessionManager.add(sessionTypeEnums.getCode(),from,session);

		JSONObject body = new JSONObject();
		body.put("resp",Constants.ResponseCode.CREATE_SUCCESS);

		// The reply reuses the incoming message, so it must be JSON object text; its body field is
		// overwritten with a resp of CREATE_SUCCESS and every other field is echoed back
		// unchanged.
		JSONObject mesJson = JSONObject.parseObject(String.valueOf(message));
		mesJson.put("body",body);
		session.write(mesJson.toJSONString());

		return Boolean.TRUE;
	}
}

/*
 * Tests that SignUtil.checkToken accepts a keep-alive head only when its sign is a token made for
 * its own sender. token sets the login key on SecureTool before encrypting a JSON body, and head
 * pairs a sender with a sign.
 */
package cn.com.gallania.proxy.common.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.com.gallania.proxy.api.protocol.KeepAliveProtocolHead;
import cn.com.gallania.proxy.api.util.SecureTool;

import org.junit.jupiter.api.Test;

public class SignUtilTest {

	/**
	 * The login key the server holds in biz.mina.SecureTool.
	 */
	public static final String SERVER_LOGIN_KEY = "LOGIN_KEY_PLACEHOLDER";

	public static String token(String clientId) {
		SecureTool.setLoginKey(SERVER_LOGIN_KEY);
		// The body holds the clientId and the current time in milliseconds, and the clientId is
		// inserted without escaping.
		return SecureTool.encryptToken("{\"clientId\":\"" + clientId + "\",\"timeStamp\":" + System.currentTimeMillis() + "}");
	}

	static KeepAliveProtocolHead head(String from, String sign) {
		KeepAliveProtocolHead head = new KeepAliveProtocolHead();
		head.setFrom(from);
		head.setSign(sign);
		return head;
	}

	@Test
	void acceptsOnlyATokenMadeForTheSender() {
		assertTrue(SignUtil.checkToken(head("m1", token("m1"))));
		// These cases are rejected: a token made for another client, a sign that is no token, and
		// a null sign.
		assertFalse(SignUtil.checkToken(head("m1", token("m2"))));
		assertFalse(SignUtil.checkToken(head("m1", "garbage")));
		assertFalse(SignUtil.checkToken(head("m1", null)));
	}
}

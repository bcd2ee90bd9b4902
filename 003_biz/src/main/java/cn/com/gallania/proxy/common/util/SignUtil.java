package cn.com.gallania.proxy.common.util;

import cn.com.gallania.proxy.api.constant.Constants;
import cn.com.gallania.proxy.api.protocol.KeepAliveProtocolHead;
import cn.com.gallania.proxy.biz.mina.SecureTool;

import com.alibaba.fastjson.JSONObject;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 签名校验
 */
public class SignUtil {

	private static final Logger LOGGER = LoggerFactory.getLogger(SignUtil.class);

	private SignUtil() {
	}

	/**
	 * The sign is the token {"clientId":..,"timeStamp":..} encrypted under the login key; it passes
	 * only when its clientId is the head's from. A missing or undecryptable sign fails.
	 */
	public static boolean checkToken(KeepAliveProtocolHead head) {
		if (null == head || StringUtils.isBlank(head.getSign())) {
			return false;
		}
		try {
			JSONObject token = JSONObject.parseObject(SecureTool.decryptToken(head.getSign()));
			return null != token && StringUtils.equals(token.getString(Constants.TokenConstant.CLIENT_ID), head.getFrom());
		} catch (Exception e) {
			LOGGER.info("checkToken fail from={} msg={}", head.getFrom(), e.getMessage());
			return false;
		}
	}
}

/*
 * Encrypts and decrypts token strings with Blowfish under one static key that both methods share;
 * setLoginKey replaces that key for every later call in the process.
 */
package cn.com.gallania.proxy.biz.mina;

import cn.com.duiba.wolf.utils.BlowfishUtils;

public class SecureTool {
	/**
	 * 服务端与登录请求方商定的解密密钥
	 */
	private static String loginKey = "LOGIN_KEY_PLACEHOLDER";

	/**
	 * 禁止实例化
	 */
	private SecureTool() {

	}

	/**
	 * decryptToken.
	 *
	 * @param data
	 * @return
	 */
	public static String decryptToken(String data) {
		return BlowfishUtils.decryptBlowfish(data, loginKey);
	}

	public static String encryptToken(String data) {
		return BlowfishUtils.encryptBlowfish(data, loginKey);
	}

	/**
	 * setLoginKey.
	 *
	 * @param loginKey
	 */
	public static void setLoginKey(String loginKey) {
		SecureTool.loginKey = loginKey;
	}
}

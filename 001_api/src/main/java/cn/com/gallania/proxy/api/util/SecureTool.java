/*
 * Encrypts and decrypts token strings with Blowfish under one static key that setLoginKey sets for
 * all later calls.
 */
package cn.com.gallania.proxy.api.util;

import cn.com.duiba.wolf.utils.BlowfishUtils;

public class SecureTool {
    private SecureTool() {
    }

    private static String loginKey;

    public static String decryptToken(String data) {
        return BlowfishUtils.decryptBlowfish(data, loginKey);
    }

    public static String encryptToken(String data) {
        return BlowfishUtils.encryptBlowfish(data, loginKey);
    }

    /**
     * Replaces the shared key for every caller, so tokens made under an earlier key are then
     * decrypted with this one.
     */
    public static void setLoginKey(String loginKey) {
        SecureTool.loginKey = loginKey;
    }
}

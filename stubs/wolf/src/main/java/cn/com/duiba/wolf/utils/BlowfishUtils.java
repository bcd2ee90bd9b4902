/*
 * Stand-in for the maker's wolf library, which no package registry serves. It holds only the two
 * members this project calls: real Blowfish from the JDK's cipher, Base64 text outside.
 */
package cn.com.duiba.wolf.utils;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class BlowfishUtils {

    private BlowfishUtils() {
    }

    /**
     * Encrypts the UTF-8 bytes of data under key and returns them as Base64 text.
     */
    public static String encryptBlowfish(String data, String key) {
        byte[] out = crypt(Cipher.ENCRYPT_MODE, data.getBytes(StandardCharsets.UTF_8), key);
        return Base64.getEncoder().encodeToString(out);
    }

    /**
     * Reverses encryptBlowfish; throws IllegalArgumentException when data is no token made under key.
     */
    public static String decryptBlowfish(String data, String key) {
        byte[] out = crypt(Cipher.DECRYPT_MODE, Base64.getDecoder().decode(data), key);
        return new String(out, StandardCharsets.UTF_8);
    }

    private static byte[] crypt(int mode, byte[] data, String key) {
        try {
            Cipher cipher = Cipher.getInstance("Blowfish/ECB/PKCS5Padding");
            cipher.init(mode, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "Blowfish"));
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new IllegalArgumentException("blowfish failed", e);
        }
    }
}

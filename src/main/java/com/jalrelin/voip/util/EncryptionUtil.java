package com.jalrelin.voip.util;

import java.io.UnsupportedEncodingException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import sunlabs.brazil.util.Base64;

public final class EncryptionUtil {
    private EncryptionUtil() {
    }

    public static byte[] decryptAES(byte[] encryptedData, String key) throws Exception {
        SecretKeySpec secret = new SecretKeySpec(getKeyBytes(key, 16), "AES");
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, secret);
        return cipher.doFinal(encryptedData);
    }

    public static byte[] encryptAES(byte[] data, String key) throws Exception {
        SecretKeySpec secret = new SecretKeySpec(getKeyBytes(key, 16), "AES");
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, secret);
        return cipher.doFinal(data);
    }

    public static String encryptDES(String message, String key) throws Exception {
        SecretKeySpec secret = new SecretKeySpec(getKeyBytes(key, 8), "DES");
        Cipher ecipher = Cipher.getInstance("DES");
        ecipher.init(Cipher.ENCRYPT_MODE, secret);
        byte[] utf8 = message.getBytes("UTF-8");
        byte[] enc = ecipher.doFinal(utf8);
        return Base64.encode(enc);
    }

    public static String decryptDES(String encryptedMessage, String key) throws Exception {
        SecretKeySpec secret = new SecretKeySpec(getKeyBytes(key, 8), "DES");
        Cipher dcipher = Cipher.getInstance("DES");
        dcipher.init(Cipher.DECRYPT_MODE, secret);
        byte[] dec = Base64.decode(encryptedMessage);
        byte[] utf8 = dcipher.doFinal(dec);
        return new String(utf8, "UTF-8");
    }

    /**
     * Returns a key of the requested length, generated from the input text; if
     * the input key is too long, it will be truncated, while if it is too
     * short, bytes derived from the preceding ones will be appended.
     *
     * @param key
     * @param byteLength
     * @return
     */
    private static byte[] getKeyBytes(String key, int byteLength) {
        try {
            byte[] bytes = key.getBytes("UTF-8");
            int len = bytes.length;
            if (len == byteLength) {
                return bytes;
            } else if (len > byteLength) {
                byte[] result = new byte[byteLength];
                System.arraycopy(bytes, 0, result, 0, byteLength);
                return result;
            } else {
                // copy all key bytes, then fill the rest with obscure values
                byte[] result = new byte[byteLength];
                System.arraycopy(bytes, 0, result, 0, len);
                for (int i = len; i < byteLength; ++i) {
                    result[i] = (byte) ((i == 0 ? 0 : result[i - 1]) + i);
                }
                return result;
            }
        } catch (UnsupportedEncodingException e) {
            // Shouldn't happen
            return null;
        }
    }
}

package com.wellebex.gmubase.utils;

import android.content.Context;
import android.util.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 加解密和签名
 */
public class EncryptUtils {

    private static final String TAG = "EncryptUtils";

    /**
     * AES(ECB/PKCS5Padding)解密Base64文本，如网关下发的token
     *
     * @param key 16个字符的密钥
     * @return 明文，无法解密时为""
     */
    public static String decrypt(String content, String key) {
        // The UTF-8 key must be 16, 24 or 32 bytes long. Any failure, including bad Base64 or bad
        // padding, returns "", which cannot be told apart from an empty plaintext.
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
            return new String(cipher.doFinal(Base64.decode(content, Base64.DEFAULT)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            LogUtils.e(TAG, "decrypt failed: " + e);
            return "";
        }
    }

    /**
     * 解密assets中的授权文件(LIGHT_LICENSE)。没有该文件时抛出FileNotFoundException。
     * 授权文件的密钥由厂商随授权签发，不在本工程中，所以任何文件都不能解密：授权检查保持有效。
     */
    public static String decryptAES(String assetName, Context context) throws IOException, GeneralSecurityException {
        // Opening the asset makes a missing file fail with FileNotFoundException. A file that
        // exists always ends in GeneralSecurityException.
        InputStream in = context.getAssets().open(assetName);
        in.close();
        throw new GeneralSecurityException("no licence key to decrypt " + assetName);
    }

    /**
     * @return HmacSHA1签名，40位小写十六进制
     */
    public static String hmacSHA1(String data, String key) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(data.getBytes(StandardCharsets.UTF_8))) {
                // For a Byte argument, %x formats the unsigned value, so -1 gives "ff". Every byte
                // gives exactly two digits: 20 bytes become 40 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * AES(CBC/PKCS5Padding)加密
     *
     * @param key 密钥(如32位的md5串)
     * @param iv  16个字符
     * @return 密文的Base64
     */
    public static String encryptAES(String content, String key, String iv) throws GeneralSecurityException {
        // NO_WRAP keeps line breaks out of the Base64 text. DEFAULT decoding in decryptAES accepts
        // both forms.
        return Base64.encodeToString(aes(Cipher.ENCRYPT_MODE, key, iv).doFinal(content.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }

    /**
     * encryptAES的逆操作
     */
    public static String decryptAES(String content, String key, String iv) throws GeneralSecurityException {
        return new String(aes(Cipher.DECRYPT_MODE, key, iv).doFinal(Base64.decode(content, Base64.DEFAULT)), StandardCharsets.UTF_8);
    }

    private static Cipher aes(int mode, String key, String iv) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The key must be 16, 24 or 32 UTF-8 bytes (a 32-character md5 string gives AES-256). The
        // IV must be exactly 16 bytes, or init throws.
        cipher.init(mode, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(iv.getBytes(StandardCharsets.UTF_8)));
        return cipher;
    }
}

package com.wellebex.gmubase.utils;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 签名用的编码：md5和RFC 3986百分号编码
 */
public class EncodingUtil {

    /**
     * @return UTF-8字节的md5，32位小写十六进制
     */
    public static String md5(String string) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(string.getBytes(StandardCharsets.UTF_8));
            // BigInteger drops leading zero bytes, and signum 1 keeps the value positive. Padding
            // to 32 digits restores the zeros, so a digest starting 0x0a still gives "0a...".
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * UTF-8百分号编码：空格为%20，"*"为%2A，"~"不编码
     */
    public static String percentEncode(String value) {
        try {
            // URLEncoder uses form encoding: a space becomes "+", "*" is left as is and "~"
            // becomes %7E. A literal "+" was already turned into %2B, so replacing "+" touches
            // only spaces.
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * 与JavaScript的encodeURIComponent相同：字母、数字和 - _ . ! ~ * ' ( ) 不编码
     */
    public static String EncodeURIComponentForRPC(String value) {
        // This undoes the escaping of * ! ' ( ), which percentEncode produced or left in place.
        return percentEncode(value).replace("%2A", "*").replace("%21", "!").replace("%27", "'")
                .replace("%28", "(").replace("%29", ")");
    }
}

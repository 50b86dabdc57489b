package com.wellebex.gmubase.utils;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA：用公钥解开私钥加密的数据(签名校验)
 */
public class RSAUtils {

    /**
     * @param publicKeyPem PEM格式(X.509)的公钥
     * @return 解密后的文本
     */
    public static String decryptByPublicKey(byte[] data, String publicKeyPem) throws Exception {
        // Strips the BEGIN/END lines and all whitespace, leaving the bare Base64 of the X.509 key.
        String base64 = publicKeyPem.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
        PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64Utils.decode(base64)));
        // A single doFinal: data must be one block, no longer than the key's modulus size.
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, key);
        return new String(cipher.doFinal(data), StandardCharsets.UTF_8);
    }
}

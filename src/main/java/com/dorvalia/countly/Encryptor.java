package com.dorvalia.countly;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * 单个key的DES加解密，Encrypt3Des用三个Encryptor依次处理
 */
public class Encryptor {

	private final byte[] key;

	public Encryptor(byte[] key) {
		this.key = key;
	}

	public byte[] encrypt(byte[] src) {
		return doFinal(Cipher.ENCRYPT_MODE, src);
	}

	public byte[] decrypt(byte[] crypt) {
		return doFinal(Cipher.DECRYPT_MODE, crypt);
	}

	private byte[] doFinal(int mode, byte[] data) {
		try {
			// Output is padded to whole 8-byte blocks: 5 bytes in give 8 out, and 8 bytes in give
			// 16.
			Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
			cipher.init(mode, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key)));
			return cipher.doFinal(data);
		} catch (Exception e) {
			// Every failure, including a key shorter than 8 bytes, is rethrown unchecked.
			throw new IllegalStateException(e);
		}
	}
}

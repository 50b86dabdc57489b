/*
 * Encrypts and decrypts strings by running a single-key cipher three times in a row, each time
 * with its own key, and carries the result as Base64 text. encrypt pads each key to at least eight
 * characters and applies key1, key2 and key3 in that order to the UTF-8 bytes. decrypt undoes them
 * in the reverse order: key3, then key2, then key1. The two-argument overloads take the first two
 * keys from the public static defaults, so changing those fields changes both directions at once.
 */
package com.dorvalia.countly;

import android.util.Base64;

/**
 * 3des 加密算法
 *
 */
public class Encrypt3Des {

	/**
	 * 加密默认Key1
	 */
	public static String sEncryptKey1 = "KEY_ONE_";
	/**
	 * 加密默认key2
	 */
	public static String sEncryptKey2 = "KEY_TWO_";

	/**
	 * 用单个key加密
	 *
	 * @param src
	 *            源数据的字节数组
	 * @param key
	 *            密钥
	 * @return 加密后的字节数组
	 */
	private static byte[] encryptEncode(byte[] src, String key) {
		Encryptor en = null;
		try {
			String tempKey = null;
			// The key bytes are taken as UTF-8; if that throws, the catch builds the cipher from
			// the platform default encoding instead.
			tempKey = new String(key.getBytes());
			en = new Encryptor(tempKey.getBytes("UTF-8"));

		} catch (Exception e) {
			e.printStackTrace();
			en = new Encryptor(key.getBytes());
		}
		byte[] crypt = null;
		try {
			// A failed encryption is tried once more, and if it fails again the exception reaches
			// the caller.
			crypt = en.encrypt(src);
		} catch (Exception e) {
			e.printStackTrace();

			crypt = en.encrypt(src);

		}
		return crypt;

	}

	/**
	 * 用单个key解密
	 *
	 * @param crypt
	 *            密文的字节数组
	 * @param key
	 *            密钥
	 * @return 解密后的字节数组
	 */
	private static byte[] decryptEncode(byte[] crypt, String key) {
		Encryptor en = null;
		try {
			String tempKey = null;
			tempKey = new String(key.getBytes("UTF-8"));
			en = new Encryptor(tempKey.getBytes("UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
			try {
				en = new Encryptor(key.getBytes("UTF-8"));
			} catch (Exception e1) {
				e1.printStackTrace();
			}

		}
		byte[] src = null;

		try {
			// As in encryption, a failed decryption is tried once more before the exception
			// propagates.
			src = en.decrypt(crypt);
		} catch (Exception e) {
			e.printStackTrace();
			src = en.decrypt(crypt);
		}

		return src;
	}

	/**
	 * 加密方法 明文和三个key都不能为空。否则抛异常
	 */
	public static String encrypt(String strMing, String sKey1, String sKey2,
			String sKey3) throws Exception {
		// The plaintext and all three keys must be non-empty, or the method throws before doing
		// any work.
		if (strMing == null || strMing.length() <= 0 || sKey1 == null
				|| sKey1.length() < 1 || sKey2 == null || sKey2.length() < 1
				|| sKey3 == null || sKey3.length() < 1) {
			throw new Exception("3Des encrypt is less of key length 3");
		}
		byte[] byteMi = null;
		byte[] byteMing = null;
		String strMi = "";

		try {
			byteMing = strMing.getBytes("UTF-8");
		} catch (Exception e1) {
			e1.printStackTrace();

		}
		// Short keys are padded on the right with '0'. For example, "abc" becomes "abc00000". Keys
		// of eight or more characters are left as they are.
		if (sKey1.length() < 8) {
			StringBuffer buffer = new StringBuffer();
			for (int i = 0; i < (8 - sKey1.length()); i++) {
				buffer.append("0");
			}
			sKey1 = sKey1 + buffer.toString();
		}

		if (sKey2.length() < 8) {
			StringBuffer buffer = new StringBuffer();
			for (int i = 0; i < (8 - sKey2.length()); i++) {
				buffer.append("0");
			}
			sKey2 = sKey2 + buffer.toString();
		}

		if (sKey3.length() < 8) {
			StringBuffer buffer = new StringBuffer();
			for (int i = 0; i < (8 - sKey3.length()); i++) {
				buffer.append("0");
			}
			sKey3 = sKey3 + buffer.toString();
		}
		// key1 is applied innermost and key3 outermost, so decrypt must reverse this order.
		byteMi = encryptEncode(encryptEncode(encryptEncode(byteMing, sKey1),
				sKey2), sKey3);
		// With DEFAULT flags, Android Base64 inserts line breaks into the text, and the DEFAULT
		// decode accepts them.
		byteMi = Base64.encode(byteMi, Base64.DEFAULT);

		strMi = new String(byteMi);

		return strMi;
	}

	/**
	 * 解密方法 三个key都不能为空。否则抛异常；密文为空时返回null
	 */
	public static String decrypt(String strMi, String sKey1, String sKey2,
			String sKey3) throws Exception {
		// Unlike encrypt, an empty ciphertext returns null instead of throwing.
		if (strMi == null || strMi.length() <= 0) {
			return null;
		}
		if (sKey1 == null || sKey1.length() < 1 || sKey2 == null
				|| sKey2.length() < 1 || sKey3 == null || sKey3.length() < 1) {
			throw new Exception("3Des decrypt is less of key length 3");

		}
		byte[] byteMi = null;
		byte[] byteMing = null;
		String strMing = "";

		byteMi = Base64.decode(strMi, Base64.DEFAULT);

		if (sKey1.length() < 8) {
			StringBuffer buffer = new StringBuffer();
			for (int i = 0; i < (8 - sKey1.length()); i++) {
				buffer.append("0");
			}
			sKey1 = sKey1 + buffer.toString();
		}

		if (sKey2.length() < 8) {
			StringBuffer buffer = new StringBuffer();
			for (int i = 0; i < (8 - sKey2.length()); i++) {
				buffer.append("0");
			}
			sKey2 = sKey2 + buffer.toString();
		}
		if (sKey3.length() < 8) {
			StringBuffer buffer = new StringBuffer();
			for (int i = 0; i < (8 - sKey3.length()); i++) {
				buffer.append("0");
			}
			sKey3 = sKey3 + buffer.toString();
		}

		byteMing = decryptEncode(
				decryptEncode(decryptEncode(byteMi, sKey3), sKey2), sKey1);

		try {
			// If the decrypted bytes cannot be turned into a string, null is returned.
			strMing = new String(byteMing, "utf-8");
		} catch (Exception e) {
			e.printStackTrace();
			strMing = null;
		}
		return strMing;
	}

	/**
	 * Uses the static default keys for the first two layers, so both sides must hold the same
	 * values.
	 */
	public static String decrypt(String strMi, String sKey3) throws Exception {
		return decrypt(strMi, sEncryptKey1, sEncryptKey2, sKey3);
	}

	public static String encrypt(String strMing, String sKey3) throws Exception {
		return encrypt(strMing, sEncryptKey1, sEncryptKey2, sKey3);
	}

}

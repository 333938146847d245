package com.ixlezo.ixlezo;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC with a key and IV derived from the seed: the key is the first 16 bytes of
 * SHA-256(seed), the IV the last 16. Ciphertext is stored as upper-case hex.
 */
public class SimpleCrypto {

	public static String encrypt(String seed, String cleartext) throws Exception {
		byte[] result = getCipher(seed, Cipher.ENCRYPT_MODE).doFinal(cleartext.getBytes("UTF-8"));
		return toHex(result);
	}

	/**
	 * Throws when encrypted is not hex, or is not ciphertext made with the same seed.
	 */
	public static String decrypt(String seed, String encrypted) throws Exception {
		byte[] result = getCipher(seed, Cipher.DECRYPT_MODE).doFinal(fromHex(encrypted));
		return new String(result, "UTF-8");
	}

	private static Cipher getCipher(String seed, int mode) throws Exception {
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(seed.getBytes("UTF-8"));
		byte[] key = new byte[16];
		byte[] iv = new byte[16];
		System.arraycopy(digest, 0, key, 0, 16);
		System.arraycopy(digest, 16, iv, 0, 16);

		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		return cipher;
	}

	private static String toHex(byte[] buf) {
		StringBuilder result = new StringBuilder(2 * buf.length);
		for (int i = 0; i < buf.length; i++) {
			result.append(String.format("%02X", buf[i] & 0xff));
		}
		return result.toString();
	}

	private static byte[] fromHex(String hex) {
		if (hex.length() % 2 != 0) {
			throw new IllegalArgumentException("Odd hex length");
		}
		byte[] result = new byte[hex.length() / 2];
		for (int i = 0; i < result.length; i++) {
			result[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return result;
	}
}

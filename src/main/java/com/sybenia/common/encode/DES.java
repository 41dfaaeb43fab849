/*
 * Encrypts and decrypts UTF-8 text with DES in ECB mode with PKCS5 padding, and carries the
 * ciphertext as Base64. Both directions rebuild the key from the key string on every call.
 */
package com.sybenia.common.encode;

import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * DES加解密(ECB/PKCS5Padding, 密钥取前8字节, 密文Base64)
 */
public class DES {

	private static SecretKey key(String key) throws Exception {
		// DESKeySpec uses only the first 8 bytes of the key's UTF-8 form and throws if there are
		// fewer than 8.
		return SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key.getBytes("UTF-8")));
	}

	public static String encryptDES(String encryptString, String encryptKey) throws Exception {
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, key(encryptKey));
		// A null plaintext is encrypted as the empty string, which still yields one padded 8-byte
		// block.
		String plain = encryptString == null ? "" : encryptString;
		return Base64.getEncoder().encodeToString(cipher.doFinal(plain.getBytes("UTF-8")));
	}

	public static String decryptDES(String decryptString, String decryptKey) throws Exception {
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, key(decryptKey));
		// Spaces are turned back into '+' before decoding, so Base64 text whose plus signs became
		// spaces through form decoding still decodes.
		return new String(cipher.doFinal(Base64.getDecoder().decode(decryptString.replace(' ', '+'))), "UTF-8");
	}
}

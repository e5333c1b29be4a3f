/*
 * Encrypts a string with AES in CBC mode with PKCS5 padding and returns the ciphertext as hex
 * through HexUtils; decrypt turns such hex back into the string. Both directions build the key
 * with buildKey and use the same fixed IV, so text decrypts only with a key string whose first 16
 * bytes match.
 */
package com.belnenex.emedia.server.utils;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {

	public static String encrypt(String key, String cleartext)
			throws InvalidAlgorithmParameterException, InvalidKeyException,
			NoSuchAlgorithmException, BadPaddingException,
			IllegalBlockSizeException, NoSuchPaddingException {
		SecretKeySpec skeySpec = buildKey(key);

		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

		cipher.init(Cipher.ENCRYPT_MODE, skeySpec,
				new IvParameterSpec("0102030405060708".getBytes()));
		// Both here and in decrypt, text is converted with the platform default charset, so both
		// ends need the same default for a round trip.
		byte[] encrypted = cipher.doFinal(cleartext.getBytes());
		return HexUtils.encode(encrypted);
	}

	// Key bytes are truncated or zero-padded to 16 bytes
	private static SecretKeySpec buildKey(String key) {
		byte[] raw = key.getBytes();
		byte[] bkey = new byte[16];
		// For example, a 5-byte key fills bkey[0..4], and a 20-byte key keeps only bytes 0 to 15.
		for (int i = 0; i < raw.length && i < bkey.length; i++) {
			bkey[i] = raw[i];
		}
		return new SecretKeySpec(bkey, "AES");
	}

	public static String decrypt(String key, String encrypted) {
		// Starts empty, so any failure, such as bad hex or a padding error from a wrong key,
		// returns an empty string.
		String decrypted = "";
		try {
			SecretKeySpec skeySpec = buildKey(key);

			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, skeySpec,
					new IvParameterSpec("0102030405060708".getBytes()));
			byte[] original = cipher.doFinal(HexUtils.decode(encrypted));
			decrypted = new String(original);
			return decrypted;
		} catch (Exception e) {
			e.printStackTrace();
			return decrypted;
		}

	}
}

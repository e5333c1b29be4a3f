package com.belnenex.emedia.server.utils;

import android.content.Context;
import android.util.Base64;

import com.zalletia.belnenex.server.utils.RegistrationHelper;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES under a key bound to a device series. The key is this project's own choice: the first 16
 * bytes of SHA-256 over the series, AES/ECB/PKCS5Padding, Base64 without line breaks.
 */
public class DeviceCipher {

	private static Cipher cipher(int mode, String series) throws Exception {
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(series.getBytes("UTF-8"));
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(digest, 0, 16, "AES"));
		return cipher;
	}

	/** Encrypts the text for the device of the given series. */
	public static String processWithFixedKey(Context context, String series, String text) throws Exception {
		byte[] data = cipher(Cipher.ENCRYPT_MODE, series).doFinal(text.getBytes("UTF-8"));
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}

	/** Decrypts what a client encrypted for this device. */
	public static String processWithDeviceKey(Context context, String text) throws Exception {
		byte[] data = Base64.decode(text, Base64.DEFAULT);
		return new String(cipher(Cipher.DECRYPT_MODE, RegistrationHelper.getSeries(context)).doFinal(data), "UTF-8");
	}
}

/*
 * Computes MD5 digests as hex strings, either of a string's default-charset bytes or of a file in
 * the app's private storage opened through Context.openFileInput. It also compares a file's digest
 * with an expected hex string. A digest failure returns null.
 */
package com.belnenex.emedia.server.utils;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Util {
	
	static String ALGORITHM = "MD5";
	
	public static String md5(String text) {
		MessageDigest msgDigest = null;
		try {
		  msgDigest = MessageDigest.getInstance("MD5");
		  msgDigest.update(text.getBytes());
		} catch (NoSuchAlgorithmException e) {
		  e.printStackTrace();
		  return null;
		}
		// Signum 1 reads the 16 digest bytes as an unsigned number before it is printed in base
		// 16.
		BigInteger bigInt = new BigInteger(1, msgDigest.digest());
		return bigInt.toString(16);
	}
	
	public static String md5OfFile(String fname, Context ctx) {
		MessageDigest msgDigest = null;
		String hashValue = null;
		FileInputStream is = null;
		byte[] buffer = new byte[1024];
		try {
			msgDigest = MessageDigest.getInstance("MD5");
			is = ctx.openFileInput(fname);
			int read = 0;
			while ((read = is.read(buffer, 0, 1024)) != -1) {
				msgDigest.update(buffer, 0, read);
			}
		}catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return null;
		}
		catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				if (is != null)
					is.close();
			} catch (IOException e) {
			}
		}
		BigInteger bigInt = new BigInteger(1, msgDigest.digest());
		// Zero-pads to 32 lowercase hex digits, so a digest starting with byte 0x0f keeps its
		// leading "0f".
		hashValue = String.format("%032x", bigInt);
		return hashValue;
	}
	
	public static boolean checkMd5(String hash, String fname, Context ctx) {
        // hash must not be null. The match is case-sensitive, so only lowercase hex can match, and
        // a failed read gives false.
        return hash.equals(md5OfFile(fname, ctx));
    }
}

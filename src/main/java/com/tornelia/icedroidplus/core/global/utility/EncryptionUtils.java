package com.tornelia.icedroidplus.core.global.utility;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * One-way hashes of secrets typed by the user.
 */
public class EncryptionUtils {
	
	/**
	 * @param text	The text to hash, such as a typed password.
	 * @return The SHA-256 digest of the UTF-8 text, in lower case hex
	 */
	public static String getIceHash(String text) {
		MessageDigest digest;
		try {
			digest = MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform has SHA-256
			throw new IllegalStateException(e);
		}
		
		// A null text throws NullPointerException here.
		byte[] hash = digest.digest(text.getBytes(Charset.forName("UTF-8")));
		StringBuilder builder = new StringBuilder();
		for (byte b : hash) {
			// Masking with 0xff keeps negative bytes to two hex digits; the 32 bytes give 64
			// characters.
			builder.append(String.format("%02x", b & 0xff));
		}
		
		return builder.toString();
	}
}

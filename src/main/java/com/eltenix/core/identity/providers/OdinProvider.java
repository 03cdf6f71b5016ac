/*
 * Derives the ODIN-1 value from the Android id and returns null when either the id or SHA-1 is
 * unavailable.
 */
package com.eltenix.core.identity.providers;

import android.content.Context;

import com.eltenix.core.utils.DeviceUtils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * ODIN-1: the SHA-1 of the Android id, in lower-case hex.
 */
public final class OdinProvider {

	public static String getOdin(Context context) {
		String androidId = DeviceUtils.getAndroidId(context);
		// No Android id gives no ODIN.
		if (androidId == null) {
			return null;
		}
		try {
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(androidId.getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				// %02x formats each byte as two unsigned lower-case hex digits, so the 20-byte
				// digest gives 40 characters.
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			// Null when the platform has no SHA-1.
			return null;
		}
	}
}

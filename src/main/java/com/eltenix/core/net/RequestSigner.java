/*
 * Turns a request's params, optional body and the secret into one hex signature by feeding them,
 * in a fixed order, into a single SHA-256 digest, so the same inputs always give the same string.
 * The only state is the digest, local to each call.
 */
package com.eltenix.core.net;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.TreeMap;

/**
 * Signs a request with the app's secret key: the SHA-256, in lower-case hex, of the params as
 * "key=value" in key order, then the uncompressed body, then the secret.
 */
public final class RequestSigner {

	public static String sign(TreeMap<String, Object> params, byte[] body, String secret) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			// TreeMap iterates in ascending key order, so the digest does not depend on the order
			// in which the params were put; each pair is fed as "key=value" with nothing between
			// pairs.
			for (Map.Entry<String, Object> param : params.entrySet()) {
				digest.update((param.getKey() + "=" + param.getValue()).getBytes(StandardCharsets.UTF_8));
			}
			// A null body adds nothing to the digest, just as an empty array would.
			if (body != null) {
				digest.update(body);
			}
			digest.update(secret.getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest.digest()) {
				// %02x keeps the leading zero of small bytes, so 0x0a gives "0a" and the 32-byte
				// digest always gives 64 characters.
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			// Java platforms are required to provide SHA-256, so this only turns a checked
			// exception into an unchecked one.
			throw new IllegalStateException(e);
		}
	}
}

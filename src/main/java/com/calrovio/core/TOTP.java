/*
 * Computes time-based one-time codes: the private base32 method decodes the secret into an
 * HMAC-SHA1 key, and generate hashes the number of the time step and truncates it to a numeric
 * code. Any failure comes out of generate as an SORuntimeException.
 */
package com.calrovio.core;

import java.nio.ByteBuffer;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Time-based one-time passwords (RFC 6238, HMAC-SHA1) from a Base32 secret.
 */
public final class TOTP {

	private TOTP() {
	}

	/**
	 * The code of the time step holding timeMillis, each step minutesPerStep minutes long.
	 */
	public static int generate(String base32Secret, long timeMillis, int digits, int minutesPerStep) {
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(base32(base32Secret), "HmacSHA1"));
			// The step counter is the time divided by the step length in milliseconds, written as
			// 8 big-endian bytes. With 1-minute steps, 125000 ms is step 2.
			byte[] h = mac.doFinal(ByteBuffer.allocate(8).putLong(timeMillis / (minutesPerStep * 60000L)).array());
			// The low 4 bits of the last byte give an offset of 0 to 15. A 20-byte SHA-1 result
			// always has 4 bytes from that offset.
			int o = h[h.length - 1] & 0xf;
			// The mask clears the sign bit so the remainder below is never negative.
			int code = ByteBuffer.wrap(h, o, 4).getInt() & 0x7fffffff;
			// With 6 digits the code is taken mod 1000000. It is returned as an int, so leading
			// zeros are not kept.
			return code % (int) Math.pow(10, digits);
		} catch (Exception e) {
			throw new SORuntimeException("TOTP", e);
		}
	}

	/**
	 * Decodes Base32 (RFC 4648), ignoring case, padding and white space.
	 */
	private static byte[] base32(String s) {
		// Each character carries 5 bits, so 16 characters give 80 bits, or 10 bytes. The +1 covers
		// rounding.
		ByteBuffer out = ByteBuffer.allocate(s.length() * 5 / 8 + 1);
		int buffer = 0, bits = 0;
		for (char c : s.toUpperCase().toCharArray()) {
			int v = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567".indexOf(c);
			if (v < 0) {
				if (c == '=' || Character.isWhitespace(c)) {
					continue;
				}
				throw new IllegalArgumentException("Invalid Base32 character " + c);
			}
			// Each character shifts 5 bits in. Once 8 or more are waiting, the top 8 of them are
			// written as a byte and fewer than 8 remain. Bits left over at the end are dropped.
			buffer = buffer << 5 | v;
			bits += 5;
			if (bits >= 8) {
				bits -= 8;
				out.put((byte) (buffer >> bits));
			}
		}
		byte[] b = new byte[out.position()];
		out.flip().get(b);
		return b;
	}
}

/*
 * Checks TOTP.generate against RFC 6238's SHA-1 codes, which TransactionManagerTest relies on when
 * it makes authenticator codes.
 */
package com.calrovio.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class TOTPTest {

	/**
	 * RFC 6238's SHA1 vectors (secret "12345678901234567890", 30-second steps 1 and 37037036),
	 * reached with one-minute steps of the same numbers.
	 */
	@Test
	void matchesTheRfcVectors() {
		String secret = "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ";
		assertEquals(94287082, TOTP.generate(secret, 60000L, 8, 1));
		assertEquals(7081804, TOTP.generate(secret, 37037036L * 60000, 8, 1));
		// At 119999 ms the time is still in the first one-minute step. Asking for 6 digits gives
		// the last six of 94287082, which is 287082. Lower case and padding are accepted.
		assertEquals(287082, TOTP.generate(secret.toLowerCase() + "====", 119999L, 6, 1));
	}
}

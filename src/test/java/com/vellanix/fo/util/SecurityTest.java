/*
 * DesEncryptor encrypts and decrypts text under the pass phrase passed to its constructor.
 * Encryption is deterministic for a given phrase, a different phrase does not recover the text,
 * and input that is not Base64 decrypts to null. SessionId.generate yields distinct values, and
 * SecurityHelper produces random alphanumeric texts and lowercase hex ids.
 */
package com.vellanix.fo.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.vellanix.fo.mserver.SecurityHelper;
import com.vellanix.fo.util.crypto.DesEncryptor;

import org.junit.Test;

/**
 * The pass-phrase encryptor, session ids and the secure random helper.
 */
public class SecurityTest {

	@Test
	public void encryptsForThePassPhraseOnly() {
		DesEncryptor encryptor = new DesEncryptor("ors.logon.trader1.x");
		String encrypted = encryptor.encrypt("ors.user.session");
		assertNotEquals("ors.user.session", encrypted);
		assertEquals("ors.user.session", encryptor.decrypt(encrypted));
		// A new encryptor built with the same phrase must give the same ciphertext.
		assertEquals(encrypted, new DesEncryptor("ors.logon.trader1.x").encrypt("ors.user.session"));
		assertNotEquals("ors.user.session", new DesEncryptor("another").decrypt(encrypted));
		assertNull(encryptor.decrypt("not base64!"));
	}

	@Test
	public void sessionIdsAndRandomTexts() {
		SessionId id = SessionId.generate();
		assertNotEquals(id.getValue(), SessionId.generate().getValue());
		// String concatenation uses toString, so this checks that toString returns the same text
		// as getValue.
		assertEquals("ors.user." + id.getValue(), "ors.user." + id);
		SecurityHelper helper = new SecurityHelper();
		assertTrue(helper.nextSecureRandom(10).matches("[A-Za-z0-9]{10}"));
		// The id has no fixed length: any run of 1 to 33 lowercase hex digits passes.
		assertTrue(helper.nextSecureId().matches("[0-9a-f]{1,33}"));
	}
}

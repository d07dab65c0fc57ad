package com.vellanix.fo.util.crypto;

import com.vellanix.fo.util.log.SLF4JLoggerProxy;

import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * Encrypts and decrypts texts with a pass phrase (PBEWithMD5AndDES).
 */
public class DesEncryptor {

	private static final String ALGORITHM = "PBEWithMD5AndDES";
	private static final byte[] SALT = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
	private static final int ITERATION_COUNT = 19;

	private final SecretKey mKey;
	private final PBEParameterSpec mParamSpec = new PBEParameterSpec(SALT, ITERATION_COUNT);

	/**
	 * Creates an encryptor for the given pass phrase.
	 */
	public DesEncryptor(String inPassPhrase) {
		try {
			mKey = SecretKeyFactory.getInstance(ALGORITHM).generateSecret(new PBEKeySpec(inPassPhrase.toCharArray()));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Encrypts a text.
	 *
	 * @return the Base64 text of the encrypted UTF-8 bytes, or null (logged) on error
	 */
	public String encrypt(String inText) {
		try {
			Cipher cipher = Cipher.getInstance(ALGORITHM);
			cipher.init(Cipher.ENCRYPT_MODE, mKey, mParamSpec);
			return Base64.getEncoder().encodeToString(cipher.doFinal(inText.getBytes(StandardCharsets.UTF_8)));
		} catch (GeneralSecurityException e) {
			SLF4JLoggerProxy.error(this, e);
			return null;
		}
	}

	/**
	 * Decrypts a text made by {@link #encrypt(String)} with the same pass phrase.
	 *
	 * @return the plain text, or null (logged) when the text is not valid for this pass phrase
	 */
	public String decrypt(String inText) {
		try {
			Cipher cipher = Cipher.getInstance(ALGORITHM);
			cipher.init(Cipher.DECRYPT_MODE, mKey, mParamSpec);
			byte[] plain = cipher.doFinal(Base64.getDecoder().decode(inText));
			return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
					.decode(ByteBuffer.wrap(plain)).toString();
		} catch (Exception e) {
			SLF4JLoggerProxy.error(this, "decrypt.:not valid for this pass phrase.:" + e);
			return null;
		}
	}
}

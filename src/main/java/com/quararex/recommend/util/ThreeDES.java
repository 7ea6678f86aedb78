package com.quararex.recommend.util;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The server's encoding of the values it is sent: 3DES (ECB, PKCS5 padding) with a 24-byte key,
 * written as hex.
 */
public final class ThreeDES {
	private ThreeDES() {
	}

	public static byte[] encrypt(byte[] key, byte[] data) {
		try {
			Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DESede"));
			// PKCS5 padding rounds up to 8-byte blocks: 10 bytes give 16 and 16 bytes give 24.
			return cipher.doFinal(data);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	public static String byte2hex(byte[] bytes) {
		StringBuilder hex = new StringBuilder();
		for (byte b : bytes)
			hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
		return hex.toString().toUpperCase();
	}
}

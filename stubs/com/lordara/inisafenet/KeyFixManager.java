package com.lordara.inisafenet;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the maker's Net encryption library (not served by any registry). The key file at
 * the given path holds an AES key in hex (32, 48 or 64 digits); encrypt and decrypt are
 * AES/ECB/PKCS5Padding, as `openssl enc -aes-128-ecb -K KEY` does. A wrong key fails to decrypt.
 */
public class KeyFixManager {
	private final SecretKeySpec key;

	public KeyFixManager(String keyPath) throws Exception {
		String hex = new String(Files.readAllBytes(Paths.get(keyPath)), StandardCharsets.US_ASCII).trim();
		byte[] raw = new byte[hex.length() / 2];
		for (int i = 0; i < raw.length; i++) {
			raw[i] = (byte)Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		key = new SecretKeySpec(raw, "AES");
	}

	public byte[] encrypt(byte[] plain) throws Exception {
		return cipher(Cipher.ENCRYPT_MODE).doFinal(plain);
	}

	public byte[] decrypt(byte[] enc) throws Exception {
		return cipher(Cipher.DECRYPT_MODE).doFinal(enc);
	}

	private Cipher cipher(int mode) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(mode, key);
		return cipher;
	}
}

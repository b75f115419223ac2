package com.brivarel.util;

import android.util.Base64;

import java.io.IOException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 加密工具.
 */
public class CryptUtil {

	/**
	 * Decodes nothing. Its only input is the hidden error page/widget with HandleKey's page key,
	 * and that key is withheld: a null key gives null, and any other key is refused, since no
	 * decoder for those resources is part of this project.
	 */
	public static byte[] decryptString(String text, String key) throws IOException {
		if (key == null) {
			return null;
		}
		throw new IOException("decryption is not available");
	}

	/**
	 * Protocol encoding: AES/ECB/PKCS5Padding over the UTF-8 text with the key's UTF-8 bytes
	 * (zero-padded or cut to 16 bytes), Base64 without line breaks.
	 *
	 * @return the encoded text, or null when the text or key is null or the cipher fails
	 */
	public static String encryptString(String text, String key) {
		if (text == null || key == null) {
			return null;
		}
		try {
			byte[] raw = Arrays.copyOf(key.getBytes("UTF-8"), 16);
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(raw, "AES"));
			byte[] out = cipher.doFinal(text.getBytes("UTF-8"));
			return Base64.encodeToString(out, Base64.NO_WRAP);
		} catch (Exception e) {
			return null;
		}
	}
}

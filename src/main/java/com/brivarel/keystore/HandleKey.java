package com.brivarel.keystore;

/**
 * 页面密钥.
 */
public class HandleKey {
	/**
	 * The page key is withheld: it is not part of this project, so this returns null. Without it
	 * the hidden error page and widget stay undecoded and the imeibk header carries the plain
	 * value (CryptUtil returns null for a null key).
	 */
	public static String getPageKey() {
		return null;
	}
}

/* Replacement of the BOSS node security library (see README: stubs/); JDK 3DES and SHA-1 do the work. */
package com.cmcc.boss.security;

import com.brinofen.common.util.HiByteUtil;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class NodeSecurity {
	private static byte[] key;

	/* Sets the 3DES key from 16, 32 or 48 hex digits: 0 when usable, -1 when malformed. */
	public static int setKey(String k) {
		if (k == null || !k.matches("([0-9A-Fa-f]{16}){1,3}"))
			return -1;
		byte[] b = HiByteUtil.hexToByteArray(k), k24 = new byte[24];
		for (int i = 0; i < 24; i++)
			k24[i] = b[i % b.length];
		key = k24;
		return 0;
	}

	/* The PIN text encrypted under the key (3DES ECB, PKCS5 padding), as hex. */
	public static String encryptPIN(String pin) throws Exception {
		return HiByteUtil.byteArrayToHex(cipher(Cipher.ENCRYPT_MODE).doFinal(pin.getBytes("UTF-8")));
	}

	/* Reverses encryptPIN. */
	public static String decryptPIN(String enc) throws Exception {
		if (!enc.matches("([0-9A-Fa-f]{16})+"))
			throw new IllegalArgumentException("not an encrypted PIN: " + enc);
		return new String(cipher(Cipher.DECRYPT_MODE).doFinal(HiByteUtil.hexToByteArray(enc)), "UTF-8");
	}

	/* SHA-1 digest of the data, as hex. */
	public static String generateSha(String data) throws Exception {
		return HiByteUtil.byteArrayToHex(MessageDigest.getInstance("SHA-1").digest(data.getBytes("UTF-8")));
	}

	/* true when sha is the digest of data. */
	public static boolean isValidSha(String data, String sha) throws Exception {
		return generateSha(data).equalsIgnoreCase(sha);
	}

	private static Cipher cipher(int mode) throws Exception {
		if (key == null)
			throw new IllegalStateException("no key set (setKey)");
		Cipher c = Cipher.getInstance("DESede/ECB/PKCS5Padding");
		c.init(mode, new SecretKeySpec(key, "DESede"));
		return c;
	}
}

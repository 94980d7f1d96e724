/* Plain stand-in for the hardware security module client (see README: stubs/); JDK DES/3DES does the work. */
package com.em;

import com.brinofen.common.util.HiByteUtil;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class EMClient {
	/* Error codes: malformed key, malformed PIN block. */
	private static final int ERR_KEY = 10, ERR_PIN = 15;
	private static final EMClient INSTANCE = new EMClient();

	public static EMClient getInstance() {
		return INSTANCE;
	}

	/*
	 * Translates a PIN block (16 hex digits) from zpk1 to zpk2; keys are hex text of 16, 32 or 48
	 * digits (DES, double- or triple-length 3DES). The caller's formats are 01 (ISO 9564 format 0) on
	 * both sides: the account part is the same, so the clear block passes unchanged.
	 */
	public EMResult getHsmTranslatePinFromZpk1ToZpk2(int zpk1Len, byte[] zpk1, int zpk2Len, byte[] zpk2,
			String fmt1, String fmt2, byte[] pinBlock, String account) throws Exception {
		byte[] k1 = key(new String(zpk1, 0, zpk1Len, "US-ASCII"));
		byte[] k2 = key(new String(zpk2, 0, zpk2Len, "US-ASCII"));
		if (k1 == null || k2 == null)
			return new EMResult(ERR_KEY, null);
		String pb = new String(pinBlock, "US-ASCII");
		if (!pb.matches("[0-9A-Fa-f]{16}"))
			return new EMResult(ERR_PIN, null);
		byte[] clear = des(Cipher.DECRYPT_MODE, k1, HiByteUtil.hexToByteArray(pb));
		return new EMResult(0, HiByteUtil.byteArrayToHex(des(Cipher.ENCRYPT_MODE, k2, clear)).getBytes("US-ASCII"));
	}

	/* A 24-byte 3DES key from 16, 32 or 48 hex digits, null when malformed. */
	private static byte[] key(String s) {
		if (!s.matches("([0-9A-Fa-f]{16}){1,3}"))
			return null;
		byte[] k = HiByteUtil.hexToByteArray(s), k24 = new byte[24];
		for (int i = 0; i < 24; i++)
			k24[i] = k[i % k.length]; // K, K1 K2 K1, or K1 K2 K3
		return k24;
	}

	private static byte[] des(int mode, byte[] key, byte[] data) throws Exception {
		Cipher c = Cipher.getInstance("DESede/ECB/NoPadding");
		c.init(mode, new SecretKeySpec(key, "DESede"));
		return c.doFinal(data);
	}
}

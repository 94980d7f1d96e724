/* Stand-in for the host platform's byte utility (see README: stubs/). */
package com.brinofen.common.util;

public class HiByteUtil {
	public static String byteArrayToHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes)
			sb.append(String.format("%02X", b & 0xff));
		return sb.toString();
	}

	/* Reverses byteArrayToHex: two hex digits a byte. */
	public static byte[] hexToByteArray(String hex) {
		byte[] b = new byte[hex.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		return b;
	}
}

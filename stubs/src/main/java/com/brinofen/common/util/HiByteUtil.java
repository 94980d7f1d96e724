/* Stand-in for the host platform's byte utility (see README: stubs/). */
package com.brinofen.common.util;

public class HiByteUtil {
	public static String byteArrayToHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes)
			sb.append(String.format("%02X", b & 0xff));
		return sb.toString();
	}
}

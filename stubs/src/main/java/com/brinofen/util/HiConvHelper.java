/* Stand-in for the host platform's conversion helper (see README: stubs/). */
package com.brinofen.util;

import com.brinofen.common.util.HiByteUtil;

public class HiConvHelper {
	public static String bcd2AscStr(byte[] bytes) {
		return HiByteUtil.byteArrayToHex(bytes);
	}
}

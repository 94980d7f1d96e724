/* Stand-in for the host platform's socket writer: raw or length-prefixed (see README: stubs/). */
package com.brinofen.protocol.tcp;

import java.io.IOException;
import java.io.OutputStream;

public class HiSocketUtil {
	public static void write(OutputStream out, byte[] data) throws IOException {
		out.write(data);
		out.flush();
	}

	public static void write(OutputStream out, byte[] data, int preLen, String preLenType) throws IOException {
		byte[] prefix = new byte[preLen];
		if ("bin".equals(preLenType)) {
			for (int i = 0, n = data.length; i < preLen; i++, n >>>= 8)
				prefix[preLen - 1 - i] = (byte) n;
		} else {
			String digits = String.format("%0" + preLen + "d", data.length);
			if (digits.length() > preLen)
				throw new IOException("length " + data.length + " does not fit in " + preLen + " digits");
			prefix = digits.getBytes();
		}
		out.write(prefix);
		write(out, data);
	}
}

/* Stand-in for the host platform's message framing: raw bytes or a length prefix (see README: stubs/). */
package com.brinofen.protocol.tcp;

import com.brinofen.message.HiMessage;
import com.brinofen.util.HiByteBuffer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class HiMessageInOut {
	private int preLen;
	private String preLenType;

	public int getPreLen() {
		return preLen;
	}

	public void setPreLen(int preLen) {
		this.preLen = preLen;
	}

	public String getPreLenType() {
		return preLenType;
	}

	public void setPreLenType(String preLenType) {
		this.preLenType = preLenType;
	}

	/** Reads n bytes; false at end of stream before the first byte, IOException when cut short. */
	private static boolean readFully(InputStream in, byte[] b) throws IOException {
		int count = 0;
		while (count < b.length) {
			int n = in.read(b, count, b.length - count);
			if (n <= 0) {
				if (count == 0)
					return false;
				throw new IOException("data is not receive completed:(" + b.length + "," + count + ")");
			}
			count += n;
		}
		return true;
	}

	public int read(InputStream in, HiByteBuffer buf) throws IOException {
		if (preLen == 0) {
			byte[] b = new byte[1024];
			int n;
			while ((n = in.read(b)) > 0)
				buf.append(b, 0, n);
			return buf.length();
		}
		byte[] prefix = new byte[preLen];
		if (!readFully(in, prefix))
			return 0;
		long len = 0;
		if ("bin".equals(preLenType)) {
			for (byte x : prefix)
				len = (len << 8) | (x & 0xff);
		} else {
			try {
				len = Long.parseLong(new String(prefix).trim());
			} catch (NumberFormatException e) {
				throw new IOException("invalid length prefix [" + new String(prefix) + "]");
			}
		}
		byte[] data = new byte[(int) len];
		if (len > 0 && !readFully(in, data))
			throw new IOException("data is not receive completed:(" + len + ",0)");
		buf.append(data);
		return data.length;
	}

	public void write(OutputStream out, HiByteBuffer buf) throws IOException {
		if (preLen == 0)
			HiSocketUtil.write(out, buf.getBytes());
		else
			HiSocketUtil.write(out, buf.getBytes(), preLen, preLenType);
	}

	public int read(InputStream in, HiMessage msg) throws IOException {
		HiByteBuffer buf = new HiByteBuffer(1024);
		int n = read(in, buf);
		msg.setBody(buf);
		return n;
	}

	public void write(OutputStream out, HiMessage msg) throws IOException {
		Object body = msg.getBody();
		write(out, body instanceof HiByteBuffer ? (HiByteBuffer) body : new HiByteBuffer(String.valueOf(body).getBytes()));
	}
}

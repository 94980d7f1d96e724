/*
 * Frames UASP messages on a stream whose first four bytes are an ASCII decimal length. read
 * collects the prefix and the rest into the caller's buffer. write sends the buffer's bytes and
 * adds a prefix through HiSocketUtil only when getPreLen() is non-zero.
 */
package com.brinofen.mod;

import com.brinofen.protocol.tcp.HiMessageInOut;
import com.brinofen.protocol.tcp.HiSocketUtil;
import com.brinofen.util.HiByteBuffer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.lang.math.NumberUtils;

public class HiUASPMessageInOut extends HiMessageInOut {

	public HiUASPMessageInOut() {
	}

	public int read(InputStream in, HiByteBuffer byteBuffer) throws IOException {
		int count = 0;
		byte tmp[] = new byte[4];
		int len = tmp.length;

		while (count < len) {
			int readlen = in.read(tmp, count, len - count);
			if (readlen == -1 || readlen == 0)
				break;
			count += readlen;
		}

		// If the stream ends before all four prefix bytes arrive, nothing is appended and 0
		// signals that no message was read.
		if (count != len)
			return 0;

		byteBuffer.append(tmp);

		// the 4-byte length prefix counts itself
		len = NumberUtils.toInt(new String(tmp, 0, 4).trim()) - 4;

		// For a prefix of 0038, 34 more bytes are read in chunks of at most 1024; a non-numeric
		// prefix parses as 0, giving -4, so the loop is skipped and the count check below throws.
		byte buf[] = new byte[1024];
		count = 0;

		while (count < len) {
			int readlen = in.read(buf, 0, Math.min(len - count, buf.length));
			if (readlen == -1 || readlen == 0)
				break;
			count += readlen;
			byteBuffer.append(buf, 0, readlen);
		}

		if (count != len)
			throw new IOException("data is not receive completed:(" + len + ","
					+ count + ")");

		// The result is the buffer's total length, including anything it held before this call.
		return byteBuffer.length();
	}

	public void write(OutputStream out, HiByteBuffer byteBuffer)
			throws IOException {
		byte[] data = byteBuffer.getBytes();

		if (getPreLen() == 0)
			HiSocketUtil.write(out, data);
		else
			HiSocketUtil.write(out, data, getPreLen(), getPreLenType());
	}
}

/* Stand-in for the host platform's growable byte buffer (see README: stubs/). */
package com.brinofen.util;

import java.util.Arrays;

public class HiByteBuffer {
	private byte[] data;
	private int len;

	public HiByteBuffer(int capacity) {
		data = new byte[Math.max(capacity, 16)];
	}

	public HiByteBuffer(byte[] bytes) {
		data = bytes.clone();
		len = bytes.length;
	}

	public HiByteBuffer append(String s) {
		return append(String.valueOf(s).getBytes());
	}

	public HiByteBuffer append(byte[] b) {
		return append(b, 0, b.length);
	}

	public HiByteBuffer append(byte[] b, int off, int n) {
		if (len + n > data.length)
			data = Arrays.copyOf(data, Math.max(data.length * 2, len + n));
		System.arraycopy(b, off, data, len, n);
		len += n;
		return this;
	}

	public void clear() {
		len = 0;
	}

	public int length() {
		return len;
	}

	public byte[] getBytes() {
		return Arrays.copyOf(data, len);
	}

	public byte[] subbyte(int off, int n) {
		return Arrays.copyOfRange(data, off, off + n);
	}

	public String substr(int off, int n) {
		return new String(data, off, n);
	}

	public String toString() {
		return new String(data, 0, len);
	}
}

/* Stand-in for the host platform's CMPP MD5 helper (see README: stubs/); java.security.MessageDigest does the work. */
package com.brinofen.mrk.cmpp;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {
	private final MessageDigest md;

	public MD5() {
		try {
			md = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/* Adds the first len bytes of b. */
	public void update(byte[] b, int len) {
		md.update(b, 0, len);
	}

	/* Puts the 16-byte digest at the start of out. */
	public void md5final(byte[] out) {
		byte[] d = md.digest();
		System.arraycopy(d, 0, out, 0, d.length);
	}
}

/* Stand-in for the host platform's crypto utility (see README: stubs/); java.security.MessageDigest does the work. */
package com.brinofen.crypt.mac;

import com.brinofen.common.util.HiByteUtil;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class CryptUtilImpl {
	/* MD5 of src followed by key, as lower-case hex. */
	public String cryptMd5(String src, String key) {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest((src + key).getBytes());
			return HiByteUtil.byteArrayToHex(d).toLowerCase();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}

/* Replacement of the CEB soft-encryption MAC library (see README: stubs/); JDK DES does the work. */
package cebenc.softenc;

import com.brinofen.common.util.HiByteUtil;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SoftEnc {
	private static String keyPath;

	/* Remembers the key file used by WriteKeyFile and GenMac. */
	public static void Init(String path) {
		keyPath = path;
	}

	/* Stores the key block (16 hex digits: one DES key) in the key file. */
	public static void WriteKeyFile(String keyBlock) throws Exception {
		hex(keyBlock);
		Files.write(Paths.get(keyPath), keyBlock.trim().toUpperCase().getBytes("US-ASCII"));
	}

	/* DES CBC MAC (zero IV, data zero-padded to 8 bytes) under the stored key: 16 hex characters. */
	public static String GenMac(byte[] data) throws Exception {
		byte[] key = hex(new String(Files.readAllBytes(Paths.get(keyPath)), "US-ASCII"));
		byte[] padded = new byte[Math.max(8, (data.length + 7) / 8 * 8)];
		System.arraycopy(data, 0, padded, 0, data.length);
		Cipher c = Cipher.getInstance("DES/CBC/NoPadding");
		c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DES"), new IvParameterSpec(new byte[8]));
		byte[] out = c.doFinal(padded);
		return HiByteUtil.byteArrayToHex(Arrays.copyOfRange(out, out.length - 8, out.length));
	}

	private static byte[] hex(String s) {
		s = s.trim();
		if (!s.matches("[0-9A-Fa-f]{16}"))
			throw new IllegalArgumentException("key block must be 16 hex digits: " + s);
		return HiByteUtil.hexToByteArray(s);
	}
}

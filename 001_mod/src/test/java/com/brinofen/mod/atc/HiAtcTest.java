/*
 * Runs the ATC functions the way the host calls them, each with a parameter map built from
 * "name=value" strings and the test instance's message context. Each test checks the int return
 * code and reads any written result back from the message's ETF body by field name. The tests
 * cover character-class checks, check-digit and digest helpers, PIN translation under two keys,
 * and the iBoss key/PIN/SHA calls that share one instance.
 */
package com.brinofen.mod.atc;

import static org.junit.Assert.*;

import com.brinofen.exception.HiException;
import com.brinofen.hilib.HiATLParam;
import com.brinofen.message.HiMessageContext;
import com.brinofen.mod.HiTestSupport;

import org.junit.Test;

/** The ATC functions, run as the host runs them. */
public class HiAtcTest {
	/**
	 * JUnit makes a new instance for each test, so each test starts with a fresh context and an
	 * empty body.
	 */
	private final HiMessageContext ctx = HiTestSupport.context("");

	/**
	 * Splits at the first '=', so a value may itself contain '='. A string with no '=' makes
	 * substring(0, -1) throw.
	 */
	private static HiATLParam a(String... nv) {
		HiATLParam p = new HiATLParam();
		for (String s : nv)
			p.put(s.substring(0, s.indexOf('=')), s.substring(s.indexOf('=') + 1));
		return p;
	}

	private String body(String name) throws Exception {
		return ctx.getCurrentMsg().getETFBody().getChildValue(name);
	}

	private int only(String... nv) throws Exception {
		return HiTestSupport.create(ContainsOnly.class).execute(a(nv), ctx);
	}

	@Test
	public void containsOnly() throws Exception {
		assertEquals(0, only("text=中文", "type=0"));
	}

	@Test
	public void containsOnlyResults() throws Exception {
		// Return codes differ by cause: 1 for a character outside type 1 or type 0, and 2 for the
		// two-character text when len=5. With other, the extra allowed characters are split on '|'
		// by default or on sepr when it is given.
		assertEquals(1, only("text=中文1", "type=0"));
		assertEquals(2, only("text=中文", "type=0", "len=5"));
		assertEquals(0, only("text=中文ab", "type=3"));
		assertEquals(1, only("text=ab-c_d", "type=1"));
		assertEquals(0, only("text=ab-c_d", "type=1", "other=-|_"));
		assertEquals(0, only("text=ab-c_d", "type=1", "other=-,_", "sepr=,"));
	}

	@Test
	public void calUtil() throws Exception {
		assertEquals(0, HiTestSupport.create(HiCalUtil.class).execute(a("srcVal=7992739871", "dstFld=ACCT"), ctx));
		// The digit 3 appended to the input matches the Luhn check digit for 7992739871.
		assertEquals("79927398713", body("ACCT"));
	}

	@Test
	public void calUtilDefaultDstFld() throws Exception {
		HiTestSupport.create(HiCalUtil.class).execute(a("srcVal=7992739871"), ctx);
		// Without dstFld, the result is written to APP_ID.
		assertEquals("79927398713", body("APP_ID"));
	}

	@Test
	public void md5Util() throws Exception {
		assertEquals(0, HiTestSupport.create(HiMD5Util.class).execute(a("argReq=中文", "dstFld=S"), ctx));
		assertEquals("A7BAC2239FCDCB3A067903D8077C4A07", body("S"));
	}

	@Test
	public void md5UtilEncoding() throws Exception {
		HiTestSupport.create(HiMD5Util.class).execute(a("argReq=中文", "dstFld=S", "encoding=GBK"), ctx);
		// The encoding parameter changes the bytes that are hashed, so the GBK digest differs from
		// the default one for the same text.
		assertEquals("BCCE109775E8E1972E9F5FCDA3E12895", body("S"));
	}

	@Test
	public void md5Sign4TW() throws Exception {
		assertEquals(0, HiTestSupport.create(HiMD5Sign4TW.class).execute(a("argReq=abc", "dstFld=S"), ctx));
		assertEquals("kAFQmDzST7DWlj99KOF/cg==", body("S"));
	}

	@Test
	public void md5SignUtil() throws Exception {
		HiMD5SignUtil f = HiTestSupport.create(HiMD5SignUtil.class);
		assertEquals(0, f.execute(a("srcVal=abc", "dstFld=S", "signKey=k"), ctx));
		// With signKey, the digest is written as lowercase hex. Without it, the call throws 215110
		// and T is left unset.
		assertEquals("23ebbced635ae4ce0236a266c5601209", body("S"));
		assertEquals("215110", assertThrows(HiException.class,
				() -> f.execute(a("srcVal=abc", "dstFld=T"), ctx)).getCode());
		assertNull(body("T"));
	}

	private int hsm(String zpk2) throws Exception {
		// zpk1 and the incoming pin block are fixed, so only zpk2 varies between the good and
		// malformed cases.
		return HiTestSupport.create(HsmTranslatePinFromZpk1ToZpk2.class).execute(
				a("DstFld=PIN", "zpk1=0123456789ABCDEF", "zpk2=" + zpk2, "pinBlock=3FA40E8A984D4815"), ctx);
	}

	@Test
	public void hsmTranslatePin() throws Exception {
		// Clear block 4E6F772069732074 (DES example), re-encrypted under a double-length key (checked with openssl).
		assertEquals(0, hsm("FEDCBA98765432100123456789ABCDEF"));
		assertEquals("F566F4C1C3C667C0", body("PIN"));
	}

	@Test
	public void hsmMalformedKey() throws Exception {
		// A 14-hex-digit zpk2 must give a nonzero return and no PIN field.
		assertNotEquals(0, hsm("FEDCBA98765432"));
		assertNull(body("PIN"));
	}

	@Test
	public void iBossSecurity() throws Exception {
		HiIBossSecurity s = HiTestSupport.create(HiIBossSecurity.class);
		// All the calls run on the one instance s, with setKey first. The encrypted value is read
		// back from ENC and fed into decryptPIN.
		assertEquals(0, s.setKey(a("key=0123456789ABCDEFFEDCBA9876543210"), ctx));
		assertEquals(0, s.encryptPIN(a("data=123456", "retName=ENC"), ctx));
		assertEquals(0, s.decryptPIN(a("data=" + body("ENC"), "retName=PIN"), ctx));
		assertEquals("123456", body("PIN"));
		assertEquals(0, s.generateSha(a("data=abc", "retName=SHA"), ctx));
		assertEquals(0, s.isValidSha(a("data=abc", "sha=" + body("SHA")), ctx));
	}

	@Test
	public void iBossSecurityRejects() throws Exception {
		HiIBossSecurity s = HiTestSupport.create(HiIBossSecurity.class);
		s.generateSha(a("data=abc", "retName=SHA"), ctx);
		// Changing one character of the data makes the stored SHA fail, with -1.
		assertEquals(-1, s.isValidSha(a("data=abd", "sha=" + body("SHA")), ctx));
	}
}

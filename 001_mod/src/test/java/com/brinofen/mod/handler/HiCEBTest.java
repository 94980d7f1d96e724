/*
 * Writes a CEB key block to a file, then runs the outbound handler, which appends a MAC, and the
 * inbound handler, which checks and strips it, with both reading that file through keyPath.
 * Work-key exchange codes pass through both handlers unchanged, and a body altered after signing
 * is rejected.
 */
package com.brinofen.mod.handler;

import static org.junit.Assert.*;

import com.brinofen.exception.HiException;
import com.brinofen.hilib.HiATLParam;
import com.brinofen.message.HiMessageContext;
import com.brinofen.mod.HiTestSupport;
import com.brinofen.mod.atc.HiCEBSecurity;
import com.brinofen.pubinterface.IHandler;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** CEB key file, MAC out, MAC check in. */
public class HiCEBTest {
	private static final String PAY = "<Root><AnsTranCode>BJCEBPAYReq</AnsTranCode></Root>";
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String key(String block) throws Exception {
		HiATLParam a = new HiATLParam();
		// The file is named after the block and placed in the temp folder, and the path is
		// returned for both handlers.
		a.put("KEY_PATH", new File(tmp.getRoot(), block).getPath());
		a.put("KEY_BLCK", block);
		assertEquals(0, HiTestSupport.create(HiCEBSecurity.class).WriteCEBKey(a, HiTestSupport.context("")));
		return a.get("KEY_PATH");
	}

	private static String spe(String path, String body) throws Exception {
		HiCEBSpeHandler h = HiTestSupport.create(HiCEBSpeHandler.class);
		h.setKeyPath(path);
		return process(h, body);
	}

	private static String pre(String path, String body) throws Exception {
		HiCEBPreHandler h = HiTestSupport.create(HiCEBPreHandler.class);
		h.setKeyPath(path);
		return process(h, body);
	}

	private static String process(IHandler h, String body) throws Exception {
		HiMessageContext ctx = HiTestSupport.context(body);
		// init runs serverInit after setKeyPath, as the host does.
		HiTestSupport.init(h).process(ctx);
		return ctx.getCurrentMsg().getBody().toString();
	}

	@Test
	public void writeCEBKey() throws Exception {
		assertEquals("0123456789ABCDEF", new String(Files.readAllBytes(new File(key("0123456789ABCDEF")).toPath())));
	}

	@Test
	public void speAppendsMac() throws Exception {
		// DES of "Now is t" under 0123456789ABCDEF is 3FA40E8A984D4815 (FIPS 81 example).
		assertEquals("Now is t3FA40E8A984D4815", spe(key("0123456789ABCDEF"), "Now is t"));
	}

	@Test
	public void preChecksAndStripsMac() throws Exception {
		String path = key("0123456789ABCDEF");
		// Signing and then checking must give back the original body with the MAC removed.
		assertEquals(PAY, pre(path, spe(path, PAY)));
	}

	@Test
	public void workKeyCodesSkipped() throws Exception {
		String path = key("0123456789ABCDEF");
		// RWKReq and RWKRes are left unchanged by both handlers.
		String req = PAY.replace("PAYReq", "RWKReq"), res = PAY.replace("PAYReq", "RWKRes");
		assertEquals(req, spe(path, req));
		assertEquals(res, pre(path, res));
	}

	@Test
	public void wrongMacRejected() throws Exception {
		String path = key("0123456789ABCDEF");
		try {
			// The MAC is hex digits, so replace changes only the body, and the check must fail
			// with "MAC does not match!".
			pre(path, spe(path, PAY).replace("PAY", "PAX"));
			fail();
		} catch (HiException e) {
			assertTrue(e.getMessage().contains("MAC does not match!"));
		}
	}
}

/*
 * Checks single message handlers on one context each. The LMPP handlers set the SCH head item and
 * choose a subprocess from SCH and MID. The UASP and VSPP spec procs fill a blank seq_no in
 * doRequest, and when doResponse later sees that seq_no on a new message they copy back the head
 * items the request carried. HiHostSpecProc writes a data length into a fixed field, and
 * HiDelMsgHeader removes one head item. code() runs a handler on a fresh context and returns the
 * code of the HiException it must throw.
 */
package com.brinofen.mod.handler;

import static com.brinofen.mod.HiTestSupport.context;
import static com.brinofen.mod.HiTestSupport.create;
import static com.brinofen.mod.HiTestSupport.init;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.brinofen.exception.HiException;
import com.brinofen.message.HiMessageContext;
import com.brinofen.pubinterface.IHandler;

import org.junit.Test;

/** LMPP routing, UASP/VSPP head keeping, length filling, head item removal. */
public class HiMsgHandlersTest {
	// UASP: length, category, sub_command, opcode, status, sou_addr, des_addr, then the 10-char seq_no
	private static final String UASP = "0043020100010000999999999999";
	// VSPP head up to the seq_no, and the fields after it
	private static final String VSPP = "@@97   02010101";
	/**
	 * The fields after the seq_no, ending with the hello body and the ## end marker.
	 */
	private static final String VSPP_TAIL = "0001" + "00001" + "00000" + String.format("%-20s%-20s", "13800000000", "10086")
			+ "00000" + "00000" + "     " + "hello##";

	private static String body(HiMessageContext ctx) {
		return ctx.getCurrentMsg().getBody().toString();
	}

	private static String code(IHandler h, String text) {
		// For HiHostSpecProc, the returned code is the error text itself.
		return assertThrows(HiException.class, () -> h.process(context(text))).getCode();
	}

	@Test
	public void rqRpMatchRoutesResponse() throws Exception {
		HiLMPPRqRpMatch m = create(HiLMPPRqRpMatch.class);
		m.setRpProcName("back");
		HiMessageContext ctx = context("<MPAY><HEAD><SCH>rp</SCH></HEAD></MPAY>");
		// SCH rp selects the subprocess set by setRpProcName.
		m.process(ctx);
		assertEquals("back", ctx.getProperty("_SUBPROCESS"));
		assertEquals("rp", ctx.getCurrentMsg().getHeadItem("SCH"));
	}

	@Test
	public void rqRpMatchBranches() throws Exception {
		HiLMPPRqRpMatch m = create(HiLMPPRqRpMatch.class);
		HiMessageContext ctx = context("<SCH> rp</SCH>"); // other text (untrimmed) defaults to a request
		m.process(ctx);
		assertEquals("reqProc", ctx.getProperty("_SUBPROCESS"));
		assertEquals("rq", ctx.getCurrentMsg().getHeadItem("SCH"));
		// Mismatched SCH tags, and a closing tag with no opening tag, both throw 241196.
		assertEquals("241196", code(m, "<SCH>rp</SC>"));
		assertEquals("241196", code(m, "</SCH><MID>1</MID>"));
	}

	@Test
	public void lmppSpecProcRspProc() throws Exception {
		HiLMPPSpecProc p = create(HiLMPPSpecProc.class);
		// MID " 42 " is trimmed to 42 and stored as the client message key. SCH rq selects
		// reqProc.
		HiMessageContext ctx = context("<MPAY><HEAD><MID> 42 </MID><SCH>rq</SCH></HEAD></MPAY>");
		p.rspProc(ctx);
		assertEquals("reqProc", ctx.getProperty("_SUBPROCESS"));
		assertEquals("rq", ctx.getCurrentMsg().getHeadItem("SCH"));
		assertEquals("42", ctx.getProperty("__ALM_CLI_MSG_KEY_NAME"));
	}

	@Test
	public void rspProcDefaultIsResponse() throws Exception {
		HiLMPPSpecProc p = create(HiLMPPSpecProc.class);
		p.setRpProcName("back");
		// In rspProc an unknown SCH defaults to the response path, unlike HiLMPPRqRpMatch, where
		// unrecognised text defaults to a request.
		HiMessageContext ctx = context("<SCH>xx</SCH><MID>9</MID>");
		p.rspProc(ctx);
		assertEquals("back", ctx.getProperty("_SUBPROCESS"));
		assertEquals("rp", ctx.getCurrentMsg().getHeadItem("SCH"));
	}

	@Test
	public void reqProcTrimsMidAndNeedsIt() throws Exception {
		HiLMPPSpecProc p = create(HiLMPPSpecProc.class);
		// Tab and space are trimmed from MID, and reqProc sets no subprocess. A missing or
		// unclosed MID throws 241196.
		HiMessageContext ctx = context("<MID>\t7 </MID>");
		p.reqProc(ctx);
		assertEquals("7", ctx.getProperty("__ALM_CLI_MSG_KEY_NAME"));
		assertNull(ctx.getProperty("_SUBPROCESS"));
		for (String text : new String[] { "<SCH>rp</SCH>", "<MID>7</MI>" }) {
			HiException e = assertThrows(HiException.class, () -> p.reqProc(context(text)));
			assertEquals("241196", e.getCode());
		}
	}

	@Test
	public void uaspKeepsHeadItems() throws Exception {
		HiUASPSpecProc p = create(HiUASPSpecProc.class);
		// 5 seconds becomes _MSG_TIME_OUT 5000 (milliseconds); it is set before init.
		p.setTmOut(5);
		init(p);
		HiMessageContext ctx = context(UASP + "0000000123hello");
		ctx.getCurrentMsg().setHeadItem("X", "1");
		p.doRequest(ctx);
		assertEquals(5000, ctx.getProperty("_MSG_TIME_OUT"));
		HiMessageContext rsp = context(body(ctx)); // the answer arrives as a new message
		p.doResponse(rsp);
		assertEquals("1", rsp.getCurrentMsg().getHeadItem("X"));
		assertEquals("rp", rsp.getCurrentMsg().getHeadItem("SCH"));
		// A seq_no that is already set (0000000123) is kept, so the request body is unchanged.
		assertEquals(UASP + "0000000123hello", body(ctx));
	}

	@Test
	public void uaspBlankSeqNoAndUnknownSeqNo() throws Exception {
		HiUASPSpecProc p = init(create(HiUASPSpecProc.class));
		HiMessageContext ctx = context(UASP + "          hi");
		ctx.getCurrentMsg().setHeadItem("X", "1");
		p.doRequest(ctx);
		// The length field is recomputed as 28 head characters + 10 seq_no + 2 = 0040.
		assertTrue(body(ctx).matches("0040" + UASP.substring(4) + "\\d{10}hi"));
		HiMessageContext rsp = context(body(ctx));
		p.doResponse(rsp);
		assertEquals("1", rsp.getCurrentMsg().getHeadItem("X"));
		// No request with seq_no 9999999999 went through doRequest on p, so the response is
		// refused with 231428.
		assertEquals("231428", code(p::doResponse, UASP + "9999999999hi"));
		// The declared length 0099 is wrong, and process rewrites it to 0040 while filling the
		// seq_no.
		HiMessageContext blank = context("0099" + UASP.substring(4) + "          hi");
		p.process(blank); // reserialised: seq_no filled, length recomputed
		assertTrue(body(blank).matches("0040" + UASP.substring(4) + "\\d{10}hi"));
	}

	@Test
	public void vsppKeepsHeadItems() throws Exception {
		HiVSPPSpecProc p = init(create(HiVSPPSpecProc.class));
		HiMessageContext ctx = context(VSPP + "77        " + VSPP_TAIL);
		ctx.getCurrentMsg().setHeadItem("X", "1");
		p.doRequest(ctx);
		// Without setTmOut, VSPP uses 30000.
		assertEquals(30000, ctx.getProperty("_MSG_TIME_OUT"));
		HiMessageContext rsp = context(body(ctx));
		p.doResponse(rsp);
		assertEquals("1", rsp.getCurrentMsg().getHeadItem("X"));
		assertEquals(VSPP + "77        " + VSPP_TAIL, body(ctx));
	}

	@Test
	public void vsppBlankSeqNoAndUnknownSeqNo() throws Exception {
		HiVSPPSpecProc p = init(create(HiVSPPSpecProc.class));
		HiMessageContext ctx = context(VSPP + "          " + VSPP_TAIL);
		ctx.getCurrentMsg().setHeadItem("X", "1");
		p.doRequest(ctx);
		// Offsets 15–25 are the seq_no field, since "@@97   02010101" is 15 characters. The filled
		// digits are left-justified and padded with spaces.
		assertTrue(body(ctx).substring(15, 25).matches("\\d+ *"));
		HiMessageContext rsp = context(body(ctx));
		p.doResponse(rsp);
		assertEquals("1", rsp.getCurrentMsg().getHeadItem("X"));
		assertEquals("231428", code(p::doResponse, VSPP + "8888888888" + VSPP_TAIL));
		HiMessageContext blank = context(VSPP + "          " + VSPP_TAIL);
		p.process(blank);
		assertTrue(body(blank).substring(15, 25).matches("\\d+ *"));
	}

	@Test
	public void hostSpecProcFillsLength() throws Exception {
		HiHostSpecProc p = create(HiHostSpecProc.class);
		p.setFillPos(3);
		p.setStartPos(9);
		init(p);
		// Counting starts at offset 9, where "\001ab\002cdef" is 8 characters, 6 once 0x01 and
		// 0x02 are excluded. That count is written zero-padded into the 6-wide field at offset 3.
		HiMessageContext ctx = context("HDR000000\001ab\002cdef");
		p.process(ctx);
		assertEquals("HDR000006\001ab\002cdef", body(ctx)); // 0x01 and 0x02 are not counted
	}

	@Test
	public void hostSpecProcPositionsPastData() throws Exception {
		HiHostSpecProc start = create(HiHostSpecProc.class);
		start.setFillPos(0);
		start.setStartPos(10);
		// "000000abc" is 9 long. startPos 10 is past the end, and fillPos 5 plus a 6-wide field
		// reaches 11.
		assertEquals("startPos > data length", code(start, "000000abc"));
		HiHostSpecProc fill = create(HiHostSpecProc.class);
		fill.setFillPos(5);
		fill.setStartPos(6);
		assertEquals("fillPos + fillLength > data length", code(fill, "000000abc"));
	}

	@Test
	public void delMsgHeaderRemovesItem() throws Exception {
		HiDelMsgHeader d = create(HiDelMsgHeader.class);
		d.setHeadName("X");
		HiMessageContext ctx = context("");
		ctx.getCurrentMsg().setHeadItem("X", "1");
		ctx.getCurrentMsg().setHeadItem("Y", "2");
		// Only the head item named by setHeadName is removed; Y keeps its value.
		d.process(ctx);
		assertNull(ctx.getCurrentMsg().getHeadItem("X"));
		assertEquals("2", ctx.getCurrentMsg().getHeadItem("Y"));
	}
}

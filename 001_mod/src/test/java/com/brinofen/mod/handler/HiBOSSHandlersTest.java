/*
 * Runs the BOSS XML handlers on messages built by HiTestSupport. The pre handler parses the XML
 * inside SvcCont's CDATA into an ETF tree stored under the PlainText head item, and picks a
 * subprocess: proc1 on success, or procerr with an error reply written into the body. The two
 * after handlers do the reverse and wrap the response inside SvcCont back into CDATA.
 * HiBOSSAfterHandler starts from the message's ETF body, while HiBOSSAfterHandler01 works on the
 * body text.
 */
package com.brinofen.mod.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brinofen.message.HiETF;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;
import com.brinofen.mod.HiTestSupport;

import org.junit.Test;

/** The BOSS XML steps on a message as the host runs them. */
public class HiBOSSHandlersTest {
	/**
	 * The CDATA has spaces around the inner XML, which the pre handler must still parse.
	 */
	static final String BOSS = "<InterBOSS><Ver>1</Ver><SvcCont><![CDATA[ <Req><Id>7</Id></Req> ]]></SvcCont></InterBOSS>";
	static final String HEAD = "<?xml version='1.0' encoding='UTF-8'?>";

	private static HiMessageContext pre(String para, String body) throws Exception {
		HiBOSSPreHandler h = HiTestSupport.create(HiBOSSPreHandler.class);
		// A null paraName means the whole body is the XML; "xmldata=" makes the handler read the
		// text after that prefix.
		h.setParaName(para);
		HiMessageContext ctx = HiTestSupport.context(body);
		h.process(ctx);
		return ctx;
	}

	@Test
	public void preHandlerTurnsCdataIntoXml() throws Exception {
		HiMessageContext ctx = pre(null, BOSS);
		HiMessage msg = ctx.getCurrentMsg();
		HiETF plain = (HiETF) msg.getObjectHeadItem("PlainText");
		assertEquals("7", plain.getChildNodeBase("SvcCont").getChildNodeBase("Req").getChildValue("Id"));
		assertEquals("1", plain.getChildValue("Ver"));
		// After parsing, the body's ETF tree has no children, and the content now lives only under
		// PlainText.
		assertTrue(((HiETF) msg.getBody()).getChildNodes().isEmpty());
		assertEquals("PLAIN_TYPE_ETF", msg.getHeadItem("plain_type"));
		assertEquals("proc1", ctx.getProperty("_SUBPROCESS"));
	}

	@Test
	public void preHandlerParaNameAndErrorReply() throws Exception {
		HiMessageContext ctx = pre("xmldata=", "xmldata=" + BOSS);
		assertEquals("7", ((HiETF) ctx.getCurrentMsg().getObjectHeadItem("PlainText")).getChildNodeBase("SvcCont")
				.getChildNodeBase("Req").getChildValue("Id"));

		ctx = pre(null, "<InterBOSS><SvcCont><![CDATA[not xml]]></SvcCont></InterBOSS>");
		// Unparseable CDATA gives procerr and a reply with RspCode 2998. ProcessTime changes on
		// every run, so only the prefix and the 14-digit pattern are checked.
		assertEquals("procerr", ctx.getProperty("_SUBPROCESS"));
		String rsp = ctx.getCurrentMsg().getBody().toString();
		assertTrue(rsp, rsp.startsWith(HEAD + "<InterBOSS><SvcCont><![CDATA[not xml]]></SvcCont><ActionCode>1</ActionCode>"
				+ "<Response><RspType>0</RspType><RspCode>2998</RspCode><RspDesc>"));
		assertTrue(rsp, rsp.matches(".*</Response><ProcessTime>\\d{14}</ProcessTime></InterBOSS>"));
	}

	private static String after(String para, String body) throws Exception {
		HiBOSSAfterHandler h = HiTestSupport.create(HiBOSSAfterHandler.class);
		h.setParaName(para);
		HiMessageContext ctx = HiTestSupport.context(body);
		// getETFBody is touched before process here but not in after01; that is the only
		// difference between the two helpers.
		ctx.getCurrentMsg().getETFBody();
		h.process(ctx);
		return ctx.getCurrentMsg().getBody().toString();
	}

	@Test
	public void afterHandlerWrapsFirstChild() throws Exception {
		// Only SvcCont's first child (Rsp) goes into the CDATA, after the XML declaration. The
		// remaining child More stays in front of the CDATA, and the root is written as InterBOSS.
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<InterBOSS><SvcCont><More/><![CDATA[" + HEAD
				+ "<Rsp><Code>0</Code></Rsp>]]></SvcCont></InterBOSS>",
				after(null, "<ROOT><SvcCont><Rsp><Code>0</Code></Rsp><More/></SvcCont></ROOT>"));
	}

	@Test
	public void afterHandlerEmptyBodyNodeWithParaName() throws Exception {
		// paraName is prepended to the output, and an empty SvcCont gives an empty CDATA.
		assertEquals("xmldata=<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<InterBOSS><SvcCont><![CDATA[]]></SvcCont></InterBOSS>",
				after("xmldata=", "<ROOT><SvcCont/></ROOT>"));
	}

	private static String after01(String body) throws Exception {
		HiBOSSAfterHandler01 h = HiTestSupport.create(HiBOSSAfterHandler01.class);
		HiMessageContext ctx = HiTestSupport.context(body);
		h.process(ctx);
		return ctx.getCurrentMsg().getBody().toString();
	}

	@Test
	public void afterHandler01WrapsBodyText() throws Exception {
		// The expected text keeps the opening "<R>", drops what follows SvcCont, and ends with
		// "</InterBOSS>".
		assertEquals("<R><SvcCont><![CDATA[" + HEAD + "x]]></SvcCont></InterBOSS>",
				after01("<R><SvcCont>x</SvcCont><T/></R>"));
	}

	@Test
	public void afterHandler01SelfClosingBody() throws Exception {
		// A self-closing SvcCont gives an empty CDATA with no XML declaration.
		assertEquals("<R><SvcCont><![CDATA[]]></SvcCont></InterBOSS>", after01("<R><SvcCont/><T/></R>"));
	}
}

/*
 * Tests two Tuxedo connector handlers against an in-process HiTuxedoServer that is created and
 * initialised once for the class and destroyed after all tests. Each test builds a connector aimed
 * at that server's port and hands it to run(). run() always destroys the handler, then checks that
 * the reply is marked "rp" and parses the body as ETF. Expected failures go through fails(), which
 * turns the HiException into a "code/SSC" string so that one assertEquals checks both the error
 * code and the status head item.
 */
package com.brinofen.mod.handler;

import static org.junit.Assert.*;

import com.brinofen.exception.HiException;
import com.brinofen.framework.event.IServerDestroyListener;
import com.brinofen.framework.event.ServerEvent;
import com.brinofen.host.HiTuxedoServer;
import com.brinofen.message.HiETF;
import com.brinofen.message.HiETFFactory;
import com.brinofen.message.HiMessageContext;
import com.brinofen.mod.HiTestSupport;
import com.brinofen.pubinterface.IHandler;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Both connectors against the Tuxedo stand-in (services of tuxedo-services.properties). */
public class HiTuxedoConnectorTest {
	/**
	 * Shared by every test; the connectors are only created per test, so the server outlives them
	 * all.
	 */
	private static HiTuxedoServer server;
	private static String address;

	@BeforeClass
	public static void start() throws Exception {
		server = HiTestSupport.create(HiTuxedoServer.class);
		HiTestSupport.init(server);
		// Built after init from the port the server reports, in the "//host:port" form given to
		// each connector.
		address = "//127.0.0.1:" + server.getPort();
	}

	@AfterClass
	public static void stop() throws Exception {
		server.serverDestroy(new ServerEvent(HiTestSupport.SERVER));
	}

	private static HiTuxedoConnector tux(String service) throws Exception {
		HiTuxedoConnector c = HiTestSupport.create(HiTuxedoConnector.class);
		c.setAddress(address);
		c.setService(service);
		return HiTestSupport.init(c);
	}

	/**
	 * tmOut is the only setting the FML connector gets beyond tux(); the SLOW case in errors()
	 * passes 1 instead of 30.
	 */
	private static HiTuxedoFMLConnector fml(String service, int tmOut) throws Exception {
		HiTuxedoFMLConnector c = HiTestSupport.create(HiTuxedoFMLConnector.class);
		c.setAddress(address);
		c.setService(service);
		c.setTmOut(tmOut);
		return HiTestSupport.init(c);
	}

	/** Runs the handler, then its serverDestroy; returns the reply body as ETF. */
	private static HiETF run(IHandler h, HiMessageContext ctx) throws Exception {
		// The finally runs serverDestroy even when process throws, so a failing call still
		// releases the connector. The cast requires every handler passed here to implement
		// IServerDestroyListener.
		try {
			h.process(ctx);
		} finally {
			((IServerDestroyListener) h).serverDestroy(new ServerEvent(HiTestSupport.SERVER));
		}
		// Reached only when process returned normally, so failures never get this check.
		assertEquals("rp", ctx.getCurrentMsg().getHeadItem("SCH"));
		return HiETFFactory.createETF(ctx.getCurrentMsg().getBody().toString());
	}

	private static String fails(IHandler h, HiMessageContext ctx) throws Exception {
		try {
			run(h, ctx);
			// fail() always throws AssertionError, so the return null after it is never executed.
			fail();
			return null;
		} catch (HiException e) {
			// String concatenation turns an absent SSC item into the text "null", as the first
			// errors() case expects.
			return e.getCode() + "/" + ctx.getCurrentMsg().getHeadItem("SSC");
		}
	}

	@Test
	public void tuxedoConnector() throws Exception {
		// Service is null here, so the SVC_NM element in the body is what selects ECHO. The empty
		// EMPTY element is expected to be missing from the reply, not present with an empty value.
		HiETF r = run(tux(null), HiTestSupport.context("<ROOT><SVC_NM>ECHO</SVC_NM><NAME>abc</NAME><EMPTY></EMPTY></ROOT>"));
		assertEquals("ECHO", r.getChildValue("SVC_NM"));
		assertEquals("abc", r.getChildValue("NAME"));
		assertNull(r.getChildNodeBase("EMPTY"));
	}

	@Test
	public void fmlConnector() throws Exception {
		HiETF r = run(fml("ECHO", 30), HiTestSupport.context("<ROOT><NAME>abc</NAME><AMT>0042</AMT><RATE>1.5</RATE><X>1</X></ROOT>"));
		// "0042" returns as "42", so the value went through a numeric type and lost its leading
		// zeros. X is expected to be dropped entirely.
		assertEquals("42", r.getChildValue("AMT"));
		assertEquals("1.5", r.getChildValue("RATE"));
		assertEquals("abc", r.getChildValue("NAME"));
		assertNull(r.getChildNodeBase("X"));
	}

	@Test
	public void serviceOverSvcNmAndRepeatedFields() throws Exception {
		String body = "<ROOT><SVC_NM>NOPE</SVC_NM><NAME>abc</NAME></ROOT>";
		// A configured service wins over SVC_NM: the body names NOPE, yet the call reaches ECHO.
		assertEquals("abc", run(tux("ECHO"), HiTestSupport.context(body)).getChildValue("NAME"));
		HiETF r = run(fml("TWICE", 30), HiTestSupport.context(body));
		// A field the service returns twice comes back as NAME_1 and NAME_2, with no plain NAME
		// left.
		assertEquals("abc", r.getChildValue("NAME_1"));
		assertEquals("abc", r.getChildValue("NAME_2"));
		assertNull(r.getChildNodeBase("NAME"));
	}

	@Test
	public void errors() throws Exception {
		String body = "<ROOT><NAME>abc</NAME></ROOT>";
		// The plain connector sets no SSC item on failure, while each FML case sets its own SSC
		// value alongside the code.
		assertEquals("231206/null", fails(tux("NOPE"), HiTestSupport.context(body)));
		assertEquals("231207/1065", fails(fml("NOPE", 30), HiTestSupport.context(body)));
		assertEquals("231205/1066", fails(fml("FAIL", 30), HiTestSupport.context(body)));
		assertEquals("231206/1067", fails(fml("SLOW", 1), HiTestSupport.context(body)));
	}
}

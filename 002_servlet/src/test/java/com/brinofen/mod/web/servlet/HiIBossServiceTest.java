/*
 * Hosts HiIBossService in an embedded Jetty server on a free port, behind four servlet paths that
 * differ only in the init parameters each entry gets. start() makes SERVER the current context and
 * registers on HiRouterOut the flows those entries hand requests to. The flows are the real BOSS
 * after-handler, a request-header step that echoes its result, and a hex dump of the received
 * body. Tests either post over HttpURLConnection and compare the reply text, or drive
 * HiHttpConnector through connect() against the same server to check the outbound path and how it
 * maps failures to codes.
 */
package com.brinofen.mod.web.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brinofen.common.util.HiByteUtil;
import com.brinofen.dispatcher.HiRouterOut;
import com.brinofen.exception.HiException;
import com.brinofen.framework.event.ServerEvent;
import com.brinofen.hilib.HiATLParam;
import com.brinofen.hilog4j.HiLog;
import com.brinofen.message.HiContext;
import com.brinofen.message.HiMessageContext;
import com.brinofen.mod.atc.HiProcessRequestHeader;
import com.brinofen.mod.handler.HiBOSSAfterHandler01;
import com.brinofen.mod.handler.HiHttpConnector;
import com.brinofen.util.HiByteBuffer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The web entry hosted in Jetty as the start hosts it, its flow, the HTTP connector. */
public class HiIBossServiceTest {
	/**
	 * The request body every flow test sends. REPLY is what the IBOSS flow must return: the
	 * SvcCont content wrapped in CDATA after an XML declaration, with the T element gone.
	 */
	static final String BOSS = "<InterBOSS><SvcCont><Rsp>ok</Rsp></SvcCont><T/></InterBOSS>";
	static final String REPLY = "<InterBOSS><SvcCont><![CDATA[<?xml version='1.0' encoding='UTF-8'?><Rsp>ok</Rsp>]]></SvcCont></InterBOSS>";
	static final HiContext SERVER = new HiContext();
	static Server jetty;
	static int port;
	static String base;

	@BeforeClass
	public static void start() throws Exception {
		SERVER.setProperty("SVR.name", "IBOSS");
		SERVER.setProperty("SVR.log", HiLog.getLogger("IBOSS"));
		HiContext.setCurrentContext(SERVER);
		// The names registered here are the serverName values given to entry() below; that pairing
		// is how each servlet path reaches its flow.
		HiRouterOut.register("IBOSS", new HiBOSSAfterHandler01());
		HiRouterOut.register("HDR", ctx -> {
			// Replies with "return code:simple class name of _WEB_REQUEST", so the test sees both
			// the step's result and that the entry stored the servlet request object.
			int ret = new HiProcessRequestHeader().execute(new HiATLParam(), ctx);
			ctx.getCurrentMsg().setBody(new HiByteBuffer((ret + ":" + ctx.getCurrentMsg()
					.getObjectHeadItem("_WEB_REQUEST").getClass().getSimpleName()).getBytes()));
		});
		// Replaces the body with the hex of its bytes, so the /gbk test can compare exact bytes.
		// The expected "D6D0" shows that the GBK form value kept its GBK bytes through the entry.
		HiRouterOut.register("HEX", ctx -> ctx.getCurrentMsg().setBody(new HiByteBuffer(HiByteUtil.byteArrayToHex(
				((HiByteBuffer) ctx.getCurrentMsg().getBody()).getBytes()).getBytes())));
		ServletContextHandler handler = new ServletContextHandler();
		handler.setContextPath("/ws");
		// An empty paramName makes the entry read the raw request body; "xmldata" makes it read
		// that form parameter instead.
		handler.addServlet(entry("IBOSS", ""), "/raw/*");
		handler.addServlet(entry("IBOSS", "xmldata"), "/param/*");
		handler.addServlet(entry("HDR", ""), "/hdr/*");
		ServletHolder gbk = entry("HEX", "xmldata");
		gbk.setInitParameter("encoding", "GBK");
		handler.addServlet(gbk, "/gbk/*");
		// Port 0 lets the OS pick a free port; the actual port can only be read from the connector
		// after start().
		jetty = new Server(0);
		jetty.setHandler(handler);
		jetty.start();
		port = ((ServerConnector) jetty.getConnectors()[0]).getLocalPort();
		base = "http://127.0.0.1:" + port + "/ws";
	}

	/** The servlet the start wraps around the entry: init(ServletConfig), execute(request, response). */
	static ServletHolder entry(String serverName, String paramName) {
		// The anonymous servlet forwards init to entry.init with its ServletConfig, which carries
		// the holder's init parameters. It overrides service, so every HTTP method reaches
		// entry.execute.
		final HiIBossService entry = new HiIBossService();
		ServletHolder h = new ServletHolder(new HttpServlet() {
			private static final long serialVersionUID = 1L;

			public void init() throws ServletException {
				entry.init(getServletConfig());
			}

			protected void service(HttpServletRequest req, HttpServletResponse rsp) throws ServletException,
					java.io.IOException {
				entry.execute(req, rsp);
			}
		});
		h.setInitParameter("serverName", serverName);
		h.setInitParameter("paramName", paramName);
		return h;
	}

	@AfterClass
	public static void stop() throws Exception {
		jetty.stop();
	}

	static String post(String path, String type, String body, int status) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", type);
		// The body is always encoded as UTF-8, whatever charset the Content-Type names. The /gbk
		// case stays ASCII only because URLEncoder has already percent-encoded it.
		c.getOutputStream().write(body.getBytes("UTF-8"));
		assertEquals(status, c.getResponseCode());
		// The reply is read only on 200, because HttpURLConnection.getInputStream throws an
		// IOException for error statuses.
		return status == 200 ? read(c.getInputStream()) : null;
	}

	static String read(InputStream in) throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		// Stops when read returns -1 at end of stream, then decodes the collected bytes as UTF-8.
		for (int n; (n = in.read(b)) > 0;)
			bos.write(b, 0, n);
		in.close();
		return bos.toString("UTF-8");
	}

	@Test
	public void rawBodyGoesThroughTheFlow() throws Exception {
		assertEquals(REPLY, post("/raw/x", "text/xml", BOSS, 200));
	}

	@Test
	public void parameterBranchAndEmptyParameter() throws Exception {
		String form = "application/x-www-form-urlencoded";
		assertEquals(REPLY, post("/param/x", form, "xmldata=" + URLEncoder.encode(BOSS, "UTF-8"), 200));
		// An empty xmldata value must make the entry answer 500; the reply body is not read.
		post("/param/x", form, "xmldata=", 500);
		assertEquals("D6D0", post("/gbk/x", form, "xmldata=" + URLEncoder.encode("中", "GBK"), 200));
	}

	@Test
	public void requestHeaderStepReadsWebRequest() throws Exception {
		assertEquals("0:Request", post("/hdr/x", "text/plain", "x", 200));
	}

	static HiMessageContext connect(String url) throws Exception {
		// Set again so serverInit and process run with SERVER as the current context.
		HiContext.setCurrentContext(SERVER);
		HiHttpConnector c = new HiHttpConnector();
		c.setUrl(url);
		c.serverInit(new ServerEvent(SERVER));
		HiMessageContext ctx = new HiMessageContext();
		// A fresh message holding the BOSS body as bytes; process replaces its body with the HTTP
		// reply.
		ctx.setCurrentMsg(new com.brinofen.message.HiMessage("IBOSS", "PLTIN0"));
		ctx.getCurrentMsg().setBody(new HiByteBuffer(BOSS.getBytes("UTF-8")));
		c.process(ctx);
		return ctx;
	}

	@Test
	public void connectorPostsToTheEntry() throws Exception {
		HiMessageContext ctx = connect(base + "/raw/x");
		assertEquals(REPLY, ctx.getCurrentMsg().getBody().toString());
		// The connector marks the message as a reply ("rp"), as the Tuxedo connectors do.
		assertEquals("rp", ctx.getCurrentMsg().getHeadItem("SCH"));
	}

	@Test
	public void connectorNon200AndRefused() throws Exception {
		int free;
		// Binds port 0 and closes it at once, leaving a port that was free a moment ago, so
		// connecting there is refused.
		try (ServerSocket s = new ServerSocket(0)) {
			free = s.getLocalPort();
		}
		// The connector sends BOSS as a plain body, so /param finds no xmldata. The resulting
		// non-200 reply maps to 231207, with the entry's error text in the message, while a
		// refused connection maps to 231205.
		assertEquals("231207", fails(base + "/param/x", "Read Request Parameter is Empty"));
		assertEquals("231205", fails("http://127.0.0.1:" + free + "/x", "Connection refused"));
	}

	static String fails(String url, String text) throws Exception {
		try {
			connect(url);
		} catch (HiException e) {
			assertTrue(e.getMessage(), e.getMessage().contains(text));
			return e.getCode();
		}
		// Reached only when connect returned without a HiException; it sits outside the try so the
		// catch cannot swallow it.
		throw new AssertionError("no failure: " + url);
	}
}

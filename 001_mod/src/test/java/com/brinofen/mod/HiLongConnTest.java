/*
 * Drives the long-connection servers and clients and the short TCP connector end to end over
 * loopback sockets, and also tests their framing, heartbeat and sequence-number helpers on their
 * own. serve registers the handler chain as the TEST route and starts a server, and connect points
 * a client at that port. Both insert the started mod at the front of open, so close destroys mods
 * in reverse start order, clients before the servers they were bound to. call builds a fresh
 * message context per request, sets optional head items and runs one handler, then returns the
 * context's current message.
 */
package com.brinofen.mod;

import static com.brinofen.mod.HiTestSupport.context;
import static com.brinofen.mod.HiTestSupport.create;
import static com.brinofen.mod.HiTestSupport.init;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brinofen.dispatcher.HiRouterOut;
import com.brinofen.exception.HiException;
import com.brinofen.framework.event.IServerDestroyListener;
import com.brinofen.framework.event.ServerEvent;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;
import com.brinofen.mod.handler.*;
import com.brinofen.protocol.tcp.HiAbstractALMClient;
import com.brinofen.protocol.tcp.HiAbstractALMServer;
import com.brinofen.protocol.tcp.HiMessageInOut;
import com.brinofen.protocol.tcp.ICheckConn;
import com.brinofen.pubinterface.IHandler;
import com.brinofen.util.HiByteBuffer;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** LMPP, UASP and VSPP long connections and the short TCP connector, on loopback. */
public class HiLongConnTest {
	/**
	 * A full LMPP request with MID 7 and SCH rq: the round trips expect this exact text back, and
	 * the heartbeat test uses it as a business frame.
	 */
	static final String LMPP = "<MPAY><HEAD><MCODE>200100</MCODE><MID>7</MID><SCH>rq</SCH></HEAD></MPAY>";
	/** Business packages with a blank seq_no, which the flow's spec proc fills in. */
	static final String UASP = "0043020100010000999999999999          hello";
	/**
	 * The padding widths put each field at a fixed column: "@@", a 5-wide 97, the code, then a
	 * blank 10-wide seq_no starting at offset 15. 97 is the length of the text between the @@ and
	 * ## markers (5+8+10+9+5+20+20+10+5+5).
	 */
	static final String VSPP = String.format("@@%-5d02010001%-10s000100001%-5s%-20s%-20s0000000000%-5shello##", 97, "", "", "", "", "");

	/**
	 * Holds the keystore that connectorTalksTls generates, and JUnit removes it after each test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Started mods in stop order, because serve and connect insert at index 0.
	 */
	private final List<IServerDestroyListener> open = new ArrayList<IServerDestroyListener>();

	@After
	public void close() throws Exception {
		// Runs after each test, failed ones included, and sends serverDestroy with the shared
		// server context to every mod that was started.
		for (IServerDestroyListener o : open)
			o.serverDestroy(new ServerEvent(HiTestSupport.SERVER));
	}

	static int freePort() throws IOException {
		// Port 0 lets the OS choose an unused port; the socket closes at once and only the number
		// is returned, so the caller binds it later.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** Starts the server on a free port with the handlers as its flow (server name TEST). */
	int serve(HiAbstractALMServer server, final IHandler... flow) throws Exception {
		// The route name matches SVR.name in HiTestSupport's server context. The handlers run in
		// order on one context, so a later handler sees the head items an earlier one set.
		HiRouterOut.register("TEST", ctx -> {
			for (IHandler h : flow)
				h.process(ctx);
		});
		int port = freePort();
		// The port has to be set before init, because init runs serverInit, which in the host
		// comes only after the setters.
		server.setPort(port);
		open.add(0, init(server));
		return port;
	}

	<T extends HiAbstractALMClient> T connect(T client, int port) throws Exception {
		client.setHost("127.0.0.1");
		client.setPort(port);
		open.add(0, init(client));
		return client;
	}

	/**
	 * heads are read as name/value pairs. An odd count makes heads[i + 1] throw
	 * ArrayIndexOutOfBoundsException for the last name.
	 */
	static HiMessage call(IHandler h, String body, String... heads) throws Exception {
		HiMessageContext ctx = context(body);
		for (int i = 0; i < heads.length; i += 2)
			ctx.getCurrentMsg().setHeadItem(heads[i], heads[i + 1]);
		h.process(ctx);
		return ctx.getCurrentMsg();
	}

	static HiTcpNotifyConnector connector(int port) throws Exception {
		HiTcpNotifyConnector c = create(HiTcpNotifyConnector.class);
		c.setHost("127.0.0.1");
		c.setPort(port);
		// An 8-digit length prefix, which is the width the TLS echo thread reads before the
		// payload.
		c.setPreLen(8);
		return c;
	}

	@Test
	public void lmppBusinessRoundTripsThroughTheFlow() throws Exception {
		final HiLMPPRqRpMatch match = create(HiLMPPRqRpMatch.class);
		// A one-slot array, so the lambda can record the SCH the server flow saw after the match
		// ran.
		final String[] sch = new String[1];
		int port = serve(create(HiLMPPServer.class), ctx -> {
			match.process(ctx);
			sch[0] = ctx.getCurrentMsg().getHeadItem("SCH");
		});
		// The reply body must equal the request text exactly.
		assertEquals(LMPP, call(connect(create(HiLMPPClient.class), port), LMPP).getBody().toString());
		assertEquals("rq", sch[0]);
	}

	@Test
	public void uaspBindsAndRoundTrips() throws Exception {
		HiUASPServer s = create(HiUASPServer.class);
		s.setPassword("pw");
		HiUASPClient c = create(HiUASPClient.class);
		c.setPassword("pw");
		c.setClientId("c1");
		// Java evaluates serve first, so the server is listening with password pw before the
		// client's init binds with the same password.
		connect(c, serve(s, init(create(HiUASPSpecProc.class))));
		HiUASPPackage p = new HiUASPPackage();
		p.deserialized(call(c, UASP).getBody().toString());
		assertEquals("02010001", p.code());
		// UASP carries a blank seq_no, so a 10-digit value here shows that the server's spec proc
		// filled it in.
		assertTrue(p.seq_no, p.seq_no.matches("\\d{10}"));
		assertEquals("hello", p.body.toString());
	}

	@Test
	public void vsppBindsAndRoundTrips() throws Exception {
		final String[] challenge = new String[1];
		// Records the random number the server passes in while binding, so the test can check that
		// the challenge has 8 digits.
		HiVSPPServer s = new HiVSPPServer() {
			public String get02020101Data(HiVSPPPackage p, String randomNumber) {
				challenge[0] = randomNumber;
				return super.get02020101Data(p, randomNumber);
			}
		};
		s.setPassword("pw");
		HiVSPPClient c = create(HiVSPPClient.class);
		c.setPassword("pw");
		c.setClientId("c1");
		connect(c, serve(s, init(create(HiVSPPSpecProc.class))));
		HiVSPPPackage p = new HiVSPPPackage();
		p.deserialized(call(c, VSPP).getBody().toString());
		assertEquals("02010001", p.code());
		assertTrue(p.seq_no, p.seq_no.trim().matches("\\d+"));
		assertEquals("hello", p.body.toString());
		assertTrue(challenge[0], challenge[0].matches("\\d{8}"));
	}

	@Test
	public void seqNoWrapsToZeroAndCountsOn() {
		// One call is spent reading the counter, so next is the value the following call would
		// return. Moving the counter on by 999999998 − next makes that call return 999999998, and
		// the calls after it return 0 and then 1. For example, if next() returned 41, it moves by
		// 999999956.
		long next = HiSeqNo.next() + 1;
		HiSeqNo.next(999999998L - next);
		assertEquals(999999998L, HiSeqNo.next());
		assertEquals(0L, HiSeqNo.next());
		assertEquals(1L, HiSeqNo.next());
	}

	@Test
	public void connectorSendsToTheHeadAddressAndMarksTheReply() throws Exception {
		int port = serve(create(HiLMPPServer.class), create(HiLMPPRqRpMatch.class));
		// The connector is built for an unused port. The reply can only arrive if the OIP/OPT head
		// items set in call override that port.
		HiTcpNotifyConnector c = init(connector(freePort()));
		HiMessage msg = call(c, LMPP, "OIP", "127.0.0.1", "OPT", String.valueOf(port));
		assertEquals(LMPP, msg.getBody().toString());
		// The connector sets SCH to rp on the reply it returns.
		assertEquals("rp", msg.getHeadItem("SCH"));
	}

	@Test
	public void wrongPasswordIsRefused() throws Exception {
		HiUASPServer us = create(HiUASPServer.class);
		us.setPassword("pw");
		HiUASPClient uc = create(HiUASPClient.class);
		uc.setPassword("bad");
		uc.setClientId("c1");
		HiVSPPServer vs = create(HiVSPPServer.class);
		vs.setPassword("pw");
		HiVSPPClient vc = create(HiVSPPClient.class);
		vc.setPassword("bad");
		vc.setClientId("c1");
		// Each pair gets a server with no flow handlers, so binding is the only exchange. When the
		// client's init throws, the client is never added to open, but the server started in that
		// iteration is still destroyed in close.
		for (Object[] pair : new Object[][] { { us, uc }, { vs, vc } }) {
			try {
				connect((HiAbstractALMClient) pair[1], serve((HiAbstractALMServer) pair[0]));
				fail("bound with a wrong password");
			} catch (HiException e) {
				// the client's init fails
			}
		}
	}

	@Test
	public void preLenSetByPropertyIsThePrefixOnTheWire() throws Exception {
		HiLMPPServer s = create(HiLMPPServer.class);
		s.setPreLen(6);
		// A 6-digit zero-padded length, so the first six bytes read back must carry the same
		// prefix width as the server's setting.
		String frame = String.format("%06d", LMPP.length()) + LMPP;
		try (Socket raw = new Socket("127.0.0.1", serve(s, create(HiLMPPRqRpMatch.class)))) {
			raw.getOutputStream().write(frame.getBytes());
			byte[] b = new byte[frame.length()];
			new DataInputStream(raw.getInputStream()).readFully(b);
			assertEquals(frame, new String(b));
		}
		// A plain ServerSocket takes the server's place here, so the test reads the first frame
		// the client writes after init and checks both its 6-digit prefix and that it carries
		// MCODE 101400.
		try (ServerSocket ss = new ServerSocket(0)) {
			HiLMPPClient c = create(HiLMPPClient.class);
			c.setPreLen(6);
			connect(c, ss.getLocalPort());
			try (Socket a = ss.accept()) {
				DataInputStream in = new DataInputStream(a.getInputStream());
				byte[] b = new byte[6];
				in.readFully(b);
				// The prefix is parsed as a decimal byte count, and readFully then waits for
				// exactly that many bytes.
				b = new byte[Integer.parseInt(new String(b))];
				in.readFully(b);
				assertTrue(new String(b).contains("<MCODE>101400</MCODE>"));
			}
		}
	}

	static InputStream in(String s) {
		// Uses the platform default charset; every test string passed here is ASCII.
		return new ByteArrayInputStream(s.getBytes());
	}

	@Test
	public void packageFramingCutShortOrEnded() throws Exception {
		// An empty stream must return 0 (no frame). Each cut frame declares more bytes than it
		// holds: 0050 against 7 bytes in total, and 00100 after the @@ against 10 bytes in total.
		// Those must throw IOException.
		HiMessageInOut[] ios = { new HiUASPMessageInOut(), new HiVSPPMessageInOut() };
		String[] cut = { "0050abc", "@@00100abc" };
		for (int i = 0; i < ios.length; i++) {
			assertEquals(0, ios[i].read(in(""), new HiByteBuffer(16)));
			try {
				ios[i].read(in(cut[i]), new HiByteBuffer(16));
				fail("read a truncated frame");
			} catch (IOException e) {
				// data is not receive completed
			}
		}
	}

	@Test
	public void checkConnTellsHeartbeatFromBusiness() {
		// Each row pairs a client check with the server check of the same protocol, so a heartbeat
		// must pass both ways and the protocol's business frame must fail both.
		ICheckConn[][] pairs = { { new HiCliLMPPCheckConn(), new HiSvrLMPPCheckConn() },
				{ new HiCliUASPCheckConn(), new HiSvrUASPCheckConn() }, { new HiCliVSPPCheckConn(), new HiSvrVSPPCheckConn() } };
		String[] business = { LMPP, UASP, VSPP };
		for (int i = 0; i < pairs.length; i++) {
			ICheckConn cli = pairs[i][0], svr = pairs[i][1];
			String beat = cli.getCheckData();
			assertTrue(svr.isCheckData(new HiByteBuffer(beat.getBytes())));
			HiByteBuffer rsp = svr.getRspCheckData(new HiByteBuffer(beat.getBytes()));
			assertTrue(cli.isCheckData(rsp));
			assertFalse(svr.isCheckData(business[i].getBytes()));
			assertFalse(cli.isCheckData(new HiByteBuffer(business[i].getBytes())));
			// For LMPP only, the reply must keep the heartbeat's "<MID>value" (the substring ends
			// before "</MID>"), switch SCH to rp and carry REQSYS 00210100.
			if (i == 0)
				for (String keep : new String[] { "<SCH>rp</SCH>", beat.substring(beat.indexOf("<MID>"), beat.indexOf("</MID>")),
						"<REQSYS>00210100</REQSYS>" })
					assertTrue(rsp.toString(), rsp.toString().contains(keep));
		}
	}

	@Test
	public void connectorTalksTls() throws Exception {
		final String ks = tmp.getRoot() + "/k.p12";
		char[] pw = "secret1".toCharArray();
		// keytool from the running JDK writes a self-signed RSA key pair into a PKCS12 file in the
		// temp folder, and exit code 0 is required before loading it.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "s",
				"-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "2", "-storetype", "PKCS12", "-keystore", ks,
				"-storepass", "secret1", "-keypass", "secret1").inheritIO().start();
		assertEquals(0, p.waitFor());
		KeyStore k = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(ks)) {
			k.load(in, pw);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(k, pw);
		SSLContext sc = SSLContext.getInstance("TLS");
		// The server side only presents the key and passes null trust managers. The connector
		// trusts the same keystore through setTrustKS, so the self-signed certificate is the one
		// it checks against.
		sc.init(kmf.getKeyManagers(), null, null);
		try (final ServerSocket ss = sc.getServerSocketFactory().createServerSocket(0)) {
			// Accepts one connection, reads an 8-digit length and the payload, then answers with
			// the payload plus "!" under a prefix of length + 1. For "ping" that is 00000005ping!.
			Thread echo = new Thread(() -> {
				try (Socket a = ss.accept()) {
					DataInputStream in = new DataInputStream(a.getInputStream());
					byte[] b = new byte[8];
					in.readFully(b);
					b = new byte[Integer.parseInt(new String(b))];
					in.readFully(b);
					a.getOutputStream().write(String.format("%08d%s!", b.length + 1, new String(b)).getBytes());
				} catch (IOException e) {
					e.printStackTrace();
				}
			});
			echo.start();
			HiTcpNotifyConnector c = connector(ss.getLocalPort());
			c.setSslMode("1");
			c.setTrustKS(ks);
			c.setKeyPsw("secret1");
			HiMessage msg = call(init(c), "ping");
			// Bounded wait, so a stuck echo thread cannot hang the test.
			echo.join(5000);
			assertEquals("ping!", msg.getBody().toString());
			assertEquals("rp", msg.getHeadItem("SCH"));
		}
	}

	@Test
	public void connectorRefusedGives231204() throws Exception {
		try {
			// freePort closes its socket before returning, so nothing listens on that port and the
			// connector's init or call must fail with code 231204.
			call(init(connector(freePort())), LMPP);
			fail("connected to a closed port");
		} catch (HiException e) {
			assertEquals("231204", e.getCode());
		}
	}
}

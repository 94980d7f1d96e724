/* Stand-in for a Tuxedo server with its Jolt listener (see README: stubs/): hosts the services of tuxedo-services.properties over the bea.jolt wire form. */
package com.brinofen.host;

import com.brinofen.exception.HiException;
import com.brinofen.framework.event.IServerDestroyListener;
import com.brinofen.framework.event.IServerInitListener;
import com.brinofen.framework.event.ServerEvent;
import com.brinofen.hilog4j.Logger;

import bea.jolt.JoltMessage;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Requests: LOGON user role password appPassword; DEF service; CALL service and a JoltMessage; END.
 * A reply is status 0 and its data, or status 1 and the error text.
 */
public class HiTuxedoServer implements IServerInitListener, IServerDestroyListener {
	private int port;
	private final String services = "tuxedo-services.properties";
	private final Properties props = new Properties();
	private final Set<Socket> clients = ConcurrentHashMap.newKeySet();
	private ServerSocket server;
	private Logger log;

	public void setPort(int port) {
		this.port = port;
	}

	/** The bound port once serverInit ran (port=0 picks a free one). */
	public int getPort() {
		return server == null ? port : server.getLocalPort();
	}

	public void serverInit(ServerEvent event) throws HiException {
		log = event.getLog();
		try (InputStream in = HiTuxedoServer.class.getClassLoader().getResourceAsStream(services)) {
			if (in == null)
				throw new HiException("212004", services);
			props.load(in);
			// Binds to the loopback address only, so only local clients can connect, while a
			// Tuxedo Jolt listener listens on the network address it is configured with.
			server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		} catch (IOException e) {
			throw new HiException("212005", services + ": " + e, e);
		}
		System.out.println("listening on " + server.getLocalPort());
		Thread t = new Thread(this::accept, "tuxedo-accept");
		t.setDaemon(true);
		t.start();
	}

	public void serverDestroy(ServerEvent event) throws HiException {
		try {
			if (server != null)
				server.close();
			for (Socket s : clients)
				s.close();
		} catch (IOException e) {
			throw new HiException("231204", e.toString(), e);
		}
	}

	private void accept() {
		while (!server.isClosed()) {
			try {
				final Socket s = server.accept();
				clients.add(s);
				Thread t = new Thread(() -> serve(s), "tuxedo-" + s.getPort());
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				// closed by serverDestroy
			}
		}
	}

	private void serve(Socket s) {
		try (Socket sock = s) {
			DataInputStream in = new DataInputStream(new BufferedInputStream(sock.getInputStream()));
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(sock.getOutputStream()));
			while (true) {
				String op = in.readUTF();
				if (op.equals("END")) {
					log.info("tuxedo session ended");
					return;
				}
				String err = null;
				JoltMessage fields = null;
				Map<String, Integer> def = null;
				if (op.equals("LOGON")) {
					String user = in.readUTF(), role = in.readUTF();
					// The user and application passwords are read and discarded, so any logon
					// succeeds, while a Tuxedo domain configured with security checks them.
					in.readUTF();
					in.readUTF();
					log.info("tuxedo logon user=" + user + " role=" + role);
				} else if (op.equals("DEF") || op.equals("CALL")) {
					String svc = in.readUTF();
					def = definition(svc);
					if (op.equals("CALL"))
						fields = JoltMessage.read(in);
					if (def == null)
						err = "TPENOENT: service " + svc + " not advertised";
					else if (fields != null)
						err = check(svc, def, fields);
					if (err == null && fields != null)
						err = props.getProperty(svc + ".error");
					log.info("tuxedo " + op + " " + svc + (err == null ? "" : ": " + err));
					// A successful CALL sends the request's own fields back, each value repeated
					// per .repeat after a .delay pause, where real Tuxedo replies with whatever
					// the service routine builds.
					if (err == null && fields != null) {
						Thread.sleep(Long.parseLong(props.getProperty(svc + ".delay", "0")));
						int repeat = Integer.parseInt(props.getProperty(svc + ".repeat", "1"));
						for (List<Object> l : fields.fields().values())
							for (Object v : new ArrayList<Object>(l))
								for (int i = 1; i < repeat; i++)
									l.add(v);
					}
				} else {
					throw new IOException("unknown request " + op);
				}
				if (err != null) {
					out.writeInt(1);
					out.writeUTF(err);
				} else {
					out.writeInt(0);
					if (fields != null) {
						fields.write(out);
					} else if (def != null) {
						out.writeInt(def.size());
						for (Map.Entry<String, Integer> e : def.entrySet()) {
							out.writeUTF(e.getKey());
							out.writeInt(e.getValue().intValue());
						}
					}
				}
				out.flush();
			}
		} catch (Exception e) {
			// client gone, or the server is stopping
		} finally {
			clients.remove(s);
		}
	}

	/** FIELD:TYPE list of the service, or null if it is not declared. */
	private Map<String, Integer> definition(String svc) {
		String text = props.getProperty(svc);
		if (text == null || svc.indexOf('.') >= 0)
			return null;
		Map<String, Integer> def = new LinkedHashMap<String, Integer>();
		for (String f : text.split(",")) {
			String[] p = f.trim().split(":");
			def.put(p[0], Integer.valueOf(p[1]));
		}
		return def;
	}

	private static String check(String svc, Map<String, Integer> def, JoltMessage fields) {
		for (Map.Entry<String, List<Object>> f : fields.fields().entrySet()) {
			for (Object v : f.getValue()) {
				Integer type = def.get(f.getKey());
				if (type == null || type.intValue() != JoltMessage.type(v))
					return "TPESVCERR: " + svc + " has no field " + f.getKey() + " of type " + JoltMessage.type(v);
			}
		}
		return null;
	}
}

/* Stand-in for a Jolt session (see README: stubs/): one TCP connection to the Tuxedo stand-in at APPADDRESS. */
package bea.jolt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * Wire form (DataOutput): a request is an op (LOGON, DEF, CALL, END) and its data; a reply starts
 * with a status int, 0 for success, otherwise followed by the error text.
 */
public class JoltSession {
	private Socket socket;
	private DataInputStream in;
	private DataOutputStream out;
	private final int idleMillis;
	private long lastUse;

	/** APPADDRESS is //host:port or host:port, or a comma list of them tried in order. */
	public JoltSession(JoltSessionAttributes attr, String userName, String userRole, String userPassword,
			String appPassword) {
		String address = attr.getString("APPADDRESS");
		if (address == null || address.trim().length() == 0)
			throw new JoltException("APPADDRESS not set");
		idleMillis = attr.getInt("IDLETIMEOUT", 0) * 1000;
		String err = null;
		for (String a : address.split(",")) {
			String hp = a.trim().startsWith("//") ? a.trim().substring(2) : a.trim();
			int colon = hp.lastIndexOf(':');
			Socket s = new Socket();
			try {
				s.connect(new InetSocketAddress(hp.substring(0, colon), Integer.parseInt(hp.substring(colon + 1))),
						attr.getInt("SENDTIMEOUT", 0) * 1000);
				s.setSoTimeout(attr.getInt("RECVTIMEOUT", 0) * 1000);
				socket = s;
				break;
			} catch (Exception e) {
				err = a + ": " + e;
				try {
					s.close();
				} catch (IOException e1) {
					// nothing more to do
				}
			}
		}
		if (socket == null)
			throw new JoltException("NwHdlr.connect(): " + err);
		try {
			in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
		} catch (IOException e) {
			endSession();
			throw new JoltException("NwHdlr.connect(): " + e);
		}
		DataOutputStream o = begin("LOGON");
		try {
			o.writeUTF(str(userName));
			o.writeUTF(str(userRole));
			o.writeUTF(str(userPassword));
			o.writeUTF(str(appPassword));
		} catch (IOException e) {
			throw fail("NwHdlr.send(): " + e);
		}
		reply();
	}

	private static String str(String s) {
		return s == null ? "" : s;
	}

	public boolean isAlive() {
		if (socket != null && idleMillis > 0 && System.currentTimeMillis() - lastUse > idleMillis)
			endSession();
		return socket != null && !socket.isClosed();
	}

	public void endSession() {
		if (socket == null)
			return;
		try {
			out.writeUTF("END");
			out.flush();
		} catch (Exception e) {
			// the server may be gone already
		}
		try {
			socket.close();
		} catch (IOException e) {
			// nothing more to do
		}
		socket = null;
	}

	/** Starts a request; the caller writes its data, then calls reply(). */
	DataOutputStream begin(String op) {
		if (socket == null)
			throw new JoltException("session ended");
		try {
			out.writeUTF(op);
		} catch (IOException e) {
			throw fail("NwHdlr.send(): " + e);
		}
		return out;
	}

	/** Sends the request and reads the reply status; the caller reads the reply data from the stream. */
	DataInputStream reply() {
		try {
			out.flush();
		} catch (IOException e) {
			throw fail("NwHdlr.send(): " + e);
		}
		try {
			int status = in.readInt();
			lastUse = System.currentTimeMillis();
			if (status != 0)
				throw new JoltException(in.readUTF());
			return in;
		} catch (SocketTimeoutException e) {
			throw fail("NwHdlr.recv(): Timeout Error");
		} catch (IOException e) {
			throw fail("NwHdlr.recv(): " + e);
		}
	}

	/** A broken or timed out connection cannot be used again: a late reply would be read as the next one. */
	JoltException fail(String text) {
		try {
			socket.close();
		} catch (Exception e) {
			// nothing more to do
		}
		socket = null;
		return new JoltException(text);
	}
}

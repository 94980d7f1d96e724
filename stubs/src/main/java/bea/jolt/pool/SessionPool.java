/* Stand-in for a Jolt session pool (see README: stubs/): up to maxCons sessions, each call runs on a free one. */
package bea.jolt.pool;

import bea.jolt.JoltDefinition;
import bea.jolt.JoltException;
import bea.jolt.JoltMessage;
import bea.jolt.JoltParam;
import bea.jolt.JoltRemoteService;
import bea.jolt.JoltSession;
import bea.jolt.JoltSessionAttributes;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class SessionPool {
	private final String address;
	private final int maxCons;
	private final UserInfo usr;
	private final LinkedList<JoltSession> idle = new LinkedList<JoltSession>();
	private int open;
	private boolean closed;

	SessionPool(String address, int maxCons, UserInfo usr) {
		this.address = address;
		this.maxCons = Math.max(1, maxCons);
		this.usr = usr;
	}

	/**
	 * Calls the service with the data set's fields typed by the service definition (fields it does
	 * not declare are left out). Transactions are not supported: every caller passes null.
	 */
	public Result call(String service, DataSet ds, Object trans) {
		JoltSession s = take();
		try {
			JoltRemoteService svc;
			try {
				svc = new JoltRemoteService(service, s);
			} catch (JoltException e) {
				throw new ServiceException(service + ": " + e.getMessage());
			}
			JoltDefinition def = svc.getDefinition();
			for (Enumeration en = def.getParams(); en.hasMoreElements();) {
				JoltParam p = (JoltParam) en.nextElement();
				Object v = ds.values.get(p.getName());
				if (v == null)
					continue;
				String text = v.toString().trim();
				try {
					if (p.getType() == 0)
						svc.setShort(p.getName(), Short.parseShort(text));
					else if (p.getType() == 1)
						svc.setInt(p.getName(), Integer.parseInt(text));
					else if (p.getType() == 3)
						svc.setFloat(p.getName(), Float.parseFloat(text));
					else
						svc.setString(p.getName(), v.toString());
				} catch (NumberFormatException e) {
					throw new ApplicationException(service + ": field " + p.getName() + " is not a number: " + text);
				}
			}
			try {
				svc.call(null);
			} catch (JoltException e) {
				throw new ServiceException(service + ": " + e.getMessage());
			}
			Result r = new Result();
			Map<String, Object> fields = parse(svc.getOutputs());
			r.values.putAll(fields);
			return r;
		} finally {
			give(s);
		}
	}

	/** Reads the outputs back from their NAME[i]="value": text, one value or a list per name. */
	private static Map<String, Object> parse(JoltMessage m) {
		Map<String, Object> out = new java.util.LinkedHashMap<String, Object>();
		String text = m.toString();
		int pos = 0;
		while (pos < text.length()) {
			int b = text.indexOf('[', pos), q = text.indexOf("]=\"", b), end = text.indexOf("\":", q);
			String name = text.substring(pos, b), value = text.substring(q + 3, end);
			Object old = out.get(name);
			if (old == null) {
				out.put(name, value);
			} else {
				List<Object> l;
				if (old instanceof List) {
					l = (List<Object>) old;
				} else {
					l = new ArrayList<Object>();
					l.add(old);
				}
				l.add(value);
				out.put(name, l);
			}
			pos = end + 2;
		}
		return out;
	}

	private synchronized JoltSession take() {
		while (true) {
			if (closed)
				throw new SessionPoolException("session pool removed");
			while (!idle.isEmpty()) {
				JoltSession s = idle.removeFirst();
				if (s.isAlive())
					return s;
				open--;
			}
			if (open < maxCons)
				break;
			try {
				wait();
			} catch (InterruptedException e) {
				throw new SessionPoolException("interrupted waiting for a session");
			}
		}
		JoltSessionAttributes attr = new JoltSessionAttributes();
		attr.setString("APPADDRESS", address);
		attr.setInt("RECVTIMEOUT", (usr.recvTimeout + 999) / 1000);
		try {
			JoltSession s = new JoltSession(attr, usr.userName, usr.userRole, usr.userPassword, usr.appPassword);
			open++;
			return s;
		} catch (JoltException e) {
			throw new SessionPoolException("no session are available: " + e.getMessage());
		}
	}

	private synchronized void give(JoltSession s) {
		if (closed || !s.isAlive()) {
			s.endSession();
			open--;
		} else {
			idle.addFirst(s);
		}
		notifyAll();
	}

	synchronized void close() {
		closed = true;
		for (JoltSession s : idle)
			s.endSession();
		idle.clear();
		notifyAll();
	}
}

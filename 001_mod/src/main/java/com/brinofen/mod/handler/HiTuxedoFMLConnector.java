/*
 * Calls a remote service through the Jolt remote-service API, using sessions kept in an Apache
 * commons-pool GenericObjectPool. serverInit builds the pool, whose factory opens a new session
 * from the connection fields, and serverDestroy closes it. process borrows a session and fills the
 * service inputs by the type codes in the service definition, through JoltDefinitionUtil. It then
 * calls the service and parses the text form of the outputs with FML2ETF into the reply body. The
 * borrowed session is returned on every path, and failures set the SSC header to one of the three
 * error constants before a HiException is thrown.
 */
package com.brinofen.mod.handler;

import bea.jolt.JoltDefinition;
import bea.jolt.JoltException;
import bea.jolt.JoltMessage;
import bea.jolt.JoltParam;
import bea.jolt.JoltRemoteService;
import bea.jolt.JoltSession;
import bea.jolt.JoltSessionAttributes;

import com.brinofen.exception.HiException;
import com.brinofen.framework.event.IServerDestroyListener;
import com.brinofen.framework.event.IServerInitListener;
import com.brinofen.framework.event.ServerEvent;
import com.brinofen.hilog4j.Logger;
import com.brinofen.message.HiETF;
import com.brinofen.message.HiETFFactory;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;
import com.brinofen.pubinterface.IHandler;
import com.brinofen.util.HiByteBuffer;
import com.brinofen.util.HiStringManager;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.pool.PoolableObjectFactory;
import org.apache.commons.pool.impl.GenericObjectPool;

public class HiTuxedoFMLConnector implements IHandler, IServerInitListener,
		IServerDestroyListener {

	/**
	 * Written into the SSC header when anything fails before the service call, including failing
	 * to borrow a session.
	 */
	public static final String ERR_SEND_DATA = "1065";
	/**
	 * Written into the SSC header when the call or the reply handling fails for any reason other
	 * than the timeout text match.
	 */
	public static final String ERR_RECV_DATA = "1066";
	/**
	 * Written into the SSC header when the JoltException text contains the receive-timeout marker.
	 */
	public static final String ERR_RECV_TMOUT = "1067";
	private String _service;
	private String _address;
	private String _userName = "";
	private String _userRole = "";
	private String _userPassword = "";
	private String _appPassword = "";
	/**
	 * The same value is used for the send, receive and idle timeout attributes of every new
	 * session.
	 */
	private int _tmOut = 30;
	/**
	 * Given in seconds and multiplied by 1000 to form the pool's maximum wait in milliseconds.
	 */
	private int _waitTmOut = 30;
	private int _minCons = 1;
	private int _maxCons = 10;
	private GenericObjectPool _pool = null;
	private Logger _log = null;
	private static HiStringManager _sm = HiStringManager.getManager();

	public void process(HiMessageContext ctx) throws HiException {
		JoltSession session = null;
		JoltRemoteService svc = null;
		JoltDefinitionUtil jdUtil = null;
		String serviceName = null;
		HiETF root;
		HiMessage msg = null;
		String tmp;

		// This first block covers everything up to the call. Any Throwable here returns the
		// session, marks SSC 1065 and ends process, so the second block runs only with a valid svc
		// and msg.
		try {
			// get a free connection from the connection pool
			session = (JoltSession) _pool.borrowObject();

			// get Tuxedo service name from HiMessage
			msg = ctx.getCurrentMsg();
			HiByteBuffer buf = (HiByteBuffer) msg.getBody();
			root = HiETFFactory.createETF(buf.toString());
			msg.setBody(root);
			serviceName = getService(msg);

			if (serviceName == null) {
				throw new HiException("213307", "service");
			}

			// create a JoltRemoteService from the joltsession
			svc = new JoltRemoteService(serviceName, session);
			// The type map is rebuilt on each call from the definition of the named service.
			jdUtil = new JoltDefinitionUtil(svc.getDefinition());

			// set input parameters, those parameters in HIETF than that in
			// fml32
			// buffer,will be discard
			List list = root.getChildNodes();
			for (int i = 0; i < list.size(); i++) {
				HiETF etf = (HiETF) list.get(i);
				String value = etf.getValue();
				if (StringUtils.isEmpty(value)) {
					continue;
				}
				// Names missing from the service definition are only logged by setValue and are
				// not sent.
				jdUtil.setValue(svc, etf.getName(), etf.getValue());
			}

			tmp = svc.getInputs().toString();
			_log.info(_sm.getString("HiPoolTcpConnector.send00",
					msg.getRequestId(), _address, serviceName, tmp
							.length(), tmp));
		} catch (Throwable e) {
			if (session != null) {
				try {
					_pool.returnObject(session);
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
			// The message is fetched from ctx again because msg is still null if borrowing failed.
			ctx.getCurrentMsg().setHeadItem("SSC", ERR_SEND_DATA);

			throw new HiException("231207", e.toString(), e);
		}
		try {
			// invoke a service call by joltremoteservice, passing it input
			// parameters.
			svc.call(null);

			// Retrieve the output parametrs for the service
			JoltMessage jm = svc.getOutputs();
			// The output message is encoded as ISO-8859-1 and decoded with the platform default
			// charset before it is logged and parsed.
			tmp = jm.toString();
			byte[] bs = tmp.getBytes("ISO-8859-1");
			tmp = new String(bs, 0, bs.length);
			_log.info(_sm.getString("HiPoolTcpConnector.receive00",
					msg.getRequestId(), _address, serviceName,
					tmp.length(), tmp));
			root = FML2ETF(tmp);
			HiByteBuffer outBuf;
			outBuf = new HiByteBuffer(30);
			outBuf.append(root.toString());
			msg.setBody(outBuf);
			msg.setHeadItem("SCH", "rp");

		} catch (JoltException e) {

			String error = e.toString();
			// A timeout is recognized only by this text in the exception string. A timeout maps to
			// 231206 with SSC 1067, and every other Jolt error maps to 231205 with SSC 1066.
			if (error != null
					&& error.indexOf("NwHdlr.recv(): Timeout Error") != -1) {
				ctx.getCurrentMsg().setHeadItem("SSC", ERR_RECV_TMOUT);
				throw new HiException("231206", e.toString(), e);
			} else {
				ctx.getCurrentMsg().setHeadItem("SSC", ERR_RECV_DATA);
				throw new HiException("231205", e.toString(), e);
			}
		} catch (UnsupportedEncodingException e) {
			ctx.getCurrentMsg().setHeadItem("SSC", ERR_RECV_DATA);
			throw new HiException("231205", e.toString(), e);
		} finally {
			// The finally block returns the session exactly once for the call phase, whether the
			// call succeeds or fails.
			if (session != null) {
				try {
					_pool.returnObject(session);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * A non-blank configured _service takes precedence over the SVC_NM child. The result is null
	 * when neither is set.
	 */
	private String getService(HiMessage msg) {
		HiETF etf = msg.getETFBody();
		if (StringUtils.isBlank(_service)) {
			return etf.getChildValue("SVC_NM");
		} else {
			return _service;
		}
	}

	/**
	 * @return Returns the _service.
	 */
	public String getService() {
		return _service;
	}

	/**
	 * @param service
	 *            The _service to set.
	 */
	public void setService(String service) {
		this._service = service;
	}

	/**
	 * @return Returns the _tmOut.
	 */
	public int getTmOut() {
		return _tmOut;
	}

	/**
	 * @param out
	 *            The _tmOut to set.
	 */
	public void setTmOut(int out) {
		_tmOut = out;
	}

	public int getWaitTmOut() {
		return _waitTmOut;
	}

	public void setWaitTmOut(int out) {
		_waitTmOut = out;
	}

	/**
	 * @return Returns the _address.
	 */
	public String getAddress() {
		return _address;
	}

	/**
	 * @param address
	 *            The _address to set.
	 */
	public void setAddress(String address) {
		this._address = address;
	}

	public void serverInit(ServerEvent event) throws HiException {
		_log = event.getLog();
		if (StringUtils.isBlank(_address)) {
			throw new HiException("213307", "address");
		}

		// The pool allows at most _maxCons active sessions and waits _waitTmOut * 1000 ms when all
		// are in use. It validates sessions on both borrow and return, so a session that is no
		// longer alive is discarded instead of reused.
		_pool = new GenericObjectPool(new SessionPoolableObjectFactory(),
				_maxCons,
				GenericObjectPool.WHEN_EXHAUSTED_BLOCK,
				_waitTmOut * 1000,
				true, true);

	}

	public String getUserName() {
		return _userName;
	}

	public void setUserName(String name) {
		_userName = name;
	}

	public String getUserRole() {
		return _userRole;
	}

	public void setUserRole(String role) {
		_userRole = role;
	}

	public String getUserPassword() {
		return _userPassword;
	}

	public void setUserPassword(String password) {
		_userPassword = password;
	}

	public String getAppPassword() {
		return _appPassword;
	}

	public void setAppPassword(String password) {
		_appPassword = password;
	}

	/**
	 * @return the _minCons
	 */
	public int getMinCons() {
		return _minCons;
	}

	/**
	 * @param cons
	 *            the _minCons to set
	 */
	public void setMinCons(int cons) {
		_minCons = cons;
	}

	/**
	 * @return the _maxCons
	 */
	public int getMaxCons() {
		return _maxCons;
	}

	/**
	 * @param cons
	 *            the _maxCons to set
	 */
	public void setMaxCons(int cons) {
		_maxCons = cons;
	}

	/**
	 * Close errors are only printed, so shutdown continues.
	 */
	public void serverDestroy(ServerEvent event) throws HiException {
		if (_pool == null) {
			return;
		}
		try {
			_pool.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Splits the reply text on the two characters "\": and, in each piece, takes the name before
	 * '[' and the value after the first =" that follows the ']'. For
	 * AMT[0]="12":AMT[1]="30":CODE[0]="ok": the result is AMT_1=12, AMT_2=30 and CODE=ok. Names
	 * seen once keep their plain name, repeated names get _1, _2 and so on in reply order, and
	 * empty values are dropped.
	 */
	private static HiETF FML2ETF(String fml) {
		HiETF root = HiETFFactory.createETF();
		String[] values = fml.split("\":");
		int idx = 0, idx1 = 0, idx2 = 0;
		String name, value;
		HashMap map = new HashMap();
		ArrayList list;
		for (int i = 0; i < values.length; i++) {
			idx = values[i].indexOf("[");
			if (idx != -1) {
				idx1 = values[i].indexOf("]", idx);
				if (idx1 != -1) {
					name = values[i].substring(0, idx);
					idx2 = NumberUtils.toInt(values[i].substring(idx + 1,
							idx1));
					idx = values[i].indexOf("=\"", idx1);
					if (idx != -1) {
						value = values[i].substring(idx + 2);
						if (!StringUtils.isEmpty(value)) {
							if (!map.containsKey(name)) {
								list = new ArrayList();
								list.add(value);
								map.put(name, list);
							} else {
								list = (ArrayList) map.get(name);
								list.add(value);
								map.put(name, list);
							}
						}
					}

				}

			}
		}
		// Children are added in HashMap iteration order, not in the order of the reply text.
		Iterator iter = map.keySet().iterator();
		while (iter.hasNext()) {
			name = (String) iter.next();
			list = (ArrayList) map.get(name);
			if (list.size() == 1) {
				root.setChildValue(name, (String) list.get(0));
			} else {
				for (int i = 0; i < list.size(); i++) {
					root.setChildValue(name + "_" + (i + 1),
							(String) list.get(i));
				}
			}
		}

		return root;
	}
	
	/**
	 * Creates and checks the pooled sessions. activateObject and passivateObject do nothing, and
	 * validity means isAlive.
	 */
	class SessionPoolableObjectFactory implements PoolableObjectFactory {
		public void activateObject(Object obj) throws Exception {
		}

		public void destroyObject(Object obj) throws Exception {
			JoltSession session = (JoltSession) obj;
			if (session.isAlive()) {
				session.endSession();
			}

		}

		/**
		 * Every new session reads the connection fields at creation time. The whole _address
		 * string is passed as APPADDRESS without splitting.
		 */
		public Object makeObject() throws Exception {
			JoltSessionAttributes sattr = new JoltSessionAttributes();
			sattr.setString("APPADDRESS", _address);
			 sattr.setInt("SENDTIMEOUT", _tmOut);
			
			
			sattr.setInt("RECVTIMEOUT", _tmOut );
			 sattr.setInt("IDLETIMEOUT", _tmOut);

			JoltSession session = new JoltSession(sattr, _userName, _userRole,
					_userPassword, _appPassword);
			return session;
		}

		public void passivateObject(Object arg0) throws Exception {

		}

		public boolean validateObject(Object obj) {
			return ((JoltSession) obj).isAlive();
		}

	}

	/**
	 * Maps each parameter name of a service definition to its numeric type code, so that values
	 * arrive as text but are set with the matching typed setter.
	 */
	class JoltDefinitionUtil {

		private HashMap<String, Integer> _params = new HashMap<String, Integer>();

		public JoltDefinitionUtil(JoltDefinition definition) {
			Enumeration en = definition.getParams();
			while (en.hasMoreElements()) {
				JoltParam param = (JoltParam) en.nextElement();
				_params.put(param.getName(), param.getType());
			}
		}

		/**
		 * Unknown names are warned about and skipped. Numeric text that does not parse becomes 0
		 * through NumberUtils.
		 */
		public void setValue(JoltRemoteService svc, String name, String value)
				throws HiException {
			Integer type = _params.get(name);
			if (type == null) {
				_log.warn("setValue:[" + name + "] not exists");
				return;
			}
			// type codes as reported by the Jolt service definition
			switch (type.intValue()) {
			case 0:
				// The int is narrowed to short, so 70000 is stored as 4464.
				svc.setShort(name, (short) NumberUtils.toInt(value));
				break;
			case 1:
				svc.setInt(name, NumberUtils.toInt(value));
				break;
			case 3:
				svc.setFloat(name, NumberUtils.toFloat(value));
				break;
			case 5:
				svc.setString(name, value);
				break;
			// Unlisted type codes are still sent as strings, with a warning.
			default:
				svc.setString(name, value);
				_log.warn("setValue:[" + name + "] type invalid");
			}
		}

		/**
		 * Unknown names return "". Absent numeric fields read as 0, and absent strings read as "".
		 */
		public String getValue(JoltMessage jm, String name) throws HiException {
			Integer type = _params.get(name);
			if (type == null) {
				_log.warn("getValue:[" + name + "] not exists");
				return "";
			}
			// type codes as reported by the Jolt service definition
			switch (type.intValue()) {
			case 0:
				return String.valueOf(jm.getShortDef(name, (short) 0));
			case 1:
				return String.valueOf(jm.getIntDef(name, 0));
			case 3:
				return String.valueOf(jm.getFloatDef(name, 0));
			case 5:
				return jm.getStringDef(name, "");
			default:
				_log.warn("getValue:[" + name + "] type invalid");
				return jm.getStringDef(name, "");
			}
		}
	}

}

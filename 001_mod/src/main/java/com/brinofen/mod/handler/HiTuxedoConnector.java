/*
 * Sends the fields of a message to a remote service through a Jolt session pool and replaces the
 * message body with the reply fields. serverInit checks the address, records the server name and
 * builds one named pool, which process uses on every call and serverDestroy removes. process must
 * therefore run only between those two calls. process turns the byte body into an ETF tree, copies
 * its non-empty children into a DataSet, calls the service chosen by getService, and writes the
 * result keys back as a new ETF serialized into a byte buffer. loadConfig reads an XML file into
 * TuxedoService entries that each hold input and output TuxedoParam lists.
 */
package com.brinofen.mod.handler;

import bea.jolt.pool.ApplicationException;
import bea.jolt.pool.DataSet;
import bea.jolt.pool.Result;
import bea.jolt.pool.ServiceException;
import bea.jolt.pool.SessionPool;
import bea.jolt.pool.SessionPoolException;
import bea.jolt.pool.SessionPoolManager;
import bea.jolt.pool.TransactionException;
import bea.jolt.pool.UserInfo;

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
import com.brinofen.stat.util.HiStats;
import com.brinofen.util.HiByteBuffer;
import com.brinofen.util.HiResource;
import com.brinofen.util.HiStringManager;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * Connection settings are plain fields with setters. createSessionPool reads them only once,
 * during serverInit, so any change made after that has no effect on the pool.
 */
public class HiTuxedoConnector implements IHandler, IServerInitListener,
		IServerDestroyListener {

	private String      _service;
	private String      _address;
	private String      _userName       = "";
	private String      _userRole       = "";
	private String      _userPassword   = "";
	private String      _appPassword    = "";
	private String      _configFile;
	/**
	 * The default is 30 * 1000 = 30000. It is passed unchanged to UserInfo.setRecvTimeout.
	 */
	private int         _tmOut          = 30 * 1000;
	private int         _minCons        = 1;
	private int         _maxCons        = 10;
	private SessionPoolManager _manager;
	private Logger      _log            = null;
	/**
	 * This is the single key under which createSessionPool registers the pool, process looks it up
	 * and serverDestroy removes it.
	 */
	private final String POOL_NAME      = "_POOL_NAME";
	/**
	 * loadConfig fills this map, keyed by each Service element's name attribute. A repeated name
	 * replaces the earlier entry.
	 */
	private HashMap<String, TuxedoService> _serviceMap = new HashMap<String, TuxedoService>();
	private static HiStringManager _sm = HiStringManager.getManager();
	/**
	 * Set in serverInit from the server context property SVR.name and used as the first two keys
	 * of the HiStats counters.
	 */
	protected  String  serverName;

	public void process(HiMessageContext ctx) throws HiException {

		SessionPool sessionPool = null;
		Result result = null;
		DataSet ds = new DataSet();
		// _manager exists only after serverInit and before serverDestroy. Outside that window this
		// dereference throws a NullPointerException.
		sessionPool = _manager.getSessionPool(POOL_NAME);
		// get Tuxedo service name from HiMessage
		HiMessage msg = ctx.getCurrentMsg();
		// The incoming body must be a HiByteBuffer whose text parses as ETF. Any other body type
		// fails the cast.
		HiByteBuffer buf = (HiByteBuffer) msg.getBody();
		HiETF root = HiETFFactory.createETF(buf.toString());
		// The body is replaced by the parsed tree before getService runs, because getService reads
		// msg.getETFBody().
		msg.setBody(root);
		String serviceName = getService(msg);

		if (serviceName == null) {
			throw new HiException("213307", "service");
		}
		StringBuffer tmp = new StringBuffer();
		List list= root.getChildNodes();
		// Children with null or empty values are left out of both the DataSet and the log text.
		// For A="1" and B="" only A is sent, logged as "[A=1];".
		for (int i = 0; i < list.size(); i++) {
			HiETF etf = (HiETF) list.get(i);
			String value = etf.getValue();
			if( StringUtils.isEmpty(value))
				continue;
			ds.setValue(etf.getName(), etf.getValue());
			tmp.append("["+etf.getName()+"="+etf.getValue()+"];");
		}
		_log.info(_sm.getString("HiPoolTcpConnector.send00",
				msg.getRequestId(), _address, serviceName,
				tmp.length(), tmp));
	
		try {
			long startTime = System.currentTimeMillis();
			// Each call counts 1 on the "TUX:send:" + address counter and records the elapsed
			// milliseconds of the pool call on the "TUX:wait:" counter.
			HiStats.getState(serverName, serverName, "CHNL", "TUX:send:"
					+ _address).once(  1);
			result = sessionPool.call(serviceName, ds, null);
			HiStats.getState(serverName, serverName, "CHNL", "TUX:wait:"
					+ _address).once(
							System.currentTimeMillis() - startTime);
			// The HiException thrown here is not one of the types caught below, so it reaches the
			// caller with code 231204.
			if (result == null) {
				throw new HiException("231204", "no session are available");
			}
			// The reply is built in a fresh tree, so request fields never carry over into the
			// response body.
			root= HiETFFactory.createETF();
			Enumeration en = result.keys();
			String name, value;
			byte[] bs;
			// The result text is encoded as ISO-8859-1 and decoded again with the platform default
			// charset. This is for the log line only.
			bs = result.toString().getBytes("ISO-8859-1");
			_log.info(_sm.getString("HiPoolTcpConnector.receive00",
					msg.getRequestId(), _address, serviceName,
					bs.length, new String(bs, 0, bs.length)));
			while (en.hasMoreElements()) {
				name = (String) en.nextElement();
				// Each value goes through the same ISO-8859-1 encode and default-charset decode
				// used for the log line.
				value = result.get(name).toString();
				bs = value.getBytes("ISO-8859-1");
				value = new String(bs, 0, bs.length);
				if (StringUtils.isNotEmpty(value)) {
					// Only the text between the first '[' and the last ']' is kept. "[00]" becomes
					// "00" and "x[ab]y" becomes "ab", while "]a[" is left as is because the '['
					// comes after the ']'.
					int idx = value.indexOf('[');
					int idx2 = value.lastIndexOf(']');
					if (idx != -1 && idx2 != -1 && idx < idx2) {
						value = value.substring(idx + 1, idx2);
					}
					root.setChildValue(name, value);
				}

			}
		
			HiByteBuffer outBuf;
			outBuf = new HiByteBuffer(30);
			outBuf.append(root.toString());

			
			// The body and the SCH header are set only on success. Any exception leaves the ETF
			// request body in place.
			msg.setBody(outBuf);
			msg.setHeadItem("SCH", "rp");
		} catch (SessionPoolException e) {
			// SessionPoolException maps to 231204. The other Jolt exceptions and the encoding
			// failure all map to 231206.
			throw new HiException("231204", e.toString(), e);
		} catch (ApplicationException e) {
			throw new HiException("231206", e.toString(), e);
		} catch (ServiceException e) {
			throw new HiException("231206", e.toString(), e);
		} catch (TransactionException e) {
			throw new HiException("231206", e.toString(), e);
		} catch (UnsupportedEncodingException e) {
			throw new HiException("231206", e.toString(), e);
		}
	}

	/**
	 * A non-blank configured _service wins over the SVC_NM child of the body. When neither is
	 * present this returns null, and process rejects the call.
	 */
	private String getService(HiMessage msg) {
		HiETF etf = msg.getETFBody();
		if (StringUtils.isBlank(_service)) {
			return etf.getChildValue("SVC_NM");
		} else {
			return _service;
		}
	}

	private void getParams(HiETF root, Result result) throws HiException {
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

	/**
	 * _log is assigned before the address check because process logs through it. A blank address
	 * stops initialization before any pool exists.
	 */
	public void serverInit(ServerEvent event) throws HiException {
		_log = event.getLog();
		if (StringUtils.isBlank(_address)) {
			throw new HiException("213307", "address");
		}
	
		serverName=event.getServerContext().getStrProp("SVR.name");
		createSessionPool();
	}

	private void createSessionPool() throws HiException {
		_manager = new SessionPoolManager();
		UserInfo usr = new UserInfo();
		usr.setAppPassword(_appPassword);
		usr.setRecvTimeout(_tmOut);
		usr.setUserName(_userName);
		usr.setUserRole(_userRole);
		usr.setUserPassword(_userPassword);
		// Several addresses may be given, separated by commas, with no trimming. "h1:7000,
		// h2:7000" yields "h1:7000" and " h2:7000", the second with a leading space.
		String[] addrs = _address.split(",");
		_manager.createSessionPool(addrs, null, _minCons, _maxCons, usr,
				POOL_NAME);

	}

	/**
	 * The file is resolved through HiResource. A missing resource raises 212004 and a parse
	 * failure raises 212005. External entities are switched off before reading.
	 */
	private void loadConfig() throws HiException {
		URL url = HiResource.getResource(_configFile);
		if (url == null) {
			throw new HiException("212004", this._configFile);
		}
		try {
			SAXReader reader = new SAXReader();
			// keep external entities out of the configuration document
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Document doc = reader.read(url);
			Element root = doc.getRootElement();
			Element elTmp, elTmp1;
			Iterator iter = root.elementIterator("Service");
			while (iter.hasNext()) {
				elTmp = (Element) iter.next();
				String serviceName = elTmp.attributeValue("name");
				TuxedoService tuxedoService = new TuxedoService();
				// The service is stored before its items are read. The map and the loop below
				// therefore share the same object.
				_serviceMap.put(serviceName, tuxedoService);
				Iterator iter1 = elTmp.elementIterator("Item");
				while (iter1.hasNext()) {
					TuxedoParam tuxedoParam = new TuxedoParam();
				    elTmp1 = (Element) iter1.next();
					// setName runs before setEtf_name, so a missing etf_name attribute falls back
					// to the name that was just set.
					tuxedoParam.setName(elTmp1.attributeValue("name"));
					tuxedoParam.setEtf_name(elTmp1
							.attributeValue("etf_name"));
					tuxedoParam
							.setType(elTmp1.attributeValue("type"));
					tuxedoParam.setValue(elTmp1
							.attributeValue("value"));
					tuxedoParam.setRw(elTmp1.attributeValue("rw"));
					tuxedoService.addParams(tuxedoParam);
				}
			}

		} catch (DocumentException e) {
			throw new HiException("212005", this._configFile, e);
		} catch (SAXException e) {
			throw new HiException("212005", this._configFile, e);
		}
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

	public String getConfigFile() {
		return _configFile;
	}

	public void setConfigFile(String file) {
		_configFile = file;
	}

	/**
	 * Holds the parameters of one configured service. addParams can put one parameter into both
	 * lists.
	 */
	class TuxedoService {
		ArrayList<TuxedoParam> outputParams = new ArrayList<TuxedoParam>();
		ArrayList<TuxedoParam> inputParams = new ArrayList<TuxedoParam>();

		ArrayList<TuxedoParam> getOutputParams() {
			return outputParams;
		}

		ArrayList<TuxedoParam> getInputParams() {
			return inputParams;
		}

		/**
		 * The rw value "rw" lands in both lists and "r" only in inputParams. "w" lands in neither,
		 * because isInput looks for "r" and isOutput for "rw".
		 */
		void addParams(TuxedoParam param) {
			if (param.isInput()) {
				inputParams.add(param);
			}
			if (param.isOutput()) {
				outputParams.add(param);
			}

		}

	}

	class TuxedoParam {
		String name;
		String etf_name;
		String type;
		String rw;
		String value;

		/**
		 * rw must be non-null here. setRw replaces null with "rw", and loadConfig always calls it.
		 */
		boolean isInput() {
			if (rw.indexOf("r") != -1) {
				return true;
			} else {
				return false;
			}
		}

		boolean isOutput() {
			if (rw.indexOf("rw") != -1) {
				return true;
			} else {
				return false;
			}
		}

		/**
		 * This is a substring test, so "int", "uint" and "integer" all count.
		 */
		boolean isInt() {
			if (type.indexOf("int") != -1) {
				return true;
			} else {
				return false;
			}
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getEtf_name() {
			return etf_name;
		}

		public void setEtf_name(String etf_name) {
			if (etf_name == null) {
				etf_name = this.name;
			}
			this.etf_name = etf_name;
		}

		public String getType() {
			return type;
		}

		public void setType(String type) {
			if (type == null) {
				type = "string";
			}
			this.type = type;
		}

		public String getRw() {
			return rw;
		}

		public void setRw(String rw) {
			if (rw == null) {
				rw = "rw";
			}
			this.rw = rw;
		}

		public String getValue() {
			return value;
		}

		public void setValue(String value) {
			this.value = value;
		}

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
	 * Removing the pool and clearing _manager makes a second call do nothing.
	 */
	public void serverDestroy(ServerEvent event) throws HiException {
		if (_manager != null) {
			_manager.removeSessionPool(POOL_NAME);
			_manager = null;
		}
	}

}

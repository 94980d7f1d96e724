/*
 * Sends a message over a new TCP connection, plain or SSL, for each call and reads the reply back
 * into the same message. serverInit must run first, because it sets the log, the socket factory
 * and the server name used in statistics keys. process chooses the peer, and sendReceive connects
 * and writes the length-prefixed frame through the shared HiMessageInOut. sendReceive then reads
 * the reply, records connect, send and wait times in milliseconds, and closes the socket in a
 * finally block. A failure at each stage maps to its own HiException code.
 */
package com.brinofen.mod.handler;

import com.brinofen.exception.HiException;
import com.brinofen.framework.event.IServerInitListener;
import com.brinofen.framework.event.ServerEvent;
import com.brinofen.hilog4j.Logger;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;
import com.brinofen.protocol.tcp.HiMessageInOut;
import com.brinofen.protocol.tcp.HiSSLHandler;
import com.brinofen.pubinterface.IHandler;
import com.brinofen.stat.util.HiStats;
import com.brinofen.util.HiByteBuffer;
import com.brinofen.util.HiStringManager;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.SocketFactory;

public class HiTcpNotifyConnector implements IHandler,IServerInitListener {
    protected static HiStringManager g_sm = HiStringManager.getManager();
    protected int _port;
    protected String _host;
    protected int _preLen;
    protected Logger _log = null;
    protected String _preLenType = null;
    /**
     * Seconds; zero or negative means connect without a timeout and leave the read timeout unset.
     */
    protected int _timeOut = 30;
    /**
     * One framing object per connector, configured by setPreLen and setPreLenType and used for
     * every write and read.
     */
    protected final HiMessageInOut msginout = new HiMessageInOut();
    
    protected HiSSLHandler sslHandler = HiSSLHandler.getInstance();
    /**
     * Null until serverInit assigns it, so no connection can be made before then.
     */
    protected SocketFactory socketFactory = null;
    protected String serverName;

    

	/**
	 * @param port
	 *            the port to set
	 */
	public void setPort(int port) {
		this._port = port;
	}

	/**
	 * @param host
	 *            the host to set
	 */
	public void setHost(String host) {
		this._host = host;
	}

	/**
	 * @param preLen
	 *            the preLen to set
	 */
	public void setPreLen(int preLen) {
		this._preLen = preLen;
		// Passed straight to the framing object, which is what applies the prefix length.
		msginout.setPreLen(this._preLen);
	}
	/**
	 * @param preLenType
	 *            the preLenType to set
	 */
	public void setPreLenType(String preLenType) {
		this._preLenType = preLenType;
		msginout.setPreLenType(preLenType);
	}

	public void setTimeOut(int timeOut) {
		this._timeOut = timeOut;
	}

	/**
	 * @param log
	 *            the log to set
	 */
	public void setLog(Logger log) {
		this._log = log;
	}
	
	public void setSslMode(String sslmode) throws HiException {
	    // Non-numeric input throws NumberFormatException from parseInt rather than HiException.
	    sslHandler.setSslMode(Integer.parseInt(sslmode));
	}
	 
	public void setIdentityKS(String identityKS) throws HiException {
	    sslHandler.setIdentityKS(identityKS);
    }
	
	public void setKeyPsw(String keyPsw) throws HiException {
	    sslHandler.setKeyPsw(keyPsw);
    }
	
	public void setAlg(String alg) throws HiException {
	    sslHandler.setAlg(alg);
    }
	
	public void setTrustKS(String trustKS) throws HiException {
	    sslHandler.setTrustKS(trustKS);
    }
	
	
	 /**
     * Sends to the address in the OIP/OPT head items if present,
     * otherwise to the configured host and port.
     */
    public void process(HiMessageContext ctx) throws HiException {
        try {
            HiMessage msg = ctx.getCurrentMsg();
            String ip = msg.getHeadItem("OIP");
            String port = msg.getHeadItem("OPT");
        	
            // Only OIP decides the branch; OPT is parsed only when OIP is present, and a missing
            // or non-numeric OPT makes parseInt throw a runtime exception that the HiException
            // catch below does not log.
            if (ip == null)
                sendReceive(msg);
            else {
                int nport = Integer.parseInt(port);
                
                sendReceive(msg, ip, nport);
            }
        } catch (HiException e) {
        	_log.error(e);
            
            throw e;
        }
        
    }

    public HiMessage sendReceive(HiMessage msg) throws HiException {
        // Uses the configured host and port, so these must be set whenever a message arrives
        // without an OIP head item.
        return sendReceive(msg, _host, _port);
    }

    public HiMessage sendReceive(HiMessage msg, String ip, int port)
            throws HiException {
        Socket socket = null;

        try {
            long l1 = System.currentTimeMillis();
            try {
            	socket = createConnection(ip, port);
            } catch (IOException e) {
                // Connection failures, including connect timeouts and unknown hosts, map to
                // 231204.
                throw new HiException("231204", "connector error", e);
            }
            // The statistics key is the peer address, so calls to the same peer share an entry.
            HiStats.getState(serverName, serverName, "CHNL", "TCPS:conn:" + ip + ":" + port).once(
                                System.currentTimeMillis() - l1);

            if (_log.isInfoEnabled()) {
                HiByteBuffer byteBuffer = (HiByteBuffer) msg.getBody();
                _log.info(g_sm.getString("HiPoolTcpConnector.send00", msg
                                .getRequestId(), ip, String.valueOf(port),
                        String.valueOf(byteBuffer.length()), byteBuffer));
            }

            long l2 = System.currentTimeMillis();
            try {
                msginout.write(socket.getOutputStream(), msg);
            } catch (IOException e) {
                // Closed here before throwing; the finally block closes it again, which has no
                // effect on an already closed Socket.
                closeConnection(socket);
                throw new HiException("231207", "connector send error", e);
            }
            HiStats.getState(serverName, serverName, "CHNL", "TCPS:send:" + ip + ":" + port).once(
                                System.currentTimeMillis() - l2);
            long l3 = System.currentTimeMillis();
            try {
            	// The reply is read into the message object passed in, so the request content is
            	// overwritten by the response.
            	msginout.read(socket.getInputStream(), msg);
            } catch (IOException e) {
                closeConnection(socket);
                // Read failures, including the read timeout set in createConnection, map to
                // 231205.
                throw new HiException("231205", "connector receive error", e);
            }
            HiStats.getState(serverName, serverName, "CHNL", "TCPS:wait:" + ip + ":" + port).once(
                                System.currentTimeMillis() - l3);

            if (_log.isInfoEnabled()) {
                HiByteBuffer byteBuffer = (HiByteBuffer) msg.getBody();
                _log.info(g_sm.getString("HiPoolTcpConnector.receive00", msg
                                .getRequestId(), ip, String.valueOf(port),
                        String.valueOf(byteBuffer.length()), byteBuffer));
            }
            
            // Marks the message as a reply once a response has been read.
            msg.setHeadItem("SCH", "rp");
        } finally {
            closeConnection(socket);
        }
        

        if (_log.isDebugEnabled())
            _log.debug("[connector] return");

        return msg;
    }

    private Socket createConnection(String host, int port) throws UnknownHostException, IOException {
        Socket socket = null;
        socket = socketFactory.createSocket();
        // With the default 30 seconds the connect waits up to 30000 ms, and each later read blocks
        // at most 30000 ms.
        if( _timeOut > 0 )
        	socket.connect(new InetSocketAddress(host, port), _timeOut*1000);
        else
        	socket.connect(new InetSocketAddress(host, port));
        if( _timeOut > 0 )
        	socket.setSoTimeout(_timeOut * 1000);//单位由秒转成毫秒
        // Disables Nagle's algorithm so a frame goes out without waiting to batch small writes.
        socket.setTcpNoDelay(true);
        return socket;
    }
    
    private void closeConnection(Socket socket) {
    	if( socket == null )
    		return;
        // Errors from close are swallowed so cleanup does not replace an exception already being
        // thrown.
        try {
        	socket.close();
		} catch(IOException e) {
		}
    }

    public void serverInit(ServerEvent event) throws HiException {
        // Overrides any logger given through setLog.
        _log = event.getLog();
        // The factory is chosen once, from the mode the SSL handler reports at this point, and
        // kept for all later connections.
        if( sslHandler.isSSLMode() ) {
            sslHandler.init();
            socketFactory = sslHandler.getSocketFactory();
        } else {
            socketFactory = SocketFactory.getDefault();
        }
        serverName  = event.getServerContext().getStrProp("SVR.name");
    }
}

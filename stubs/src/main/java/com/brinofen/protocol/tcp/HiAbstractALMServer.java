/* Stand-in for the host platform's long-connection TCP server (see README: stubs/). */
package com.brinofen.protocol.tcp;

import com.brinofen.dispatcher.HiRouterOut;
import com.brinofen.exception.HiException;
import com.brinofen.framework.event.IServerDestroyListener;
import com.brinofen.framework.event.IServerInitListener;
import com.brinofen.framework.event.ServerEvent;
import com.brinofen.hilog4j.Logger;
import com.brinofen.message.HiMessage;
import com.brinofen.util.HiByteBuffer;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

public abstract class HiAbstractALMServer implements IServerInitListener, IServerDestroyListener {
	protected HiMessageInOut _msginout;
	protected Logger _log;
	protected int _port;
	protected ICheckConn _checkConn;
	protected IPreProcHandler _preProcHandler;
	private String serverName;
	private ServerSocket serverSocket;

	public void setMsginout(HiMessageInOut msginout) {
		_msginout = msginout;
	}

	public void setCheckConn(ICheckConn checkConn) {
		_checkConn = checkConn;
	}

	public void setPreProcHandler(IPreProcHandler preProcHandler) {
		_preProcHandler = preProcHandler;
	}

	public void setPort(int port) {
		_port = port;
	}

	public void serverInit(ServerEvent event) throws HiException {
		_log = event.getLog();
		serverName = event.getServerContext().getStrProp("SVR.name");
		try {
			serverSocket = new ServerSocket(_port);
		} catch (IOException e) {
			throw new HiException("231201", "listen " + _port, e);
		}
		_log.info("listening on " + serverSocket.getLocalPort());
		Thread t = new Thread(() -> {
			while (!serverSocket.isClosed()) {
				try {
					Socket s = serverSocket.accept();
					new Thread(() -> serve(s)).start();
				} catch (IOException e) {
					return;
				}
			}
		});
		t.setDaemon(true);
		t.start();
	}

	private void serve(Socket socket) {
		try (Socket s = socket) {
			if (_preProcHandler != null && !_preProcHandler.process(s))
				return;
			while (true) {
				HiByteBuffer frame = new HiByteBuffer(1024);
				if (_msginout.read(s.getInputStream(), frame) == 0)
					return;
				if (_checkConn != null && _checkConn.isCheckData(frame)) {
					String rq = frame.toString();
					HiByteBuffer rsp = _checkConn.getRspCheckData(frame);
					_log.info("check data [" + rq + "] answered [" + rsp + "]");
					_msginout.write(s.getOutputStream(), rsp);
					continue;
				}
				HiMessage msg = new HiMessage(serverName, "PLTIN0");
				msg.setBody(frame);
				msg.setHeadItem("SDT", serverName);
				_msginout.write(s.getOutputStream(), HiRouterOut.syncProcess(msg));
			}
		} catch (Exception e) {
			_log.error("connection " + socket + " ended: " + e, e);
		}
	}

	public void serverDestroy(ServerEvent event) throws HiException {
		try {
			serverSocket.close();
		} catch (IOException e) {
			throw new HiException(e);
		}
	}
}

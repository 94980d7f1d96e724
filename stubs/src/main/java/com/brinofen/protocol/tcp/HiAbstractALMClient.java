/* Stand-in for the host platform's long-connection TCP client (see README: stubs/). */
package com.brinofen.protocol.tcp;

import com.brinofen.exception.HiException;
import com.brinofen.framework.event.IServerDestroyListener;
import com.brinofen.framework.event.IServerInitListener;
import com.brinofen.framework.event.ServerEvent;
import com.brinofen.hilog4j.Logger;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;
import com.brinofen.pubinterface.IHandler;
import com.brinofen.util.HiByteBuffer;

import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public abstract class HiAbstractALMClient implements IHandler, IServerInitListener, IServerDestroyListener {
	protected HiMessageInOut _msginout;
	protected Logger _log;
	protected String _host;
	protected int _port;
	protected ICheckConn _checkConn;
	protected IPreProcHandler _preProcHandler;
	private int checkInterval = 30;
	private int timeOut = 30;
	private Socket socket;
	private ScheduledExecutorService timer;
	private final BlockingQueue<HiByteBuffer> replies = new LinkedBlockingQueue<HiByteBuffer>();

	public void setMsginout(HiMessageInOut msginout) {
		_msginout = msginout;
	}

	public void setCheckConn(ICheckConn checkConn) {
		_checkConn = checkConn;
	}

	public void setPreProcHandler(IPreProcHandler preProcHandler) {
		_preProcHandler = preProcHandler;
	}

	public void setHost(String host) {
		_host = host;
	}

	public void setPort(int port) {
		_port = port;
	}

	public void setCheckInterval(int checkInterval) {
		this.checkInterval = checkInterval;
	}

	public void setTimeOut(int timeOut) {
		this.timeOut = timeOut;
	}

	public void serverInit(ServerEvent event) throws HiException {
		_log = event.getLog();
		try {
			socket = new Socket(_host, _port);
			if (_preProcHandler != null && !_preProcHandler.process(socket)) {
				socket.close();
				throw new HiException("231204", "pre-processing refused " + _host + ":" + _port);
			}
		} catch (IOException e) {
			throw new HiException("231204", _host + ":" + _port, e);
		}
		sendCheck();
		Thread reader = new Thread(this::readLoop);
		reader.setDaemon(true);
		reader.start();
		timer = Executors.newSingleThreadScheduledExecutor(r -> {
			Thread t = new Thread(r);
			t.setDaemon(true);
			return t;
		});
		timer.scheduleAtFixedRate(this::sendCheck, checkInterval, checkInterval, TimeUnit.SECONDS);
	}

	private synchronized void send(HiByteBuffer buf) throws IOException {
		_msginout.write(socket.getOutputStream(), buf);
	}

	private void sendCheck() {
		if (_checkConn == null)
			return;
		try {
			send(new HiByteBuffer(_checkConn.getCheckData().getBytes()));
		} catch (IOException e) {
			_log.error("check data not sent: " + e);
		}
	}

	private void readLoop() {
		try {
			while (true) {
				HiByteBuffer frame = new HiByteBuffer(1024);
				if (_msginout.read(socket.getInputStream(), frame) == 0)
					return;
				if (_checkConn != null && _checkConn.isCheckData(frame)) {
					_log.info("check answer received [" + frame + "]");
					continue;
				}
				replies.add(frame);
			}
		} catch (Exception e) {
			if (!socket.isClosed())
				_log.error("connection ended: " + e);
		}
	}

	public void process(HiMessageContext ctx) throws HiException {
		HiMessage msg = ctx.getCurrentMsg();
		HiByteBuffer reply;
		try {
			synchronized (this) {
				_msginout.write(socket.getOutputStream(), msg);
			}
			reply = replies.poll(timeOut, TimeUnit.SECONDS);
		} catch (IOException e) {
			throw new HiException("231207", e.toString(), e);
		} catch (InterruptedException e) {
			throw new HiException(e);
		}
		if (reply == null)
			throw new HiException("231206", "no reply in " + timeOut + "s");
		msg.setBody(reply);
	}

	public void serverDestroy(ServerEvent event) throws HiException {
		if (timer != null)
			timer.shutdownNow();
		try {
			if (socket != null)
				socket.close();
		} catch (IOException e) {
			throw new HiException(e);
		}
	}
}

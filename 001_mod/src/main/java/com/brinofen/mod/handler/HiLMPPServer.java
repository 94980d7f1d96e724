package com.brinofen.mod.handler;

import com.brinofen.exception.HiException;
import com.brinofen.framework.event.ServerEvent;
import com.brinofen.mod.HiSvrLMPPCheckConn;
import com.brinofen.protocol.tcp.HiAbstractALMServer;
import com.brinofen.protocol.tcp.HiMessageInOut;

/**
 * Server side of the connection with an 8-byte length prefix; the message framing and the
 * connection check are built in and need no configuration.
 */
@SuppressWarnings("deprecation")
public class HiLMPPServer extends HiAbstractALMServer{
	private int _preLen = 8;
	public HiLMPPServer() {		
		HiMessageInOut messageInOut = new HiMessageInOut();
		// The prefix length is copied into the framing object here, and again by setPreLen.
		messageInOut.setPreLen(_preLen);
		setMsginout(messageInOut);//默认提供，不需要用户配置。
	}
	/**
	 * @param preLen the preLen to set
	 */
	public void setPreLen(int preLen) {
		_preLen = preLen;
		_msginout.setPreLen(preLen);
	}
	/**
	 * @return the _preLen
	 */
	public int getPreLen() {
		return _preLen;
	}
	
	/**
	 * The check-conn object is set before the superclass init so that init sees it.
	 */
	public void serverInit(ServerEvent event) throws HiException {
		setCheckConn(new HiSvrLMPPCheckConn());//默认提供，不需要用户配置。
		super.serverInit(event);
	}
}

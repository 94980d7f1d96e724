/*
 * Normalises VSPP packages on a message's way out and back by deserialising the body, filling a
 * blank sequence number from HiSeqNo.next() and writing the reserialised package back. doRequest
 * also sets a millisecond timeout on the context and saves the message in a pool keyed by sequence
 * number. doResponse requires that pool entry for the response's sequence number, so a request
 * must pass through doRequest first. serverInit must run before any handler call, because it
 * assigns the logger.
 */
package com.brinofen.mod.handler;

import com.brinofen.engine.HiMessagePool;
import com.brinofen.exception.HiException;
import com.brinofen.framework.event.IServerInitListener;
import com.brinofen.framework.event.ServerEvent;
import com.brinofen.hilog4j.Logger;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;
import com.brinofen.mod.HiSeqNo;
import com.brinofen.mod.HiVSPPPackage;
import com.brinofen.pubinterface.IHandler;
import com.brinofen.util.HiByteBuffer;

import org.apache.commons.lang.StringUtils;

public class HiVSPPSpecProc implements IHandler, IServerInitListener {

	private Logger _log = null;
	/**
	 * The timeout is in seconds, defaulting to 30, and doRequest multiplies it to milliseconds, so
	 * 30 becomes 30000.
	 */
	private int _tmOut = 30;
	private HiMessagePool _mp = new HiMessagePool();

	public void doRequest(HiMessageContext ctx) throws HiException {
		HiMessage msg = ctx.getCurrentMsg();
		HiByteBuffer buf = (HiByteBuffer) msg.getBody();
		HiVSPPPackage vsppPackage = new HiVSPPPackage();
		vsppPackage.deserialized(buf.toString());

		if (StringUtils.isBlank(vsppPackage.seq_no))
			vsppPackage.setSeqNo(HiSeqNo.next());
		_log.info("package:[" + vsppPackage + "]");
		ctx.setProperty("_MSG_TIME_OUT", new Integer(_tmOut * 1000));
		// The key is the sequence number after any fill, so the response must carry the generated
		// number for restoreHeader to find it.
		_mp.saveHeader(vsppPackage.seq_no, msg);
		// The body is reserialised so a generated sequence number travels in the outgoing package.
		buf.clear();
		buf.append(vsppPackage.serialized());
		msg.setBody(buf);
	}

	public void doResponse(HiMessageContext ctx) throws HiException {
		HiMessage msg = ctx.getCurrentMsg();
		HiByteBuffer buf = (HiByteBuffer) msg.getBody();
		HiVSPPPackage vsppPackage = new HiVSPPPackage();
		vsppPackage.deserialized(buf.toString());
		// Throws when no saved entry matches the response's sequence number.
		if (_mp.restoreHeader(vsppPackage.seq_no, msg) == null)
			throw new HiException("231428");
	}

	 /*通讯处理器*/
	public void process(HiMessageContext ctx) throws HiException {
		 /*获取当前报文*/
		HiMessage msg = ctx.getCurrentMsg();
		HiByteBuffer buf = (HiByteBuffer) msg.getBody();
		/*VSPP 报文*/
		HiVSPPPackage vsppPackage = new HiVSPPPackage();
		/*反序列化*/
		vsppPackage.deserialized(buf.toString());
		
		if (StringUtils.isBlank(vsppPackage.seq_no))
			vsppPackage.setSeqNo(HiSeqNo.next());
		_log.info("package:[" + vsppPackage + "]");
		/*重新序列化写回报文体*/
		buf.clear();
		buf.append(vsppPackage.serialized());
		msg.setBody(buf);
	}

	public void serverInit(ServerEvent event) throws HiException {
		_log = event.getLog();
	}

	public int getTmOut() {
		return _tmOut;
	}

	public void setTmOut(int i) {
		_tmOut = i;
	}
}

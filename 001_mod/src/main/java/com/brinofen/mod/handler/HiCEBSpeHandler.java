/*
 * Adds a MAC to outgoing messages. The SoftEnc library is initialised with the key path, and the
 * body is turned into bytes, re-encoded with enCoding when one is set. A work-key request found
 * between the AnsTranCode tags returns with the body unchanged. Any other message gets a MAC
 * computed over those bytes and appended to them as a new body. The logger comes from serverInit,
 * which must run first.
 */
package com.brinofen.mod.handler;

import cebenc.softenc.SoftEnc;

import com.brinofen.exception.HiException;
import com.brinofen.framework.event.IServerInitListener;
import com.brinofen.framework.event.ServerEvent;
import com.brinofen.hilog4j.Logger;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;
import com.brinofen.pubinterface.IHandler;
import com.brinofen.util.HiByteBuffer;

import java.io.UnsupportedEncodingException;

import org.apache.commons.lang.StringUtils;

public class HiCEBSpeHandler implements IHandler, IServerInitListener {
    private Logger log = null;
	private String keyPath = null;
	private String enCoding = null;
		
	public String getKeyPath() {
		return keyPath;
	}

	public void setKeyPath(String keyPath) {
		this.keyPath = keyPath;
	}

	public String getEnCoding() {
		return enCoding;
	}

	public void setEnCoding(String enCoding) {
		this.enCoding = enCoding;
	}

	public void process(HiMessageContext ctx) throws HiException {
	    if(log.isDebugEnabled()) {
            log.debug("HiCEBSpeHandler start");
        }
	    byte[] boutBody = null;
	    String soutMac = null;
		SoftEnc.Init(keyPath);
		
		HiMessage msg = ctx.getCurrentMsg();
		HiByteBuffer bodyBytes = (HiByteBuffer)msg.getBody();
	    try {
	    	if(enCoding != null){
	    		// The re-encoding happens before the work-key check, so an unsupported encoding
	    		// fails even for work-key requests.
	    		boutBody = bodyBytes.toString().getBytes(enCoding);
	    	}else{
	    		 boutBody = bodyBytes.getBytes();
	    	}
	    } catch(UnsupportedEncodingException e) {
            throw new HiException(e);	
	    }
	    String isWorkKey = bodyBytes.toString();
	    if(log.isInfoEnabled()) {
			log.info(" isWorkKey :" + isWorkKey);
		}
		
		// The start offset skips the 13 characters of "<AnsTranCode>".
		String TTXN_CD = StringUtils.substring(
				isWorkKey, StringUtils
				.indexOf(isWorkKey,"<AnsTranCode>") + 13, StringUtils
				.indexOf(isWorkKey, "</AnsTranCode>"));
	    if(log.isInfoEnabled()) {
			log.info(" TTXN_CD :" + TTXN_CD);
		}
	    //工作秘钥请求 跳过处理
	    if(("BJCEBRWKReq" == TTXN_CD)||("BJCEBRWKReq".equals(TTXN_CD))){	 
	    	return;
		}
	    
	    //其他请求
	    try {
	    	// The MAC covers exactly the bytes that are sent ahead of it, so the receiver can
	    	// recompute it after cutting the MAC off the end.
	    	soutMac = SoftEnc.GenMac(boutBody);
	    } catch (Exception e) {
	    	throw new HiException(e);
	    }
	    
	    HiByteBuffer houtDataBuffer = new HiByteBuffer(boutBody);
	    // The MAC text is appended in the platform default charset directly after the data, with
	    // no separator.
	    houtDataBuffer.append(soutMac.getBytes());
		msg.setBody(houtDataBuffer); 
		
		if(log.isInfoEnabled()){
			log.info("Out CEB MSG:" + msg.getBody().toString());
		}
		
		if(log.isDebugEnabled()) {
			log.debug("HiCEBSpeHandler end");
		}
	}

	public void serverInit(ServerEvent event) throws HiException {
		log = event.getLog();
	}
}

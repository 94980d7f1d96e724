/*
 * Checks the MAC on an incoming message and strips it before further processing. The SoftEnc
 * library is initialised with the key path on each call. The transaction code between the
 * AnsTranCode tags decides the path: a work-key response returns with the body untouched. Any
 * other message has its last 16 characters taken as the MAC, which is compared with a MAC
 * recomputed over the rest of the body. A mismatch throws, and a match leaves only the data part
 * as the body. The logger is assigned in serverInit, so that must run before process.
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

/**
 * 对收到的CEB报文验MAC，并去掉报文尾部的16位MAC码。
 */
public class HiCEBPreHandler implements IHandler, IServerInitListener {
    /**
     * Set by serverInit; process calls it without a null check.
     */
    private Logger log = null;
    private String keyPath = null;
    private String enCoding = null;
    
	public void setKeyPath(String keyPath) {
		this.keyPath = keyPath;
	}

	public void setEnCoding(String enCoding) {
		this.enCoding = enCoding;
	} 

	public void process(HiMessageContext ctx) throws HiException {
	    if(log.isDebugEnabled()) {
            log.debug("HiCEBPreHandler start");
        }
		String xmlCnt = null;
	    String sinMac = null;
	    String soutMac = null;
	    String sindataBody = null;
	    int iindataLength = 0;
	    int ibodyLength = 0;
		SoftEnc.Init(keyPath);
		
		HiMessage msg = ctx.getCurrentMsg();
		HiByteBuffer bodyBytes = (HiByteBuffer)msg.getBody();
		
		String isWorkKey = bodyBytes.toString();
	    if(log.isInfoEnabled()){
			log.info("isWorkKey:" + isWorkKey);
		}
		
		// The offset 13 is the length of "<AnsTranCode>", so the substring starts right after the
		// opening tag and ends at the closing tag.
		String TTXN_CD = StringUtils.substring(
				isWorkKey, StringUtils
				.indexOf(isWorkKey,"<AnsTranCode>") + 13, StringUtils
				.indexOf(isWorkKey, "</AnsTranCode>"));
	    if(log.isInfoEnabled()){
	    	log.info("TTXN_CD:" + TTXN_CD);
	    }

	    //工作密钥应答
	    if(("BJCEBRWKRes" == TTXN_CD)||("BJCEBRWKRes".equals(TTXN_CD))){
	    	// The work-key response is passed on with its MAC check skipped and its body
	    	// unchanged; the equals test is the one that decides.
	    	return;
	    }
	    
	    //其他需验MAC码的报文
		iindataLength = bodyBytes.length();
	    // The last 16 characters are the MAC; a body shorter than 16 has none and fails the check.
	    if (iindataLength < 16) throw new HiException("MAC does not match!");
	    // Example: a 116-byte body gives 100 characters of data and a MAC made of the next 16
	    // characters from offset 100.
	    ibodyLength = iindataLength - 16;
	    sindataBody = bodyBytes.substr(0, ibodyLength);
	    sinMac = bodyBytes.substr(ibodyLength, 16);
	    if(log.isInfoEnabled()) {
				log.info("Get Msg Body:" + sindataBody);
				log.info("Get Msg MAC :" + sinMac);
	    }
		try {
			// The MAC is recomputed over the data text encoded with the platform default charset,
			// and any library error becomes a HiException.
			soutMac = SoftEnc.GenMac(sindataBody.getBytes());
	    } catch (Exception e) {
	    	throw new HiException(e);
	    }
	    // The comparison is exact and case-sensitive.
	    if (!soutMac.equals(sinMac)) {
	    	if (log.isErrorEnabled()) {
	    		log.error("MAC does not match!");
	    		log.error("In  MAC :" + sinMac);
	    		log.error("Out MAC :" + soutMac);
	    	}
	    	throw new HiException("MAC does not match!");
	    }

	    // With enCoding set, the data is turned back into bytes with the default charset and
	    // decoded again with enCoding before it is stored.
	    if(enCoding != null) {
            try {
                xmlCnt = new String(sindataBody.getBytes(), enCoding);
            } catch(UnsupportedEncodingException e) {
                throw new HiException(e);
            }   
        } else {
            xmlCnt = sindataBody;
        }

		msg.setBody(new HiByteBuffer(xmlCnt.getBytes())); 

		if(log.isDebugEnabled()) {
			log.debug("HiCEBPreHandler end");
		}
	}

	public void serverInit(ServerEvent event) throws HiException {
		log = event.getLog();
	}	
}

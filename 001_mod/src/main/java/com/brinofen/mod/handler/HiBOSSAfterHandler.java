/*
 * Serializes a parsed XML message body back into bytes for sending. The root element is renamed,
 * and the first child of the body element is serialized with an XML header and stored as CDATA
 * inside that element. The whole document is then written out as text, an optional prefix is put
 * in front, and the text is encoded with the configured charset or the platform default. The
 * resulting byte buffer replaces the message body.
 */
package com.brinofen.mod.handler;

import com.brinofen.exception.HiException;
import com.brinofen.hilog4j.Logger;
import com.brinofen.message.HiContext;
import com.brinofen.message.HiETF;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;
import com.brinofen.message.HiXmlETF;
import com.brinofen.pubinterface.IHandler;
import com.brinofen.util.HiByteBuffer;

import java.io.UnsupportedEncodingException;

public class HiBOSSAfterHandler implements IHandler {
    private String _rootName = "InterBOSS";
    private String _bodyName = "SvcCont";
    private String _paraName = null;
    private String _encoding = null;
    private String _xmlHead  ="<?xml version='1.0' encoding='UTF-8'?>";
    
	public void setRootName(String rootName) {
		this._rootName = rootName;
	}
	public String getRootName() {
		return _rootName;
	}
	public void setBodyName(String bodyName) {
		this._bodyName = bodyName;
	}
	public String getBodyName() {
		return _bodyName;
	}
	
	public void setXmlHead(String head){
		this._xmlHead=head;
	}

	public void setParaName (String para){
		this._paraName=para;
	}
	
	public void setEncoding(String encoding) {		
		this._encoding = encoding;
	} 
	/**
	 * The logger is read from the current context when the handler object is created, so a context
	 * holding "SVR.log" must exist at that moment.
	 */
	final Logger log = (Logger) HiContext.getCurrentContext().getProperty("SVR.log");

	public void process(HiMessageContext ctx) throws HiException {
		if(log.isInfoEnabled()){
			log.info("HiBossAfterHandler start");
		 }
			
		HiMessage msg = ctx.getCurrentMsg();
		Object body = msg.getBody();
		// The body must already be a parsed XML tree; a byte body here fails the cast with
		// ClassCastException.
		HiXmlETF etfBody = (HiXmlETF) body;
		etfBody.getNode().setName(_rootName);	

		// 取得报文体节点
		HiXmlETF cont = (HiXmlETF) etfBody.getChildNodeBase(_bodyName);

		// If the body element is absent, no CDATA is added and only the root rename takes effect.
		if(cont != null) {
			HiETF child = cont.getFirstChild();
			String childText = "";
			if(child != null) {
				// Only the first child is removed and turned into text. Removing it first keeps
				// the element from holding both the child and its CDATA copy. With no child, an
				// empty CDATA section is added.
				cont.removeChildNode(child);
				childText = _xmlHead + child.getXmlString();
			} 
			cont.getNode().addCDATA(childText);
		}
	
		String xmlCnt = etfBody.getNode().getDocument().asXML();
		// The prefix goes in front of the serialized XML as plain text, so the receiver must cut
		// it off by length before parsing.
		if(_paraName != null) {
			xmlCnt = _paraName + xmlCnt;
		}
		
		byte[] outBytes = null;
		 
		try {			
			if(_encoding != null) {
				outBytes = xmlCnt.getBytes(_encoding);
			}
			else {
				outBytes = xmlCnt.getBytes();
			}			
		} catch(UnsupportedEncodingException e) {
			throw new HiException(e);
		}	
		
		msg.setBody(new HiByteBuffer(outBytes));

		if(log.isInfoEnabled()){
			log.info("Out BOSS MSG:" + msg.getBody().toString());
		}

		if(log.isInfoEnabled()){
			log.info("HiBossAfterHandler end");
		}
	}
}

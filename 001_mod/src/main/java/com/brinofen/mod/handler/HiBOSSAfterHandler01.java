/*
 * Produces the same CDATA-wrapped output as the tree-based variant, but works on the raw body text
 * with string searches instead of a parsed document. It finds the first opening, closing or
 * self-closing body tag and wraps the body content in CDATA headed by the XML declaration. It then
 * cuts the text just after the closing body tag and appends the root closing tag. The prefix and
 * the encoding are applied as in the tree-based variant, and the result becomes a new byte buffer
 * body.
 */
package com.brinofen.mod.handler;

import com.brinofen.exception.HiException;
import com.brinofen.hilog4j.Logger;
import com.brinofen.message.HiContext;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;
import com.brinofen.pubinterface.IHandler;
import com.brinofen.util.HiByteBuffer;

import java.io.UnsupportedEncodingException;

import org.apache.commons.lang.StringUtils;

public class HiBOSSAfterHandler01 implements IHandler {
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
	final Logger log = (Logger) HiContext.getCurrentContext().getProperty("SVR.log");

	public void process(HiMessageContext ctx) throws HiException {
		if(log.isInfoEnabled()){
			log.info("HiBossAfterHandler start");
		 }
			
		HiMessage msg = ctx.getCurrentMsg();
		Object body = msg.getBody();

		// Only these exact forms are matched, so a body tag that carries attributes or whitespace
		// is not recognised and the text passes through unwrapped.
		String sbodyNode = "<" + _bodyName + ">";
		String ebodyNode = "</" + _bodyName + ">";
		String nbodyNode = "<" + _bodyName + "/>";
		// The body must still be a byte buffer at this step.
		HiByteBuffer bytBody = (HiByteBuffer) body;
		String xmlCnt = bytBody.toString();
		int nxmlLen = xmlCnt.length();
		
		int bposBody = StringUtils.indexOf(xmlCnt,sbodyNode,0);
		int eposBody = StringUtils.indexOf(xmlCnt, ebodyNode, 0);
		
		int nposBody =StringUtils.indexOf(xmlCnt,nbodyNode,0);
		
		// 将报文体内容包装为CDATA，并在报文体后直接闭合根节点
		if((bposBody >= 0) && (bposBody <xmlCnt.length())) {
			// Example with the defaults: "<InterBOSS><H/><SvcCont><A>1</A></SvcCont></InterBOSS>"
			// becomes "<InterBOSS><H/><SvcCont><![CDATA[<?xml version='1.0'
			// encoding='UTF-8'?><A>1</A>]]></SvcCont></InterBOSS>". Anything after the closing
			// body tag is replaced by the root closing tag.
			xmlCnt = StringUtils.substring(xmlCnt, 0, (bposBody+sbodyNode.length()))
			+ "<![CDATA[" + _xmlHead + StringUtils.substring(xmlCnt, (bposBody+sbodyNode.length()), eposBody)
			+ "]]>" +ebodyNode + "</" +_rootName + ">";
		} else if((nposBody >= 0) && (nposBody <xmlCnt.length())) {
			// This branch runs only when there is no opening tag. The self-closing tag becomes an
			// element with empty CDATA, and everything after it is again replaced by the root
			// closing tag. If neither form is found, the text is left unchanged.
			xmlCnt = StringUtils.substring(xmlCnt, 0, nposBody)
			+ sbodyNode + "<![CDATA[]]>" + ebodyNode + "</" +_rootName + ">";
		}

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

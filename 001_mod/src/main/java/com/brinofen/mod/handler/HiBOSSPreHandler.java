/*
 * Prepares an inbound message for processing. It drops an optional prefix, decodes the bytes and
 * parses the XML. It then takes the text of the body element, clears it, and appends the trimmed
 * text back as a child node. The parsed tree goes into the "PlainText" header item, the body is
 * left as an empty ETF, and the "_SUBPROCESS" property selects the normal process name. Any
 * exception instead produces an error reply body carrying fixed error nodes and a timestamp, and
 * "_SUBPROCESS" selects the error process name.
 */
package com.brinofen.mod.handler;

import com.brinofen.exception.HiException;
import com.brinofen.hilog4j.Logger;
import com.brinofen.message.HiContext;
import com.brinofen.message.HiETF;
import com.brinofen.message.HiETFFactory;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;
import com.brinofen.message.HiXmlETF;
import com.brinofen.pubinterface.IHandler;
import com.brinofen.util.HiByteBuffer;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang.StringUtils;

public class HiBOSSPreHandler implements IHandler {
    private String _rootName = "InterBOSS";
    private String _bodyName = "SvcCont";
    private String _paraName = null;
    private String _encoding = null;

    /**
     * These names are the values written to the "_SUBPROCESS" context property on success and on
     * failure respectively.
     */
    private String _procNormal = "proc1";
    private String _procErr = "procerr";
    
    
	public String getProcNormal() {
		return _procNormal;
	}
	public void setProcNormal(String procNormal) {
		this._procNormal = procNormal;
	}
	public String getProcErr() {
		return _procErr;
	}
	public void setProcErr(String procErr) {
		this._procErr = procErr;
	}

	public void setParaName(String para) {
		this._paraName = para;
	}
	public void setEncoding(String encoding) {
		this._encoding = encoding;
	}
    final Logger log = (Logger) HiContext.getCurrentContext().getProperty("SVR.log");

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
	
	public void process(HiMessageContext ctx) throws HiException {
		if(log.isInfoEnabled()) {
			log.info("HiBossPreHandler start");
		}
			
		HiMessage msg = ctx.getCurrentMsg();

		HiByteBuffer bodyBytes = (HiByteBuffer) msg.getBody();
		String xmlCnt = null;

		if(log.isInfoEnabled()) {
			log.info("Get Msg Body:" + bodyBytes.toString());
		}

		byte[] inBytes = null;
		
		// Only the prefix length is used: that many leading bytes are skipped and the prefix
		// content is never compared. For example, the prefix "abc" on a 10-byte body keeps the
		// last 7 bytes.
		if(_paraName!=null) {
			int offset = _paraName.length();
			inBytes = bodyBytes.subbyte(offset, bodyBytes.length()-offset);		
		} else {
			inBytes = bodyBytes.getBytes();
		}
		
		if(_encoding != null) {
			try {
				xmlCnt = new String(inBytes, _encoding);
			} catch(UnsupportedEncodingException e) {
				throw new HiException(e);
			}	
		} else {
			xmlCnt = new String(inBytes);
		}

		if(log.isInfoEnabled()){
			log.info("Get XML Content[" + xmlCnt + "]");
		}
		
		// 处理PlainText字段
		try{
			HiETF etfBody = HiETFFactory.createETF(xmlCnt);

			// 取得CDATA，开始

			HiETF cont = etfBody.getChildNodeBase(_bodyName);

			// If the body element is missing, cont is null, and the resulting exception leads into
			// the error branch below.
			String contText = cont.getValue();

			if(log.isInfoEnabled()){
				log.info("CDATA[" + StringUtils.trim(contText) + "]");
			}

			// 改变字段值为空
			cont.setValue("");

			// The text is cleared before the child is added so the CDATA text does not stay beside
			// the node built from it. A blank text leaves the element empty.
			if(StringUtils.isNotBlank(contText)) {
				cont.appendNode(new HiXmlETF(StringUtils.trim(contText)));
			}
			 
			// 取得CDATA，结束
			if(log.isInfoEnabled()){
				log.info("ETF BODY[" + StringUtils.trim(contText) + "]");
			}

			// Later steps read the request from the "PlainText" header rather than from the body.
			msg.setBody(HiETFFactory.createETF());

			msg.setHeadItem("PlainText",etfBody);
			msg.setHeadItem("plain_type","PLAIN_TYPE_ETF");

			if(log.isInfoEnabled()) {
				log.info("HiBossPreHandler end");
			}
			
			ctx.setProperty("_SUBPROCESS",_procNormal);

		}catch(Exception e){
			
			// Parses the same text again; text that is not XML gets an empty ETF for the error nodes.
			HiETF etfBody;
			try {
				etfBody = HiETFFactory.createETF(xmlCnt);
			} catch (Exception e2) {
				etfBody = HiETFFactory.createETF();
			}
			// 加入错误节点,开始
			etfBody.setChildValueBase("ActionCode","1");
			// The reply is built on the request tree when it parses, with ActionCode "1" and a
			// Response element holding RspType "0", RspCode "2998" and a fixed description.
			HiETF resp =etfBody.addNodeBase("Response","");
			resp.setChildValueBase("RspType","0");
			resp.setChildValueBase("RspCode","2998");
			resp.setChildValueBase("RspDesc","\ufffd\ufffd\ufffd\u0375\u0131\ufffd\ufffd\u0132\ufffd\ufffd\u03f7\ufffd");
			
		Date date=new Date();	
		// The process time is 14 digits: year, month, day, hour, minute and second.
		SimpleDateFormat sf=new SimpleDateFormat("yyyyMMddHHmmss");
		String procTime=sf.format(date);
			etfBody.setChildValueBase("ProcessTime",procTime) ;
			
			//加入错误节点,结束

			String xmlHeader  ="<?xml version='1.0' encoding='UTF-8'?>";
			// The header is added as text, while the bytes use the platform default charset rather
			// than _encoding.
			String etfStr = (xmlHeader + etfBody.toString());
			HiByteBuffer bf = new HiByteBuffer(etfStr.getBytes());
			
			log.error("PREPROCESS ETFBODY [" + bf + "]");
			
			msg.setBody(bf);
			ctx.setProperty("_SUBPROCESS",_procErr);
			
			if(log.isInfoEnabled()) {
				log.info("HiBossPreHandler exception end");
			}
			
			
			}

	}
}

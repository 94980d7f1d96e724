/*
 * Routes an incoming message by the text of its SCH element. It sets the SCH head item to rq or rp
 * and stores the matching subprocess name in the context property _SUBPROCESS, defaulting to the
 * request path.
 */
package com.brinofen.mod.handler;

import com.brinofen.exception.HiException;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;
import com.brinofen.pubinterface.IHandler;
import com.brinofen.util.HiByteBuffer;

public class HiLMPPRqRpMatch implements IHandler{
	private static final String ERR_NODE_NFND = "241196";
	private String rpProcName = "respProc";
	private String rqProcName = "reqProc";

	public void process(HiMessageContext ctx) throws HiException {
		HiMessage msg = ctx.getCurrentMsg();
		// The body must be a HiByteBuffer; the cast fails otherwise.
		HiByteBuffer data = (HiByteBuffer)msg.getBody();
		String tmp = data.toString();
		int idx1 = tmp.indexOf("<SCH>");
		if( idx1 == -1 )
			throw new HiException(ERR_NODE_NFND, "SCH");
		int idx2 = tmp.indexOf("</SCH>", idx1);
		if( idx2 == -1 )
			throw new HiException(ERR_NODE_NFND, "SCH");
		// The value is not trimmed, so <SCH>RP</SCH> gives RP and routes to the response
		// subprocess, but <SCH> rp </SCH> falls to the default request branch.
		String sch = tmp.substring(idx1+"<SCH>".length(), 
				idx2);
		if( "rq".equalsIgnoreCase(sch) ) {
			msg.setHeadItem("SCH", "rq");
			ctx.setProperty("_SUBPROCESS", 
					rqProcName);
		} else if( "rp".equalsIgnoreCase(sch) ) {
			msg.setHeadItem("SCH", "rp");
			ctx.setProperty("_SUBPROCESS", 
					rpProcName);
		} else {//缺省是请求报文
			msg.setHeadItem("SCH", "rq");
			ctx.setProperty("_SUBPROCESS", 
					rqProcName);
		}
	}

	/**
	 * @return the rpProcName
	 */
	public String getRpProcName() {
		return rpProcName;
	}

	/**
	 * @param rpProcName the rpProcName to set
	 */
	public void setRpProcName(String rpProcName) {
		this.rpProcName = rpProcName;
	}

	/**
	 * @return the rqProcName
	 */
	public String getRqProcName() {
		return rqProcName;
	}

	/**
	 * @param rqProcName the rqProcName to set
	 */
	public void setRqProcName(String rqProcName) {
		this.rqProcName = rqProcName;
	}



}

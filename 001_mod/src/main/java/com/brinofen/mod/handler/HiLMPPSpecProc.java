/*
 * Extracts routing data from LMPP message bodies. reqProc stores the trimmed MID text as the
 * message key in the context. rspProc first routes by SCH, treating the message as a response by
 * default, and then stores MID the same way.
 */
package com.brinofen.mod.handler;

import com.brinofen.exception.HiException;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;
import com.brinofen.pubinterface.IHandler;
import com.brinofen.util.HiByteBuffer;

import org.apache.commons.lang.StringUtils;

public class HiLMPPSpecProc implements IHandler{
	private static final String ERR_NODE_NFND = "241196";
	private String rpProcName = "respProc";
	private String rqProcName = "reqProc";
	/**
	 * Context property under which both methods store the extracted MID value.
	 */
	private static final String ALM_CLI_MSG_KEY_NAME = "__ALM_CLI_MSG_KEY_NAME";

	public void reqProc(HiMessageContext ctx) throws HiException {
		HiMessage msg = ctx.getCurrentMsg();
		HiByteBuffer data = (HiByteBuffer)msg.getBody();
		String tmp = data.toString();
		int idx1 = tmp.indexOf("<MID>");
		if( idx1 == -1 )
			throw new HiException(ERR_NODE_NFND, "MID");
		int idx2 = tmp.indexOf("</MID>", idx1);
		if( idx2 == -1 )
			throw new HiException(ERR_NODE_NFND, "MID");
		// Trimmed, so <MID> 123 </MID> stores 123; only the first MID element found is used.
		String mid = StringUtils.trim(tmp.substring(idx1+"<MID>".length(), 
				idx2));
		ctx.setProperty(ALM_CLI_MSG_KEY_NAME, mid);
	}
	/**
	 * Does nothing; the work is in reqProc and rspProc.
	 */
	public void process(HiMessageContext ctx) throws HiException {
	}		
	public void rspProc(HiMessageContext ctx) throws HiException {
		HiMessage msg = ctx.getCurrentMsg();
		HiByteBuffer data = (HiByteBuffer)msg.getBody();
		String tmp = data.toString();
		int idx1 = tmp.indexOf("<SCH>");
		if( idx1 == -1 )
			throw new HiException(ERR_NODE_NFND, "SCH");
		int idx2 = tmp.indexOf("</SCH>", idx1);
		if( idx2 == -1 )
			throw new HiException(ERR_NODE_NFND, "SCH");
		String sch = tmp.substring(idx1+"<SCH>".length(), 
				idx2);
		// The comparison ignores case but does not trim, and anything other than rq, an empty SCH
		// included, routes to the response subprocess.
		if( "rq".equalsIgnoreCase(sch) ) {
			msg.setHeadItem("SCH", "rq");
			ctx.setProperty("_SUBPROCESS", 
					rqProcName);
		} else if( "rp".equalsIgnoreCase(sch) ) {
			msg.setHeadItem("SCH", "rp");
			ctx.setProperty("_SUBPROCESS", 
					rpProcName);
		} else {//缺省是应答报文
			msg.setHeadItem("SCH", "rp");
			ctx.setProperty("_SUBPROCESS", 
					rpProcName);
		}
		
		// MID is checked only after routing, so a missing MID throws with the SCH head item and
		// _SUBPROCESS already set.
		idx1 = tmp.indexOf("<MID>");
		if( idx1 == -1 )
			throw new HiException(ERR_NODE_NFND, "MID");
		idx2 = tmp.indexOf("</MID>", idx1);
		if( idx2 == -1 )
			throw new HiException(ERR_NODE_NFND, "MID");
		String mid = StringUtils.trim(tmp.substring(idx1+"<MID>".length(), 
				idx2));
		ctx.setProperty(ALM_CLI_MSG_KEY_NAME, mid);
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

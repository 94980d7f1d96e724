/*
 * Casts the object stored under head item _WEB_REQUEST of the current message to
 * HttpServletRequest and calls getHeader on it; the method returns 0.
 */
package com.brinofen.mod.atc;

import com.brinofen.exception.HiException;
import com.brinofen.hilib.HiATLParam;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;

import javax.servlet.http.HttpServletRequest;

public class HiProcessRequestHeader {
	public int execute(HiATLParam args, HiMessageContext ctx) throws HiException {
		HiMessage msg = ctx.getCurrentMsg();
		HttpServletRequest request = (HttpServletRequest)msg.getObjectHeadItem("_WEB_REQUEST");
		request.getHeader("");
		
		
		return 0;
	}
}

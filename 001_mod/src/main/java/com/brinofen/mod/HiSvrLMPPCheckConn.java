/*
 * Handles server-side LMPP checks over the same MPAY/HEAD layout as the client class. getCheckData
 * returns a request template (SCH rq) with MID, DATE, TIME, REQSYS and SAFEFLG empty.
 * getRspCheckData turns a received request into a reply by copying its MID and REQSYS text and
 * stamping the current date and time. isCheckData recognises a message only by the MCODE value
 * 101400.
 */
package com.brinofen.mod;

import com.brinofen.protocol.tcp.ICheckConn;
import com.brinofen.util.HiByteBuffer;

import java.util.Date;

import org.apache.commons.lang.time.DateFormatUtils;

public class HiSvrLMPPCheckConn implements ICheckConn {

	public HiSvrLMPPCheckConn() {
	}

	public String getCheckData() {
		String chkData = "<MPAY>"
				+ "<HEAD>"
				+ "<MCODE>101400</MCODE>"
				+ "<MID></MID>"
				+ "<DATE></DATE>"
				+ "<TIME></TIME>"
				+ "<MSGPRO>SF</MSGPRO>"
				+ "<VER>0001</VER><REQSYS></REQSYS>"
				+ "<SCH>rq</SCH><MSGATR>30</MSGATR><SAFEFLG></SAFEFLG>"
				+ "<MAC></MAC>" + "</HEAD></MPAY>";

		return chkData;
	}

	public HiByteBuffer getRspCheckData(HiByteBuffer buf) {
		int idx1;
		int idx2;
		// The received text must contain <MID>...</MID> and <REQSYS>...</REQSYS>, opening tag
		// first, or substring throws; their text is copied verbatim, so an empty MID stays empty
		// in the reply.
		String chkData = buf.toString();

		idx1 = chkData.indexOf("<MID>");
		idx2 = chkData.indexOf("</MID>");
		String mid = chkData.substring(idx1 + "<MID>".length(), idx2);

		// DATE and TIME come from one Date in the default time zone, while MID is taken from the
		// request.
		Date date = new Date(System.currentTimeMillis());
		String strDt = DateFormatUtils.format(date, "yyyyMMdd");
		String strTm = DateFormatUtils.format(date, "HHmmss");

		idx1 = chkData.indexOf("<REQSYS>");
		idx2 = chkData.indexOf("</REQSYS>");
		String reqSys = chkData.substring(idx1 + "<REQSYS>".length(), idx2);

		String chkDataRsp = "<MPAY>"
				+ "<HEAD>"
				+ "<MCODE>101400</MCODE>"
				+ "<MID>"
				+ mid
				+ "</MID>"
				+ "<DATE>"
				+ strDt
				+ "</DATE>"
				+ "<TIME>"
				+ strTm
				+ "</TIME>"
				+ "<MSGPRO>SF</MSGPRO>"
				+ "<VER>0001</VER><REQSYS>"
				+ reqSys
				+ "</REQSYS>"
				+ "<SCH>rp</SCH><MSGATR>30</MSGATR><SAFEFLG>00</SAFEFLG>"
				+ "<MAC></MAC>" + "</HEAD></MPAY>";

		// The reply replaces the request in the caller's buffer, which is also returned.
		buf.clear();
		buf.append(chkDataRsp);
		return buf;
	}

	public boolean isCheckData(HiByteBuffer buf) {
		String chkData = buf.toString();

		int idx1 = chkData.indexOf("<MCODE>");
		int idx2 = chkData.indexOf("</MCODE>");

		String mCode = chkData.substring(idx1 + "<MCODE>".length(), idx2);
		return "101400".equals(mCode);
	}

	public boolean isCheckData(byte[] data) {
		String chkData = new String(data);

		int idx1 = chkData.indexOf("<MCODE>");
		int idx2 = chkData.indexOf("</MCODE>");

		String mCode = chkData.substring(idx1 + "<MCODE>".length(), idx2);
		return "101400".equals(mCode);
	}
}

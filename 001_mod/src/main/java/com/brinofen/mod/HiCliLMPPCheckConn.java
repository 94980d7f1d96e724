/*
 * Builds and recognises client-side LMPP check messages: MPAY/HEAD text whose MCODE is fixed at
 * 101400. getCheckData produces a request (SCH rq) stamped with the current time. getRspCheckData
 * overwrites a caller's buffer with a fixed reply template (SCH rp). Both isCheckData overloads
 * decide whether received data is such a message by comparing only the MCODE text.
 */
package com.brinofen.mod;

import com.brinofen.protocol.tcp.ICheckConn;
import com.brinofen.util.HiByteBuffer;

import java.util.Date;

import org.apache.commons.lang.time.DateFormatUtils;

public class HiCliLMPPCheckConn implements ICheckConn {

	public HiCliLMPPCheckConn() {
	}

	public String getCheckData() {
		// One Date feeds all three formats, so MID, DATE and TIME describe the same instant in the
		// default time zone.
		Date date = new Date(System.currentTimeMillis());
		String strMid = DateFormatUtils.format(date, "yyyyMMddHHmmss");
		String strDt = DateFormatUtils.format(date, "yyyyMMdd");
		String strTm = DateFormatUtils.format(date, "HHmmss");

		String chkData = "<MPAY>"
				+ "<HEAD>"
				+ "<MCODE>101400</MCODE>"
				+ "<MID>"
				+ strMid
				+ "</MID>"
				+ "<DATE>"
				+ strDt
				+ "</DATE>"
				+ "<TIME>"
				+ strTm
				+ "</TIME>"
				+ "<MSGPRO>SF</MSGPRO>"
				+ "<VER>0001</VER><REQSYS>00210100</REQSYS>"
				+ "<SCH>rq</SCH><MSGATR>30</MSGATR><SAFEFLG>00</SAFEFLG>"
				+ "<MAC></MAC>" + "</HEAD></MPAY>";

		return chkData;
	}

	public HiByteBuffer getRspCheckData(HiByteBuffer buf) {
		String chkData = "<MPAY>"
				+ "<HEAD>"
				+ "<MCODE>101400</MCODE>"
				+ "<MID></MID>"
				+ "<DATE></DATE>"
				+ "<TIME></TIME>"
				+ "<MSGPRO>SF</MSGPRO>"
				+ "<VER>0001</VER><REQSYS></REQSYS>"
				+ "<SCH>rp</SCH><MSGATR>30</MSGATR><SAFEFLG></SAFEFLG>"
				+ "<MAC></MAC>" + "</HEAD></MPAY>";

		// Clearing first leaves only the template in the buffer, and the same buffer object is
		// returned.
		buf.clear();
		buf.append(chkData);
		return buf;
	}

	public boolean isCheckData(HiByteBuffer buf) {
		String chkData = buf.toString();

		int idx1 = chkData.indexOf("<MCODE>");
		int idx2 = chkData.indexOf("</MCODE>");

		// The message must contain <MCODE> and then </MCODE>; if either is missing, indexOf gives
		// -1 and substring throws.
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

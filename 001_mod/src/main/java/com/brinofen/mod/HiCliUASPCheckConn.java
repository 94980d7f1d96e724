/*
 * Handles client-side UASP check messages. getCheckData serializes an HiUASPPackage with code
 * 08/01/0301, status 0000 and the next shared sequence number. isCheckData accepts a package only
 * when category, sub_command and opcode join to 08020301, the code HiSvrUASPCheckConn.getCheckData
 * sends.
 */
package com.brinofen.mod;

import com.brinofen.protocol.tcp.ICheckConn;
import com.brinofen.util.HiByteBuffer;

public class HiCliUASPCheckConn implements ICheckConn {

	public HiCliUASPCheckConn() {
	}

	public String getCheckData() {
		HiUASPPackage uaspPackage = new HiUASPPackage();
		uaspPackage.category = "08";
		uaspPackage.sub_command = "01";
		uaspPackage.opcode = "0301";
		uaspPackage.command_status = "0000";
		uaspPackage.setSeqNo(HiSeqNo.next());

		return uaspPackage.serialized();
	}

	public HiByteBuffer getRspCheckData(HiByteBuffer buf) {
		// No reply is built; the received buffer is handed back unchanged.
		return buf;
	}

	public boolean isCheckData(HiByteBuffer buf) {
		HiUASPPackage uaspPackage = new HiUASPPackage();
		uaspPackage.deserialized(buf.toString());

		return "08020301".equals(uaspPackage.code());
	}

	public boolean isCheckData(byte[] data) {
		HiUASPPackage uaspPackage = new HiUASPPackage();
		uaspPackage.deserialized(new String(data, 0, data.length));

		return "08020301".equals(uaspPackage.code());
	}
}

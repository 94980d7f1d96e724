/*
 * Handles client-side VSPP check messages. getCheckData serializes an HiVSPPPackage with category
 * 02, sub_command 01, opcode 0301 and a number from HiSeqNo. isCheckData accepts only code
 * 02020301, which HiSvrVSPPCheckConn produces both in getCheckData and by rewriting a request in
 * getRspCheckData.
 */
package com.brinofen.mod;

import com.brinofen.protocol.tcp.ICheckConn;
import com.brinofen.util.HiByteBuffer;

public class HiCliVSPPCheckConn implements ICheckConn {

	public HiCliVSPPCheckConn() {
	}

	public String getCheckData() {
		HiVSPPPackage vsppPackage = new HiVSPPPackage();
		vsppPackage.category = "02";
		vsppPackage.sub_command = "01";
		vsppPackage.opcode = "0301";
		vsppPackage.setSeqNo(HiSeqNo.next());

		return vsppPackage.serialized();
	}

	public HiByteBuffer getRspCheckData(HiByteBuffer buf) {
		return buf;
	}

	public boolean isCheckData(HiByteBuffer buf) {
		HiVSPPPackage vsppPackage = new HiVSPPPackage();
		vsppPackage.deserialized(buf.toString());

		return "02020301".equals(vsppPackage.code());
	}

	public boolean isCheckData(byte[] data) {
		HiVSPPPackage vsppPackage = new HiVSPPPackage();
		vsppPackage.deserialized(new String(data, 0, data.length));

		return "02020301".equals(vsppPackage.code());
	}
}

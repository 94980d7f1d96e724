/*
 * Handles server-side VSPP checks with the same seq_no echo as the UASP server class. isCheckData
 * saves the sequence number of each parsed package, and getCheckData reuses it in a 02/02/0301
 * message, falling back to HiSeqNo when none is saved. isCheckData accepts only code 02010301.
 */
package com.brinofen.mod;

import com.brinofen.protocol.tcp.ICheckConn;
import com.brinofen.util.HiByteBuffer;

import org.apache.commons.lang.StringUtils;

public class HiSvrVSPPCheckConn implements ICheckConn {

	private String _seqNo;

	public HiSvrVSPPCheckConn() {
	}

	public HiByteBuffer getRspCheckData(HiByteBuffer buf) {
		byte[] buf1 = buf.getBytes();
		// Offset 9 skips @@ (2), the length field (5) and category (2), so the two bytes written
		// are sub_command; a received 02010301 request comes back as 02020301, the code the client
		// checks for.
		System.arraycopy("02".getBytes(), 0, buf1, 9, 2);
		
		return new HiByteBuffer(buf1);
	}

	public String getCheckData() {
		HiVSPPPackage vsppPackage = new HiVSPPPackage();
		vsppPackage.category = "02";
		vsppPackage.sub_command = "02";
		vsppPackage.opcode = "0301";
		if (StringUtils.isEmpty(_seqNo))
			vsppPackage.setSeqNo(HiSeqNo.next());
		else
			vsppPackage.seq_no = _seqNo;

		return vsppPackage.serialized();
	}

	public boolean isCheckData(HiByteBuffer buf) {
		HiVSPPPackage vsppPackage = new HiVSPPPackage();
		vsppPackage.deserialized(buf.toString());

		_seqNo = vsppPackage.seq_no;

		return "02010301".equals(vsppPackage.code());
	}

	public boolean isCheckData(byte[] data) {
		HiVSPPPackage vsppPackage = new HiVSPPPackage();
		vsppPackage.deserialized(new String(data, 0, data.length));

		_seqNo = vsppPackage.seq_no;

		return "02010301".equals(vsppPackage.code());
	}
}

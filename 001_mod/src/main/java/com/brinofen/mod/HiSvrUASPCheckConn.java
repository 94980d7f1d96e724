/*
 * Handles server-side UASP checks and keeps state between calls. isCheckData records the seq_no of
 * each package it parses, and getCheckData reuses it, so its 08/02/0301 message carries the number
 * just received. Until isCheckData has stored a value, getCheckData takes a fresh number from
 * HiSeqNo.
 */
package com.brinofen.mod;

import com.brinofen.protocol.tcp.ICheckConn;
import com.brinofen.util.HiByteBuffer;

import org.apache.commons.lang.StringUtils;

public class HiSvrUASPCheckConn implements ICheckConn {

	private String _seqNo;

	public HiSvrUASPCheckConn() {
	}

	public HiByteBuffer getRspCheckData(HiByteBuffer buf) {
		// The input buffer is ignored; each call builds a new buffer from a fixed preset message.
		return new HiByteBuffer(
				"00380802030100009999999999990000000000".getBytes());
	}

	public String getCheckData() {
		HiUASPPackage uaspPackage = new HiUASPPackage();
		uaspPackage.category = "08";
		uaspPackage.sub_command = "02";
		uaspPackage.opcode = "0301";
		if (StringUtils.isEmpty(_seqNo))
			uaspPackage.setSeqNo(HiSeqNo.next());
		else
			uaspPackage.seq_no = _seqNo;

		return uaspPackage.serialized();
	}

	public boolean isCheckData(HiByteBuffer buf) {
		HiUASPPackage uaspPackage = new HiUASPPackage();
		uaspPackage.deserialized(buf.toString());

		// Stored before the code test, so even a package that is not a check message replaces the
		// saved number.
		_seqNo = uaspPackage.seq_no;

		return "08010301".equals(uaspPackage.code());
	}

	public boolean isCheckData(byte[] data) {
		HiUASPPackage uaspPackage = new HiUASPPackage();
		uaspPackage.deserialized(new String(data, 0, data.length));

		_seqNo = uaspPackage.seq_no;

		return "08010301".equals(uaspPackage.code());
	}
}

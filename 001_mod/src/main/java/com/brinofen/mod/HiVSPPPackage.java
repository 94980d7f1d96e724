/*
 * Holds one VSPP message as public string fields and converts it to and from fixed-width text
 * framed by @@ and ##. After the lead come a five-character length, then category 2, sub_command
 * 2, opcode 4, seq_no 10, sp_id 4, service_id 5, operate_id 5, callingnumber 20, callednumber 20,
 * errno 5, cry_type 5 and key_no 5 characters, then the body and the closing ##. serialized and
 * deserialized share this order, and code() gives the eight-character key compared by the check
 * classes.
 */
package com.brinofen.mod;

import com.brinofen.util.HiByteBuffer;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

public class HiVSPPPackage {
	public String headsign = "@@";
	public String length = "";
	public String category = "02";
	public String sub_command = "";
	public String opcode = "";
	public String seq_no = "";
	public String sp_id = "0001";
	public String service_id = "00001";
	public String operate_id = "";
	public String callingnumber = "";
	public String callednumber = "";
	public String errno = "00000";
	public String cry_type = "";
	public String key_no = "";
	public StringBuffer body = new StringBuffer();

	public String getBodyField(int offset, int length) {
		return body.substring(offset, offset + length);
	}

	/**
	 * Same layout as in HiUASPPackage: a numeric length of length characters, then that many
	 * characters; a non-numeric length yields an empty string.
	 */
	public String getBodyVarField(int offset, int length) {
		int len = NumberUtils.toInt(body.substring(offset, offset + length)
				.trim());
		offset = offset + length;

		return body.substring(offset, offset + len);
	}

	public String code() {
		return category + sub_command + opcode;
	}

	public HiVSPPPackage() {
	}

	public void setSeqNo(long seqNo) {
		// Left-justified and space-padded, so 42 becomes 42 followed by eight spaces, unlike the
		// zero-padded UASP form.
		seq_no = String.format("%-10d", seqNo);
	}

	public int headerLength() {
		return HiVSPPConstants.HEADER_LENGTH;
	}

	public void appendBody(String body) {
		this.body.append(body);
	}

	public void clearBody() {
		body.setLength(0);
	}

	public String serialized() {
		StringBuffer buf = new StringBuffer();
		buf.append("@@");
		// The value counts every character except the leading @@ and trailing ##, its own five
		// included; an empty body gives 92, written as 92 and three spaces, and body size is taken
		// in bytes of the platform default charset.
		buf.append(String.format("%-5d", headerLength()
				+ body.toString().getBytes().length));

		buf.append(StringUtils.rightPad(category, 2, ' '));
		buf.append(StringUtils.rightPad(sub_command, 2, ' '));
		buf.append(StringUtils.rightPad(opcode, 4, ' '));
		buf.append(StringUtils.rightPad(seq_no, 10, ' '));
		buf.append(StringUtils.rightPad(sp_id, 4, ' '));
		buf.append(StringUtils.rightPad(service_id, 5, ' '));
		buf.append(StringUtils.rightPad(operate_id, 5, ' '));
		buf.append(StringUtils.rightPad(callingnumber, 20, ' '));
		buf.append(StringUtils.rightPad(callednumber, 20, ' '));
		// errno and cry_type are padded with 0 rather than spaces, so an empty cry_type is sent as
		// 00000.
		buf.append(StringUtils.rightPad(errno, 5, '0'));
		buf.append(StringUtils.rightPad(cry_type, 5, '0'));
		buf.append(StringUtils.rightPad(key_no, 5, ' '));

		buf.append(body);

		buf.append("##");

		return buf.toString();
	}

	/**
	 * Expects at least 96 characters laid out as serialized writes them, or substring throws;
	 * headsign and the final two characters are taken without checking that they are @@ and ##,
	 * and each field keeps its padding.
	 */
	public void deserialized(String data) {
		int offset = 0;

		headsign = data.substring(offset, offset + 2);
		offset = offset + 2;

		length = data.substring(offset, offset + 5);
		offset = offset + 5;

		category = data.substring(offset, offset + 2);
		offset = offset + 2;

		sub_command = data.substring(offset, offset + 2);
		offset = offset + 2;

		opcode = data.substring(offset, offset + 4);
		offset = offset + 4;

		seq_no = data.substring(offset, offset + 10);
		offset = offset + 10;

		sp_id = data.substring(offset, offset + 4);
		offset = offset + 4;

		service_id = data.substring(offset, offset + 5);
		offset = offset + 5;

		operate_id = data.substring(offset, offset + 5);
		offset = offset + 5;

		callingnumber = data.substring(offset, offset + 20);
		offset = offset + 20;

		callednumber = data.substring(offset, offset + 20);
		offset = offset + 20;

		errno = data.substring(offset, offset + 5);
		offset = offset + 5;

		cry_type = data.substring(offset, offset + 5);
		offset = offset + 5;

		key_no = data.substring(offset, offset + 5);
		offset = offset + 5;

		body.setLength(0);
		// The body is everything between the 94-character header and the last two characters,
		// which are dropped as the closing ##.
		body.append(data.substring(offset, data.length() - 2));
	}

	public String toString() {
		HiByteBuffer buf = new HiByteBuffer(81);

		buf.append("headsign:[");
		buf.append(headsign);

		buf.append("]\nlength:[");
		buf.append(length);

		buf.append("]\ncategory:[");
		buf.append(category);

		buf.append("]\nsub_command:[");
		buf.append(sub_command);

		buf.append("]\nopcode:[");
		buf.append(opcode);

		buf.append("]\nseq_no:[");
		buf.append(seq_no);

		buf.append("]\nsp_id:[");
		buf.append(sp_id);

		buf.append("]\nservice_id:[");
		buf.append(service_id);

		buf.append("]\noperate_id:[");
		buf.append(operate_id);

		buf.append("]\ncallingnumber:[");
		buf.append(callingnumber);

		buf.append("]\ncallednumber:[");
		buf.append(callednumber);

		buf.append("]\nerrno:[");
		buf.append(errno);

		buf.append("]\ncry_type:[");
		buf.append(cry_type);

		buf.append("]\nkey_no:[");
		buf.append(key_no);

		buf.append("]\nbody:[");
		buf.append(body.toString());
		buf.append("]");

		return buf.toString();
	}
}

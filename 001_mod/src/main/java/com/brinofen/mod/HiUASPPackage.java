/*
 * Holds one UASP message as public string fields and converts it to and from fixed-width text. The
 * layout is a four-digit length, then category 2, sub_command 2, opcode 4, command_status 4,
 * sou_addr 6, des_addr 6 and seq_no 10 characters, then the free-form body. serialized and
 * deserialized share this order and these widths, and code() joins category, sub_command and
 * opcode into the eight-character key the check classes compare.
 */
package com.brinofen.mod;

import com.brinofen.util.HiByteBuffer;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

public class HiUASPPackage {
	public String length = "";
	public String category = "02";
	public String sub_command = "";
	public String opcode = "";
	public String command_status = "";
	public String sou_addr = "999999";
	public String des_addr = "999999";
	public String seq_no = "";
	public StringBuffer body = new StringBuffer();

	public String getBodyField(int offset, int length) {
		return body.substring(offset, offset + length);
	}

	/**
	 * Reads a numeric length of length characters at offset and returns that many characters after
	 * it, e.g. body 003abcxyz with (0, 3) yields abc; a non-numeric length parses as 0 and gives
	 * an empty string.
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

	public HiUASPPackage() {
	}

	/**
	 * Zero-pads to ten digits, so 42 becomes 0000000042.
	 */
	public void setSeqNo(long seqNo) {
		seq_no = String.format("%010d", seqNo);
	}

	public int headerLength() {
		// Sum of the fixed field widths, 38, which serialized adds to the body size for the length
		// field.
		return 4 + 2 + 2 + 4 + 4 + 6 + 6 + 10;
	}

	public void appendBody(String body) {
		this.body.append(body);
	}

	public void clearBody() {
		body.setLength(0);
	}

	public String serialized() {
		StringBuffer buf = new StringBuffer();
		// Body size is counted in bytes of the platform default charset, so an empty body gives
		// 0038.
		buf.append(String.format("%04d",
				headerLength() + body.toString().getBytes().length));

		// rightPad only lengthens, so a value longer than its width is written whole and shifts
		// every later field.
		buf.append(StringUtils.rightPad(category, 2, ' '));
		buf.append(StringUtils.rightPad(sub_command, 2, ' '));
		buf.append(StringUtils.rightPad(opcode, 4, ' '));
		buf.append(StringUtils.rightPad(command_status, 4, ' '));
		buf.append(StringUtils.rightPad(sou_addr, 6, ' '));
		buf.append(StringUtils.rightPad(des_addr, 6, ' '));
		buf.append(StringUtils.leftPad(seq_no, 10, '0'));

		buf.append(body);

		return buf.toString();
	}

	/**
	 * Expects at least 38 characters laid out as serialized writes them, or substring throws;
	 * fields keep their padding, and length is stored without being checked against the data.
	 */
	public void deserialized(String data) {
		int offset = 0;

		length = data.substring(offset, offset + 4);
		offset = offset + 4;

		category = data.substring(offset, offset + 2);
		offset = offset + 2;

		sub_command = data.substring(offset, offset + 2);
		offset = offset + 2;

		opcode = data.substring(offset, offset + 4);
		offset = offset + 4;

		command_status = data.substring(offset, offset + 4);
		offset = offset + 4;

		sou_addr = data.substring(offset, offset + 6);
		offset = offset + 6;

		des_addr = data.substring(offset, offset + 6);
		offset = offset + 6;

		seq_no = data.substring(offset, offset + 10);
		offset = offset + 10;

		// Everything after the header becomes the body, replacing any earlier content.
		body.setLength(0);
		body.append(data.substring(offset, data.length()));
	}

	public String toString() {
		HiByteBuffer buf = new HiByteBuffer(81);

		buf.append("length:[");
		buf.append(length);

		buf.append("]\ncategory:[");
		buf.append(category);

		buf.append("]\nsub_command:[");
		buf.append(sub_command);

		buf.append("]\nopcode:[");
		buf.append(opcode);

		buf.append("]\ncommand_status:[");
		buf.append(command_status);

		buf.append("]\nsou_addr:[");
		buf.append(sou_addr);

		buf.append("]\ndes_addr:[");
		buf.append(des_addr);

		buf.append("]\nseq_no:[");
		buf.append(seq_no);

		buf.append("]\nbody:[");
		buf.append(body.toString());
		buf.append("]");

		return buf.toString();
	}

	public String getSub_command() {
		return sub_command;
	}

	public void setSub_command(String sub_command) {
		this.sub_command = sub_command;
	}

	public String getSou_addr() {
		return sou_addr;
	}

	public void setSou_addr(String sou_addr) {
		this.sou_addr = sou_addr;
	}

	public String getDes_addr() {
		return des_addr;
	}

	public void setDes_addr(String des_addr) {
		this.des_addr = des_addr;
	}

}

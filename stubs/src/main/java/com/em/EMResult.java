/* Stand-in for the HSM client's result (see README: stubs/): the device's return code and PIN block. */
package com.em;

public class EMResult {
	private final int recode;
	private final byte[] pinBlock;

	public EMResult(int recode, byte[] pinBlock) {
		this.recode = recode;
		this.pinBlock = pinBlock;
	}

	/* 0 on success, else the device's error code. */
	public int getRecode() {
		return recode;
	}

	/* The PIN block under zpk2, as hex text bytes. */
	public byte[] getPinBlockByZPK2() {
		return pinBlock;
	}
}

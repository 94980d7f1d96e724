/* Stand-in for the host platform's HiException (see README: stubs/). */
package com.brinofen.exception;

import java.util.Arrays;

public class HiException extends Exception {
	private static final long serialVersionUID = 1L;
	private final String code;
	private final String[] args;

	public HiException(String code) {
		this(code, null, null);
	}

	public HiException(String code, String arg) {
		this(code, arg, null);
	}

	public HiException(String code, String arg, Throwable cause) {
		super(code + (arg == null ? "" : " " + Arrays.asList(arg)), cause);
		this.code = code;
		this.args = arg == null ? new String[0] : new String[] { arg };
	}

	public HiException(Throwable cause) {
		super(String.valueOf(cause), cause);
		this.code = "";
		this.args = new String[] { String.valueOf(cause) };
	}

	public static HiException makeException(Throwable t) {
		return t instanceof HiException ? (HiException) t : new HiException(t);
	}

	public String getCode() {
		return code;
	}
}

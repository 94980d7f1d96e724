/* Stand-in for the host platform's HiException (see README: stubs/). */
package com.brinofen.exception;

import java.util.Arrays;

public class HiException extends Exception {
	private static final long serialVersionUID = 1L;
	private final String code;

	public HiException(String code) {
		this(code, null, null);
	}

	public HiException(String code, String arg) {
		this(code, arg, null);
	}

	public HiException(String code, String arg, Throwable cause) {
		super(code + (arg == null ? "" : " " + Arrays.asList(arg)), cause);
		this.code = code;
	}

	public HiException(Throwable cause) {
		super(String.valueOf(cause), cause);
		this.code = "";
	}

	public static HiException makeException(Throwable t) {
		return t instanceof HiException ? (HiException) t : new HiException(t);
	}

	public String getCode() {
		return code;
	}
}

/* Stand-in for the host platform's ATC argument set (see README: stubs/). */
package com.brinofen.hilib;

import java.util.LinkedHashMap;

public class HiATLParam extends LinkedHashMap<String, String> {
	private static final long serialVersionUID = 1L;

	public int getInt(String name) {
		try {
			return Integer.parseInt(get(name).trim());
		} catch (RuntimeException e) {
			return 0;
		}
	}
}

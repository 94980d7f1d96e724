/* Stand-in for the host platform's ATC argument helper (see README: stubs/). */
package com.brinofen.atc.common;

import com.brinofen.exception.HiException;
import com.brinofen.hilib.HiATLParam;

public class HiArgUtils {
	public static String getStringNotNull(HiATLParam args, String name) throws HiException {
		String v = args.get(name);
		if (v == null || v.length() == 0)
			throw new HiException("215110", name);
		return v;
	}
}

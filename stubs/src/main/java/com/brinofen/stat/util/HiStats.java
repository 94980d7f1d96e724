/* Stand-in for the host platform's statistics: one counter per key (see README: stubs/). */
package com.brinofen.stat.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HiStats {
	private static final Map<String, HiStats> states = new ConcurrentHashMap<String, HiStats>();
	private long count;
	private long total;

	public static HiStats getState(String a, String b, String c, String d) {
		String key = a + "|" + b + "|" + c + "|" + d;
		HiStats s = states.get(key);
		if (s == null) {
			states.putIfAbsent(key, new HiStats());
			s = states.get(key);
		}
		return s;
	}

	public synchronized void once(long n) {
		count++;
		total += n;
	}
}

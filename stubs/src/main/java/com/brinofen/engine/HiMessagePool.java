/* Stand-in for the host platform's message pool: keeps head items by key (see README: stubs/). */
package com.brinofen.engine;

import com.brinofen.message.HiMessage;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HiMessagePool {
	private final Map<String, Map<String, Object>> headers = new ConcurrentHashMap<String, Map<String, Object>>();

	public void saveHeader(String key, HiMessage msg) {
		headers.put(key, new LinkedHashMap<String, Object>(msg.getHead()));
	}

	public Map<String, Object> restoreHeader(String key, HiMessage msg) {
		Map<String, Object> head = headers.remove(key);
		if (head != null)
			msg.getHead().putAll(head);
		return head;
	}
}

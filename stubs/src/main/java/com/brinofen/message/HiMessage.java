/* Stand-in for the host platform's message: head items and a body (see README: stubs/). */
package com.brinofen.message;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class HiMessage {
	private static final AtomicLong ids = new AtomicLong();
	private final String requestId;
	private final Map<String, Object> head = new LinkedHashMap<String, Object>();
	private Object body;

	public HiMessage(String serverName, String msgType) {
		requestId = serverName + "-" + msgType + "-" + ids.incrementAndGet();
	}

	public String getRequestId() {
		return requestId;
	}

	public void setHeadItem(String name, Object value) {
		head.put(name, value);
	}

	public String getHeadItem(String name) {
		Object v = head.get(name);
		return v == null ? null : v.toString();
	}

	public Object getObjectHeadItem(String name) {
		return head.get(name);
	}

	public void delHeadItemVal(String name) {
		head.remove(name);
	}

	public Map<String, Object> getHead() {
		return head;
	}

	public Object getBody() {
		return body;
	}

	public void setBody(Object body) {
		this.body = body;
	}

	/** Unchecked: callers such as HiTuxedoConnector.getService declare no exception; a body that is no ETF text fails. */
	public HiETF getETFBody() {
		if (!(body instanceof HiETF)) {
			String text = body == null ? "" : body.toString().trim();
			try {
				body = text.isEmpty() ? HiETFFactory.createETF() : HiETFFactory.createETF(text);
			} catch (com.brinofen.exception.HiException e) {
				throw new IllegalArgumentException(e.getMessage(), e);
			}
		}
		return (HiETF) body;
	}

	public String toString() {
		return "HiMessage[" + requestId + "]" + head + "\n" + body;
	}
}

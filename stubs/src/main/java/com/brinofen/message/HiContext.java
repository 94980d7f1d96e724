/* Stand-in for the host platform's context: properties with a parent chain (see README: stubs/). */
package com.brinofen.message;

import java.util.LinkedHashMap;
import java.util.Map;

public class HiContext {
	private static final ThreadLocal<HiContext> current = new ThreadLocal<HiContext>();
	protected final Map<String, Object> props = new LinkedHashMap<String, Object>();
	private final HiContext parent;

	public HiContext() {
		this(null);
	}

	public HiContext(HiContext parent) {
		this.parent = parent;
	}

	public static HiContext getCurrentContext() {
		return current.get();
	}

	public static void setCurrentContext(HiContext ctx) {
		current.set(ctx);
	}

	public Object getProperty(String name) {
		Object v = props.get(name);
		return v == null && parent != null ? parent.getProperty(name) : v;
	}

	public String getStrProp(String name) {
		Object v = getProperty(name);
		return v == null ? null : v.toString();
	}

	public void setProperty(String name, Object value) {
		props.put(name, value);
	}

	public HiContext getParent() {
		return parent;
	}

	public Map<String, Object> getProperties() {
		return props;
	}
}

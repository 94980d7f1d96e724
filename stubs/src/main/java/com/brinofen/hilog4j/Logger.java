/* Stand-in for the host platform's logger: writes each line with its level to stderr (see README: stubs/). */
package com.brinofen.hilog4j;

public class Logger {
	private final String name;

	public Logger(String name) {
		this.name = name;
	}

	public boolean isDebugEnabled() {
		return Boolean.getBoolean("log.debug");
	}

	public boolean isInfoEnabled() {
		return true;
	}

	public boolean isErrorEnabled() {
		return true;
	}

	private void log(String level, Object o, Throwable t) {
		System.err.println(level + " [" + name + "] " + o);
		if (t != null)
			t.printStackTrace();
	}

	public void debug(Object o) {
		if (isDebugEnabled())
			log("DEBUG", o, null);
	}

	public void info(Object o) {
		log("INFO", o, null);
	}

	public void warn(Object o) {
		log("WARN", o, null);
	}

	public void error(Object o) {
		log("ERROR", o, null);
	}

	public void error(Object o, Throwable t) {
		log("ERROR", o, t);
	}
}

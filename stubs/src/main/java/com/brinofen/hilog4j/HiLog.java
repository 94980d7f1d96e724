/* Stand-in for the host platform's logger factory (see README: stubs/). */
package com.brinofen.hilog4j;

import com.brinofen.message.HiMessage;

public class HiLog {
	public static Logger getLogger(String name) {
		return new Logger(name);
	}

	public static Logger getLogger(HiMessage msg) {
		return new Logger(msg == null ? "msg" : msg.getRequestId());
	}
}

/* Stand-in for the host platform's server event (see README: stubs/). */
package com.brinofen.framework.event;

import com.brinofen.hilog4j.Logger;
import com.brinofen.message.HiContext;

public class ServerEvent {
	private final HiContext serverContext;

	public ServerEvent(HiContext serverContext) {
		this.serverContext = serverContext;
	}

	public Logger getLog() {
		return (Logger) serverContext.getProperty("SVR.log");
	}

	public HiContext getServerContext() {
		return serverContext;
	}
}

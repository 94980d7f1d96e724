/* Stand-in for the host platform's router: runs the flow registered for the SDT server (see README: stubs/). */
package com.brinofen.dispatcher;

import com.brinofen.exception.HiException;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;
import com.brinofen.pubinterface.IHandler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HiRouterOut {
	private static final Map<String, IHandler> flows = new ConcurrentHashMap<String, IHandler>();

	public static void register(String serverName, IHandler flow) {
		flows.put(serverName, flow);
	}

	public static HiMessage syncProcess(HiMessage msg) throws HiException {
		String server = msg.getHeadItem("SDT");
		IHandler flow = server == null ? null : flows.get(server);
		if (flow == null)
			throw new HiException("215001", server);
		HiMessageContext ctx = new HiMessageContext();
		ctx.setCurrentMsg(msg);
		HiMessageContext.setCurrentContext(ctx);
		flow.process(ctx);
		return ctx.getCurrentMsg();
	}
}

package com.brinofen.mod;

import com.brinofen.framework.event.IServerInitListener;
import com.brinofen.framework.event.ServerEvent;
import com.brinofen.hilog4j.HiLog;
import com.brinofen.message.HiContext;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;
import com.brinofen.util.HiByteBuffer;

/**
 * Joins the mods as the host does: a server context (SVR.name, SVR.log) is current before a mod is
 * created, serverInit runs after its setters, and each message runs in a HiMessageContext.
 */
public class HiTestSupport {
	public static final HiContext SERVER = new HiContext();

	static {
		SERVER.setProperty("SVR.name", "TEST");
		SERVER.setProperty("SVR.log", HiLog.getLogger("TEST"));
	}

	/** Makes the server context current and creates the mod. */
	public static <T> T create(Class<T> cls) throws Exception {
		HiContext.setCurrentContext(SERVER);
		return cls.newInstance();
	}

	/** Runs serverInit as the host does once the setters ran. */
	public static <T> T init(T mod) throws Exception {
		if (mod instanceof IServerInitListener)
			((IServerInitListener) mod).serverInit(new ServerEvent(SERVER));
		return mod;
	}

	/** A message context whose current message has the text as its byte body. */
	public static HiMessageContext context(String body) {
		HiContext.setCurrentContext(SERVER);
		HiMessage msg = new HiMessage("TEST", "PLTIN0");
		msg.setBody(new HiByteBuffer(body.getBytes()));
		HiMessageContext ctx = new HiMessageContext();
		ctx.setCurrentMsg(msg);
		return ctx;
	}
}

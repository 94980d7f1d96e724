/* Stand-in for the host platform's message context (see README: stubs/). */
package com.brinofen.message;

import com.brinofen.util.HiDataBaseUtil;

public class HiMessageContext extends HiContext {
	private HiMessage currentMsg;

	public HiMessageContext() {
		super(HiContext.getCurrentContext() instanceof HiMessageContext ? HiContext.getCurrentContext().getParent()
				: HiContext.getCurrentContext());
	}

	public static void setCurrentContext(HiMessageContext ctx) {
		HiContext.setCurrentContext(ctx);
	}

	public HiMessage getCurrentMsg() {
		return currentMsg;
	}

	public void setCurrentMsg(HiMessage msg) {
		currentMsg = msg;
	}

	public HiDataBaseUtil getDataBaseUtil() {
		return HiDataBaseUtil.getInstance();
	}

	public String toString() {
		return "HiMessageContext" + props + "\n" + currentMsg;
	}
}

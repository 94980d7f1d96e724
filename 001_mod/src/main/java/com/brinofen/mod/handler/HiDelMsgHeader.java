/*
 * Deletes the header item named by headName from the current message each time the handler runs.
 */
package com.brinofen.mod.handler;

import com.brinofen.exception.HiException;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;
import com.brinofen.pubinterface.IHandler;

public class HiDelMsgHeader implements IHandler {

    /**
     * Configured through setHeadName; process passes it along as is.
     */
    String headName;

    public void setHeadName(String name) {
        headName = name;
    }

    public void process(HiMessageContext ctx) throws HiException {
        HiMessage msg = ctx.getCurrentMsg();

        msg.delHeadItemVal(headName);
    }

}

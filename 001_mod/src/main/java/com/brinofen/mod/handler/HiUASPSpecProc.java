/*
 * Rewrites UASP packages passing through the message engine, giving each one a sequence number
 * when it has none. On a request it sets a per-message timeout and saves the message header in a
 * pool keyed by the package's sequence number. On the matching response it restores that header
 * using the sequence number found in the reply and marks the message with SCH rp, failing if
 * nothing was saved. serverInit supplies the logger, so it must run before the other methods.
 */
package com.brinofen.mod.handler;

import com.brinofen.engine.HiMessagePool;
import com.brinofen.exception.HiException;
import com.brinofen.framework.event.IServerInitListener;
import com.brinofen.framework.event.ServerEvent;
import com.brinofen.hilog4j.Logger;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;
import com.brinofen.mod.HiSeqNo;
import com.brinofen.mod.HiUASPPackage;
import com.brinofen.pubinterface.IHandler;
import com.brinofen.util.HiByteBuffer;

import org.apache.commons.lang.StringUtils;

public class HiUASPSpecProc implements IHandler, IServerInitListener {

    private Logger _log = null;
    /**
     * Seconds; multiplied by 1000 for the _MSG_TIME_OUT property, so 30 gives 30000.
     */
    private int _tmOut = 30; // s
    private HiMessagePool _mp = new HiMessagePool();

    public void doRequest(HiMessageContext ctx) throws HiException {
        HiMessage msg = ctx.getCurrentMsg();
        HiByteBuffer buf = (HiByteBuffer) msg.getBody();
        HiUASPPackage uaspPackage = new HiUASPPackage();
        uaspPackage.deserialized(buf.toString());

        // A blank sequence number gets a fresh one, so the response can later be matched to the
        // saved header.
        if (StringUtils.isBlank(uaspPackage.seq_no)) {
            uaspPackage.setSeqNo(HiSeqNo.next());
        }

        _log.info("package:[" + uaspPackage + "]");

        ctx.setProperty("_MSG_TIME_OUT", new Integer(_tmOut * 1000));
        // Saved under the sequence number that is serialized back into the body below, so the
        // reply must carry that same number.
        _mp.saveHeader(uaspPackage.seq_no, msg);

        buf.clear();
        buf.append(uaspPackage.serialized());
        msg.setBody(buf);
    }

    public void doResponse(HiMessageContext ctx) throws HiException {
        HiMessage msg = ctx.getCurrentMsg();
        HiByteBuffer buf = (HiByteBuffer) msg.getBody();
        HiUASPPackage uaspPackage = new HiUASPPackage();
        uaspPackage.deserialized(buf.toString());

        // A reply whose sequence number has no saved header, such as one that was never sent,
        // raises an error.
        if (_mp.restoreHeader(uaspPackage.seq_no, msg) == null)
            throw new HiException("231428");

        msg.setHeadItem("SCH", "rp");
    }

    public void process(HiMessageContext ctx) throws HiException {
        HiMessage msg = ctx.getCurrentMsg();
        HiByteBuffer buf = (HiByteBuffer) msg.getBody();
        HiUASPPackage uaspPackage = new HiUASPPackage();
        uaspPackage.deserialized(buf.toString());

        if (StringUtils.isBlank(uaspPackage.seq_no)) {
            uaspPackage.setSeqNo(HiSeqNo.next());
        }

        _log.info("package:[" + uaspPackage + "]");
        buf.clear();
        buf.append(uaspPackage.serialized());
        msg.setBody(buf);
    }

    public void serverInit(ServerEvent event) throws HiException {
        _log = event.getLog();
    }

    /**
     * @return Returns the tmOut.
     */
    public int getTmOut() {
        return _tmOut;
    }

    /**
     * @param out
     *            The tmOut to set.
     */
    public void setTmOut(int out) {
        _tmOut = out;
    }
}

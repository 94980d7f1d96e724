/*
 * Reads an HTTP request either as its raw body or as one form parameter, wraps the bytes in a
 * HiMessage addressed by the configured server name and message type, routes it synchronously
 * through HiRouterOut, and prints the returned body as the response. init must run before execute,
 * because it fills the shared configuration fields that execute and the message headers read. The
 * live request object travels in the message header under "_WEB_REQUEST".
 */
package com.brinofen.mod.web.servlet;

import com.brinofen.dispatcher.HiRouterOut;
import com.brinofen.exception.HiException;
import com.brinofen.hilog4j.HiLog;
import com.brinofen.hilog4j.Logger;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;
import com.brinofen.util.HiByteBuffer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

public class HiIBossService {

    private Logger _log = HiLog.getLogger("SYS.trc");

    private String serverName = null;

    private String msgType = null;

    private String paramName = null;

    private String encoding = null;

    private String contentType = null;

    public void execute(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {

        request.setCharacterEncoding(encoding);

        byte reqData[];

        // init defaults a missing paramName to "xmldata", so this raw-body path runs only when
        // paramName is configured blank or whitespace.
        if (StringUtils.isBlank(paramName)) {
            InputStream is = request.getInputStream();

            int contentLength = request.getContentLength();

            // The initial capacity is capped so a large declared length does not preallocate it
            // all; for example, a length of 20000 starts at 8192 and grows as needed.
            ByteArrayOutputStream bos = new ByteArrayOutputStream(
                    contentLength > 0 ? Math.min(contentLength, 8192) : 8192);
            byte[] buf = new byte[8192];

            // a single read may return only part of the body, so keep reading
            int readLength = 0;
            int n;
            // A length of -1 (unknown) reads until the stream ends. Otherwise each read asks only
            // for the remaining bytes; for example, with a length of 10000 the reads ask for 8192
            // and then 1808.
            while ((contentLength < 0 || readLength < contentLength)
                    && (n = is.read(buf, 0, contentLength < 0 ? buf.length
                            : Math.min(buf.length, contentLength - readLength))) > 0) {
                bos.write(buf, 0, n);
                readLength += n;
            }
            reqData = bos.toByteArray();

            if (_log.isInfoEnabled())
                _log.info("REQ DATA:[" + new String(reqData) + "]");

            // This catches a stream that ended before the declared length. It runs after logging,
            // so the partial data is still recorded.
            if (contentLength >= 0 && contentLength != readLength)
                throw new ServletException(String.format(
                        "read inputstream error[%d][%d]", contentLength, readLength));
        } else {
            String val = request.getParameter(paramName);

            // Both a missing parameter and a whitespace-only value are rejected.
            if (val == null || val.trim().length() <= 0) {
                _log.error("Read Request Parameter is Empty[" + paramName + "]");
                throw new ServletException(
                        "Read Request Parameter is Empty");
            }

            if (_log.isInfoEnabled())
                _log.info("REQ DATA:[" + val + "]");

            // Encoded with the configured encoding.
            reqData = val.getBytes(encoding);
        }
        HiMessage msg = new HiMessage(serverName, msgType);

        msg.setBody(new HiByteBuffer(reqData));
        msg.setHeadItem("SDT", serverName);
        msg.setHeadItem("ECT", "text/plain");
        msg.setHeadItem("_WEB_REQUEST", request);

        try {
            msg = invoke(msg);
        } catch (Throwable e) {
            throw new ServletException(e);
        }

        if (_log.isInfoEnabled())
            _log.info("RSP DATA: [" + (HiByteBuffer) msg.getBody() + "]");
        response.setCharacterEncoding(encoding);
        response.setContentType(contentType);
        // print(Object) writes the buffer's toString() result, encoded with the configured
        // encoding.
        response.getWriter().print((HiByteBuffer) msg.getBody());
    }

    public HiMessage invoke(HiMessage msg) throws HiException {
        HiMessageContext ctx = new HiMessageContext();

        msg.setHeadItem("SCH", "rq");

        long curtime = System.currentTimeMillis();

        // STM records the dispatch time in epoch milliseconds.
        msg.setHeadItem("STM", new Long(curtime));

        ctx.setCurrentMsg(msg);

        // The context is installed before routing so that code reading the current context during
        // syncProcess finds this message.
        HiMessageContext.setCurrentContext(ctx);

        msg = HiRouterOut.syncProcess(msg);

        return msg;
    }

    public void init(ServletConfig config) throws ServletException {
        serverName = config.getInitParameter("serverName");

        // A blank server name is only logged, and init carries on with it.
        if (StringUtils.isBlank(serverName)) {
            _log.error("object Server Name is empty");
        }

        paramName = config.getInitParameter("paramName");

        if (paramName == null) {
            paramName = "xmldata";
        }
        encoding = config.getInitParameter("encoding");

        if (encoding == null) {
            encoding = "UTF-8";
        }
        msgType = config.getInitParameter("msgType");

        if (msgType == null) {
            msgType = "PLTIN0";
        }
        contentType = config.getInitParameter("contentType");

        if (contentType == null) {
            contentType = "text/xml; charset=UTF-8";
        }

    }

}

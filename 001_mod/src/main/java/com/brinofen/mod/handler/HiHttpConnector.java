/*
 * Posts the current message body over HTTP to one configured URL and puts the response bytes in
 * its place. process builds a fresh client for each call and applies the seconds-based timeout to
 * both connect and read. It sends either the raw bytes of a HiByteBuffer body or the text of any
 * other body. It records a send count and the wait time in HiStats under the server name set by
 * serverInit. A non-200 status or a transport failure becomes a HiException whose code separates
 * timeouts, I/O errors and other failures.
 */
package com.brinofen.mod.handler;

import com.brinofen.exception.HiException;
import com.brinofen.framework.event.IServerInitListener;
import com.brinofen.framework.event.ServerEvent;
import com.brinofen.hilog4j.Logger;
import com.brinofen.message.HiContext;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;
import com.brinofen.pubinterface.IHandler;
import com.brinofen.stat.util.HiStats;
import com.brinofen.util.HiByteBuffer;
import com.brinofen.util.HiStringManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.SocketTimeoutException;

import org.apache.commons.httpclient.ConnectTimeoutException;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.SimpleHttpConnectionManager;
import org.apache.commons.httpclient.methods.PostMethod;

public class HiHttpConnector implements IHandler, IServerInitListener {

    private String method = "post";
  
    /**
     * Seconds; process multiplies by 1000, so the default 30 gives 30000 ms for both the socket
     * read timeout and the connection timeout.
     */
    private int timeOut = 30;// 单位:秒
    private String url;// 已经含HOST
    private String contentType = "text/xml";
    /**
     * Read by UTF8PostMethod.getRequestCharSet, so it governs how a text body is encoded when
     * sent.
     */
    private String encoding = "UTF-8";
    protected static HiStringManager sm = HiStringManager.getManager();

    /**
     * Resolved once, when the instance is constructed, from the context current at that moment.
     */
    final Logger log = (Logger) HiContext.getCurrentContext().getProperty(
            "SVR.log");

    private String serverName;

    public void setMethod(String method) {
        this.method = method;
    }

    public void setTimeOut(int timeOut) {
        this.timeOut = timeOut;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    /**
     * @param encoding the encoding to set
     */
    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public void process(HiMessageContext ctx) throws HiException {
        if (log.isDebugEnabled()) {
            log.debug("HiHttpConnector start");
        }

        HiMessage msg = ctx.getCurrentMsg();

        PostMethod postMethod = null;
        if (log.isInfoEnabled()) {
            // The logged size is the byte count of the body text in the platform default charset.
            String bodyStr = msg.getBody().toString();
            log.info(sm.getString("HiPoolTcpConnector.send00", msg
                    .getRequestId(), url, method, String.valueOf(bodyStr
                    .getBytes().length), bodyStr));
        }
        // A new client is built for every call, so no connection is reused between messages; its
        // connection is closed when the method releases it.
        HttpClient httpclient = new HttpClient(new SimpleHttpConnectionManager(true));
        httpclient.getParams().setSoTimeout(timeOut * 1000);
        httpclient.getHttpConnectionManager().getParams().setConnectionTimeout(
                timeOut * 1000);
        postMethod = new UTF8PostMethod(url);
            Object body = msg.getBody();
            // A HiByteBuffer body is sent as its bytes with an explicit content length; any other
            // body goes through toString and is encoded with the configured charset.
            if (body instanceof HiByteBuffer) {
                HiByteBuffer bb = (HiByteBuffer) body;
                postMethod.setRequestContentLength(bb.length());
                postMethod.setRequestBody(new ByteArrayInputStream(bb
                        .getBytes()));
            } else
                postMethod.setRequestBody(body.toString());
        

        try {
            // Counts one send attempt per call, before the request runs, under a key that includes
            // the URL.
            HiStats.getState(serverName, serverName, "CHNL", "HTTP:send:" + url)
                    .once(1);
            long l1 = System.currentTimeMillis();
            httpclient.executeMethod(postMethod);
            // Records elapsed milliseconds for executeMethod alone.
            HiStats.getState(serverName, serverName, "CHNL", "HTTP:wait:" + url)
                    .once(System.currentTimeMillis() - l1);
            // Any status other than 200, redirects included, is a failure, and the response text
            // is carried in the exception.
            if (postMethod.getStatusCode() != 200) {
                String rsp = postMethod.getResponseBodyAsString();
                System.out.println("response error[" + postMethod.getStatusCode() + "]");
                System.out.println(rsp);
                log.error("Response Error[" + postMethod.getStatusCode()
                        + "][" + rsp + "]");
                throw new HiException("231207", rsp);
            }

            byte[] rspBody = postMethod.getResponseBody();

            if (log.isInfoEnabled()) {
                log.info(sm.getString("HiPoolTcpConnector.receive00", msg
                        .getRequestId(), url, postMethod, String
                        .valueOf(rspBody.length), new String(rspBody)));
            }

            // The response bytes replace the request body in the same message object, and SCH is
            // set to rp to mark it as a reply.
            msg.setBody(new HiByteBuffer(rspBody));
            msg.setHeadItem("SCH", "rp");

            ctx.setCurrentMsg(msg);
        } catch (ConnectTimeoutException e) {
            // Both timeout catches come before IOException because their types extend it, so
            // timeouts get their own codes instead of the general I/O code.
            throw new HiException("231204", e.toString(), e);
        } catch (SocketTimeoutException e) {
            throw new HiException("231206", e.toString(), e);
        } catch (HttpException e) {
            throw new HiException("231205", e.toString(), e);
        } catch (IOException e) {
            throw new HiException("231205", e.toString(), e);
        } catch (HiException e) {
        	// Rethrown unchanged so the 231207 status error above is not wrapped again by the
        	// general Exception catch below.
        	throw e;
		} catch (Exception e) {
		    throw new HiException("231207", e.toString(), e);
		} finally {
            // Runs after success and after every failure once the method exists, returning the
            // connection to the client's manager.
            postMethod.releaseConnection();
        }

        if (log.isDebugEnabled()) {
            log.debug("HiHttpConnector end");
        }
    }

    public class UTF8PostMethod extends PostMethod{
        public UTF8PostMethod(){
            super();
        }
        
        public UTF8PostMethod(String url){
            super(url);
        }
        
        /**
         * Being an inner class, this returns the enclosing connector's encoding, so the charset is
         * whatever setEncoding set, not fixed to UTF-8.
         */
        public String getRequestCharSet() {
            return encoding;
        }
    }
    public void serverInit(ServerEvent serverevent) throws HiException {
        // Must run before process for the statistics keys to carry the server name rather than
        // null.
        serverName  = serverevent.getServerContext().getStrProp("SVR.name");
    }

}

/*
 * Performs the client side of a bind handshake on a connected socket. It sends a bind request,
 * reads a random number from the peer's reply, and sends back the client id with an MD5 digest of
 * the configured password followed by that number. The connection is accepted only if the final
 * reply has the expected code and a header status of 0000. The constructor installs the UASP
 * message framer and registers this instance as the pre-processing handler whose process method
 * runs the handshake; serverInit adds the client connection checker before base initialization.
 * One package object and one buffer are reused for every step, so each builder clears the body
 * first.
 */
package com.brinofen.mod.handler;

import com.brinofen.exception.HiException;
import com.brinofen.framework.event.ServerEvent;
import com.brinofen.mod.HiCliUASPCheckConn;
import com.brinofen.mod.HiSeqNo;
import com.brinofen.mod.HiUASPMessageInOut;
import com.brinofen.mod.HiUASPPackage;
import com.brinofen.protocol.tcp.HiAbstractALMClient;
import com.brinofen.protocol.tcp.IPreProcHandler;
import com.brinofen.util.HiByteBuffer;
import com.brinofen.util.HiConvHelper;

import java.io.IOException;
import java.net.Socket;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.lang.math.NumberUtils;

public class HiUASPClient extends HiAbstractALMClient implements IPreProcHandler {

    /**
     * Shared secret placed before the server's random number ahead of hashing. It must be set
     * before process runs, since a null value is concatenated as the text null.
     */
    private String _password = null;

    /**
     * Written left-aligned and space-padded to 20 characters in the second bind message; the
     * format does not shorten a longer id.
     */
    private String _clientId = null;

    public HiUASPClient() {
        super();
        setMsginout(new HiUASPMessageInOut());
        setPreProcHandler(this);
    }

    @Override
    public void serverInit(ServerEvent event) throws HiException {
        setCheckConn(new HiCliUASPCheckConn());
        super.serverInit(event);
    }

    /**
     * Runs the four-message exchange and returns true only when every step passes. A zero-length
     * read at either receive, a wrong response code, a missing MD5 provider or a status other than
     * 0000 each return false, while I/O errors propagate to the caller.
     */
    public boolean process(Socket socket) throws IOException {
        HiByteBuffer buf = new HiByteBuffer(128);
        HiUASPMessageInOut msginout = (HiUASPMessageInOut) _msginout;
        HiUASPPackage uaspPackage = new HiUASPPackage();
        // Stamped once; the second request reuses this package after it has been filled from the
        // first reply, so header fields its builder does not set come from whatever state the
        // package then holds.
        long seqNo = HiSeqNo.next();
        uaspPackage.setSeqNo(seqNo);

        // The two literals are passed as the auth method and version flag of the first bind
        // message.
        buf.append(get08010101Data(uaspPackage, "01", "10"));
        if (_log.isInfoEnabled()) {
            _log.info(String.format("send bind_rq [%s][%d][%d][%s]", _host,
                    _port, buf.length(), buf.toString()));
        }
        msginout.write(socket.getOutputStream(), buf);
        // Cleared so the read below fills the buffer with the reply alone.
        buf.clear();

        int len = msginout.read(socket.getInputStream(), buf);
        // A zero length is treated as the peer having closed the connection.
        if (len == 0) {
            _log.info(String.format("[%s] closed", socket));
            return false;
        }

        if (_log.isInfoEnabled()) {
            _log.info(String.format("recv bind_rq_resp [%s][%d][%d][%s]",
                    _host, _port, buf.length(), buf.toString()));
        }

        uaspPackage.deserialized(buf.toString());

        String code = uaspPackage.code();
        if (!"08020101".equals(code)) {
            _log.warn("invalid bind response package");
            return false;
        }

        // 0008randomData
        int randomNumberLength = NumberUtils.toInt(uaspPackage.getBodyField(0,
                4).trim());

        // The body starts with a four-character length, so a body beginning 0008 reads eight
        // characters from offset 4. A non-numeric prefix makes toInt return 0.
        String randomNumber = uaspPackage.getBodyField(4, randomNumberLength);
        String encryptRandom = null;

        try {
            // The digest covers the password followed by the random number, the order the server
            // recomputes.
            encryptRandom = encrypt(randomNumber);
        } catch (NoSuchAlgorithmException e) {
            _log.error(e, e);
            return false;
        }
        buf.clear();
        // The builder does not set command_status, so the value left by deserializing the reply is
        // sent with this message.
        buf.append(get08010102Data(uaspPackage, _clientId, encryptRandom));
        if (_log.isInfoEnabled()) {
            _log.info(String.format("send bind_rq_sr [%s][%d][%d][%s]", _host,
                    _port, buf.length(), buf.toString()));
        }
        msginout.write(socket.getOutputStream(), buf);
        buf.clear();
        len = msginout.read(socket.getInputStream(), buf);
        if (len == 0) {
            _log.info(String.format("[%s] closed", socket));
            return false;
        }
        if (_log.isInfoEnabled()) {
            _log.info(String.format("recv bind_rq_sr_resp [%s][%d][%d][%s]",
                    _host, _port, buf.length(), buf.toString()));
        }
        uaspPackage.deserialized(buf.toString());
        code = uaspPackage.code();
        if (!"08020102".equals(code)) {
            _log.warn("invalid bind check package");
            return false;
        }

        // Success is read from the header status field of the second reply, whereas the VSPP
        // client reads its status from the body.
        String sts = uaspPackage.command_status;
        if (!"0000".equals(sts)) {
            _log.warn("bind check rsp sts:[" + sts + "] ne '0000'");
            return false;
        }

        if (_log.isInfoEnabled()) {
            _log.info("client auth ok");
        }
        return true;
    }

    /**
     * Sets category 08, sub command 01, opcode 0101 and status 0000, appends both arguments
     * unpadded to the body, and returns the serialized text.
     */
    public String get08010101Data(HiUASPPackage uaspPackage,
            String authMethod, String versionFlag) {
        uaspPackage.clearBody();
        uaspPackage.category = "08";
        uaspPackage.sub_command = "01";
        uaspPackage.opcode = "0101";
        uaspPackage.command_status = "0000";
        uaspPackage.appendBody(authMethod);
        uaspPackage.appendBody(versionFlag);
        return uaspPackage.serialized();
    }

    /**
     * Body is the client id padded to 20 characters, the response length as four zero-padded
     * digits, then the response; for example, a 32-character response gives 0032.
     */
    public String get08010102Data(HiUASPPackage uaspPackage,
            String clientId, String response) {
        uaspPackage.clearBody();
        uaspPackage.category = "08";
        uaspPackage.sub_command = "01";
        uaspPackage.opcode = "0102";
        uaspPackage.appendBody(String.format("%-20s", clientId));
        uaspPackage.appendBody(String.format("%04d", response.length()));
        uaspPackage.appendBody(response);
        return uaspPackage.serialized();
    }

    /**
     * Hashes password plus random number with MD5 and lower-cases the text from bcd2AscStr.
     * getBytes uses the platform default charset, so the result for non-ASCII passwords depends on
     * it.
     */
    private String encrypt(String random) throws NoSuchAlgorithmException {
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        String tmp = _password + random;
        md5.update(tmp.getBytes());
        return HiConvHelper.bcd2AscStr(md5.digest()).toLowerCase();
    }

    /**
     * @return Returns the password.
     */
    public String getPassword() {
        return _password;
    }

    /**
     * @param password
     *            The password to set.
     */
    public void setPassword(String password) {
        this._password = password;
    }

    /**
     * @return Returns the clientId.
     */
    public String getClientId() {
        return _clientId;
    }

    /**
     * @param clientId
     *            The clientId to set.
     */
    public void setClientId(String clientId) {
        this._clientId = clientId;
    }
}

/*
 * Performs the client side of the VSPP bind handshake. It sends a bind request, receives a random
 * number, then sends the client id with an MD5 digest of that number followed by the password. The
 * final reply must carry a body status of 0000. It follows the UASP client's steps but uses VSPP
 * framing and packages, different message codes, fixed sp and service ids in the first message,
 * the reverse hash order and a status read from the body. The constructor installs the framer and
 * registers itself as the pre-processing handler; serverInit adds the VSPP connection checker
 * before base initialization.
 */
package com.brinofen.mod.handler;

import com.brinofen.exception.HiException;
import com.brinofen.framework.event.ServerEvent;
import com.brinofen.mod.HiCliVSPPCheckConn;
import com.brinofen.mod.HiSeqNo;
import com.brinofen.mod.HiVSPPMessageInOut;
import com.brinofen.mod.HiVSPPPackage;
import com.brinofen.protocol.tcp.HiAbstractALMClient;
import com.brinofen.protocol.tcp.IPreProcHandler;
import com.brinofen.util.HiByteBuffer;
import com.brinofen.util.HiConvHelper;

import java.io.IOException;
import java.net.Socket;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.lang.math.NumberUtils;

public class HiVSPPClient extends HiAbstractALMClient implements IPreProcHandler {

    /**
     * Appended after the random number before hashing, the reverse of the UASP client's order; a
     * null value hashes as the text null.
     */
    private String _password = null;

    /**
     * Written left-aligned and space-padded to 20 characters in the second message.
     */
    private String _clientId = null;

    public HiVSPPClient() {
        super();
        setMsginout(new HiVSPPMessageInOut());
        setPreProcHandler(this);
    }

    @Override
    public void serverInit(ServerEvent event) throws HiException {
        setCheckConn(new HiCliVSPPCheckConn());
        super.serverInit(event);
    }

    /**
     * Returns true only when both replies have the expected codes and the final body status is
     * 0000. Zero-length reads, wrong codes or a missing MD5 provider return false, and I/O errors
     * propagate.
     */
    public boolean process(Socket socket) throws IOException {
        HiByteBuffer buf = new HiByteBuffer(128);
        HiVSPPMessageInOut msginout = (HiVSPPMessageInOut) _msginout;
        HiVSPPPackage vsppPackage = new HiVSPPPackage();
        // Stamped once; the second message reuses the package after it is filled from the first
        // reply, so header fields the builder leaves unset come from that state.
        long seqNo = HiSeqNo.next();
        vsppPackage.setSeqNo(seqNo);

        buf.append(get02010101Data(vsppPackage, "01", "10"));
        if (_log.isInfoEnabled()) {
            _log.info(String.format("send bind_rq [%s][%d][%d][%s]", _host,
                    _port, buf.length(), buf.toString()));
        }
        msginout.write(socket.getOutputStream(), buf);
        buf.clear();

        int len = msginout.read(socket.getInputStream(), buf);
        if (len == 0) {
            _log.info(String.format("[%s] closed", socket));
            return false;
        }

        if (_log.isInfoEnabled()) {
            _log.info(String.format("recv bind_rq_resp [%s][%d][%d][%s]",
                    _host, _port, buf.length(), buf.toString()));
        }

        vsppPackage.deserialized(buf.toString());

        String code = vsppPackage.code();
        if (!"02020101".equals(code)) {
            _log.warn("invalid bind response package");
            return false;
        }

        // 0008randomData
        int randomNumberLength = NumberUtils.toInt(vsppPackage.getBodyField(0,
                4).trim());

        // A four-character length precedes the number, so 0008 reads eight characters from offset
        // 4; a non-numeric length parses to 0.
        String randomNumber = vsppPackage.getBodyField(4, randomNumberLength);
        String encryptRandom = null;

        try {
            encryptRandom = encrypt(randomNumber);
        } catch (NoSuchAlgorithmException e) {
            _log.error(e, e);
            return false;
        }
        buf.clear();
        buf.append(get02010102Data(vsppPackage, _clientId, encryptRandom));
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
        vsppPackage.deserialized(buf.toString());
        code = vsppPackage.code();
        if (!"02020102".equals(code)) {
            _log.warn("invalid bind check package");
            return false;
        }

        // Status is taken from four body characters at offset 20, after a 20-character field, not
        // from a header field.
        String sts = vsppPackage.getBodyField(20, 4);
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
     * Sets category 02, sub command 01, opcode 0101 and fixed sp_id and service_id values, then
     * appends the auth method and version flag unpadded.
     */
    public String get02010101Data(HiVSPPPackage vsppPackage,
            String authMethod, String versionFlag) {
        vsppPackage.clearBody();
        vsppPackage.category = "02";
        vsppPackage.sub_command = "01";
        vsppPackage.opcode = "0101";
        vsppPackage.sp_id = "0001";
        vsppPackage.service_id = "00001";
        vsppPackage.appendBody(authMethod);
        vsppPackage.appendBody(versionFlag);
        return vsppPackage.serialized();
    }

    /**
     * %-4d left-aligns the length and pads it with spaces, so a 32-character response yields 32
     * followed by two spaces, unlike the zero-padded UASP form.
     */
    public String get02010102Data(HiVSPPPackage vsppPackage,
            String clientId, String response) {
        vsppPackage.clearBody();
        vsppPackage.category = "02";
        vsppPackage.sub_command = "01";
        vsppPackage.opcode = "0102";
        vsppPackage.appendBody(String.format("%-20s", clientId));
        vsppPackage.appendBody(String.format("%-4d", response.length()));
        vsppPackage.appendBody(response);
        return vsppPackage.serialized();
    }

    /**
     * Hashes the random number followed by the password with MD5, then lower-cases the bcd2AscStr
     * text; getBytes uses the platform default charset.
     */
    private String encrypt(String random) throws NoSuchAlgorithmException {
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        String tmp = random + _password;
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

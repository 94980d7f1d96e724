/*
 * Performs the server side of the bind handshake on a connected socket. It expects a bind request
 * and replies with an eight-digit random number. It then checks that the client's second message
 * carries an MD5 digest of the configured password followed by that number, and answers with
 * status 0000 only on a match. Any failed step returns false without sending a further reply. The
 * constructor installs the UASP framer and registers this instance as the pre-processing handler,
 * and serverInit adds the server connection checker before base initialization. One buffer and one
 * package object are reused across all steps.
 */
package com.brinofen.mod.handler;

import com.brinofen.exception.HiException;
import com.brinofen.framework.event.ServerEvent;
import com.brinofen.mod.HiSvrUASPCheckConn;
import com.brinofen.mod.HiUASPMessageInOut;
import com.brinofen.mod.HiUASPPackage;
import com.brinofen.protocol.tcp.HiAbstractALMServer;
import com.brinofen.protocol.tcp.IPreProcHandler;
import com.brinofen.util.HiByteBuffer;
import com.brinofen.util.HiConvHelper;

import java.io.IOException;
import java.net.Socket;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Random;

import org.apache.commons.lang.math.NumberUtils;

public class HiUASPServer extends HiAbstractALMServer implements IPreProcHandler {

    /**
     * Source of the challenge numbers, kept as an instance field so every connection handled by
     * this instance draws from it.
     */
    private Random _random = new SecureRandom();

    /**
     * Must equal the client's password for the digests to match; a null value is hashed as the
     * text null.
     */
    private String _password = null;

    public HiUASPServer() {
        super();
        setMsginout(new HiUASPMessageInOut());
        setPreProcHandler(this);
    }

    @Override
    public void serverInit(ServerEvent event) throws HiException {
        setCheckConn(new HiSvrUASPCheckConn());
        super.serverInit(event);
    }

    /**
     * Returns true once the digest matches and the success reply is written. A zero-length read,
     * an unexpected code, a missing MD5 provider or a digest mismatch each return false, and I/O
     * errors propagate.
     */
    public boolean process(Socket socket) throws IOException {
        HiByteBuffer buf = new HiByteBuffer(128);
        // Peer address and port are used only in log lines.
        String ip = socket.getInetAddress().getHostAddress();
        int port = socket.getPort();
        HiUASPMessageInOut msginout = (HiUASPMessageInOut) _msginout;

        int len = msginout.read(socket.getInputStream(), buf);
        if (len == 0) {
            _log.info(String.format("[%s][%d] closed", ip, port));
            return false;
        }

        if (_log.isInfoEnabled()) {
            _log.info(String.format("recv bind_rq [%s][%d][%d][%s]", ip, port,
                    buf.length(), buf.toString()));
        }

        HiUASPPackage uaspPackage = new HiUASPPackage();
        uaspPackage.deserialized(buf.toString());
        String code = uaspPackage.code();
        if (!"08010101".equals(code)) {
            _log.warn("not bind package, invalid connection:[" + socket + "]");
            return false;
        }

        buf.clear();
        // nextInt(100000000) yields 0 to 99999999, and %08d zero-pads it to exactly eight digits,
        // so 4213 becomes 00004213. This exact string is hashed later for the check.
        String randomNumber = String.format("%08d", _random.nextInt(100000000));
        buf.append(get08020101Data(uaspPackage, randomNumber));
        if (_log.isInfoEnabled()) {
            _log.info(String.format("send bind_rq_resp [%s][%d][%d][%s]", ip,
                    port, buf.length(), buf.toString()));
        }
        msginout.write(socket.getOutputStream(), buf);
        buf.clear();
        len = msginout.read(socket.getInputStream(), buf);
        if (len == 0) {
            _log.info(String.format("[%s][%d] closed", ip, port));
            return false;
        }

        if (_log.isInfoEnabled()) {
            _log.info(String.format("recv bind_rq_sr [%s][%d][%d][%s]", ip,
                    port, buf.length(), buf.toString()));
        }

        uaspPackage.deserialized(buf.toString());
        code = uaspPackage.code();
        if (!"08010102".equals(code)) {
            _log.warn("not bind check package, invalid connection:[" + socket
                    + "]");
            return false;
        }

        // 1、2字段解析
        int offset = 0;
        // Body layout is a 20-character client id, then a four-character length, then the digest.
        // A length field of 0032 reads 32 characters starting at offset 24, and a non-numeric
        // length parses to 0.
        String clientId = uaspPackage.getBodyField(offset, 20);
        offset += 20;
        int cliEncryptRandomLength = NumberUtils.toInt(uaspPackage
                .getBodyField(offset, 4).trim());

        offset += 4;
        String cliEncryptRandom = uaspPackage.getBodyField(offset,
                cliEncryptRandomLength);

        // 3、服务端处理
        //客户端
        //1)得到Client ID : 20byte
        //2)Response Data字段的编码方式Response Data = MD5(Password + 服务端的Random Number)
        //服务端
        //验证密码，Response Data字段，其中Response Data = MD5(Password + Random Number)
        String svrEncryptRandom = null;
        try {
            // The expected value is recomputed from the number this connection was sent, not from
            // anything the client echoes back.
            svrEncryptRandom = encrypt(randomNumber);
        } catch (NoSuchAlgorithmException e) {
            _log.error(e, e);
            return false;
        }

        // Case is ignored, so an upper-case hex digest from the client still matches the
        // lower-cased value from encrypt.
        if (!cliEncryptRandom.equalsIgnoreCase(svrEncryptRandom)) {
            _log.info("bind check not equal:[" + cliEncryptRandom + "]["
                    + svrEncryptRandom + "]");
            _log.warn("bind check invalid, invalid connection:[" + socket + "]");
            return false;
        }

        buf.clear();
        buf.append(get08020102Data(uaspPackage, clientId, "0000"));
        if (_log.isInfoEnabled()) {
            _log.info(String.format("send bind_rq_sr_resp [%s][%d][%d][%s]",
                    ip, port, buf.length(), buf.toString()));
        }
        msginout.write(socket.getOutputStream(), buf);
        if (_log.isInfoEnabled())
            _log.info("connection:[" + socket + "] auth ok");
        return true;
    }

    /**
     * Sets status 0000 in the header and writes the number's length as four zero-padded digits
     * followed by the number, for example 000800004213.
     */
    public String get08020101Data(HiUASPPackage uaspPackage,
            String randomNumber) {
        uaspPackage.clearBody();
        uaspPackage.category = "08";
        uaspPackage.sub_command = "02";
        uaspPackage.opcode = "0101";
        uaspPackage.command_status = "0000";
        uaspPackage.appendBody(String.format("%04d", randomNumber.length()));
        uaspPackage.appendBody(randomNumber);
        return uaspPackage.serialized();

    }

    /**
     * Builds the final reply with category 08, sub command 02, opcode 0102, header status 0000 and
     * an empty body.
     */
    public String get08020102Data(HiUASPPackage uaspPackage,
            String clientId, String response) {
        uaspPackage.clearBody();
        uaspPackage.category = "08";
        uaspPackage.sub_command = "02";
        uaspPackage.opcode = "0102";
        uaspPackage.command_status = "0000";
        uaspPackage.clearBody();
        return uaspPackage.serialized();
    }

    /**
     * Must hash in the same order as the UASP client, password then random number, or no digest
     * will match.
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
}

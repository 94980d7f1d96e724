/*
 * Authenticates each new TCP connection with a challenge-response handshake before the server
 * accepts it. The constructor installs the VSPP message reader and writer and registers this
 * object as the pre-processing handler, so process runs on every accepted socket. Process reads a
 * bind request, replies with a random eight-digit challenge, then reads a bind check whose digest
 * must equal MD5 of the challenge followed by the configured password. One package object is
 * reused across all four messages, so each reply rebuilds that object from the most recently
 * received package.
 */
package com.brinofen.mod.handler;

import com.brinofen.exception.HiException;
import com.brinofen.framework.event.ServerEvent;
import com.brinofen.mod.HiSvrVSPPCheckConn;
import com.brinofen.mod.HiVSPPMessageInOut;
import com.brinofen.mod.HiVSPPPackage;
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

public class HiVSPPServer extends HiAbstractALMServer implements
		IPreProcHandler {
	/*
	 * 连接时的鉴权密码
	 */
	private String _password;
	/**
	 * SecureRandom supplies the per-connection challenge; the instance is shared across all calls
	 * to process.
	 */
	private Random _random = new SecureRandom();

	public HiVSPPServer() {
		setMsginout(new HiVSPPMessageInOut());
		/*
		 * 将自己设置成为鉴权的访问类
		 */
		setPreProcHandler(this);
	}

	@Override
	public void serverInit(ServerEvent event) throws HiException {
		/*
		 * new 对应的HiSvrVSPPCheckConn，去检测连接
		 */
		setCheckConn(new HiSvrVSPPCheckConn());
		// The VSPP connection checker is installed before delegating, so it is already set when
		// the base initialisation runs.
		super.serverInit(event);
	}

	/**
	 * Returns true only when both messages arrive with the expected codes and the digests match.
	 * It returns false on a read of length 0, an unexpected code, a missing MD5 provider or a
	 * digest mismatch, while IOException from the socket propagates.
	 */
	public boolean process(Socket socket) throws IOException {
		HiByteBuffer buf = new HiByteBuffer(128);
		String ip = socket.getInetAddress().getHostAddress();
		int port = socket.getPort();
		HiVSPPMessageInOut msginout = (HiVSPPMessageInOut) _msginout;
		HiVSPPPackage vsppPackage;
		String randomNumber;
		String code, clientId, cliEncryptRandom, svrEncryptRandom;
		int offset;
		int len;

		len = msginout.read(socket.getInputStream(), buf);
		if (len == 0) {
			_log.info(String.format("[%s][%d] closed", ip, port));
			return false;
		}
		if (_log.isInfoEnabled()) {
			_log.info(String.format("recv bind_rq [%s][%d][%d][%s]", ip, port,
					buf.length(), buf.toString()));
		}

		vsppPackage = new HiVSPPPackage();
		vsppPackage.deserialized(buf.toString());
		code = vsppPackage.code();
		if (!("02010101".equals(code))) {
			_log.warn("not bind package, invalid connection:[" + socket + "]");
			return false;
		}

		// send random challenge
		buf.clear();
		// nextInt(100000000) yields 0 to 99999999, and %08d pads it to eight digits, so 42 becomes
		// "00000042".
		randomNumber = String.format("%08d", _random.nextInt(100000000));
		buf.append(get02020101Data(vsppPackage, randomNumber));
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

		vsppPackage.deserialized(buf.toString());
		code = vsppPackage.code();
		if (!("02010102".equals(code))) {
			_log.warn("not bind check package, invalid connection:[" + socket
					+ "]");
			return false;
		}
		// The bind check body holds a 20-character client id, a 4-character length field, then the
		// digest of that length; a length field of "32  " trims to 32. NumberUtils.toInt gives 0
		// for a non-numeric length.
		offset = 0;
		clientId = vsppPackage.getBodyField(offset, 20);
		offset += 20;
		int cliEncryptRandomLength = NumberUtils.toInt(vsppPackage
				.getBodyField(offset, 4).trim());
		offset += 4;
		cliEncryptRandom = vsppPackage.getBodyField(offset,
				cliEncryptRandomLength);
		try {
			svrEncryptRandom = encrypt(randomNumber);
		} catch (NoSuchAlgorithmException e) {
			_log.error(e, e);
			return false;
		}
		// The comparison ignores case, so an upper-case hex digest from the client still matches
		// the lower-cased server digest.
		if (!cliEncryptRandom.equalsIgnoreCase(svrEncryptRandom)) {
			_log.info("bind check not equal:[" + cliEncryptRandom + "]["
					+ svrEncryptRandom + "]");
			_log.warn("bind check invalid, invalid connection:[" + socket + "]");
			return false;
		}

		// send "bind ok" response
		buf.clear();
		// Echoes the client id back with result "0000" to confirm the bind.
		buf.append(get02020102Data(vsppPackage, clientId, "0000"));
		if (_log.isInfoEnabled()) {
			_log.info(String.format("send bind_rq_sr_resp [%s][%d][%d][%s]", ip,
					port, buf.length(), buf.toString()));
		}
		msginout.write(socket.getOutputStream(), buf);
		if (_log.isInfoEnabled()) {
			_log.info("connection:[" + socket + "] auth ok");
		}

		return true;
	}

	/**
	 * Builds the challenge reply with category 02, sub-command 02 and opcode 0101. The body is a
	 * left-aligned 4-character length followed by the challenge, for example "8   00000042"; other
	 * header fields keep the values from the received package.
	 */
	public String get02020101Data(HiVSPPPackage vsppPackage, String randomNumber) {
		vsppPackage.clearBody();
		vsppPackage.category = "02";
		vsppPackage.sub_command = "02";
		vsppPackage.opcode = "0101";
		vsppPackage.appendBody(String.format("%-4d", randomNumber.length()));
		vsppPackage.appendBody(randomNumber);
		return vsppPackage.serialized();
	}

	/**
	 * Builds the bind result reply with opcode 0102, and a body of the client id followed by the
	 * response code.
	 */
	public String get02020102Data(HiVSPPPackage vsppPackage, String clientId,
			String response) {
		vsppPackage.clearBody();
		vsppPackage.category = "02";
		vsppPackage.sub_command = "02";
		vsppPackage.opcode = "0102";
		vsppPackage.appendBody(clientId);
		vsppPackage.appendBody(response);
		return vsppPackage.serialized();
	}

	/**
	 * Digests the challenge followed by the password, encoded with the platform default charset,
	 * then converts the digest with bcd2AscStr and lower-cases it.
	 */
	private String encrypt(String random) throws NoSuchAlgorithmException {
		MessageDigest md5;
		String tmp;
		md5 = MessageDigest.getInstance("MD5");
		tmp = random + _password;
		md5.update(tmp.getBytes());
		return HiConvHelper.bcd2AscStr(md5.digest()).toLowerCase();
	}

	public String getPassword() {
		return _password;
	}

	public void setPassword(String password) {
		_password = password;
	}
}

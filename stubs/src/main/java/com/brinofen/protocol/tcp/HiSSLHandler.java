/* Stand-in for the host platform's SSL settings holder: builds an SSLContext from key stores (see README: stubs/). */
package com.brinofen.protocol.tcp;

import com.brinofen.exception.HiException;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;

import javax.net.SocketFactory;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class HiSSLHandler {
	private int sslMode;
	private String identityKS;
	private String keyPsw;
	private String alg;
	private String trustKS;
	private SSLContext context;

	public static HiSSLHandler getInstance() {
		return new HiSSLHandler();
	}

	public void setSslMode(int sslMode) {
		this.sslMode = sslMode;
	}

	public void setIdentityKS(String identityKS) {
		this.identityKS = identityKS;
	}

	public void setKeyPsw(String keyPsw) {
		this.keyPsw = keyPsw;
	}

	public void setAlg(String alg) {
		this.alg = alg;
	}

	public void setTrustKS(String trustKS) {
		this.trustKS = trustKS;
	}

	public boolean isSSLMode() {
		return sslMode != 0;
	}

	private KeyStore load(String path) throws Exception {
		KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
		try (InputStream in = new FileInputStream(path)) {
			ks.load(in, keyPsw == null ? null : keyPsw.toCharArray());
		}
		return ks;
	}

	public void init() throws HiException {
		try {
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(alg != null ? alg : TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(load(trustKS));
			KeyManagerFactory kmf = null;
			if (sslMode == 2) {
				kmf = KeyManagerFactory.getInstance(alg != null ? alg : KeyManagerFactory.getDefaultAlgorithm());
				kmf.init(load(identityKS), keyPsw.toCharArray());
			}
			context = SSLContext.getInstance("TLS");
			context.init(kmf == null ? null : kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		} catch (Exception e) {
			throw new HiException("231210", "ssl init", e);
		}
	}

	public SocketFactory getSocketFactory() {
		return context.getSocketFactory();
	}
}

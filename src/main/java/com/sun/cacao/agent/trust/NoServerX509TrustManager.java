/*
 * Trust manager that refuses every server chain but keeps the last one it was shown, so a caller
 * can inspect the refused certificates after the handshake fails. Client chains are always
 * refused.
 */
package com.sun.cacao.agent.trust;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * A TrustManager implementation that never trusts the server.
 */
public class NoServerX509TrustManager implements X509TrustManager {

    /**
     * Null until checkServerTrusted runs; each call replaces it with the array reference it was
     * given, not a copy.
     */
    private X509Certificate[] rejectedChain = null;

    public X509Certificate[] getRejectedCertificateChain() {
	return rejectedChain;
    }

    public X509Certificate[] getAcceptedIssuers() {
	return new X509Certificate[0];
    }

    public void checkClientTrusted(X509Certificate[] chain, String authType)
	    throws CertificateException {
	// client certificates are not supported
	throw new CertificateException("not supported");
    }

    public void checkServerTrusted(X509Certificate[] chain, String authType)
	    throws CertificateException {
	// never validate, no matter what
	// at least, record the non-trusted chain
	rejectedChain = chain;
	// The chain is recorded before this throw, so it stays available even though validation fails.
	throw new CertificateException("no trust ever");
    }
}

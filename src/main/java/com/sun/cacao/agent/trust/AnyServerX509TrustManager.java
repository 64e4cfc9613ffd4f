/*
 * Trust manager that accepts every server chain without examining it and refuses every client
 * chain. It reports no accepted issuers.
 */
package com.sun.cacao.agent.trust;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * A TrustManager implementation that always trusts the server, no questions asked.
 */
public class AnyServerX509TrustManager implements X509TrustManager {

    public X509Certificate[] getAcceptedIssuers() {
	return new X509Certificate[0];
    }

    public void checkClientTrusted(X509Certificate[] chain, String authType)
	    throws CertificateException {
	// client certificates are not supported
	throw new CertificateException("not supported");
    }

    /**
     * Returning normally is how a trust manager signals acceptance, and this happens for any
     * input, including null or empty chains.
     */
    public void checkServerTrusted(X509Certificate[] chain, String authType)
	    throws CertificateException {
	// always validate, no matter what
    }
}

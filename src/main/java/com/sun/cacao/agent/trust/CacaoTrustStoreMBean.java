package com.sun.cacao.agent.trust;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.util.Map;

/**
 * Management interface of the container trust store.
 *
 * @see CacaoTrustStore
 */
public interface CacaoTrustStoreMBean {

    /**
     * Adds a trusted certificate to the trust store.
     *
     * @param entryName the alias of the new entry
     * @param pemCertificate the certificate, PEM encoded
     */
    public void addCertificate(String entryName, String pemCertificate)
        throws IOException, CertificateException, GeneralSecurityException;

    /**
     * Returns the trusted certificates.
     *
     * @return a map of alias to PEM encoded certificate
     */
    public Map getCertificates()
        throws IOException, GeneralSecurityException;
}

/*
 * Management operations on the agent's trust store file: adding one trusted certificate from PEM
 * text and listing every entry as PEM. Each call reads the store from disk through TrustUtils, and
 * addCertificate writes the whole store back, so no certificate data is kept between calls.
 * Failures are logged at FINE and rethrown with their original type. The exception is parsing
 * problems, which all become CertificateException.
 */
package com.sun.cacao.agent.trust;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <code>CacaoTrustStoreMBean</code> implementation providing operations
 * to manage the Cacao trust store.
 */
public class CacaoTrustStore
	implements CacaoTrustStoreMBean {
    
    private static Logger logger =
        Logger.getLogger("com.sun.cacao");
    
    /**
     * Constructor for a new object.
     */
    public CacaoTrustStore() {}
    
    /**
     * @see com.sun.cacao.agent.trust.CacaoTrustStoreMBean#addCertificate(String, String)
     */
    public void addCertificate(String entryName, String pemCertificate)
	    throws IOException, CertificateException, GeneralSecurityException {
        
	if (logger.isLoggable(Level.FINEST)) {
	    logger.finest(
		"adding a trusted certificate under alias [" + entryName + "]...");
	}
        Certificate cert = null;
        // parse certificate
	try {
	    // The PEM text is turned into UTF-8 bytes and decoded by the X.509 factory. Any failure, a
	    // null argument included, is rethrown as CertificateException carrying only the original
	    // message.
	    ByteArrayInputStream bais = new ByteArrayInputStream(
                pemCertificate.getBytes("UTF-8"));
	    CertificateFactory cf = CertificateFactory.getInstance("X.509");
	    cert = cf.generateCertificate(bais);
	    bais.close();
	} catch(Exception e) {
	    if (logger.isLoggable(Level.FINE)) {
		logger.log(Level.FINE, "Certificate problem", e);
	    }
	    throw new CertificateException(e.getMessage());
	}
	// read trust store, write trust store
	try {
	    // Load, duplicate check and save share one lock, so two adds through this object cannot
	    // both read the old store and overwrite each other's entry.
	    synchronized(this) {
		KeyStore keyStore = TrustUtils.loadTrustStore();
		// An existing alias is never replaced. This IllegalArgumentException is not caught by the
		// handlers below, so it reaches the caller without being logged.
		if (keyStore.containsAlias(entryName)) {
		    if (logger.isLoggable(Level.FINER)) {
			logger.finer("Entry [" + entryName + "] already exists -> throw exception");
		    }
		    throw new IllegalArgumentException(
			 "Entry [" + entryName + "] already exists");
		}
		keyStore.setCertificateEntry(entryName, cert);
		// The whole store is rewritten, not just the new entry.
		TrustUtils.saveTrustStore(keyStore);
		if (logger.isLoggable(Level.FINEST)) {
		    logger.finest("trusted certificate added under alias ["
				  + entryName + "]");
		}
	    }
	} catch (IOException ioe) {
	    if (logger.isLoggable(Level.FINE)) {
		logger.log(Level.FINE, "i/o or format problem", ioe);
	    }
	    throw ioe;
	} catch (GeneralSecurityException gse) {
	    if (logger.isLoggable(Level.FINE)) {
		logger.log(Level.FINE, "cannot read/write certificate(s)", gse);
	    }
	    throw gse;
	}
    }
    
    /**
     * @see com.sun.cacao.agent.trust.CacaoTrustStoreMBean#getCertificates()
     */
    public Map getCertificates()
	    throws IOException, GeneralSecurityException {
        
	try {
	    // Not synchronized: it reads the file as it stands, which may be before or after a
	    // concurrent add.
	    KeyStore keyStore = TrustUtils.loadTrustStore();
	    Enumeration aliases = keyStore.aliases();
	    Map trustedCerts = new HashMap();
	    String name;
	    while (aliases.hasMoreElements()) {
		name = aliases.nextElement().toString();
		// Keys are aliases and values are PEM blocks; the HashMap keeps no alias order.
		trustedCerts.put(name,
		    TrustUtils.encodeRFC1421(keyStore.getCertificate(name)));
	    }
	    return trustedCerts;
	} catch (IOException ioe) {
	    if (logger.isLoggable(Level.FINE)) {
		logger.log(Level.FINE, "i/o or format problem", ioe);
	    }
	    throw ioe;
	} catch (GeneralSecurityException gse) {
	    if (logger.isLoggable(Level.FINE)) {
		logger.log(Level.FINE, "cannot read certificate", gse);
	    }
	    throw gse;
	}
    }    
}

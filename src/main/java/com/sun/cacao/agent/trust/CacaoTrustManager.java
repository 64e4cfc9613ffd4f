/*
 * Trust manager that checks certificate chains against the agent's trust store file and reloads
 * that file when its modification time changes. init must run once first; it records the file's
 * timestamp and builds the delegate managers. Each check or issuer request then calls
 * reloadTrustStore, which rebuilds the delegates and clears the cached issuer list when the
 * timestamp differs, before consulting the delegates. All public methods are synchronized on the
 * instance, so tms, lastModifDate and acceptedIssuers are read and replaced together.
 */
package com.sun.cacao.agent.trust;

import com.sun.cacao.agent.JmxClient;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Customized implementation of <code>X509TrustManager</code> that looks
 * up Cacao truststore before trusting client/server.
 */
public class CacaoTrustManager implements X509TrustManager {
    
    private static Logger logger =
        Logger.getLogger("com.sun.cacao.agent.trust");
    
    /**
     * List of <code>X509TrustManager</code> to forward requests to.
     */
    private X509TrustManager[] tms = null;
    /**
     * Trust store last modified date when the trust managers were
     * last built. Compared against the current last modified date
     * to decide to build new trust managers.
     */
    private long lastModifDate = 0L;
    /**
     * Set to true when init() has completed successfully.
     */
    private boolean initialized = false;
    /**
     * List of issuers accepted.
     */
    private X509Certificate[] acceptedIssuers = null;
    
    
    /**
     * Constructs the object.
     */
    public CacaoTrustManager() {}
    
    /**
     * Initialize trust manager by reading trust store.
     */
    public synchronized void init()
	    throws IOException, GeneralSecurityException {
        
	if (logger.isLoggable(Level.FINE)) {
	    logger.fine("cacao trust manager initializing...");
	}
	// A second init is refused rather than rebuilding. If reading the file throws below,
	// initialized stays false, so init may be called again.
	if (initialized) {
	    // caller's implementation mistake
	    throw new IllegalStateException("already initialized");
	}
	lastModifDate = getTrustStoreLastModified();
	tms = createTrustManagers();
	initialized = true;
	if (logger.isLoggable(Level.FINE)) {
	    logger.fine("cacao trust manager initialized");
	}
    }
    
    
    /**
     * Returns the CAs accepted by the current contents of the trust store.
     */
    public synchronized X509Certificate[] getAcceptedIssuers() {
        if (logger.isLoggable(Level.FINER)) {
	    logger.finer("processing request to return accepted CAs...");
	}
	// if the trust store has changed, reload it
	reloadTrustStore();
	// get accepted issuers
	if (acceptedIssuers == null) {
	    // The merged list is built only while the cache is empty, i.e. after init or after a
	    // reload cleared it. For example, delegates offering 3 and 2 CAs give a cached array of 5
	    // in delegate order. Null partial lists are skipped, and with no delegates the result is
	    // an empty array.
	    ArrayList issuersList = new ArrayList();
	    if (tms != null) {
		for (int i = 0; i < tms.length; i++) {
		    X509Certificate[] partialList =
			tms[i].getAcceptedIssuers();
		    if (partialList != null) {
			for (int j = 0; j < partialList.length; j++) {
			    issuersList.add(partialList[j]);
			}
		    }
		}
	    }
	    acceptedIssuers = (X509Certificate[]) issuersList.toArray(
		new X509Certificate[issuersList.size()]);
	}
	return acceptedIssuers;
    }
    
    /**
     * Validates a client certificate chain against the current trust store.
     */
    public synchronized void checkClientTrusted(X509Certificate[] chain,
						String authType) throws CertificateException {
        
	// A null type or a null or empty chain raises IllegalArgumentException, not
	// CertificateException.
	if ((authType == null) || (chain == null) || (chain.length == 0)) {
	    throw new IllegalArgumentException();
	}
	if (logger.isLoggable(Level.FINER)) {
	    logger.finer("processing request to validate a client certificate...");
	}
	// if the trust store has changed, reload it
	reloadTrustStore();
	// check wether the client is trusted
	if (tms != null) {
	    // The first delegate that accepts ends the check; rejections from the others are
	    // discarded, so the final exception carries none of their reasons.
	    for (int i = 0; i < tms.length; i++) {
		try {
		    tms[i].checkClientTrusted(chain, authType);
		    return; // validated
		} catch (CertificateException ce) {
		    // ignore
		}
	    }
	}
	// not trusted
	String subject = chain[0] == null ?
			     "null" : chain[0].getSubjectDN().getName();
	// Only the leaf certificate's subject appears in the message; a null leaf is reported as
	// "null".
	throw new CertificateException(
 	    "no trust found for [" + subject + "]");
    }
    
    /**
     * Validates a server certificate chain against the current trust store.
     */
    public synchronized void checkServerTrusted(X509Certificate[] chain,
						String authType) throws CertificateException {
        
	// Same argument rules as checkClientTrusted.
	if ((authType == null) || (chain == null) || (chain.length == 0)) {
	    throw new IllegalArgumentException();
	}
	if (logger.isLoggable(Level.FINER)) {
	    logger.finer("processing request to validate a server certificate...");
	}
	// if the trust store has changed, reload it
	reloadTrustStore();
	// check wether the server is trusted
	if (tms != null) {
	    // As in the client check, acceptance by any single delegate is enough.
	    for (int i = 0; i < tms.length; i++) {
		try {
		    tms[i].checkServerTrusted(chain, authType);
		    return; // validated
		} catch (CertificateException ce) {
		    // ignore
		}
	    }
	}
	// not trusted
	String subject = chain[0] == null ?
			     "null" : chain[0].getSubjectDN().getName();
	throw new CertificateException(
 	    "no trust found for [" + subject + "]");
    }
    
    /**
     * Creates trust managers holding trust store's contents.
     */
    private X509TrustManager[] createTrustManagers()
	    throws IOException, GeneralSecurityException {
        
	// get trust managers
	TrustManagerFactory trustMgrFact = TrustManagerFactory.getInstance("SunX509");
	// The file is read afresh on every rebuild, so new delegates reflect its contents at that
	// moment.
	KeyStore keyStore = TrustUtils.loadTrustStore();
	trustMgrFact.init(keyStore);
	TrustManager[] tms = null;
	X509TrustManager[] x509Tms = null;
	// The cast assumes each factory result is an X509TrustManager, otherwise ClassCastException
	// follows. If the factory returns null, null is returned and every later check fails.
	if ((tms = trustMgrFact.getTrustManagers()) != null) {
	    x509Tms = new X509TrustManager[tms.length];
	    for (int i = 0; i < x509Tms.length; i++) {
		x509Tms[i] = (X509TrustManager) tms[i];
	    }
	}
	return x509Tms;
    }
    
    /**
     * Returns last modified date of file in which the trust store is
     * stored.
     *
     * @return last modified date or 0 if the file can't be accessed
     * for any reason.
     */
    private long getTrustStoreLastModified() {
	// The path is looked up on every call, so a changed path parameter is noticed too.
	// File.lastModified gives 0 for a missing or unreadable file.
	String tsName = JmxClient.getStringParameter(
             null, "com.sun.cacao.ssl.truststore.file");
	File trustStoreFile = new File(tsName);
	return trustStoreFile.lastModified();
    }
    
    /**
     * Creates new trust managers holding the CACAO truststore current
     * content if the file in which it is stored has been modified since
     * the trust managers were previously (re)created.
     */
    private void reloadTrustStore() {
        
	// Every public entry point passes through here, so calling one before init raises
	// IllegalStateException.
	if (!initialized) {
	    throw new IllegalStateException("not initialized yet");
	}
	try {
	    long trustStoreLastModified = getTrustStoreLastModified();
	    // Any difference triggers a rebuild, even a time that moves backwards or drops to 0 when
	    // the file disappears. For example, a recorded 1000 against a current 2000 reloads, while
	    // 2000 against 2000 does nothing.
	    if (trustStoreLastModified != lastModifDate) {
		if (logger.isLoggable(Level.FINE)) {
		    logger.fine("truststore modified, reloading...");
		}
		tms = createTrustManagers();
		// The timestamp is updated only after the rebuild succeeds, so a failed reload is tried
		// again on the next call.
		lastModifDate = trustStoreLastModified;
		// Clearing the cache makes getAcceptedIssuers merge issuers from the new delegates.
		acceptedIssuers = null; // had changed
		if (logger.isLoggable(Level.FINE)) {
		    logger.fine("truststore reloaded");
		}
	    }
	} catch (Exception e) {
	    // Failures are logged and swallowed, and the previous delegates and cached issuers stay in
	    // use.
	    logger.warning(
		 "error while verifying/reloading truststore : " + e.getMessage());
	}
    }
}

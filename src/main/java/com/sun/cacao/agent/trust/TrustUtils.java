/*
 * Reads, writes and formats the agent's trust store. loadTrustStore opens the JKS file named by
 * agent parameters with the configured password. saveTrustStore serializes a KeyStore to a
 * temporary file and replaces the store file by running /bin/cp through InvokeCommand.
 * encodeRFC1421 turns a certificate into PEM text, which CacaoTrustStore uses when listing
 * entries.
 */
package com.sun.cacao.agent.trust;

import com.sun.cacao.agent.JmxClient;
import com.sun.cacao.invocation.InvocationException;
import com.sun.cacao.invocation.InvocationStatus;
import com.sun.cacao.invocation.InvokeCommand;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Helper methods that deal with CACAO trust store.
 */
public class TrustUtils {
    
    private static Logger logger =
        Logger.getLogger("com.sun.cacao.agent.trust");
    
    /* Delimiters for certificate range. */
    private static final String RFC1421_HEADER =
        "-----BEGIN CERTIFICATE-----";
    private static final String RFC1421_FOOTER =
        "-----END CERTIFICATE-----";
    /**
     * CRLF matches the line separator of the MIME Base64 encoder, so every line of the PEM block
     * ends the same way.
     */
    private static final String RFC1421_NEWLINE = "\r\n";
    
    
    /**
     * Load the CACAO trust store as a Java Key Store (JKS).
     *
     * @return the effective <code>KeyStore</code> instance read from
     * Cacao trust store file.
     * @throws java.io.IOException on I/O error.
     * @throws java.security.GeneralSecurityException on certificate
     * encoding/decoding error.
     */
    public static KeyStore loadTrustStore()
        throws IOException, GeneralSecurityException {

        // retrieve truststore's path and password from agent's properties
        String trustStorePasswd = JmxClient.getStringParameter(
            null, "com.sun.cacao.ssl.truststore.password");
        // The same password parameter opens the store here and protects it in saveTrustStore, so
        // stores written by one can be read by the other.
        char[] trustStorePasswdChars = trustStorePasswd.toCharArray();

        // get a reference to a keystore object
        KeyStore keyStore = KeyStore.getInstance("JKS");
        
        String trustStoreFileKey = "com.sun.cacao.ssl.truststore.file";
        FileInputStream input = null;
        try {
            input = new FileInputStream(
		JmxClient.getStringParameter(null, trustStoreFileKey));
            // JKS loading checks the store's integrity with the password, so a wrong password
            // fails here with an IOException.
            keyStore.load(input, trustStorePasswdChars);
        } finally {
            // The stream is closed even when load fails, before the exception propagates.
            if (input != null) {
                input.close();
            }            
        }
        return keyStore;
    }
    
    
    /**
     * Set the passed keystore as the new truststore. This is done by
     * first storing the <code>KeyStore</code> instance to a temporary
     * location and then copying it to the location of the current
     * truststore file with a system command.
     * @param keyStore The new keystore to be installed as the new
     * truststore.
     * @throws java.io.IOException on I/O error.
     * @throws java.security.GeneralSecurityException on certificate
     * encoding/decoding error.
     */
    public static void saveTrustStore(KeyStore keyStore)
	    throws IOException, GeneralSecurityException {

	// retrieve truststore's path and password from agent's properties
	String truststorePassword = 
	    JmxClient.getStringParameter(
                null, "com.sun.cacao.ssl.truststore.password");
	char[] passwordChars = truststorePassword.toCharArray();
	// The temporary file goes to the JVM's default temporary directory under a generated unique
	// name.
	File tempFile = File.createTempFile("cacao-truststore-", ".tmp");
	FileOutputStream output = new FileOutputStream(tempFile);
	try {
	    keyStore.store(output, passwordChars);
	} finally {
	    output.close();
	}
	String trustStorePath =
	    JmxClient.getStringParameter(
		null, "com.sun.cacao.ssl.truststore.file");
	// Passed as an array rather than one string, so paths containing spaces reach cp as single
	// arguments.
	String[] command = new String[] {
	    "/bin/cp",
	    tempFile.getAbsolutePath(),
	    trustStorePath
	};
	// exit code 0 means success
	InvocationStatus status = null;
	try {
	    status = InvokeCommand.execute(command, null);
	} catch (InvocationException ie) {
	    // retrieve data anyway
	    status = ie.getInvocationStatusArray()[0];
	    // On failure the first status in the exception's array stands in for the result, so its
	    // exit value and output still decide the outcome below.
	    if (logger.isLoggable(Level.INFO)) {
		logger.info("truststore copy command failed : exception -> ["
			    + ie.getMessage() + "], " +
			    "stdout -> [" + status.getStdout() + "], " +
			    "stderr -> [" + status.getStderr() + "]");
	    }
	} finally {
	    // The temporary file is removed whether or not the copy succeeded.
	    tempFile.delete();
	}
	Integer statusCode = status.getExitValue();
	// Only an exit value of exactly 0 counts as success, and a missing value counts as failure.
	// For example, cp exiting with 1 raises an IOException holding its stdout and stderr.
	if ((statusCode == null) || (statusCode.intValue() != 0)) {
	    throw new IOException(
		"system command to replace truststore failed : " +
		"stdout -> [" + status.getStdout() + "], " +
		"stderr -> [" + status.getStderr() + "]");
	}
    }
    
    
    /**
     * Prefixes a Base64 DER encoded certificate with RFC1421 range.
     *
     * @param cert the <code>Certificate</code> to Base64 encode.
     * @return the Base64 DER encoded certificate.
     * @throws java.security.cert.CertificateEncodingException on
     * certificate encoding error.
     */
    public static String encodeRFC1421(Certificate cert)
        throws CertificateEncodingException {
            
        StringBuffer wrappedCert = new StringBuffer();
        // Layout is header, CRLF, Base64 lines, CRLF, footer, CRLF.
        wrappedCert.append(RFC1421_HEADER).append(RFC1421_NEWLINE);
        wrappedCert.append(encodeBase64(cert)).append(RFC1421_NEWLINE);
        wrappedCert.append(RFC1421_FOOTER).append(RFC1421_NEWLINE);
        return wrappedCert.toString();
    }
    
    
    /**
     * Encodes a certificate in Base64 DER format.
     */
    private static String encodeBase64(Certificate cert)
        throws CertificateEncodingException {
        
            // The MIME encoder splits output into lines of at most 76 characters joined by CRLF,
            // with none after the last. For example, a 1000-byte DER certificate gives 1336
            // characters on 18 lines: 17 full lines and one of 44.
            return Base64.getMimeEncoder().encodeToString(cert.getEncoded());
    }
}

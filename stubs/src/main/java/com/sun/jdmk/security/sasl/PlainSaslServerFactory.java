/*
 * Stand-in for the com.sun.jdmk SASL PLAIN server factory, written for this project.
 */
package com.sun.jdmk.security.sasl;

import java.util.Map;

import javax.security.auth.callback.CallbackHandler;
import javax.security.sasl.SaslServer;
import javax.security.sasl.SaslServerFactory;

/**
 * Creates {@link PlainSaslServer}s; registered by {@link Provider}.
 */
public class PlainSaslServerFactory implements SaslServerFactory {

    public SaslServer createSaslServer(String mechanism, String protocol,
            String serverName, Map props, CallbackHandler cbh) {
        // Ignores the mechanism and never returns null, unlike the SaslServerFactory contract,
        // which returns null for mechanisms it cannot serve.
        return new PlainSaslServer(cbh);
    }

    public String[] getMechanismNames(Map props) {
        return new String[] { "PLAIN" };
    }
}

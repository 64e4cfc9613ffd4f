/*
 * Stand-in for the com.sun.jdmk SASL security provider, written for this project.
 */
package com.sun.jdmk.security.sasl;

/**
 * Security provider offering a SASL PLAIN server (the JDK has only the
 * client). Install it with <code>Security.addProvider(new Provider())</code>.
 */
public final class Provider extends java.security.Provider {

    private static final long serialVersionUID = 1L;

    public Provider() {
        super("SASL-PLAIN-Server", "1.0", "SASL PLAIN server mechanism");
        put("SaslServerFactory.PLAIN",
            "com.sun.jdmk.security.sasl.PlainSaslServerFactory");
    }
}

/*
 * Stand-in for the com.sun.jdmk SASL authentication callback, written for this project.
 */
package com.sun.jdmk.security.sasl;

import javax.security.auth.callback.Callback;

/**
 * Hands the authentication id and password received by the PLAIN server to
 * the callback handler, which says whether they are valid.
 */
public class AuthenticateCallback implements Callback {

    private final String authenticationID;
    private final char[] password;
    private boolean authenticated;

    public AuthenticateCallback(String authenticationID, char[] password) {
        this.authenticationID = authenticationID;
        this.password = password;
    }

    public String getAuthenticationID() {
        return authenticationID;
    }

    /**
     * The password itself, not a copy: the handler may clear it.
     */
    public char[] getPassword() {
        return password;
    }

    public void setAuthenticated(boolean authenticated) {
        this.authenticated = authenticated;
    }

    public boolean isAuthenticated() {
        return authenticated;
    }
}

/*
 * Creates a new, uninitialized Authenticator on every call, so connections never share
 * authentication state.
 */
package com.sun.cacao.commandstream.authentication;

/**
 * Makes the Authenticator of each command stream connection.
 */
public class AuthenticatorFactory {

    public AuthenticatorFactory() {
    }

    public Authenticator createAuthenticator() {
        return new Authenticator();
    }
}

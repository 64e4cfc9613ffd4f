/*
 * Wraps the connection identifier string so it can sit among a Subject's public credentials, apart
 * from any Credential entries.
 */
package com.sun.cacao.agent.auth;

/**
 * Public credential naming the connection a Subject was authenticated on.
 * It is not a Credential, so it is not handed to the login helper.
 */
public class ConnectionIdentifier {

    private String id;

    /**
     * @param id the connection identifier
     */
    public ConnectionIdentifier(String id) {
        this.id = id;
    }

    /**
     * Returns the identifier exactly as given, null included.
     */
    public String toString() {
        return id;
    }
}

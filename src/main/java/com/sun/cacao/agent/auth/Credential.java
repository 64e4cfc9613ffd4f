/*
 * Holds one encoded credential string with value equality, so a Subject's credential sets keep one
 * entry per distinct value.
 */
package com.sun.cacao.agent.auth;

/**
 * A credential of an authenticated Subject: the encoded authentication id
 * (public) or password (private) that is handed to the login helper.
 */
public class Credential {

    private String value;

    /**
     * @param value the encoded credential
     */
    public Credential(String value) {
        this.value = value;
    }

    /**
     * @return the encoded credential
     */
    public String getValue() {
        return value;
    }

    public boolean equals(Object o) {
        // Anything that is not a Credential, null included, is unequal; two credentials are equal
        // when both values are null or equal strings.
        if (!(o instanceof Credential)) {
            return false;
        }
        String other = ((Credential) o).getValue();
        return (value == null) ? (other == null) : value.equals(other);
    }

    public int hashCode() {
        // A null value hashes to 0, which matches equals treating two null values as equal.
        return (value == null) ? 0 : value.hashCode();
    }
}

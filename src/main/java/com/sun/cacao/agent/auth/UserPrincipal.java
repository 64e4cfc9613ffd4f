/*
 * Principal named by a user login and equal by name only, with the user's numeric id looked up
 * through a native method.
 */
package com.sun.cacao.agent.auth;

import java.io.Serializable;
import java.security.Principal;

/**
 * Principal of an authenticated user, named by the user login.
 */
public class UserPrincipal implements Principal, Serializable {

    private static final long serialVersionUID = 1L;

    private String name;

    /**
     * @param name the user login
     */
    public UserPrincipal(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the uid of the user, read from the system user database.
     *
     * @return the uid, or -1 if the user is unknown
     */
    public int getUid() {
        // Every call goes to the native lookup; the uid is not stored.
        return getUid(name);
    }

    private static native int getUid(String userName);

    public boolean equals(Object o) {
        // An exact class match is required, so subclasses never compare equal; two null names are
        // equal.
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        String other = ((UserPrincipal) o).getName();
        return (name == null) ? (other == null) : name.equals(other);
    }

    public int hashCode() {
        // A null name hashes to 0, as equals requires.
        return (name == null) ? 0 : name.hashCode();
    }

    public String toString() {
        return "UserPrincipal: " + name;
    }
}

/*
 * Principal naming a role together with the user who took it; equality and hashing use both
 * fields, so the same role held by two users gives two distinct principals.
 */
package com.sun.cacao.agent.auth;

import java.io.Serializable;
import java.security.Principal;

/**
 * Principal of a role assumed by an authenticated user. Its name is the
 * role name, which is also an account of the system.
 */
public class RolePrincipal implements Principal, Serializable {

    private static final long serialVersionUID = 1L;

    private String role;
    private String user;

    /**
     * @param role the role name
     * @param user the login of the user who assumed the role
     */
    public RolePrincipal(String role, String user) {
        this.role = role;
        this.user = user;
    }

    /**
     * @return the role name
     */
    public String getName() {
        return role;
    }

    public boolean equals(Object o) {
        // An exact class match is required, so a subclass instance never equals a RolePrincipal,
        // which keeps equals symmetric.
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        RolePrincipal other = (RolePrincipal) o;
        return ((role == null) ? (other.role == null) : role.equals(other.role))
            && ((user == null) ? (other.user == null) : user.equals(other.user));
    }

    public int hashCode() {
        // XOR of the two field hashes, with null counting as 0; equal principals have equal
        // fields, so their hashes agree.
        return ((role == null) ? 0 : role.hashCode()) ^ ((user == null) ? 0 : user.hashCode());
    }

    public String toString() {
        return "RolePrincipal: " + role + " (" + user + ")";
    }
}

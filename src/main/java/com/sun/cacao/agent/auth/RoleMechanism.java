/*
 * Extends the system mechanism so that a caller names both a user and a role. configurePrincipals
 * receives a CallbackInfo whose Subject already exists. It adds a UserPrincipal and a
 * RolePrincipal bound to that user.
 */
package com.sun.cacao.agent.auth;

import javax.security.auth.Subject;

public class RoleMechanism extends SystemMechanism {
    public static final String MECHANISM_NAME = "com.sun.cacao.role";
    
    public String getName() {
        return MECHANISM_NAME;
    }
    
    protected void configurePrincipals(CallbackInfo callbackInfo, String[] authPieces, String[] passwdPieces) throws SecurityException {
        Subject subject = callbackInfo.getSubject();
        // encodeAuthenticationId("u", "r") splits into the name, "u" and "r", three pieces, and
        // encodePassword gives two; any other count is refused.
        if (authPieces.length != 3 || passwdPieces.length != 2) {
            throw new SecurityException("invalid user credentials");
        }
        subject.getPrincipals().add(new UserPrincipal(authPieces[1]));
        subject.getPrincipals().add(new RolePrincipal(authPieces[2], authPieces[1]));
    }
    
    public static String encodeAuthenticationId(String userName, String roleName) {
        return MECHANISM_NAME + CacaoCallbackHandler.SEPARATOR + userName + CacaoCallbackHandler.SEPARATOR + roleName;
    }
    
    public static String encodePassword(String userPass, String rolePass) {
        return userPass + CacaoCallbackHandler.SEPARATOR + rolePass;
    }
}

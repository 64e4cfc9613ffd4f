/*
 * Authenticates a caller who presents a class-wide secret together with a user name, then builds a
 * Subject for that user. The caller proves no password of the user's own. The secret is set once
 * through setPassword. parse accepts an id split into the mechanism name and a user, plus exactly
 * one password piece equal to that secret. createSubject runs the dispatcher check, requires the
 * native uid lookup to know the user, and attaches a UserPrincipal plus the encoded id and the
 * secret as credentials.
 */
package com.sun.cacao.agent.auth;

import javax.security.auth.Subject;

public class AssertMechanism implements Mechanism {
    
    private static String password = null;
    
    public static void setPassword(String newpassword) {
        // The secret can be set only once; any later call throws, even with the same value.
        if (password == null) {
            password = newpassword;
        } else {
            throw new SecurityException("Password already set");
        }
    }
    
    public static String getPassword() {
        return password;
    }
    
    public boolean isIdentityAsserted() {
        return true;
    }
    
    public static final String MECHANISM_NAME = "com.sun.cacao.assert";
    public String getName() {
        return MECHANISM_NAME;
    }
    
    public CallbackInfo parse(String authenticationID, String password, String[] authPieces, String[] passwdPieces) throws SecurityException {
        // If no secret was ever set, equals(null) is false, so every attempt is refused.
        if (authPieces.length != 2 || passwdPieces.length != 1
                || !passwdPieces[0].equals(getPassword())) {
            throw new SecurityException("invalid user credentials");
        }
        CallbackInfo callbackInfo;
        try {
            // authPieces[1] is the user name; an unknown user's IllegalArgumentException is turned
            // into a SecurityException.
            Subject subject = createSubject(authPieces[1], true);
            callbackInfo = new CallbackInfo(subject, true);
        } catch (IllegalArgumentException x) {
            throw new SecurityException("Invalid username");
        }
        return callbackInfo;
    }
    
    public static Subject createSubject(String userName, boolean setPrincipal) {
        AccessControlDispatcher.checkMBeanPermission(AssertMechanism.class.getClassLoader(),
                AssertMechanism.class.getName(),"createSubject",null,AccessControlActionEnum.INVOKE);
        // The native lookup returns -1 for a name it does not know.
        if (getUid(userName) == -1) {
            throw new IllegalArgumentException("unknown username");
        } else {
            Subject subject = new Subject();
            if (setPrincipal) {
                subject.getPrincipals().add(new UserPrincipal(userName));
            }
            subject.getPublicCredentials().add(new Credential(encodeAuthenticationId(userName)));
            // This reads the class-wide secret field, not any argument, so the private credential
            // always holds the value given to setPassword.
            subject.getPrivateCredentials().add(new Credential(encodePassword(
                    password)));
            return subject;
        }
    }
    
    private native static long getUid(String userName);
    
    public static String encodeAuthenticationId(String userName) {
        // Produces the mechanism name, SEPARATOR and user name, which is the two-piece form parse
        // expects after splitting.
        return MECHANISM_NAME + CacaoCallbackHandler.SEPARATOR + userName;
    }
    
    public static String encodePassword(String password) {
        return password;
    }
}

/*
 * Login-based mechanism: the Subject gets one UserPrincipal taken from the second public field,
 * and static helpers build the id and password strings for this mechanism.
 */
package com.sun.cacao.agent.auth;

import javax.security.auth.Subject;

/*
 * User mechanism for CACAO. Subject id is the user login.
 */
public class UserMechanism extends SystemMechanism {
    
    public static final String MECHANISM_NAME = "com.sun.cacao.user";
        
    public UserMechanism() {}
    
    public String getName() {
        return MECHANISM_NAME;
    }

    protected void configurePrincipals(CallbackInfo cbInfo,
	String[] publicFields, String[] privateFields)
	    throws SecurityException {
            
        Subject subject = cbInfo.getSubject();

        // Any other count, including empty arrays, is rejected before a principal is added.
        if (publicFields.length != 2 || privateFields.length != 1) {
            throw new SecurityException(
                "invalid user credentials");
        }
        subject.getPrincipals().add(new UserPrincipal(publicFields[1]));
    }
    
    // Static Mapper support
    public static String encodeAuthenticationId(String userId) {
        // Joins the mechanism name and the user id with the callback handler's separator, so one
        // string names both.
        return MECHANISM_NAME + CacaoCallbackHandler.SEPARATOR + userId;
    }
    
    public static String encodePassword(String password) {
        // Passwords pass through unchanged.
        return password;
    }
}

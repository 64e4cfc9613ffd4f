/*
 * Builds a Subject for a caller and confirms it by running a command under that Subject. parse
 * puts the authentication id into the public credentials and the credential into the private ones.
 * It then lets the subclass add principals through configurePrincipals. Finally it runs
 * InvokeCommand.execute inside Subject.doAs. Subclasses supply the name and the principal rules,
 * and a SecurityException they throw stops parse before the command runs.
 */
package com.sun.cacao.agent.auth;

import com.sun.cacao.invocation.InvocationException;
import com.sun.cacao.invocation.InvokeCommand;

import java.security.PrivilegedAction;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.Subject;

/**
 * Base class for system authentication mechanisms.
 */
public abstract class SystemMechanism implements Mechanism {
    
    private static Logger logger =
	    Logger.getLogger("com.sun.cacao.agent.auth");
    
    public SystemMechanism() {}

    public abstract String getName();
    
    /**
     * Always false for mechanisms built on this class unless a subclass overrides it.
     */
    public boolean isIdentityAsserted() {
        return false;
    }

    protected abstract void configurePrincipals(CallbackInfo cbInfo,
	String[] publicFields, String[] privateFields)
	    throws SecurityException;

    public CallbackInfo parse(final String authenticationID,
        String credential, final String[] publicFields,
        final String[] privateFields)
        throws SecurityException {
            
        Subject subject = new Subject();
        subject.getPublicCredentials().add(new Credential(authenticationID));
        subject.getPrivateCredentials().add(new Credential(credential));
        
        CallbackInfo cbInfo = new CallbackInfo(subject, false);

        // call protected method
        configurePrincipals(cbInfo, publicFields, privateFields);
        
        try {
             // The command runs with the Subject as the access control context. An
             // InvocationException is wrapped, so SecurityException is the only checked outcome
             // leaving doAs. The catch below logs it at FINE and rethrows the same object
             // unchanged.
             Subject.doAs(cbInfo.getSubject(),
                new PrivilegedAction() {
                
                public Object run() {
                    try {
                        // Empty command and environment arrays are passed; the outcome rests only
                        // on whether execute throws.
                        InvokeCommand.execute(new String[0], new String[0]);
                    } catch (InvocationException e) {
                        throw new SecurityException("unable to validate Subject :" +
                            e.getMessage());
                    }
                    return null;
                }
            });
        } catch (SecurityException e) {
            logger.log(Level.FINE, "Authentication refused, caught exception", e);
            throw e;
        }

        return cbInfo;
    }
}

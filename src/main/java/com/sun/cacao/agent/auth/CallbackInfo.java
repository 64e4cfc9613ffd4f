/*
 * A mutable holder pairing the Subject a Mechanism builds during authentication with a flag saying
 * whether the identity was asserted. CacaoCallbackHandler keeps one per thread after a successful
 * parse.
 */
package com.sun.cacao.agent.auth;

import javax.security.auth.Subject;

public class CallbackInfo {
    public CallbackInfo(Subject subject, boolean identityAsserted) {
        this.subject = subject;
        this.identityAsserted = identityAsserted;
    }
    
    public Subject getSubject() {
        return subject;
    }
    
    public void setSubject(Subject subject) {
        this.subject = subject;
    }
    
    public boolean isIdentityAsserted() {
        return identityAsserted;
    }
    
    public void setIdentityAsserted(boolean identityAsserted) {
        this.identityAsserted = identityAsserted;
    }
    
    private Subject subject;
    private boolean identityAsserted;
}

/*
 * Completes a Subject with the principals and credentials that CacaoCallbackHandler left in a
 * thread-local CallbackInfo, and consumes that info so it serves one authentication only.
 */
package com.sun.cacao.agent.auth;

import javax.management.remote.JMXAuthenticator;
import javax.security.auth.Subject;
import javax.security.auth.x500.X500Principal;

/**
 * Authenticator that uses the callback info passed through a
 * thread-local by CacaoCallbackHandler.
 */
public class ThreadLocalAuthenticator implements JMXAuthenticator {

    /**
     * Authenticates an invocation to Cacao.
     * @param   credentials for an invocation to Cacao.  Expected to contain
     *          Object[2], where [0] is the connection identifier string and
     *          [1] is the Subject to authenticate.
     * @return the authenticated Subject, with the connection identifier
     *          added as a public ConnectionIdentifier credential
     */
    public Subject authenticate(Object credentials) {
        // The credentials must be an Object[] of at least two elements, with [0] a String and [1]
        // a Subject; anything else fails with a cast or index exception.
        Object[] info = (Object[]) credentials;
        Subject subject = (Subject) info[1];
        ConnectionIdentifier connectionId = 
            new ConnectionIdentifier((String) info[0]);
        subject = authenticateSubject(subject);
        subject.getPublicCredentials().add(connectionId);
        return subject;
    }

    /**
     * Returns a Subject which was mapped from the ThreadLocal credential info
     */
    public Subject authenticateSubject(Subject subject) {
        CallbackInfo cbInfo =
            CacaoCallbackHandler.getThreadLocalCallbackInfo();
        // Cleared before any check, so a refused authentication leaves no info behind for the next
        // use of this thread.
        CacaoCallbackHandler.setThreadLocalCallbackInfo(null);
        // An identity-asserting mechanism is accepted only when the Subject already holds an
        // X500Principal, such as one from a client certificate.
        if (cbInfo.isIdentityAsserted() &&
            subject.getPrincipals(
                X500Principal.class).isEmpty()) {

            throw new SecurityException("Identity Assertion mechanism used without wellknown client TLS authentication");
        }

        Subject cbSubject = cbInfo.getSubject();
        // The given Subject is changed in place and returned; the callback Subject's sets are
        // added to it, not substituted.
        subject.getPrincipals().addAll(
            cbSubject.getPrincipals());
        subject.getPublicCredentials().addAll(
            cbSubject.getPublicCredentials());
        subject.getPrivateCredentials().addAll(
            cbSubject.getPrivateCredentials());
        return subject;
    }
}

/*
 * One Authenticator serves one connection. initialize stores the socket's Subject; authenticate
 * reads the two lines, picks the Mechanism named by the first piece of the id, and merges its
 * result into a fresh Subject that getSubject then returns. The merge reuses
 * ThreadLocalAuthenticator by placing the CallbackInfo in CacaoCallbackHandler's thread-local just
 * before the call, so both steps must run on one thread.
 */
package com.sun.cacao.commandstream.authentication;

import com.sun.cacao.agent.auth.CacaoCallbackHandler;
import com.sun.cacao.agent.auth.CallbackInfo;
import com.sun.cacao.agent.auth.Mechanism;
import com.sun.cacao.agent.auth.ThreadLocalAuthenticator;
import com.sun.cacao.commandstream.CommandStreamUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.Subject;

/**
 * Authenticates one command stream client with the container's authentication mechanisms, the
 * ones the JMXMP connector uses. The client sends two lines: the encoded authentication id
 * ("mechanism" SEPARATOR "user" ...) and the encoded password, as the mechanisms' encoders make
 * them.
 */
public class Authenticator {

    /**
     * Terminator of the authentication id and password lines.
     */
    public static final char END_OF_LINE = '\n';

    private static Logger logger =
        Logger.getLogger("com.sun.cacao.commandstream.authentication");

    private Subject initialSubject = null;
    private Subject subject = null;

    public Authenticator() {
    }

    /**
     * @param subject the Subject the socket gave, holding the client certificate's X500Principal
     *        if there is one. It is copied, never changed.
     */
    public void initialize(Subject subject) {
        this.initialSubject = subject;
        // Clears any earlier result, so getSubject gives null until authenticate succeeds again.
        this.subject = null;
    }

    /**
     * Reads the authentication id and password lines and checks them with the mechanism the id
     * names. Nothing is written back: on failure the adaptor sends its end sequence.
     *
     * @return true if the client is authenticated; getSubject then gives its Subject
     */
    public boolean authenticate(InputStream sis, OutputStream sos) throws IOException {
        String authenticationID = CommandStreamUtils.readEncoded(sis, END_OF_LINE);
        // End of stream before either line counts as failure, and no mechanism is tried.
        if (authenticationID == null) {
            return false;
        }
        String password = CommandStreamUtils.readEncoded(sis, END_OF_LINE);
        if (password == null) {
            return false;
        }

        // split treats SEPARATOR as a regular expression and drops trailing empty pieces.
        String[] authPieces = authenticationID.split(CacaoCallbackHandler.SEPARATOR);
        String[] passwdPieces = password.split(CacaoCallbackHandler.SEPARATOR);

        Mechanism mechanism =
            (Mechanism) CacaoCallbackHandler.getMechanisms().get(authPieces[0]);
        if (mechanism == null) {
            logger.fine("Unrecognised mechanism: " + authPieces[0]);
            return false;
        }

        // A new Subject receives copies of the socket Subject's sets, so the initial Subject is
        // never changed and a failed attempt leaves no trace in it.
        Subject newSubject = new Subject();
        if (initialSubject != null) {
            newSubject.getPrincipals().addAll(initialSubject.getPrincipals());
            newSubject.getPublicCredentials().addAll(initialSubject.getPublicCredentials());
            newSubject.getPrivateCredentials().addAll(initialSubject.getPrivateCredentials());
        }

        try {
            CallbackInfo callbackInfo =
                mechanism.parse(authenticationID, password, authPieces, passwdPieces);

            // The JMXMP rules: an asserted identity needs the client certificate's
            // X500Principal, and the mechanism's principals and credentials join the Subject.
            CacaoCallbackHandler.setThreadLocalCallbackInfo(callbackInfo);
            // authenticateSubject clears the thread-local itself and adds the mechanism's
            // principals and credentials to newSubject, which becomes the result.
            subject = new ThreadLocalAuthenticator().authenticateSubject(newSubject);
        } catch (SecurityException e) {
            // Clearing here covers a refusal thrown by parse, before the thread-local was set, and
            // one thrown by authenticateSubject, which already cleared it; either way nothing is
            // left for this thread's next connection.
            CacaoCallbackHandler.setThreadLocalCallbackInfo(null);
            logger.log(Level.FINE, "Authentication refused", e);
            return false;
        }
        return true;
    }

    /**
     * @return the authenticated Subject, a new one holding the socket's principals and
     *         credentials plus the mechanism's
     */
    public Subject getSubject() {
        return subject;
    }

    public void dispose() {
        initialSubject = null;
        subject = null;
    }
}

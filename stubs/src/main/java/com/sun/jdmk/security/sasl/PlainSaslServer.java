/*
 * Stand-in for the com.sun.jdmk SASL PLAIN server, written for this project.
 */
package com.sun.jdmk.security.sasl;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.sasl.AuthorizeCallback;
import javax.security.sasl.SaslException;
import javax.security.sasl.SaslServer;

/**
 * SASL PLAIN server (RFC 4616). The single client message is
 * <code>[authzid] NUL authcid NUL passwd</code> in UTF-8. The callback handler
 * gets an {@link AuthenticateCallback}, which must come back authenticated,
 * then an AuthorizeCallback, which must come back authorized. An empty
 * authzid stands for the authcid.
 */
public class PlainSaslServer implements SaslServer {

    private final CallbackHandler cbh;
    private boolean complete;
    private String authorizationID;

    public PlainSaslServer(CallbackHandler cbh) {
        this.cbh = cbh;
    }

    public String getMechanismName() {
        return "PLAIN";
    }

    public byte[] evaluateResponse(byte[] response) throws SaslException {
        String message = new String(response, StandardCharsets.UTF_8);
        int first = message.indexOf('\0');
        int second = (first < 0) ? -1 : message.indexOf('\0', first + 1);
        if (second < 0) {
            throw new SaslException("malformed PLAIN message");
        }
        String authzid = message.substring(0, first);
        String authcid = message.substring(first + 1, second);
        char[] password = message.substring(second + 1).toCharArray();
        if (authzid.length() == 0) {
            authzid = authcid;
        }

        AuthenticateCallback authn = new AuthenticateCallback(authcid, password);
        handle(authn);
        if (!authn.isAuthenticated()) {
            throw new SaslException("PLAIN authentication failed for " + authcid);
        }
        AuthorizeCallback authz = new AuthorizeCallback(authcid, authzid);
        handle(authz);
        if (!authz.isAuthorized()) {
            throw new SaslException(authcid + " may not act as " + authzid);
        }
        authorizationID = authz.getAuthorizedID();
        complete = true;
        return null;
    }

    private void handle(Callback callback) throws SaslException {
        try {
            cbh.handle(new Callback[] { callback });
        } catch (IOException e) {
            throw new SaslException("callback handler failed", e);
        } catch (UnsupportedCallbackException e) {
            throw new SaslException("callback handler failed", e);
        } catch (SecurityException e) {
            throw new SaslException("PLAIN authentication refused", e);
        }
    }

    public boolean isComplete() {
        return complete;
    }

    public String getAuthorizationID() {
        // Returns null before authentication completes, unlike the SaslServer contract, which
        // throws IllegalStateException then.
        return authorizationID;
    }

    public byte[] unwrap(byte[] incoming, int offset, int len) {
        throw new IllegalStateException("PLAIN has no security layer");
    }

    public byte[] wrap(byte[] outgoing, int offset, int len) {
        throw new IllegalStateException("PLAIN has no security layer");
    }

    public Object getNegotiatedProperty(String propName) {
        // Always throws UnsupportedOperationException in this stub, whereas the SaslServer
        // contract returns the property's value or null and throws IllegalStateException only
        // before completion.
        throw new UnsupportedOperationException();
    }

    public void dispose() {
    }
}

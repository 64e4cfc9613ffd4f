package com.sun.cacao.agent.auth;

import com.sun.jdmk.security.sasl.AuthenticateCallback;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.sasl.AuthorizeCallback;

public class CacaoCallbackHandler implements CallbackHandler {

    /**
     * Separator between the pieces of an authentication id or password.
     */
    public static final String SEPARATOR = "\u0001";
    
    /**
     * Logger instance.
     */
    private static Logger logger =
            Logger.getLogger("com.sun.cacao.agent.auth");
    
    public void handle(Callback[] callbacks) throws
            IOException, UnsupportedCallbackException {
        for (int i = 0; i < callbacks.length; i++) {
            if (callbacks[i] instanceof
                    AuthenticateCallback) {
                AuthenticateCallback authnCb =
                        (AuthenticateCallback) callbacks[i];
                
                String authenticationID = authnCb.getAuthenticationID();
                char[] passwd = authnCb.getPassword();
                String password = new String(passwd);
                
                for (int j = 0; j < passwd.length; j++) {
                    passwd[j] = ' ';
                }
                passwd = null;
                authnCb.setAuthenticated(false);
                
                if (authenticationID == null || password == null) {
                    throw new SecurityException("username or password is null");
                }
                
                String[] authPieces = authenticationID.split(SEPARATOR);
                String[] passwdPieces = password.split(SEPARATOR);
                
                Mechanism mechanism = (Mechanism)mechanisms.get(authPieces[0]);
                CallbackInfo callbackInfo = null;
                if (mechanism == null) {
                    logger.fine("Unrecognised mechanism: " + authPieces[0]);
                    return;
                } else {
                    callbackInfo = mechanism.parse(authenticationID, password, authPieces, passwdPieces);
                }
                authnCb.setAuthenticated(true);
                setThreadLocalCallbackInfo(callbackInfo);
                
            } else if (callbacks[i] instanceof AuthorizeCallback) {
                AuthorizeCallback authzCb = (AuthorizeCallback) callbacks[i];
                
                String authenticationID = authzCb.getAuthenticationID();
                String authorizationID = authzCb.getAuthorizationID();
                if (authenticationID != null
                        && authenticationID.equals(authorizationID)) {
                    authzCb.setAuthorizedID(authorizationID);
                    authzCb.setAuthorized(true);
                } else {
                    authzCb.setAuthorized(false);
                }
            } else {
                throw new UnsupportedCallbackException(callbacks[i]);
            }
        }
    }
    
    private static ThreadLocal threadLocal = new ThreadLocal();
    public static CallbackInfo getThreadLocalCallbackInfo() {
        return(CallbackInfo) threadLocal.get();
    }
    
    public static void setThreadLocalCallbackInfo(CallbackInfo callbackInfo) {
        threadLocal.set(callbackInfo);
    }
    
    public static Map getMechanisms() {
        return mechanisms;
    }
    
    private static Map mechanisms = new HashMap();
}

package com.sun.cacao.agent.auth;

/**
 * An authentication mechanism. The SASL authentication id starts with the
 * mechanism name, followed by the other pieces of the id, all separated by
 * CacaoCallbackHandler.SEPARATOR.
 *
 * @see CacaoCallbackHandler
 */
public interface Mechanism {

    /**
     * @return the mechanism name, the first piece of the authentication id
     */
    public String getName();

    /**
     * @return true if the mechanism asserts an identity instead of checking
     *         a password
     */
    public boolean isIdentityAsserted();

    /**
     * Checks the credentials and builds the Subject they stand for.
     *
     * @param authenticationID the whole authentication id
     * @param password the whole password
     * @param authPieces the pieces of the authentication id
     * @param passwdPieces the pieces of the password
     * @return the Subject and whether the identity is asserted
     * @throws SecurityException if the credentials are refused
     */
    public CallbackInfo parse(String authenticationID, String password,
            String[] authPieces, String[] passwdPieces)
            throws SecurityException;
}

package com.sun.cacao.container;

import java.io.Serializable;

/**
 * A checked exception carrying only a message, with no cause.
 */
public class HealthCheckFailureException extends Exception implements Serializable {

    /** Serial version UID. */
    static private final long serialVersionUID = 8943315036296212964L;
    
    /**
     * Constructor.
     * 
     * @param message the exception message.
     */
    public HealthCheckFailureException(String message) {
        super(message);
    }
}

/*
 * Stand-in for the generic JMX connector's ConnectionClosedException, written for this project.
 */
package javax.management.remote.generic;

import java.io.IOException;

/**
 * Thrown by a client call when the connection to the server is closed
 * before the answer arrives.
 */
public class ConnectionClosedException extends IOException {

    private static final long serialVersionUID = 1L;

    public ConnectionClosedException(String message) {
        super(message);
    }
}

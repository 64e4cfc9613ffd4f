/*
 * Stand-in for the com.sun.jdmk communicator server management interface, written for this project.
 */
package com.sun.jdmk.comm;

/**
 * Management interface of a protocol server listening on a port.
 */
public interface CommunicatorServerMBean {

    /**
     * Start listening.
     */
    public void start() throws java.io.IOException;

    /**
     * Stop listening; nothing happens if the server is not active.
     */
    public void stop();
}

/*
 * Management view of a command stream adaptor: it starts and stops the listener, runs commands
 * in-process through execute, and reports the name, host, port and client count. stop is only
 * valid after a successful start, which is why CommandStreamModule guards it with a flag.
 */
package com.sun.cacao.commandstream;

/**
 * Management interface of a command stream adaptor.
 */
public interface CommandStreamAdaptorMBean {

    /**
     * TYPE attribute for this MBean.
     */
    public static final String TYPE = "commandStreamAdaptor";

    /**
     * Runs a command line, then the script, in-process.
     *
     * @param command a command line "domain:name arguments"
     * @param script further command lines, each ended by a newline, or null
     *
     * @return the framed output and error of the commands, up to the first exit sequence
     */
    public String execute(String command, String script) throws Exception;

    /**
     * Opens the listening socket and starts accepting clients.
     */
    public void start() throws Exception;

    /**
     * Closes the listening socket and ends the clients; must follow a successful start.
     */
    public void stop() throws Exception;

    public String getName();

    public String getHostname();

    /**
     * @return the configured port; 0 means any free port
     */
    public int getPort();

    /**
     * @return the number of clients accepted since the last start
     */
    public int getTotalClientCount();
}

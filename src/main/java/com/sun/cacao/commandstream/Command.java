package com.sun.cacao.commandstream;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

/**
 * A command the Shell runs for a command line "domain:name arguments". Instances are held by the
 * Registry and shared by every client, so a command keeps no per-client state.
 */
public interface Command {

    /**
     * Runs the command.
     *
     * @param arguments the rest of the command line after "domain:name", "" if none
     * @param in the command's standard input, ended by the client's end of stream
     * @param out the command's standard output
     * @param err the command's standard error
     * @param env the per-connection environment, shared by the commands of one client
     *
     * @return the exit code sent to the client
     *
     * @exception Exception any failure; the Shell writes it on err and reports exit code 5.
     *            ExitException and LastException end the shell.
     */
    public int execute(String arguments, InputStream in, OutputStream out,
                       OutputStream err, Map env) throws Exception;
}

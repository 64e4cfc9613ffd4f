/*
 * Serves one client connection by reading encoded command lines in a loop, splitting each into
 * domain, name and arguments, resolving it in the Registry and running it. After every command,
 * failed or not, an exit sequence with a status code goes back on the raw output stream: 3 if
 * reading or error reporting failed, 2 if parsing or lookup failed, 5 if execution threw,
 * otherwise the command's own result. One env map lives for the whole run, so commands can leave
 * values for later ones. ExitException stops the loop after the current command, and LastException
 * lets exactly one more run.
 */
package com.sun.cacao.commandstream.shell;

import com.sun.cacao.commandstream.Command;
import com.sun.cacao.commandstream.CommandInputStream;
import com.sun.cacao.commandstream.CommandOutputMutex;
import com.sun.cacao.commandstream.CommandOutputStream;
import com.sun.cacao.commandstream.CommandStreamUtils;
import com.sun.cacao.commandstream.Registry;
import com.sun.cacao.common.instrum.InstrumConfiguration;
import com.sun.cacao.common.instrum.InstrumForwarderStats;
import com.sun.cacao.common.instrum.InstrumTimes;

import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.MBeanServer;

/**
 * This class is responsible for reading command requests in its input stream and executing 
 * them. There is one shell per connection with a client.
 * 
 */
public class Shell {

    /**
     * Delimiter passed to readEncoded, so each command line ends at a newline.
     */
    public static final char END_OF_COMMAND_LINE = '\n';

    private static Logger logger = 
       Logger.getLogger("com.sun.cacao.commandstream.shell");

    /**
     * Resolves a domain and name pair to the Command that is executed.
     */
    private Registry cmdReg = null;

    /**
     * the instrumentation data related to this shell 
     */
    private InstrumForwarderStats stats = null;

    /**
     * instrumentation logger 
     */
    private Logger iLogger = null;

    /**
     * key that identifies the client (can be null if no instrum requested) 
     */
    private String clientKey = null;


    /**
     * @param server the agent's MBean server  
     */
    public Shell(MBeanServer server, Registry cmdReg, InstrumForwarderStats stats, 
                 String clientKey)
    {
        this.cmdReg = cmdReg;
        this.clientKey = clientKey;
        this.stats = stats;
        this.iLogger = Logger.getLogger(InstrumConfiguration.getInstrumLoggerName(
                                        "Command Stream", "Shell"));
        // A null level makes this logger inherit its level from its parent logger.
        this.iLogger.setLevel(null);
    }


    /**
     *  run a shell.
     * 
     * @param is  command input stream
     * @param os  command output stream
     */
    public void run(InputStream is, OutputStream os) 
    {
        // exitRequest ends the loop; lastRequest is only copied into it at the top of the next
        // pass, so the command after a LastException still runs.
        boolean exitRequest = false;
        boolean lastRequest = false;
        // Kept across all commands of this run; cmddomain and cmdname are overwritten for each
        // command.
        Map env = new HashMap();

        while (!exitRequest) {

            exitRequest = lastRequest;

            // New stream wrappers for each command; out and err both wrap os and share one mutex,
            // differing only in their boolean flag.
            CommandInputStream in = new CommandInputStream(is);
            CommandOutputMutex mutex = new CommandOutputMutex();
            CommandOutputStream out = new CommandOutputStream(os, false, mutex);
            CommandOutputStream err = new CommandOutputStream(os, true, mutex);

            String cmdLine = null;
            int exitCode = 191;

            // Instrumentation
            long started = 0;
            long finished = 0;
            // Stage flags record how far the command got; the finally block reports the outcome at
            // the first stage left false.
            Exception except = null;
            boolean readCmdLine = false;
            boolean initCmdLine = false;
            boolean resolveCmdLine = false;
            boolean execCmdLine = false;


            try {

                if (logger.isLoggable(Level.FINER)) {
                    logger.finer("reading a command line...");
                }

                // exit code reported if reading the command line fails
                exitCode = 3;
                try {
                    cmdLine = CommandStreamUtils.readEncoded(in, END_OF_COMMAND_LINE);
                } catch (Exception e) {
                    // On interruption the error and exit sequence are still sent, then the loop
                    // ends; ClosedByInterruptException is matched by class name.
                    if ((e instanceof InterruptedIOException) ||
                        e.getClass().getName().equals("java.nio.channels.ClosedByInterruptException")) {
                         if (logger.isLoggable(Level.FINER)) {
                             logger.finer("adaptor stopping -> send error & exit shell");
                         }
                         exitRequest = true;
                    }
                    // Rethrown so the generic handler below writes e.toString() to err and keeps
                    // exit code 3.
                    throw e;
                }

                // A null line means the client closed its input stream.
                if (cmdLine == null) {
                    // reading a command line
                    if (logger.isLoggable(Level.FINER)) {
                        logger.finer("input stream closed by client -> " +
                            "exit shell directly");
                    }
                    stats.incrNumberOfAbortedOperations();
                    // Returns without writing an exit sequence; this abort is counted even when
                    // clientKey is null.
                    return;
                }

                // Instrumentation
                readCmdLine = true;
                // Timing starts after the read, so time spent waiting for the client is not
                // measured.
                started = InstrumTimes.getNsTime();

                if (logger.isLoggable(Level.FINER)) {
                    logger.finer("start executing command line[" + cmdLine + "]");
                }

                // exit code reported if parsing or resolving the command fails
                exitCode = 2;
                CommandLineParser parser = new CommandLineParser(cmdLine);

                if (logger.isLoggable(Level.FINER)) {
                    logger.finer("parse [" + cmdLine + "]...");
                }

                // Throws if the domain or the name is empty, leaving exit code 2.
                CommandLine cmdLineObj = parser.parse();

                // Instrumentation
                initCmdLine = true;

                if (logger.isLoggable(Level.FINER)) {
                    logger.finer("find command [" +
                             cmdLineObj.getDomain() + ":" +
                             cmdLineObj.getName() + "]...");
                }

                // Instrumentation tracing is only done when a client key was supplied.
                if ((clientKey != null) && iLogger.isLoggable(Level.FINEST))
                    iLogger.log(Level.FINEST, "received : " + cmdLineObj.getDomain() +
                                ":" + cmdLineObj.getName() + "<" +
                                cmdLineObj.getArguments() + "> for <" +
                                clientKey + ">");

                Command cmdObj = cmdReg.findCommand(cmdLineObj.getDomain(),
                                                    cmdLineObj.getName());

                // Instrumentation
                resolveCmdLine = true;

                // publish the name of the command to be executed
                env.put("cmddomain", cmdLineObj.getDomain());
                // Published before execute so the command can read its own domain and name from
                // env.
                env.put("cmdname", cmdLineObj.getName());

                if (logger.isLoggable(Level.FINER)) {
                    logger.finer("execute [" +
                             cmdLineObj.getDomain() + ":" +
                             cmdLineObj.getName() + "] with arguments [" +
                             cmdLineObj.getArguments() + "]...");
                }

                // exit code reported if the command execution fails
                exitCode = 5;
                // If execute throws, the 5 set just above is what gets reported.
                exitCode = cmdObj.execute(cmdLineObj.getArguments(), in, out, err, env);

                // Instrumentation
                execCmdLine = true;

                if (logger.isLoggable(Level.FINER)) {
                    logger.finer("command line[" + cmdLine + "] returns [" +
                             exitCode + "]");
                }

            } catch (com.sun.cacao.commandstream.shell.LastException e) {
                if (logger.isLoggable(Level.FINER)) {
                    logger.finer("last request caught");
                }

                // The last request itself reports success.
                lastRequest = true;
                exitCode = 0;

            } catch (com.sun.cacao.commandstream.shell.ExitException e) {
                if (logger.isLoggable(Level.FINER)) {
                    logger.finer("exit request caught");
                }

                // if exit is thrown, we ignore last that could have been set by a user
                exitRequest = true;
                // The code carried by the exception becomes the status sent to the client.
                exitCode = e.getExitCode();

            } catch (Exception e) {
                // Kept so the instrumentation messages in the finally block can include its
                // message.
                except = e;
                logger.log(Level.FINE, "Exception thrown while executing [" + 
                    cmdLine + "]", e);
                try {
                    CommandStreamUtils.writeEncoded(err, e.toString());
                } catch (Exception ee) {
                    logger.log(Level.FINE, "no way to send error to client", e);
                    // A failed error report overrides the stage's exit code with 3.
                    exitCode = 3;
                }
            }

            String exitLine = CommandStreamUtils.buildExitSequence(exitCode);

            if (logger.isLoggable(Level.FINER)) {
                logger.finer("writing command exit sequence [" + exitLine + "]...");
            }

            try {
                // Written to the raw stream rather than through out or err, after any output from
                // the command.
                CommandStreamUtils.writeEncoded(os, exitLine);
                os.flush();
            } catch (Exception e) {
                logger.log(Level.FINE, "no way to properly terminate the command line", e);
            } finally {
                // Exit and last requests are checked first, so they are never counted as aborted,
                // failed or timed even if a stage flag is unset.
                if (clientKey != null) {
                    if (exitRequest) {
                        if (iLogger.isLoggable(Level.FINEST)) {
                            iLogger.log(Level.FINEST, "exit request from client <" +
                                        clientKey + ">");
                        }
                    } else if (lastRequest) {
                        if (iLogger.isLoggable(Level.FINEST)) {
                            iLogger.log(Level.FINEST, "last request from client <" +
                                        clientKey + ">");
                        }
                    } else if (!readCmdLine) {
                        // A read failure other than end of stream, such as an interrupted read,
                        // ends up here.
                        stats.incrNumberOfAbortedOperations();
                        if (iLogger.isLoggable(Level.WARNING)) {
                            iLogger.log(Level.WARNING,
                                        "no way to read next command line from <" + clientKey +
                                        ">:" + except.getMessage());
                        }
                    } else if (!initCmdLine) {
                        stats.incrNumberOfAbortedOperations();
                        if (iLogger.isLoggable(Level.WARNING)) {
                            iLogger.log(Level.WARNING, "Exception thrown while " +
                                        "initialising [" + cmdLine + "] from <" + clientKey +
                                        ">:" + except.getMessage());
                        }
                    } else if (!resolveCmdLine) {
                        stats.incrNumberOfAbortedOperations();
                        if (iLogger.isLoggable(Level.FINEST)) {
                            iLogger.log(Level.FINEST, "Unable to resolve " +
                                        "command for <" + clientKey + ">");
                        }
                    } else if (!execCmdLine) {
                        // Unlike the earlier stages, an exception thrown by the command itself
                        // counts as a failed operation, not an aborted one.
                        stats.incrNumberOfFailedOperations();
                        if (iLogger.isLoggable(Level.WARNING)) {
                            iLogger.log(Level.WARNING, "Exception thrown while " +
                                        "executing [" + cmdLine + "] from <" + clientKey +
                                        ">:" + except.getMessage());
                        }
                    } else {
                        // Only fully executed commands are timed: started 1,000,000 ns and
                        // finished 1,250,000 ns records 250,000 ns.
                        finished = InstrumTimes.getNsTime();
                        stats.updateTimes(finished - started);
                        stats.incrNumberOfOperations();
                    }
                }
            }
        }
    }
}

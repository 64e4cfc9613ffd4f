/*
 * Module lifecycle for the command stream. start builds a registry of the three built-in commands,
 * creates the TLS adaptor, applies the configured port, registers the adaptor's MBean and starts
 * it; stop undoes these steps. Two fields record progress: objectName is set once registration
 * succeeds and started once the adaptor runs, so stop reverses only what was done. A failure in
 * start calls stop to clean up, then rethrows as a RuntimeException that carries only the message.
 */
package com.sun.cacao.commandstream;

import com.sun.cacao.DeploymentDescriptor;
import com.sun.cacao.Module;
import com.sun.cacao.ObjectNameFactory;
import com.sun.cacao.commandstream.authentication.AuthenticatorFactory;
import com.sun.cacao.commandstream.builtin.Exit;
import com.sun.cacao.commandstream.builtin.Last;
import com.sun.cacao.commandstream.builtin.SetLocale;
import com.sun.cacao.commandstream.socket.TLSSocketHelper;
import com.sun.cacao.common.instrum.InstrumForwarderStats;
import com.sun.cacao.container.Container;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.ObjectName;

/**
 * The command stream module: runs a CommandStreamAdaptor over TLS on the port the container
 * property com.sun.cacao.commandstream.adaptor.port names (any free port if unset), serving the
 * built-in commands, and registers the adaptor's MBean.
 */
public class CommandStreamModule extends Module
{
    /**
     * Name of the adaptor and instance of its MBean.
     */
    public static final String ADAPTOR_NAME = "commandstream";

    /**
     * Domain of the built-in commands.
     */
    public static final String BUILTIN_DOMAIN = "com.sun.cacao";

    private static Logger logger = Logger.getLogger("com.sun.cacao.commandstream");

    /**
     * Null whenever the module is stopped; each start builds a fresh adaptor and a fresh registry.
     */
    private CommandStreamAdaptor adaptor = null;
    private ObjectName objectName = null;
    private boolean started = false;

    public CommandStreamModule(DeploymentDescriptor descriptor)
    {
        super(descriptor);
    }

    protected void start() throws RuntimeException
    {
        try {
            Registry registry = new Registry();
            registry.registerCommand(BUILTIN_DOMAIN, "setlocale", new SetLocale());
            registry.registerCommand(BUILTIN_DOMAIN, "exit", new Exit());
            registry.registerCommand(BUILTIN_DOMAIN, "last", new Last());

            adaptor = new CommandStreamAdaptor(ADAPTOR_NAME, getMbs(), registry,
                                               new TLSSocketHelper(),
                                               new AuthenticatorFactory(),
                                               new InstrumForwarderStats());

            String port = Container.getProperty(Container.COMMANDSTREAM_ADAPTOR_PORT);
            // The value is trimmed before parsing, so " 8080 " works; a non-numeric value throws
            // NumberFormatException, which is caught below and makes start fail.
            if (port != null) {
                adaptor.setPort(Integer.parseInt(port.trim()));
            }

            ObjectName name = new ObjectNameFactory(getDomainName()).getObjectName(
                CommandStreamAdaptorMBean.class, ADAPTOR_NAME);
            getMbs().registerMBean(adaptor, name);
            // Set only once registered, so a failed registration never unregisters another MBean.
            objectName = name;

            // The adaptor starts only after registration, so its MBean already exists when clients
            // connect; if starting fails, stop still unregisters the MBean.
            adaptor.start();
            started = true;
        } catch (Exception ex) {
            logger.log(Level.WARNING, "caught exception", ex);
            // Undo the registration, so that a later start does not find the name taken.
            stop();
            // Only the message goes into the new exception; the full cause was logged just above.
            throw new RuntimeException(ex.getMessage());
        }
    }

    protected void stop()
    {
        try {
            // The adaptor can only be stopped after a successful start.
            if (started) {
                started = false;
                adaptor.stop();
            }
            if (objectName != null) {
                getMbs().unregisterMBean(objectName);
            }
            // Cleared even when nothing was registered, which leaves the module ready for another
            // start.
            objectName = null;
            adaptor = null;
        } catch (Exception ex) {
            logger.log(Level.WARNING, "caught exception", ex);
            throw new RuntimeException(ex.getMessage());
        }
    }
}

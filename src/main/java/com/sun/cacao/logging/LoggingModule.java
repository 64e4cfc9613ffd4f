/*
 * Module that, on start, builds the LoggingManagerMBean object name from the module's domain and
 * registers a new LoggingManager with the MBean server; on stop it unregisters that name. The name
 * is kept between the two calls, and stop does nothing to the server if it is null. The
 * notification methods accept no listeners and describe no notifications.
 */
package com.sun.cacao.logging;

import com.sun.cacao.DeploymentDescriptor;
import com.sun.cacao.Module;
import com.sun.cacao.ObjectNameFactory;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.ListenerNotFoundException;
import javax.management.MBeanNotificationInfo;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectName;

/**
 * The Logging module implements the logging management policies.
 * It will register the LoggingManager mbean against the MBean server.
 */

public class LoggingModule extends Module
{
    /**
     * Set by start and cleared by stop; stop uses it to know what to unregister.
     */
    private ObjectName objectName;
    private static Logger logger = Logger.getLogger("com.sun.cacao.logging");

    public LoggingModule(DeploymentDescriptor descriptor) 
    {
        super(descriptor);
    }
    
    protected void start() throws RuntimeException
    {
        try {
            objectName = new ObjectNameFactory(getDomainName()).getObjectName(LoggingManagerMBean.class, null);

            LoggingManager loggingManager = new LoggingManager();

            getMbs().registerMBean(loggingManager, objectName);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "caught exception", ex);
            // Only the message is kept in the rethrown exception, so the full cause appears only
            // in the warning log.
            throw new RuntimeException(ex.getMessage());
        }
    }

    protected void stop() 
    {
	try {
	    if (objectName != null)
		getMbs().unregisterMBean(objectName);
	    // Cleared so that a second stop skips the unregister call.
	    objectName = null;
	} catch (Exception ex) {
	    logger.log(Level.WARNING, "caught exception", ex);
	    throw new RuntimeException(ex.getMessage());
	}
    }

    public void addNotificationListener(NotificationListener listener,
                                        NotificationFilter filter,
                                        Object handback) 
        throws java.lang.IllegalArgumentException
    {
	/* nop */
    }
    
    /**
     * Returns null rather than an empty array.
     */
    public MBeanNotificationInfo[] getNotificationInfo()
    {
	/* nop */
	return null;
    }

    public void removeNotificationListener(NotificationListener listener) 
	throws ListenerNotFoundException
    {
	/* nop */
    }
}

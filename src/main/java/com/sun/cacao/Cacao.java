/*
 * Exposes the container as a management bean: most getters and actions forward to static Container
 * calls or the Java Runtime, and uptime is measured from the moment the instance is built.
 * Lifecycle notifications are sent through the inherited secure broadcaster, each stamped with a
 * number from a shared counter.
 */
package com.sun.cacao;

import com.sun.cacao.agent.auth.SecureNotificationBroadcasterSupport;
import com.sun.cacao.container.Container;

import java.util.logging.Logger;

import javax.management.MBeanNotificationInfo;
import javax.management.ObjectName;

/**
 * The container management MBean implementation.
 */
public class Cacao 
    extends SecureNotificationBroadcasterSupport 
    implements CacaoMBean {
    // private fields

    private static Logger logger;

    /**
     * Set once in the constructor; getUptime subtracts it from the current clock.
     */
    private long creationTime = 0;
    /**
     * Advanced only inside the synchronized generateSequenceNumber, so concurrent senders never
     * get the same number.
     */
    private long sequenceNumber = 0;

    /**
     * Constructor.
     */
    public Cacao() {
        logger = Logger.getLogger("com.sun.cacao");
        creationTime = System.currentTimeMillis();
    }
    
    
    // implementation of CacaoMBean

    public String getVersion() {
        return Container.getVersion();
    }

    public long getUptime() {
        return System.currentTimeMillis()- creationTime;
    }

    public void sendLifecycleNotification(String type) {
        ObjectName oName = null;
        try {
            // The name is built from the CacaoMBean interface with no instance name; any failure
            // in building the name or sending is only logged at fine level, so the caller is never
            // told the notification was lost.
            oName = Container.getCacaoObjectNameFactory().getObjectName(
                CacaoMBean.class, null);
            sendNotification(new LifecycleNotification(
                type, oName, generateSequenceNumber()));
        } catch(Exception e) {
            logger.fine("Invalid object name for shutdown notification");
        }
    }

    public void shutDown() {
        Container.shutDown();
    }

    public boolean isShuttingDown() {
        return Container.isShuttingDown();
    }

    public long getFreeMemory() {
        return Runtime.getRuntime().freeMemory();
    }

    public long getTotalMemory() {
        return Runtime.getRuntime().totalMemory();
    }

    public long getMaxMemory()
        throws UnsupportedOperationException {
        return Runtime.getRuntime().maxMemory();
    }

    public long getUsedMemory() {
        long freeMemory = 0;
        long totalMemory = 0;
        // re-reads until the total memory is stable across the sample
        do {
            totalMemory = getTotalMemory();
            freeMemory = getFreeMemory();
        } while(getTotalMemory() != totalMemory);
        // With a stable total of 96 MB and 30 MB free, this returns 66 MB in bytes.
        return totalMemory - freeMemory;
    }

    public String getVersionCompatibilityList() {
        return Container.getProperty("cacao.version.compatibility.list");
    }

    public void gc() { System.gc(); }

    public void abort() { Container.abort(); }

    // internal

    private synchronized long generateSequenceNumber() {
        // Post-increment returns the current value before advancing it, so the first notification
        // gets 0 and the next gets 1.
        return sequenceNumber++;
    }

    /**
     * Provides metadata for CacaoMBean notifications.
     * @return metadata for lifecycle notifications
     */
    public MBeanNotificationInfo[] getNotificationInfo() {

    	// One entry covers both the started and shutdown types, since both use the same
    	// notification class.
    	MBeanNotificationInfo[] info = new MBeanNotificationInfo[1];

    	String types[] = { "com.sun.cacao.lifecycle.started",
                           "com.sun.cacao.lifecycle.shutdown" };

    	String name = "com.sun.cacao.LifecycleNotification";
        String description = "Module lifecycle notifications";

        info[0] = new MBeanNotificationInfo(types, name, description);

	    return info;
	}
    
    /**
     * Returns cacao instance name
     * @return cacao instance name
     */
    public String getInstanceName() {
        return Container.getProperty("cacao.instance.name");
    }
}

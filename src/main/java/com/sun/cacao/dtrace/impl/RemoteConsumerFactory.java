package com.sun.cacao.dtrace.impl;

import com.sun.cacao.ObjectNameFactory;
import com.sun.cacao.agent.StandardNotificationEmitterMBean;
import com.sun.cacao.dtrace.RemoteConsumerFactoryMBean;
import com.sun.cacao.dtrace.RemoteConsumerMBean;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;

/**
 * Factory for MBeans of type
 * {@link com.sun.cacao.dtrace.RemoteConsumerMBean}. Each created MBean is
 * registered in the MBeanServer under a unique ObjectName.
 */
public class RemoteConsumerFactory implements RemoteConsumerFactoryMBean {

    private static Logger logger = Logger.getLogger(DTraceModule.DOMAIN);

    private static final String LOG_CLASS =
            RemoteConsumerFactory.class.getName();

    // MBeanServer in which RemoteConsumerMBean will be registered
    private MBeanServer mbs = null;

    // Map containing RemoteConsumerMBean instances and ObjectNames of all
    // created RemoteConsumerMBean
    private Map<ObjectName, RemoteConsumerMBean> consumers = null;

    // ObjectName factory
    private ObjectNameFactory onf = null;

    // Timer used to control TTL (Time To Live) of RemoteConsumer objects
    private Timer ttlTimer = null;

    // Java Random instance
    private Random random = null;

    /**
     * Create an instance of this class.
     * 
     * @param mbs The MBeanServer instance.
     */
    public RemoteConsumerFactory(MBeanServer mbs) {
        final String METHOD = "<init>";
        logger.entering(LOG_CLASS, METHOD, mbs);
        this.mbs = mbs;
        consumers = new HashMap<ObjectName, RemoteConsumerMBean>();
        onf = new ObjectNameFactory(DTraceModule.class);
        // One Timer serves the TTL tasks of every consumer this factory creates.
        ttlTimer = new Timer();
        random = new Random();
        logger.exiting(LOG_CLASS, METHOD);
    }

    /**
     * Create an {@link RemoteConsumerMBean} instance.
     */
    public synchronized ObjectName createRemoteConsumer(String id, long ttlMillis) {
        final String METHOD = "createRemoteConsumer";
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(LOG_CLASS, METHOD, new Object[] {id, Long.valueOf(ttlMillis)});
        }

        boolean registered = false;
        int counter = 0;
        ObjectName on = null;
        RemoteConsumer mbean = null;

        // Try at most 16 random names. Only a name collision loops again; other registration
        // errors throw at once.
        while (!registered && counter < 16) {
            // Generate a random integer and convert it to String.
            // The random string is combined with the ID parameter
            // passed to this method in order to generate the RemoteConsumerMBean
            // object name, so that the same ID can be used more than once.
            // If the resulting ObjectName is already registered, an
            // InstanceAlreadyExistsException is thrown and a new one is tried.
            String randomId = Integer.toString(random.nextInt(Integer.MAX_VALUE));
            // nextInt(Integer.MAX_VALUE) yields 0 to MAX_VALUE-1, so the name never contains a
            // minus sign from the number.
            logger.logp(Level.FINEST, LOG_CLASS, METHOD, "Generated a random string: {0}",
                    randomId);

            // A null id gives an empty prefix. For example, id "job" and random 42 give "job-42",
            // and null with 42 gives "-42".
            String instanceName = (id != null ? id : "") + "-" + randomId;
            on = onf.getObjectName(RemoteConsumerMBean.class, instanceName);
            logger.logp(Level.FINEST, LOG_CLASS, METHOD,
                    "ObjectName for RemoteConsumerMBean is {0}", on.toString());
            // Each attempt builds a new consumer with the requested TTL. Failed attempts cancel
            // its TTL task below.
            mbean = new RemoteConsumer(on, this, ttlMillis);
            logger.logp(Level.FINEST, LOG_CLASS, METHOD, "RemoteConsumerMBean has been created");
            try {
                mbs.registerMBean(new StandardNotificationEmitterMBean(mbean,
                        RemoteConsumerMBean.class) {
                }, on);
                logger.logp(Level.FINEST, LOG_CLASS, METHOD, "RemoteConsumerMBean has been "
                        + "registered as a StandardNotificationEmitterMBean");
                registered = true;
            } catch (InstanceAlreadyExistsException ex) {
                // The ObjectName is already in use: discard this object,
                // cancel its TTL task and retry with another random string.
                counter++;
                mbean.cancelTTLTask();
                // purge drops cancelled tasks from the timer queue, so discarded consumers are not
                // kept alive by it.
                ttlTimer.purge();
            } catch (MBeanRegistrationException ex) {
                // Something was wrong: let's throw an exception.
                mbean.cancelTTLTask();
                ttlTimer.purge();
                throw new RuntimeException("Internal error", ex);
            } catch (NotCompliantMBeanException ex) {
                // Something was wrong: let's throw an exception.
                mbean.cancelTTLTask();
                ttlTimer.purge();
                throw new RuntimeException("Internal error", ex);
            }
        }
        if (!registered) {
            throw new RuntimeException("unable to generate a unique random ID");
        }
        // The map is updated only after registration succeeds, so it holds only registered MBeans.
        consumers.put(on, mbean);
        logger.exiting(LOG_CLASS, METHOD, on);
        return on;
    }

    /**
     * Stop and delete a RemoteConsumerMBean.
     */
    public synchronized void deleteRemoteConsumer(ObjectName name) throws InstanceNotFoundException {
        final String METHOD = "deleteRemoteConsumer";
        logger.entering(LOG_CLASS, METHOD, name);
        // Stop before removing, because stopRemoteConsumer looks the name up in the map and would
        // throw InstanceNotFoundException if the entry were already gone. If stopping or
        // unregistering throws, the entry stays in the map.
        stopRemoteConsumer(name);
        consumers.remove(name);
        logger.exiting(LOG_CLASS, METHOD);
    }

    /**
     * Stop and delete all RemoteConsumerMBeans.
     */
    public synchronized void deleteAllRemoteConsumers() {
        final String METHOD = "deleteAll";
        logger.entering(LOG_CLASS, METHOD);

        // Re-read the first key on each pass instead of iterating, since removing entries during
        // an iteration over keySet would throw ConcurrentModificationException.
        while (!consumers.keySet().isEmpty()) {
            ObjectName name = consumers.keySet().iterator().next();
            try {
                // The name was just read from the map, so the lookup inside stopRemoteConsumer
                // cannot miss here.
                stopRemoteConsumer(name);
            } catch (InstanceNotFoundException ex) {
                // Should never reach here.
            }
            consumers.remove(name);
        }
        logger.exiting(LOG_CLASS, METHOD);
    }

    /**
     * Get names of existing RemoteConsumerMBeans.
     */
    public synchronized ObjectName[] getRemoteConsumers() {
        // Returns a new array, empty when there are no consumers.
        return consumers.keySet().toArray(new ObjectName[0]);
    }

    /**
     * Returns the Timer object used to monitor objects TTL.
     * 
     * @return The Timer object used to schedule TimerTasks that monitor TTL.
     */
    protected Timer getTTLTimer() {
        return ttlTimer;
    }

    /**
     * Stops and unregisters the RemoteConsumerMBean.
     */
    private void stopRemoteConsumer(ObjectName name) throws InstanceNotFoundException {
        // The cast holds because createRemoteConsumer only ever stores RemoteConsumer instances.
        RemoteConsumer mbean = (RemoteConsumer) consumers.get(name);
        if (mbean == null) {

            // A null name still yields a message, "null".
            throw new InstanceNotFoundException(name != null ? name.toString() : "null");
        }
        // if consumer is running, then stop it.
        if (mbean.isRunning()) {
            mbean.stop();
        }
        // if dtrace consumer is open, then close it.
        if (mbean.isOpen()) {
            mbean.close();
        }
        // cancel the job that checks for TTL.
        mbean.cancelTTLTask();
        ttlTimer.purge();
        try {
            // unregister the MBean
            mbs.unregisterMBean(name);
        } catch (MBeanRegistrationException ex) {
            throw new RuntimeException("Internal error", ex);
        }

    }
}

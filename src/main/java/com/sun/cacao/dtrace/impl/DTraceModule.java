/*
 * Plugs the DTrace support into the module framework by creating one RemoteConsumerFactory and
 * registering it in the module's MBean server. start registers it under a name derived from the
 * module class and the factory interface. stop first deletes every consumer the factory made and
 * then unregisters the factory. Neither method lets an exception escape. Any Throwable instead
 * marks the module FAILED and DISABLED and is logged at WARNING.
 */
package com.sun.cacao.dtrace.impl;

import com.sun.cacao.DeploymentDescriptor;
import com.sun.cacao.Module;
import com.sun.cacao.ObjectNameFactory;
import com.sun.cacao.dtrace.RemoteConsumerFactoryMBean;
import com.sun.cacao.element.AvailabilityStatusEnum;
import com.sun.cacao.element.OperationalStateEnum;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.ObjectName;
import javax.management.StandardMBean;

public class DTraceModule extends Module {

    /**
     * Domain of the DTrace module.
     */
    public static final String DOMAIN = "com.sun.cacao.dtrace";
    private static Logger logger = Logger.getLogger(DOMAIN);
    private static final String LOG_CLASS = DTraceModule.class.getName();
    /**
     * Set by start and used by stop to find the registered factory; still null if start failed
     * before naming it.
     */
    private ObjectName factoryON = null;
    /**
     * Null until start creates it, so stop skips cleanup when the factory never came into being.
     */
    private RemoteConsumerFactoryMBean factoryMBean = null;

    public DTraceModule(DeploymentDescriptor dd) {
        super(dd);
    }

    @Override
    protected void start() {
        logger.entering(LOG_CLASS, "start");

        try {
            // The ObjectName is derived from this module's class and the factory interface, with
            // no extra key properties.
            ObjectNameFactory onf = new ObjectNameFactory(getClass());
            factoryON = onf.getObjectName(RemoteConsumerFactoryMBean.class, null);
            logger.logp(Level.FINEST, LOG_CLASS, "start",
                    "RemoteConsumerFactoryMBean ObjectName is {0}", factoryON);

            // The factory receives the module's MBean server, through which it can register the
            // consumers it creates.
            factoryMBean = new RemoteConsumerFactory(getMbs());
            logger.finest("RemoteConsumerFactoryMBean created");
            // Wrapping in StandardMBean exposes exactly the RemoteConsumerFactoryMBean interface
            // as the factory's management interface.
            getMbs().registerMBean(new StandardMBean(factoryMBean,
                    RemoteConsumerFactoryMBean.class) {
            }, factoryON);
            logger.finest("RemoteConsumerFactoryMBean registered as a StandardMBean");
        } catch (Throwable tw) {
            // Failures are not rethrown; the module instead reports itself failed and disabled so
            // the framework can see it did not start.
            availabilityStatusSetAdd(AvailabilityStatusEnum.FAILED);
            setOperationalState(OperationalStateEnum.DISABLED);
            // TODO: relocalize logs
            logger.logp(Level.WARNING, LOG_CLASS, "start",
                    "caught throwable while starting the DTrace module", tw);
        }

        logger.exiting(LOG_CLASS, "start");
    }

    @Override
    protected void stop() {
        logger.entering(LOG_CLASS, "stop");

        try {
            // Both fields must be set, which holds only after start got at least as far as
            // creating the factory.
            if (null != factoryON && null != factoryMBean) {
                logger.finest("deleting all registered RemoteConsumer objects");
                // Consumers are removed before the factory itself, so no consumer MBean is left
                // behind without the factory that manages it.
                factoryMBean.deleteAllRemoteConsumers();
                getMbs().unregisterMBean(factoryON);
                logger.finest("RemoteConsumerFactoryMBean has been unregistered");
            }
        } catch (Throwable tw) {
            availabilityStatusSetAdd(AvailabilityStatusEnum.FAILED);
            setOperationalState(OperationalStateEnum.DISABLED);
            // TODO: relocalize logs
            logger.logp(Level.WARNING, LOG_CLASS, "start",
                    "caught throwable while stoping the DTrace module", tw);
        }

        logger.exiting(LOG_CLASS, "stop");
    }
}

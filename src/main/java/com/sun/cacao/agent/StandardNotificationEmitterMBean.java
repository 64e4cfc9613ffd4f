/*
 * Turns an implementation object into a standard MBean that also emits notifications, with that
 * same object acting as the emitter. Each MBeanRegistration callback runs the superclass step
 * first and then the implementation's own callback, when it has one. The implementation therefore
 * sees every registration event right after the wrapper does.
 */
package com.sun.cacao.agent;

import javax.management.MBeanRegistration;
import javax.management.MBeanServer;
import javax.management.NotCompliantMBeanException;
import javax.management.NotificationEmitter;
import javax.management.ObjectName;
import javax.management.StandardEmitterMBean;

/**
 * A standard MBean made of an implementation object and its management
 * interface, where the implementation also sends the notifications. The
 * registration callbacks are passed on to the implementation when it is an
 * MBeanRegistration, so it learns when it is unregistered.
 */
public class StandardNotificationEmitterMBean extends StandardEmitterMBean {

    /**
     * @param implementation the object implementing the management interface
     *        and NotificationEmitter
     * @param mbeanInterface the management interface
     * @throws NotCompliantMBeanException if the interface is not a compliant
     *         MBean interface or the implementation does not implement it
     */
    public StandardNotificationEmitterMBean(Object implementation,
            Class mbeanInterface) throws NotCompliantMBeanException {
        // The cast makes an implementation that is not a NotificationEmitter fail with
        // ClassCastException before the superclass checks anything.
        super(implementation, mbeanInterface,
              (NotificationEmitter) implementation);
    }

    public ObjectName preRegister(MBeanServer server, ObjectName name)
            throws Exception {
        // The implementation gets the name the superclass returned and may replace it, and its
        // answer is the name that gets registered, for example a name it fills in when none was
        // given.
        name = super.preRegister(server, name);
        if (getImplementation() instanceof MBeanRegistration) {
            name = ((MBeanRegistration) getImplementation()).preRegister(server, name);
        }
        return name;
    }

    public void postRegister(Boolean registrationDone) {
        super.postRegister(registrationDone);
        if (getImplementation() instanceof MBeanRegistration) {
            ((MBeanRegistration) getImplementation()).postRegister(registrationDone);
        }
    }

    public void preDeregister() throws Exception {
        // An exception from the superclass step stops the deregistration before the implementation
        // is asked.
        super.preDeregister();
        if (getImplementation() instanceof MBeanRegistration) {
            ((MBeanRegistration) getImplementation()).preDeregister();
        }
    }

    public void postDeregister() {
        super.postDeregister();
        if (getImplementation() instanceof MBeanRegistration) {
            ((MBeanRegistration) getImplementation()).postDeregister();
        }
    }
}

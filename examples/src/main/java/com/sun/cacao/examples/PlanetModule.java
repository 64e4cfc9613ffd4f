/*
 * Module that, between start and stop, serves the fixed set of virtual Planet MBeans in its own
 * domain. start builds a dispatcher for the module's domain and a PlanetInterceptor on it, then
 * unlocks them dispatcher first. stop locks them in the reverse order and drops both.
 */
package com.sun.cacao.examples;

import com.sun.cacao.DeploymentDescriptor;
import com.sun.cacao.Module;
import com.sun.cacao.ObjectNameFactory;
import com.sun.cacao.agent.VirtualMBeanDomainDispatcher;

/**
 * Example module: while it runs, the domain com.sun.cacao.examples holds
 * the virtual Planet MBeans of a PlanetInterceptor.
 */
public class PlanetModule extends Module {

    private VirtualMBeanDomainDispatcher dispatcher;
    private PlanetInterceptor interceptor;

    public PlanetModule(DeploymentDescriptor descriptor) {
        super(descriptor);
    }

    /**
     * Unlocking the dispatcher puts it in the MBean server; unlocking the
     * interceptor puts it in the dispatcher.
     */
    protected void start() {
        // Names are built for the module's own domain, so the planets appear under it.
        dispatcher = new VirtualMBeanDomainDispatcher(getMbs(),
            new ObjectNameFactory(getDomainName()));
        interceptor = new PlanetInterceptor(dispatcher);
        try {
            // The dispatcher is unlocked first so that it is in the MBean server before the
            // interceptor is put into it.
            dispatcher.unlock();
            interceptor.unlock();
        } catch (Exception e) {
            // Only the message is carried over into the RuntimeException.
            throw new RuntimeException(e.getMessage());
        }
    }

    protected void stop() {
        try {
            // If either lock throws, both fields keep their values.
            interceptor.lock();
            dispatcher.lock();
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage());
        }
        interceptor = null;
        dispatcher = null;
    }
}

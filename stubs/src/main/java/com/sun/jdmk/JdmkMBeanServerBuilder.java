/*
 * Stand-in for the com.sun.jdmk MBeanServer builder, written for this project.
 */
package com.sun.jdmk;

import javax.management.MBeanServer;
import javax.management.MBeanServerBuilder;
import javax.management.MBeanServerDelegate;

/**
 * Builds {@link JdmkMBeanServer}s. Named by the system property
 * <code>javax.management.builder.initial</code>, it makes MBeanServerFactory
 * (and so the platform MBeanServer) create interceptable servers.
 */
public class JdmkMBeanServerBuilder extends MBeanServerBuilder {

    public MBeanServer newMBeanServer(String defaultDomain, MBeanServer outer,
                                      MBeanServerDelegate delegate) {
        return new JdmkMBeanServerImpl(defaultDomain, outer, delegate);
    }
}

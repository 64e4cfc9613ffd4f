/*
 * Stand-in for the com.sun.jdmk interceptable MBeanServer interface, written for this project.
 */
package com.sun.jdmk;

import com.sun.jdmk.interceptor.MBeanServerInterceptor;

import javax.management.MBeanServer;
import javax.management.MBeanServerDelegate;

/**
 * An MBeanServer that sends every call through a replaceable interceptor.
 */
public interface JdmkMBeanServer extends MBeanServer {

    /**
     * The interceptor every call goes through: the last one set, or the
     * default one that reaches the MBeans.
     */
    public MBeanServerInterceptor getMBeanServerInterceptor();

    /**
     * Replace the interceptor.
     *
     * @exception IllegalArgumentException if <code>interceptor</code> is null.
     */
    public void setMBeanServerInterceptor(MBeanServerInterceptor interceptor)
        throws IllegalArgumentException;

    /**
     * The delegate that sends this server's MBeanServerNotifications.
     */
    public MBeanServerDelegate getMBeanServerDelegate();
}

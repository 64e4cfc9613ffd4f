package com.sun.cacao.agent;

import java.util.Collection;

import javax.management.ObjectName;

/**
 * Serves the MBeans of one domain for the DispatchInterceptor.
 *
 * @see DispatchInterceptor
 */
public interface DomainDispatcher {

    /**
     * @return the domain this dispatcher serves
     */
    public String getDomain();

    /**
     * Returns the interceptors serving an object name or pattern.
     *
     * @param name the object name or pattern, or null for all
     * @return a collection of MBeanServerInterceptor
     */
    public Collection getInterceptors(ObjectName name);
}

package com.sun.cacao.agent;

import java.util.Map;

import javax.management.QueryExp;

/**
 * Management interface of a virtual MBean interceptor, registered under the
 * name of the MBean interface it serves.
 *
 * @see VirtualMBeanClient
 */
public interface VirtualMBeanInterceptorMBean {

    /**
     * @return the instance names of the virtual MBeans
     */
    public String[] getInstances();

    /**
     * Returns the attributes of the virtual MBeans matching a query.
     *
     * @param attributes the names of the attributes to return, or null for
     *        all of them
     * @param query the query the MBeans must match, or null for all
     * @return a map of instance name to a map of attribute name to value
     */
    public Map obtainBulkAttributes(String[] attributes, QueryExp query);
}

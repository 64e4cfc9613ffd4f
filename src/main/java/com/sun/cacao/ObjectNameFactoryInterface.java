package com.sun.cacao;

import javax.management.ObjectName;

/**
 * Builds and reads the object names of a domain.
 *
 * @see ObjectNameFactory
 */
public interface ObjectNameFactoryInterface {

    /**
     * Gets an element object name.
     *
     * @param mbeanInterface the MBean interface
     * @param instanceName instance name, may be null
     */
    public ObjectName getObjectName(Class mbeanInterface, String instanceName)
        throws IllegalArgumentException;

    /**
     * Gets a pattern matching every object name of an MBean interface.
     *
     * @param mbeanInterface the MBean interface
     */
    public ObjectName getObjectNamePattern(Class mbeanInterface)
        throws IllegalArgumentException;

    /**
     * Returns the value of the instance key of an object name.
     *
     * @param name the object name
     */
    public String getInstanceName(ObjectName name);

    /**
     * Returns the value of the type key of an object name.
     *
     * @param name the object name
     */
    public String getTypeName(ObjectName name);

    /**
     * Returns the type name for an MBean interface.
     *
     * @param mbeanInterface the MBean interface
     */
    public String getTypeName(Class mbeanInterface);

    /**
     * @return the domain of the names
     */
    public String getDomain();
}

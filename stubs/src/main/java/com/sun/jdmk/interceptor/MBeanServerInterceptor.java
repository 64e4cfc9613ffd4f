/*
 * Stand-in for the com.sun.jdmk MBeanServer interceptor interface, written for this project.
 */
package com.sun.jdmk.interceptor;

import java.util.Set;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.IntrospectionException;
import javax.management.InvalidAttributeValueException;
import javax.management.ListenerNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanRegistrationException;
import javax.management.NotCompliantMBeanException;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.management.QueryExp;
import javax.management.ReflectionException;

/**
 * One link of the chain an interceptable MBeanServer sends each call through.
 * The methods are those of MBeanServer that an interceptor handles.
 */
public interface MBeanServerInterceptor {

    public void addNotificationListener(ObjectName name,
            NotificationListener listener, NotificationFilter filter,
            Object handback)
        throws InstanceNotFoundException;

    public void addNotificationListener(ObjectName name, ObjectName listener,
            NotificationFilter filter, Object handback)
        throws InstanceNotFoundException;

    public ObjectInstance createMBean(String className, ObjectName name,
            Object[] params, String[] signature)
        throws ReflectionException, InstanceAlreadyExistsException,
               MBeanRegistrationException, MBeanException,
               NotCompliantMBeanException;

    public ObjectInstance createMBean(String className, ObjectName name,
            ObjectName loaderName, Object[] params, String[] signature)
        throws ReflectionException, InstanceAlreadyExistsException,
               MBeanRegistrationException, MBeanException,
               NotCompliantMBeanException, InstanceNotFoundException;

    public Object getAttribute(ObjectName name, String attribute)
        throws MBeanException, AttributeNotFoundException,
               InstanceNotFoundException, ReflectionException;

    public AttributeList getAttributes(ObjectName name, String[] attributes)
        throws InstanceNotFoundException, ReflectionException;

    public ClassLoader getClassLoader(ObjectName loaderName)
        throws InstanceNotFoundException;

    public ClassLoader getClassLoaderFor(ObjectName mbeanName)
        throws InstanceNotFoundException;

    public String getDefaultDomain();

    public String[] getDomains();

    public Integer getMBeanCount();

    public MBeanInfo getMBeanInfo(ObjectName name)
        throws InstanceNotFoundException, IntrospectionException,
               ReflectionException;

    public ObjectInstance getObjectInstance(ObjectName name)
        throws InstanceNotFoundException;

    public Object invoke(ObjectName name, String operationName,
            Object[] params, String[] signature)
        throws InstanceNotFoundException, MBeanException, ReflectionException;

    public boolean isInstanceOf(ObjectName name, String className)
        throws InstanceNotFoundException;

    public boolean isRegistered(ObjectName name);

    public Set queryMBeans(ObjectName name, QueryExp query);

    public Set queryNames(ObjectName name, QueryExp query);

    public ObjectInstance registerMBean(Object object, ObjectName name)
        throws InstanceAlreadyExistsException, MBeanRegistrationException,
               NotCompliantMBeanException;

    public void removeNotificationListener(ObjectName name,
            NotificationListener listener, NotificationFilter filter,
            Object handback)
        throws InstanceNotFoundException, ListenerNotFoundException;

    public void removeNotificationListener(ObjectName name,
            ObjectName listener, NotificationFilter filter, Object handback)
        throws InstanceNotFoundException, ListenerNotFoundException;

    public void removeNotificationListener(ObjectName name,
            NotificationListener listener)
        throws InstanceNotFoundException, ListenerNotFoundException;

    public void removeNotificationListener(ObjectName name,
            ObjectName listener)
        throws InstanceNotFoundException, ListenerNotFoundException;

    public void setAttribute(ObjectName name, Attribute attribute)
        throws InstanceNotFoundException, AttributeNotFoundException,
               InvalidAttributeValueException, MBeanException,
               ReflectionException;

    public AttributeList setAttributes(ObjectName name,
            AttributeList attributes)
        throws InstanceNotFoundException, ReflectionException;

    public void unregisterMBean(ObjectName name)
        throws InstanceNotFoundException, MBeanRegistrationException;
}

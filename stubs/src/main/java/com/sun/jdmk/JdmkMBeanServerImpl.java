/*
 * Stand-in for the com.sun.jdmk interceptable MBeanServer, written for this project.
 */
package com.sun.jdmk;

import com.sun.jdmk.interceptor.MBeanServerInterceptor;

import java.io.ObjectInputStream;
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
import javax.management.MBeanServer;
import javax.management.MBeanServerBuilder;
import javax.management.MBeanServerDelegate;
import javax.management.NotCompliantMBeanException;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.management.OperationsException;
import javax.management.QueryExp;
import javax.management.ReflectionException;
import javax.management.loading.ClassLoaderRepository;

/**
 * A {@link JdmkMBeanServer} whose MBeans live in the JDK's own MBeanServer.
 * Each MBeanServer call goes to the current interceptor; the default
 * interceptor hands it to the JDK server. Unchecked exceptions of the
 * interceptor pass through unchanged. instantiate, deserialize and
 * getClassLoaderRepository are not intercepted.
 */
public class JdmkMBeanServerImpl implements JdmkMBeanServer {

    private final MBeanServer jdkServer;
    private final MBeanServerDelegate delegate;
    private volatile MBeanServerInterceptor interceptor;

    /**
     * @param outer the server MBeans see in preRegister and that queries are
     *        bound to; null means this one.
     */
    public JdmkMBeanServerImpl(String defaultDomain, MBeanServer outer,
                               MBeanServerDelegate delegate) {
        this.delegate = delegate;
        this.jdkServer = new MBeanServerBuilder().newMBeanServer(defaultDomain,
                (outer == null) ? this : outer, delegate);
        this.interceptor = new DefaultInterceptor(jdkServer);
    }

    public MBeanServerInterceptor getMBeanServerInterceptor() {
        return interceptor;
    }

    public void setMBeanServerInterceptor(MBeanServerInterceptor interceptor)
        throws IllegalArgumentException {
        if (interceptor == null) {
            throw new IllegalArgumentException("interceptor is null");
        }
        this.interceptor = interceptor;
    }

    public MBeanServerDelegate getMBeanServerDelegate() {
        return delegate;
    }

    // ---- routed through the interceptor ----

    public ObjectInstance createMBean(String className, ObjectName name)
        throws ReflectionException, InstanceAlreadyExistsException,
               MBeanRegistrationException, MBeanException,
               NotCompliantMBeanException {
        return interceptor.createMBean(className, name, (Object[]) null,
                (String[]) null);
    }

    public ObjectInstance createMBean(String className, ObjectName name,
                                      ObjectName loaderName)
        throws ReflectionException, InstanceAlreadyExistsException,
               MBeanRegistrationException, MBeanException,
               NotCompliantMBeanException, InstanceNotFoundException {
        return interceptor.createMBean(className, name, loaderName,
                (Object[]) null, (String[]) null);
    }

    public ObjectInstance createMBean(String className, ObjectName name,
                                      Object[] params, String[] signature)
        throws ReflectionException, InstanceAlreadyExistsException,
               MBeanRegistrationException, MBeanException,
               NotCompliantMBeanException {
        return interceptor.createMBean(className, name, params, signature);
    }

    public ObjectInstance createMBean(String className, ObjectName name,
                                      ObjectName loaderName, Object[] params,
                                      String[] signature)
        throws ReflectionException, InstanceAlreadyExistsException,
               MBeanRegistrationException, MBeanException,
               NotCompliantMBeanException, InstanceNotFoundException {
        return interceptor.createMBean(className, name, loaderName, params,
                signature);
    }

    public ObjectInstance registerMBean(Object object, ObjectName name)
        throws InstanceAlreadyExistsException, MBeanRegistrationException,
               NotCompliantMBeanException {
        return interceptor.registerMBean(object, name);
    }

    public void unregisterMBean(ObjectName name)
        throws InstanceNotFoundException, MBeanRegistrationException {
        interceptor.unregisterMBean(name);
    }

    public ObjectInstance getObjectInstance(ObjectName name)
        throws InstanceNotFoundException {
        return interceptor.getObjectInstance(name);
    }

    public Set queryMBeans(ObjectName name, QueryExp query) {
        return interceptor.queryMBeans(name, query);
    }

    public Set queryNames(ObjectName name, QueryExp query) {
        return interceptor.queryNames(name, query);
    }

    public boolean isRegistered(ObjectName name) {
        return interceptor.isRegistered(name);
    }

    public Integer getMBeanCount() {
        return interceptor.getMBeanCount();
    }

    public Object getAttribute(ObjectName name, String attribute)
        throws MBeanException, AttributeNotFoundException,
               InstanceNotFoundException, ReflectionException {
        return interceptor.getAttribute(name, attribute);
    }

    public AttributeList getAttributes(ObjectName name, String[] attributes)
        throws InstanceNotFoundException, ReflectionException {
        return interceptor.getAttributes(name, attributes);
    }

    public void setAttribute(ObjectName name, Attribute attribute)
        throws InstanceNotFoundException, AttributeNotFoundException,
               InvalidAttributeValueException, MBeanException,
               ReflectionException {
        interceptor.setAttribute(name, attribute);
    }

    public AttributeList setAttributes(ObjectName name,
                                       AttributeList attributes)
        throws InstanceNotFoundException, ReflectionException {
        return interceptor.setAttributes(name, attributes);
    }

    public Object invoke(ObjectName name, String operationName,
                         Object[] params, String[] signature)
        throws InstanceNotFoundException, MBeanException, ReflectionException {
        return interceptor.invoke(name, operationName, params, signature);
    }

    public String getDefaultDomain() {
        return interceptor.getDefaultDomain();
    }

    public String[] getDomains() {
        return interceptor.getDomains();
    }

    public void addNotificationListener(ObjectName name,
            NotificationListener listener, NotificationFilter filter,
            Object handback)
        throws InstanceNotFoundException {
        interceptor.addNotificationListener(name, listener, filter, handback);
    }

    public void addNotificationListener(ObjectName name, ObjectName listener,
            NotificationFilter filter, Object handback)
        throws InstanceNotFoundException {
        interceptor.addNotificationListener(name, listener, filter, handback);
    }

    public void removeNotificationListener(ObjectName name,
            ObjectName listener)
        throws InstanceNotFoundException, ListenerNotFoundException {
        interceptor.removeNotificationListener(name, listener);
    }

    public void removeNotificationListener(ObjectName name,
            ObjectName listener, NotificationFilter filter, Object handback)
        throws InstanceNotFoundException, ListenerNotFoundException {
        interceptor.removeNotificationListener(name, listener, filter,
                handback);
    }

    public void removeNotificationListener(ObjectName name,
            NotificationListener listener)
        throws InstanceNotFoundException, ListenerNotFoundException {
        interceptor.removeNotificationListener(name, listener);
    }

    public void removeNotificationListener(ObjectName name,
            NotificationListener listener, NotificationFilter filter,
            Object handback)
        throws InstanceNotFoundException, ListenerNotFoundException {
        interceptor.removeNotificationListener(name, listener, filter,
                handback);
    }

    public MBeanInfo getMBeanInfo(ObjectName name)
        throws InstanceNotFoundException, IntrospectionException,
               ReflectionException {
        return interceptor.getMBeanInfo(name);
    }

    public boolean isInstanceOf(ObjectName name, String className)
        throws InstanceNotFoundException {
        return interceptor.isInstanceOf(name, className);
    }

    public ClassLoader getClassLoaderFor(ObjectName mbeanName)
        throws InstanceNotFoundException {
        return interceptor.getClassLoaderFor(mbeanName);
    }

    public ClassLoader getClassLoader(ObjectName loaderName)
        throws InstanceNotFoundException {
        return interceptor.getClassLoader(loaderName);
    }

    // ---- not intercepted ----

    public Object instantiate(String className)
        throws ReflectionException, MBeanException {
        return jdkServer.instantiate(className);
    }

    public Object instantiate(String className, ObjectName loaderName)
        throws ReflectionException, MBeanException, InstanceNotFoundException {
        return jdkServer.instantiate(className, loaderName);
    }

    public Object instantiate(String className, Object[] params,
                              String[] signature)
        throws ReflectionException, MBeanException {
        return jdkServer.instantiate(className, params, signature);
    }

    public Object instantiate(String className, ObjectName loaderName,
                              Object[] params, String[] signature)
        throws ReflectionException, MBeanException, InstanceNotFoundException {
        return jdkServer.instantiate(className, loaderName, params, signature);
    }

    public ObjectInputStream deserialize(ObjectName name, byte[] data)
        throws InstanceNotFoundException, OperationsException {
        return jdkServer.deserialize(name, data);
    }

    public ObjectInputStream deserialize(String className, byte[] data)
        throws OperationsException, ReflectionException {
        return jdkServer.deserialize(className, data);
    }

    public ObjectInputStream deserialize(String className,
                                         ObjectName loaderName, byte[] data)
        throws InstanceNotFoundException, OperationsException,
               ReflectionException {
        return jdkServer.deserialize(className, loaderName, data);
    }

    public ClassLoaderRepository getClassLoaderRepository() {
        return jdkServer.getClassLoaderRepository();
    }

    /**
     * The interceptor at the end of the chain: hands each call to the JDK
     * server that holds the MBeans.
     */
    private static class DefaultInterceptor implements MBeanServerInterceptor {

        private final MBeanServer mbs;

        DefaultInterceptor(MBeanServer mbs) {
            this.mbs = mbs;
        }

        public void addNotificationListener(ObjectName name,
                NotificationListener listener, NotificationFilter filter,
                Object handback)
            throws InstanceNotFoundException {
            mbs.addNotificationListener(name, listener, filter, handback);
        }

        public void addNotificationListener(ObjectName name,
                ObjectName listener, NotificationFilter filter,
                Object handback)
            throws InstanceNotFoundException {
            mbs.addNotificationListener(name, listener, filter, handback);
        }

        public ObjectInstance createMBean(String className, ObjectName name,
                Object[] params, String[] signature)
            throws ReflectionException, InstanceAlreadyExistsException,
                   MBeanRegistrationException, MBeanException,
                   NotCompliantMBeanException {
            return mbs.createMBean(className, name, params, signature);
        }

        public ObjectInstance createMBean(String className, ObjectName name,
                ObjectName loaderName, Object[] params, String[] signature)
            throws ReflectionException, InstanceAlreadyExistsException,
                   MBeanRegistrationException, MBeanException,
                   NotCompliantMBeanException, InstanceNotFoundException {
            return mbs.createMBean(className, name, loaderName, params,
                    signature);
        }

        public Object getAttribute(ObjectName name, String attribute)
            throws MBeanException, AttributeNotFoundException,
                   InstanceNotFoundException, ReflectionException {
            return mbs.getAttribute(name, attribute);
        }

        public AttributeList getAttributes(ObjectName name,
                                           String[] attributes)
            throws InstanceNotFoundException, ReflectionException {
            return mbs.getAttributes(name, attributes);
        }

        public ClassLoader getClassLoader(ObjectName loaderName)
            throws InstanceNotFoundException {
            return mbs.getClassLoader(loaderName);
        }

        public ClassLoader getClassLoaderFor(ObjectName mbeanName)
            throws InstanceNotFoundException {
            return mbs.getClassLoaderFor(mbeanName);
        }

        public String getDefaultDomain() {
            return mbs.getDefaultDomain();
        }

        public String[] getDomains() {
            return mbs.getDomains();
        }

        public Integer getMBeanCount() {
            return mbs.getMBeanCount();
        }

        public MBeanInfo getMBeanInfo(ObjectName name)
            throws InstanceNotFoundException, IntrospectionException,
                   ReflectionException {
            return mbs.getMBeanInfo(name);
        }

        public ObjectInstance getObjectInstance(ObjectName name)
            throws InstanceNotFoundException {
            return mbs.getObjectInstance(name);
        }

        public Object invoke(ObjectName name, String operationName,
                Object[] params, String[] signature)
            throws InstanceNotFoundException, MBeanException,
                   ReflectionException {
            return mbs.invoke(name, operationName, params, signature);
        }

        public boolean isInstanceOf(ObjectName name, String className)
            throws InstanceNotFoundException {
            return mbs.isInstanceOf(name, className);
        }

        public boolean isRegistered(ObjectName name) {
            return mbs.isRegistered(name);
        }

        public Set queryMBeans(ObjectName name, QueryExp query) {
            return mbs.queryMBeans(name, query);
        }

        public Set queryNames(ObjectName name, QueryExp query) {
            return mbs.queryNames(name, query);
        }

        public ObjectInstance registerMBean(Object object, ObjectName name)
            throws InstanceAlreadyExistsException, MBeanRegistrationException,
                   NotCompliantMBeanException {
            return mbs.registerMBean(object, name);
        }

        public void removeNotificationListener(ObjectName name,
                NotificationListener listener, NotificationFilter filter,
                Object handback)
            throws InstanceNotFoundException, ListenerNotFoundException {
            mbs.removeNotificationListener(name, listener, filter, handback);
        }

        public void removeNotificationListener(ObjectName name,
                ObjectName listener, NotificationFilter filter,
                Object handback)
            throws InstanceNotFoundException, ListenerNotFoundException {
            mbs.removeNotificationListener(name, listener, filter, handback);
        }

        public void removeNotificationListener(ObjectName name,
                NotificationListener listener)
            throws InstanceNotFoundException, ListenerNotFoundException {
            mbs.removeNotificationListener(name, listener);
        }

        public void removeNotificationListener(ObjectName name,
                ObjectName listener)
            throws InstanceNotFoundException, ListenerNotFoundException {
            mbs.removeNotificationListener(name, listener);
        }

        public void setAttribute(ObjectName name, Attribute attribute)
            throws InstanceNotFoundException, AttributeNotFoundException,
                   InvalidAttributeValueException, MBeanException,
                   ReflectionException {
            mbs.setAttribute(name, attribute);
        }

        public AttributeList setAttributes(ObjectName name,
                                           AttributeList attributes)
            throws InstanceNotFoundException, ReflectionException {
            return mbs.setAttributes(name, attributes);
        }

        public void unregisterMBean(ObjectName name)
            throws InstanceNotFoundException, MBeanRegistrationException {
            mbs.unregisterMBean(name);
        }
    }
}

/*
 * Implements the full MBeanServer interface by counting each call and then delegating it to a
 * wrapped MBeanServer. Every delegating method goes through next(), which increments the shared
 * InstrumStats counter and returns the wrapped server, so each request counts exactly once whether
 * the delegate then succeeds or throws. The counter is read back through getNumberOfOperations,
 * which does not pass through next() and so never counts itself. The constructor sets the wrapped
 * server through setMBeanServer, and the connector server may replace it later, subject to the
 * same check.
 */
package com.sun.cacao.common.instrum;

import com.sun.cacao.common.instrum.impl.InstrumStats;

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
import javax.management.NotCompliantMBeanException;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.management.QueryExp;
import javax.management.ReflectionException;
import javax.management.loading.ClassLoaderRepository;
import javax.management.remote.MBeanServerForwarder;

/**
 * Forwarder put at the head of a connector's MBeanServer chain: it counts the requests the
 * connector receives and hands each one on to the next MBeanServer.
 */
public class InstrumDefaultForwarder
    implements MBeanServerForwarder, InstrumDefaultForwarderMBean {

    /**
     * The next MBeanServer in the chain. Once set it is never null and never this forwarder,
     * because setMBeanServer rejects both.
     */
    private MBeanServer mbs;
    /**
     * One counter per forwarder instance, updated from whatever threads the connector uses;
     * InstrumStats synchronizes each update.
     */
    private InstrumStats stats = new InstrumStats();

    public InstrumDefaultForwarder(MBeanServer mbs) {
        // Going through setMBeanServer gives the constructor the same null and self checks as a
        // later replacement.
        setMBeanServer(mbs);
    }

    public MBeanServer getMBeanServer() {
        return mbs;
    }

    /**
     * The connector server sets its current MBeanServer again when the forwarder is installed.
     */
    public void setMBeanServer(MBeanServer mbs) {
        // If the forwarder itself were accepted, next() would return this object and every call
        // would recurse into itself, so that case is refused along with null.
        if (mbs == null || mbs == this) {
            throw new IllegalArgumentException("invalid MBeanServer " + mbs);
        }
        this.mbs = mbs;
    }

    public long getNumberOfOperations() {
        // The running total since construction; it only grows.
        return stats.getNumberOfOperations();
    }

    private MBeanServer next() {
        // The increment happens before the caller uses the returned server, so a request that
        // later throws has already been counted.
        stats.incrNumberOfOperations();
        return mbs;
    }

    public ObjectInstance createMBean(String className, ObjectName name)
        throws ReflectionException, InstanceAlreadyExistsException, MBeanRegistrationException,
               MBeanException, NotCompliantMBeanException {
        // Each createMBean overload counts one operation and passes its arguments and checked
        // exceptions through unchanged.
        return next().createMBean(className, name);
    }

    public ObjectInstance createMBean(String className, ObjectName name, ObjectName loaderName)
        throws ReflectionException, InstanceAlreadyExistsException, MBeanRegistrationException,
               MBeanException, NotCompliantMBeanException, InstanceNotFoundException {
        return next().createMBean(className, name, loaderName);
    }

    public ObjectInstance createMBean(String className, ObjectName name, Object[] params,
                                      String[] signature)
        throws ReflectionException, InstanceAlreadyExistsException, MBeanRegistrationException,
               MBeanException, NotCompliantMBeanException {
        return next().createMBean(className, name, params, signature);
    }

    public ObjectInstance createMBean(String className, ObjectName name, ObjectName loaderName,
                                      Object[] params, String[] signature)
        throws ReflectionException, InstanceAlreadyExistsException, MBeanRegistrationException,
               MBeanException, NotCompliantMBeanException, InstanceNotFoundException {
        return next().createMBean(className, name, loaderName, params, signature);
    }

    public ObjectInstance registerMBean(Object object, ObjectName name)
        throws InstanceAlreadyExistsException, MBeanRegistrationException,
               NotCompliantMBeanException {
        // Registration and unregistration are counted like any other request; the forwarder keeps
        // no record of which MBeans exist.
        return next().registerMBean(object, name);
    }

    public void unregisterMBean(ObjectName name)
        throws InstanceNotFoundException, MBeanRegistrationException {
        next().unregisterMBean(name);
    }

    public ObjectInstance getObjectInstance(ObjectName name) throws InstanceNotFoundException {
        // A lookup that fails with InstanceNotFoundException still adds one to the count.
        return next().getObjectInstance(name);
    }

    public Set queryMBeans(ObjectName name, QueryExp query) {
        // A query counts as one operation however many MBeans it matches.
        return next().queryMBeans(name, query);
    }

    public Set queryNames(ObjectName name, QueryExp query) {
        return next().queryNames(name, query);
    }

    public boolean isRegistered(ObjectName name) {
        return next().isRegistered(name);
    }

    public Integer getMBeanCount() {
        // Even this read-only count is a counted request.
        return next().getMBeanCount();
    }

    public Object getAttribute(ObjectName name, String attribute)
        throws MBeanException, AttributeNotFoundException, InstanceNotFoundException,
               ReflectionException {
        return next().getAttribute(name, attribute);
    }

    public AttributeList getAttributes(ObjectName name, String[] attributes)
        throws InstanceNotFoundException, ReflectionException {
        // Reading several attributes in one call counts once, not once per name; for example, a
        // request for three attributes adds 1.
        return next().getAttributes(name, attributes);
    }

    public void setAttribute(ObjectName name, Attribute attribute)
        throws InstanceNotFoundException, AttributeNotFoundException,
               InvalidAttributeValueException, MBeanException, ReflectionException {
        next().setAttribute(name, attribute);
    }

    public AttributeList setAttributes(ObjectName name, AttributeList attributes)
        throws InstanceNotFoundException, ReflectionException {
        // Setting an AttributeList likewise adds 1 however many attributes it holds.
        return next().setAttributes(name, attributes);
    }

    public Object invoke(ObjectName name, String operationName, Object[] params, String[] signature)
        throws InstanceNotFoundException, MBeanException, ReflectionException {
        // Invocations are counted before the target MBean runs, so a long operation is already in
        // the total while it is still running.
        return next().invoke(name, operationName, params, signature);
    }

    public String getDefaultDomain() {
        // Domain queries are counted too, so the total covers every call the connector makes, not
        // only calls that touch an MBean.
        return next().getDefaultDomain();
    }

    public String[] getDomains() {
        return next().getDomains();
    }

    public void addNotificationListener(ObjectName name, NotificationListener listener,
                                        NotificationFilter filter, Object handback)
        throws InstanceNotFoundException {
        // Listener registration and each removeNotificationListener overload count one request
        // each, and the listener objects are handed on untouched.
        next().addNotificationListener(name, listener, filter, handback);
    }

    public void addNotificationListener(ObjectName name, ObjectName listener,
                                        NotificationFilter filter, Object handback)
        throws InstanceNotFoundException {
        next().addNotificationListener(name, listener, filter, handback);
    }

    public void removeNotificationListener(ObjectName name, ObjectName listener)
        throws InstanceNotFoundException, ListenerNotFoundException {
        next().removeNotificationListener(name, listener);
    }

    public void removeNotificationListener(ObjectName name, ObjectName listener,
                                           NotificationFilter filter, Object handback)
        throws InstanceNotFoundException, ListenerNotFoundException {
        next().removeNotificationListener(name, listener, filter, handback);
    }

    public void removeNotificationListener(ObjectName name, NotificationListener listener)
        throws InstanceNotFoundException, ListenerNotFoundException {
        next().removeNotificationListener(name, listener);
    }

    public void removeNotificationListener(ObjectName name, NotificationListener listener,
                                           NotificationFilter filter, Object handback)
        throws InstanceNotFoundException, ListenerNotFoundException {
        next().removeNotificationListener(name, listener, filter, handback);
    }

    public MBeanInfo getMBeanInfo(ObjectName name)
        throws InstanceNotFoundException, IntrospectionException, ReflectionException {
        // Metadata reads add to the count separately from any attribute reads or invocations that
        // follow them.
        return next().getMBeanInfo(name);
    }

    public boolean isInstanceOf(ObjectName name, String className)
        throws InstanceNotFoundException {
        return next().isInstanceOf(name, className);
    }

    public Object instantiate(String className) throws ReflectionException, MBeanException {
        // instantiate creates an object without registering it, and it is still counted.
        return next().instantiate(className);
    }

    public Object instantiate(String className, ObjectName loaderName)
        throws ReflectionException, MBeanException, InstanceNotFoundException {
        return next().instantiate(className, loaderName);
    }

    public Object instantiate(String className, Object[] params, String[] signature)
        throws ReflectionException, MBeanException {
        return next().instantiate(className, params, signature);
    }

    public Object instantiate(String className, ObjectName loaderName, Object[] params,
                              String[] signature)
        throws ReflectionException, MBeanException, InstanceNotFoundException {
        return next().instantiate(className, loaderName, params, signature);
    }

    public ClassLoader getClassLoaderFor(ObjectName mbeanName) throws InstanceNotFoundException {
        return next().getClassLoaderFor(mbeanName);
    }

    public ClassLoader getClassLoader(ObjectName loaderName) throws InstanceNotFoundException {
        return next().getClassLoader(loaderName);
    }

    public ClassLoaderRepository getClassLoaderRepository() {
        // Class loader lookups are counted the same way as every other call.
        return next().getClassLoaderRepository();
    }
}

package com.sun.cacao.agent;

import com.sun.cacao.agent.auth.AccessControlActionEnum;
import com.sun.cacao.agent.auth.AccessControlDispatcher;
import com.sun.jdmk.interceptor.MBeanServerInterceptor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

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

/**
 * MBeanServer interceptor that forwards each call, after an access check,
 * to the interceptor chosen by the domain dispatchers registered per domain,
 * or to the default interceptor.
 */
public class DispatchInterceptor implements com.sun.jdmk.interceptor.MBeanServerInterceptor {

    private static Logger logger = Logger.getLogger( "com.sun.cacao.agent" );
    private static final String logTag = "DispatchInterceptor" ;    

    private MBeanServer mbs;
    /**
     * This is static, so every instance shares one default interceptor. Each constructor call
     * replaces it for all instances and for the static internal helpers.
     */
    private static MBeanServerInterceptor defaultInterceptor;

    /**
     * Keyed by domain string, with at most one dispatcher per domain, and shared by all instances.
     * Readers and writers lock on the map itself.
     */
    private static Map domainDispatchers = new HashMap();
        
    // return the interceptor that should be used for this objectName
    private static MBeanServerInterceptor getInterceptor(ObjectName objectName)
        throws IllegalArgumentException {
        Set interceptors = getInterceptors(objectName);

        // With a null or pattern name the set also holds the default. So if any dispatcher returns
        // an interceptor, there are two entries and this throws. Single-MBean calls therefore
        // resolve only for plain names, or for patterns no dispatcher claims.
        switch (interceptors.size()) {
        case 0:
            return defaultInterceptor;
            
        case 1:
            return (MBeanServerInterceptor) 
                (interceptors.iterator().next());

        default:
            logger.log(Level.WARNING, 
                       "getMBeanInterceptor found multiple interceptors for " + 
                       objectName);
            // The exception is unchecked, so it escapes every forwarding method, including
            // isRegistered, without being declared.
            throw new IllegalArgumentException("found multiple interceptors");
        }
    }


    private Collection debugCollection(Collection c) {
        // Returns c unchanged in every case; the loop only logs, and only at FINEST.
        if ( ( ! logger.isLoggable( Level.FINEST ) ) || ( c == null ) ) {
            return c ;
        }
        for (Iterator i = c.iterator();i.hasNext();) {
            Object o = i.next();
            if ( o instanceof VirtualMBeanInterceptor ) {
                VirtualMBeanInterceptor interceptor = (VirtualMBeanInterceptor)o;
                logger.finest("virtual MBean interceptor for " +
                              interceptor.getMBeanClassName());
            } else {
                logger.finest(o.getClass().getName() + " " + o.toString());
            }
        }
        return c ;
    }

    
    // return all the interceptors that could contain 
    // MBeans that match the objectName
    // this will use the domain field as hint
    private static Set getInterceptors( ObjectName objectName) {
        // This is a set, so an interceptor returned by several dispatchers, or one that is also
        // the default, counts once.
        Set result = new HashSet();
        
        // A null name, or a pattern in the domain part, may match any domain. So every dispatcher
        // is asked and the default is always added.
        synchronized (domainDispatchers) {
            if (objectName == null || objectName.isDomainPattern()) {
                for (java.util.Iterator i = domainDispatchers.values().iterator();
                     i.hasNext();) {
                    DomainDispatcher dd = (DomainDispatcher) i.next();
                    result.addAll( dd.getInterceptors( objectName ) ) ;
                }
                result.add(defaultInterceptor);
            } else {
                String domain = objectName.getDomain();
                // A plain domain consults only its own dispatcher; dispatchers for other domains are
                // never asked.
                if ( domainDispatchers.containsKey( domain ) ) {
                    DomainDispatcher dd = 
                        (DomainDispatcher)( domainDispatchers.get( domain ) ) ;
                    result.addAll( dd.getInterceptors( objectName ) ) ;
                }

                // A pattern in the key part may also match MBeans held by the default, so the default
                // is added. A plain name the dispatcher does not claim falls back to the default
                // alone. If the dispatcher for "app" returns X for both names, "app:type=x" gives {X},
                // while "app:*" gives {X, default}.
                if ( (objectName.isPattern()) || (result.size() == 0) ) {
                    result.add(defaultInterceptor);
                }
            }
        }
        return result;
    }

    public DomainDispatcher addDomainDispatcher(DomainDispatcher dd) {
        synchronized (domainDispatchers) {
            dd.getDomain();
            if (logger.isLoggable(Level.FINE)) {
            logger.fine("adding domainDispatcher " +
                        dd.getDomain());           
            }
            // Replaces any dispatcher already set for the same domain, and returns it, or null if
            // there was none.
            return (DomainDispatcher)
                (domainDispatchers.put(dd.getDomain(), dd));
        }
    }

    public DomainDispatcher removeDomainDispatcher(DomainDispatcher dd) {
        synchronized (domainDispatchers) {
            if (logger.isLoggable(Level.FINE)) {
                logger.fine("removing domainDispatcher " +
                            dd.getDomain());           
            }
            // Removes by domain, so whichever dispatcher holds dd's domain is removed, even a
            // different instance. Returns it, or null.
            return (DomainDispatcher)
                (domainDispatchers.remove(dd.getDomain()));
        }
    }

    public DispatchInterceptor(MBeanServer mbs,
                        MBeanServerInterceptor defaultInterceptor) {
        super();
        // The server is kept only to bind query expressions to it.
        this.mbs = mbs;
        this.defaultInterceptor = defaultInterceptor;
        if (defaultInterceptor == null || mbs == null) {
            throw new IllegalArgumentException(
                          "cannot have null arguments");
        }
    }


    /**
     * Each single-MBean method checks existence first, then permission, then forwards. So a name
     * that is not registered yields InstanceNotFoundException even for a caller without
     * permission.
     */
    public final void addNotificationListener(ObjectName objectName, 
		   NotificationListener listener, 
		   NotificationFilter filter, 
		   Object handback)
	throws InstanceNotFoundException {
        // throw an exception the MBean doesn't exist
        if (! isRegistered(objectName)) {
            throw new InstanceNotFoundException(objectName.toString());
        }
        
        // permission check needed
        checkMBeanPermission(null, null, null, objectName, 
                         AccessControlActionEnum.ADD_NOTIFICATION_LISTENER);

        // forward to the right interceptor
	getInterceptor(objectName).
            addNotificationListener(objectName, listener, filter, handback);
    }

    public final void addNotificationListener(ObjectName objectName, 
		   ObjectName listener, 
		   NotificationFilter filter, 
		   Object handback)
	throws InstanceNotFoundException {

        // throw an exception the MBean doesn't exist
        if (! isRegistered(objectName)) {
            throw new InstanceNotFoundException(objectName.toString());
        }
        
        // permission check needed
        checkMBeanPermission(null, null, null, objectName, 
                         AccessControlActionEnum.ADD_NOTIFICATION_LISTENER);

        // forward to the right interceptor
        getInterceptor(objectName).
            addNotificationListener(objectName, listener, filter, handback);
    }    
    
    /**
     * Without a loader name, both checks use this class's loader: first INSTANTIATE without a
     * target name, then REGISTER_MBEAN with it. A SecurityException from either stops the
     * creation.
     */
    public final ObjectInstance createMBean(String className, 
				 ObjectName objectName, 
				 Object[] params, 
				 String[] signature)
        throws ReflectionException,
	       InstanceAlreadyExistsException,
	       MBeanRegistrationException,
	       MBeanException,
	       NotCompliantMBeanException {
	       
        // permission checks need to be done
        checkMBeanPermission(this.getClass().getClassLoader(), className, 
                          null, null, 
                          AccessControlActionEnum.INSTANTIATE);

        checkMBeanPermission(this.getClass().getClassLoader(), className, 
                          null, objectName, 
                          AccessControlActionEnum.REGISTER_MBEAN);

        // forward to the right interceptor
	return (getInterceptor(objectName).
                createMBean(className,objectName,params,signature));
    }

    public final ObjectInstance createMBean(String className, 
				 ObjectName objectName, 
				 ObjectName loaderName, 
				 Object[] params, 
				 String[] signature)
	throws ReflectionException,
	       InstanceAlreadyExistsException,
	       MBeanRegistrationException,
	       MBeanException,
	       NotCompliantMBeanException,
	       InstanceNotFoundException {
        // The loader is resolved through the public getClassLoader. A non-null loader name must
        // therefore be registered, and the caller needs GET_CLASS_LOADER on it before the create
        // checks run. A null loader name uses this class's loader.
        ClassLoader cl = getClassLoader(loaderName);
        checkMBeanPermission(cl, className, null, null, 
                          AccessControlActionEnum.INSTANTIATE);

        checkMBeanPermission(cl, className, null, objectName, 
                          AccessControlActionEnum.REGISTER_MBEAN);
        
	return (getInterceptor(objectName).
                createMBean(className, objectName, loaderName, params, signature));
    }

    public final Object getAttribute(ObjectName objectName, String attribute)
	throws MBeanException,
	       AttributeNotFoundException,
	       InstanceNotFoundException,
	       ReflectionException {
        // throw an exception the MBean doesn't exist
        if (! isRegistered(objectName)) {
            throw new InstanceNotFoundException(objectName.toString());
        }

        // throw a security exception if access is denied
        checkMBeanPermission(null, null, attribute, objectName, 
                          AccessControlActionEnum.GET_ATTRIBUTE);

        // forward to the right interceptor
	return (getInterceptor(objectName).
                getAttribute(objectName, attribute));
    }

    public final AttributeList getAttributes(ObjectName objectName, String[] attributes)
	throws InstanceNotFoundException,
	       ReflectionException {
        // throw an exception the MBean doesn't exist
        if (! isRegistered(objectName)) {
            throw new InstanceNotFoundException(objectName.toString());
        }
        
        // A null array throws NullPointerException here, after the existence check.
        ArrayList al = new ArrayList(attributes.length);
        
        // keep only the attributes the caller may read
        for (int i = 0; i < attributes.length; i++) {
	    // A denied attribute is dropped silently instead of failing the call, so the returned list
	    // covers only permitted attributes. If all are denied, an empty array is forwarded.
	    try {
		checkMBeanPermission(null, null, attributes[i], objectName, 
				     AccessControlActionEnum.GET_ATTRIBUTE);
                al.add(attributes[i]);
	    } catch (java.lang.SecurityException e) {
		// caught access exception
	    }
	}
        attributes = (String[])(al.toArray(new String[0]));
        
        // forward to the right interceptor
	return (getInterceptor(objectName).
                getAttributes(objectName, attributes));
    }

    /**
     * A null name returns this class's loader with no existence or permission check.
     */
    public final ClassLoader getClassLoader(ObjectName objectName)
	throws InstanceNotFoundException {

        // null is fine it's the default classloader
        if (objectName == null)
            return this.getClass().getClassLoader();
            
        // throw an exception the MBean doesn't exist
        if (! isRegistered(objectName)) {
            throw new InstanceNotFoundException(objectName.toString());
        }
        
        // throw a security exception if access is denied
        checkMBeanPermission(null, null, null, objectName, 
                          AccessControlActionEnum.GET_CLASS_LOADER);

        // forward to the right interceptor
	return (getInterceptor(objectName).
                getClassLoader(objectName));
    }

    public final ClassLoader getClassLoaderFor(ObjectName objectName)
	throws InstanceNotFoundException {
        // throw an exception the MBean doesn't exist
        if (! isRegistered(objectName)) {
            throw new InstanceNotFoundException(objectName.toString());
        }
        
        // throw a security exception if access is denied
        checkMBeanPermission(null, null, null, objectName, 
                          AccessControlActionEnum.GET_CLASS_LOADER_FOR);
                          
        // forward to the right interceptor
	return (internalGetClassLoaderFor(objectName));
    }

    /**
     * Skips the existence and permission checks and reaches the interceptor directly; queryMBeans
     * calls it for each result.
     */
    public static final ClassLoader internalGetClassLoaderFor(ObjectName objectName)
	throws InstanceNotFoundException {
        return (getInterceptor(objectName).
                getClassLoaderFor(objectName));
    }
    
    public final String getDefaultDomain() {
        // No permission check is made; only the default interceptor answers.
        return defaultInterceptor.getDefaultDomain();
    }

    public final String[] getDomains() {
        checkMBeanPermission(null, null, null, null, 
                          AccessControlActionEnum.GET_DOMAINS);
        // This goes through queryNames, so the caller also needs QUERY_NAMES, and only domains of
        // names the caller may see are listed. Names "a:x=1", "a:y=2" and "b:z=3" give two
        // domains, in no set order.
        Set mbeanList = queryNames(null, null);
        Set domainSet = new HashSet();
        for (java.util.Iterator ite = mbeanList.iterator(); ite.hasNext();) {
            ObjectName objectName = (ObjectName)ite.next();
            domainSet.add(objectName.getDomain());
        }
	return (String[]) domainSet.toArray(new String[domainSet.size()]);
    }

    
    /**
     * Checks GET_CLASS_LOADER_FOR, the same action as getClassLoaderFor.
     */
    public final ClassLoader getMBeanClassLoader(ObjectName objectName)
        throws InstanceNotFoundException {

        // throw an exception the MBean doesn't exist
        if (! isRegistered(objectName)) {
            throw new InstanceNotFoundException(objectName.toString());
        }

        // throw a security exception if access is denied
        checkMBeanPermission(null, null, null, objectName, 
                          AccessControlActionEnum.GET_CLASS_LOADER_FOR);

        // forward to the right interceptor
	return (getInterceptor(objectName).
                getClassLoaderFor(objectName));
    }

    public Integer getMBeanCount() {
        // Counts only names the caller may query, and throws SecurityException when QUERY_NAMES is
        // denied.
        return new Integer(queryNames(null,null).size());
    }
    
    public final MBeanInfo getMBeanInfo(ObjectName objectName)
	throws InstanceNotFoundException,
	       IntrospectionException,
	       ReflectionException {
        // throw an exception the MBean doesn't exist
        if (! isRegistered(objectName)) {
            throw new InstanceNotFoundException(objectName.toString());
        }
        
        // throw a security exception if access is denied
        checkMBeanPermission(null, null, null, objectName, 
                          AccessControlActionEnum.GET_MBEAN_INFO);
                          
        // forward to the right interceptor
	return (internalGetMBeanInfo(objectName));
    }

    /**
     * Like internalGetClassLoaderFor, this makes no existence or permission check.
     */
    public static final MBeanInfo internalGetMBeanInfo(ObjectName objectName)
	throws InstanceNotFoundException,
	       IntrospectionException,
	       ReflectionException {
        return (getInterceptor(objectName).getMBeanInfo(objectName));
    }
    

    public final ObjectInstance getObjectInstance(ObjectName objectName)
	throws InstanceNotFoundException {
        // throw an exception the MBean doesn't exist
        if (! isRegistered(objectName)) {
            throw new InstanceNotFoundException(objectName.toString());
        }
        
        // throw a security exception if access is denied
        checkMBeanPermission(null, null, null, objectName, 
                          AccessControlActionEnum.GET_OBJECT_INSTANCE);

        // forward to the right interceptor
	return (getInterceptor(objectName).
                getObjectInstance(objectName));
    }
    
    public final Object invoke(ObjectName objectName, String operationName, 
			Object[] params, String[] signature)
	throws InstanceNotFoundException,
	       MBeanException,
	       ReflectionException {
        // throw an exception the MBean doesn't exist
        if (! isRegistered(objectName)) {
            throw new InstanceNotFoundException(objectName.toString());
        }
        
        // throw a security exception if access is denied
        checkMBeanPermission(null, null, operationName, 
                          objectName, AccessControlActionEnum.INVOKE);

        // forward to the right interceptor
	return (getInterceptor(objectName).
                invoke(objectName, operationName, params, signature));
    }

    public final boolean isInstanceOf(ObjectName objectName, String className)
	throws InstanceNotFoundException {
        // throw an exception the MBean doesn't exist
        if (! isRegistered(objectName)) {
            throw new InstanceNotFoundException(objectName.toString());
        }
        
        // throw a security exception if access is denied
        checkMBeanPermission(null, null, 
                          null, objectName, AccessControlActionEnum.IS_INSTANCE_OF);

        // forward to the right interceptor
	return (getInterceptor(objectName).
            isInstanceOf(objectName, className));
    }

    public final boolean isRegistered(ObjectName objectName) {
	// No permission check is made. The answer comes from the single interceptor for the name, and
	// an IllegalArgumentException from getInterceptor propagates.
	return (getInterceptor(objectName).isRegistered(objectName));
    }

    public final java.util.Set queryMBeans(ObjectName objectName, QueryExp query)  {
        // set the MBeanServer for this query
        if (query != null) {
            // Binds the query to the outer server before any interceptor evaluates it.
            query.setMBeanServer(mbs);
        }
        
        // first check that the caller has permission to query all
        // MBeans
        checkMBeanPermission(null, null,
                          null, null, AccessControlActionEnum.QUERY_MBEANS);

	Set matched = new HashSet();
        
	// get a set of ObjectInstances from all the interceptor that should be
        // queried
        for (Iterator ite1 = getInterceptors(objectName).iterator();
             ite1.hasNext();) {
            // Results from several interceptors are merged in a set, so duplicates collapse.
            matched.addAll(((MBeanServerInterceptor) (ite1.next())).
                           queryMBeans(objectName, query)) ;
        }
        
        // filter out the instances that access does not allow
        Set allowed = new HashSet(matched.size());
        for (Iterator ite2 = matched.iterator(); ite2.hasNext();) {
            // Any exception drops the instance, not only SecurityException. An MBean unregistered
            // between the query and this check is therefore left out rather than failing the
            // query.
            try {
                ObjectInstance oi = (ObjectInstance)ite2.next();
                // The per-instance check carries the MBean's loader and class name, unlike the
                // name-only check in queryNames.
                checkMBeanPermission(internalGetClassLoaderFor(oi.getObjectName()), 
                                  oi.getClassName(), null, oi.getObjectName(), 
                                  AccessControlActionEnum.QUERY_MBEANS);
                allowed.add(oi);
            } catch (Exception ex) {
                // eating any exceptions
            }
        }
        return allowed;
    }

    public final java.util.Set queryNames(ObjectName objectName, QueryExp query)  {
        // first check that the caller has permission to query all
        // MBeans
        checkMBeanPermission(null, null,
                          null, null, AccessControlActionEnum.QUERY_NAMES);

        // set the server for this query
        if (query != null) {
            query.setMBeanServer(mbs);
        }
        
	Set matched = new HashSet();
        
	// get a set of ObjectNames from all the interceptor that should be
        // queried
        Set interceptors = getInterceptors(objectName);
        
        for (Iterator ite1 = interceptors.iterator(); ite1.hasNext();) {
            MBeanServerInterceptor interceptor = (MBeanServerInterceptor)ite1.next();
            Set subSet = interceptor.queryNames(objectName, query);
            // Empty subsets add nothing, so skipping them changes no result.
            if (subSet.size() > 0) {
                matched.addAll(subSet);
            }
        }

                
        // filter out the instances that access does not allow
        Set allowed = new HashSet(matched.size());
        for (Iterator ite2 = matched.iterator(); ite2.hasNext();) {
            // Only SecurityException is caught here; any other exception from the check fails the
            // whole query.
            try {
                ObjectName name = (ObjectName)ite2.next();
                checkMBeanPermission(null, null,
                          null, name, AccessControlActionEnum.QUERY_NAMES);
                allowed.add(name);
            } catch (SecurityException ex) {
                // eating any exceptions
            }
        }
        return allowed;
    }
    
    public final ObjectInstance registerMBean(Object mBean, ObjectName objectName)
	throws InstanceAlreadyExistsException,
	       MBeanRegistrationException,
	       NotCompliantMBeanException {
        // A null mBean throws NullPointerException here, before any permission check.
        Class mBeanClass = mBean.getClass();
        checkMBeanPermission(mBeanClass.getClassLoader(), mBeanClass.getName(),
                          null, objectName, AccessControlActionEnum.REGISTER_MBEAN);
        // Runs after the REGISTER_MBEAN check; a SecurityException from either stops registration.
        checkMBeanTrustPermission(mBeanClass);
        return (getInterceptor(objectName).
                registerMBean(mBean, objectName));
    }

    public final void removeNotificationListener(ObjectName objectName, 
                                                 NotificationListener listener, 
						 NotificationFilter filter, 
						 Object handback)
	throws InstanceNotFoundException,
	       ListenerNotFoundException {
        // throw an exception the MBean doesn't exist
        if (! isRegistered(objectName)) {
            throw new InstanceNotFoundException(objectName.toString());
        }
        
        // permission check needed
        checkMBeanPermission(null, null, null, objectName, 
                         AccessControlActionEnum.REMOVE_NOTIFICATION_LISTENER);
        
        // forward to the right interceptor
	getInterceptor(objectName).
            removeNotificationListener(objectName, listener, filter, handback);
    }

    public final void removeNotificationListener(ObjectName objectName, 
						 ObjectName listener, 
						 NotificationFilter filter, 
						 java.lang.Object handback)
	throws InstanceNotFoundException,
	       ListenerNotFoundException {
        // throw an exception the MBean doesn't exist
        if (! isRegistered(objectName)) {
            throw new InstanceNotFoundException(objectName.toString());
        }
        
        // permission check needed
        checkMBeanPermission(null, null, null, objectName, 
                         AccessControlActionEnum.REMOVE_NOTIFICATION_LISTENER);
        
        // forward to the right interceptor
	getInterceptor(objectName).
            removeNotificationListener(objectName, listener, filter, handback);
    }

    public final void removeNotificationListener(ObjectName objectName, 
						 NotificationListener listener)
	throws InstanceNotFoundException,
	       ListenerNotFoundException {
        // throw an exception the MBean doesn't exist
        if (! isRegistered(objectName)) {
            throw new InstanceNotFoundException(objectName.toString());
        }
        
        // permission check needed
        checkMBeanPermission(null, null, null, objectName, 
                         AccessControlActionEnum.REMOVE_NOTIFICATION_LISTENER);
        
        // forward to the right interceptor
	getInterceptor(objectName).
            removeNotificationListener(objectName, listener);
    }

    public final void removeNotificationListener(ObjectName objectName, 
						 ObjectName listener)
	throws InstanceNotFoundException,
	       ListenerNotFoundException {
        // throw an exception the MBean doesn't exist
        if (! isRegistered(objectName)) {
            throw new InstanceNotFoundException(objectName.toString());
        }
        
        // permission check needed
        checkMBeanPermission(null, null, null, objectName, 
                         AccessControlActionEnum.REMOVE_NOTIFICATION_LISTENER);
        
        // forward to the right interceptor
	getInterceptor(objectName).
            removeNotificationListener(objectName, listener);
    }

    public final void setAttribute(ObjectName objectName, Attribute attribute)
	throws InstanceNotFoundException,
	       AttributeNotFoundException,
	       InvalidAttributeValueException,
	       MBeanException,
	       ReflectionException {
        // throw an exception the MBean doesn't exist
        if (! isRegistered(objectName)) {
            throw new InstanceNotFoundException(objectName.toString());
        }
        
        // permission check needed
        checkMBeanPermission(null, null, attribute.getName(), objectName, 
                         AccessControlActionEnum.SET_ATTRIBUTE);
        
        // forward to the right interceptor
	getInterceptor(objectName).
            setAttribute(objectName, attribute);
    }

    public final AttributeList setAttributes(ObjectName objectName, AttributeList attributes)
	throws InstanceNotFoundException,
	       ReflectionException {
        // throw an exception the MBean doesn't exist
        if (! isRegistered(objectName)) {
            throw new InstanceNotFoundException(objectName.toString());
        }
        
        // keep only the attributes the caller may set
        AttributeList names = new AttributeList(attributes.size());
        for (Iterator ite = attributes.iterator(); ite.hasNext();) {
            // As in getAttributes, denied attributes are dropped silently, so the returned list
            // covers only those forwarded. An element that is not an Attribute throws
            // ClassCastException, which is not caught.
            try {
                Attribute a = (Attribute)ite.next();
                checkMBeanPermission(null, null, a.getName(), objectName, 
                                  AccessControlActionEnum.SET_ATTRIBUTE);
                names.add(a);
            } catch (SecurityException ex) {
                // skip attributes the caller may not set
            }
        }
            
        // forward to the right interceptor
	return (getInterceptor(objectName).
            setAttributes(objectName, names));
    }

    public final void unregisterMBean(ObjectName objectName)
	throws InstanceNotFoundException,
	       MBeanRegistrationException {
        // throw an exception the MBean doesn't exist
        if (! isRegistered(objectName)) {
            throw new InstanceNotFoundException(objectName.toString());
        }
        
        // permission check needed
        checkMBeanPermission(null, null, null, objectName, 
                         AccessControlActionEnum.UNREGISTER_MBEAN);
        
        // forward to the right interceptor
	getInterceptor(objectName).unregisterMBean(objectName);
    }

    private static void checkMBeanPermission(final ClassLoader classLoader,
                                      final String className,
                                      final String member,
                                      final ObjectName objectName,
                                      final AccessControlActionEnum action)
        throws java.lang.SecurityException {
        // Denial is signalled only by SecurityException; the filtering loops rely on catching it
        // to skip an entry.
        AccessControlDispatcher.checkMBeanPermission(classLoader, className, member, objectName, action);
    }

    private static void checkMBeanTrustPermission(final Class mBeanClass)
        throws java.lang.SecurityException {
        // do nothing yet
    }
    
}

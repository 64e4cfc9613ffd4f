/*
 * Decides whether the Subject on the current access control context may act on an MBean. It walks
 * the subject's principals and asks the AccessController list registered for each principal's
 * class, stopping as soon as one grants. The controller lists live in a shared static map that
 * checkMBeanPermission reads while locked on it. It also gives controllers per-class properties
 * files, found by climbing the MBean class's superclass chain through its class loader. Each
 * result is cached per class loader in a weak map, including a miss. A call with no object name or
 * no subject passes without any check.
 */
package com.sun.cacao.agent.auth;

import com.sun.cacao.agent.DispatchInterceptor;

import java.io.IOException;
import java.io.InputStream;
import java.security.AccessControlContext;
import java.security.Principal;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.ObjectName;
import javax.security.auth.Subject;

/**
 * This class maintains a table that maps principals to controllers;
 * it provides methods to look up an MBean's policy given its
 * classname, get a configuration file resource for a particular,
 * ClassLoader and Classname, and invoke the correct AccessController
 * methods for an (ClassLoader, classname, member,
 * ObjectName) and (Principal, AccessControlAction)
 * tuple.
 */
public class AccessControlDispatcher {

    /**
     * Logger instance.
     */
    private static Logger logger = Logger.getLogger("com.sun.cacao.agent.auth");

    ///////////////////////////////////////////////////////////////////////////
    // Methods

    /**
     * Accessor method for the principal/controller dispatch map.
     *
     * @return the mapping between Principals and AccessControllers.
     */
    public static Map getPrincipalMap() {
        // Returns the live shared map itself; checkMBeanPermission reads it while synchronized on
        // this object, so changes made under the same lock are never seen half-done.
        return principalMap;
    }

    /**
     * Triggers a call on the AccessControllers' registered with this dispatcher
     * for all Principals in the Subject associated with the current AccessControlContext.
     * Guarantees a call to each approriate AccessController, at least until that
     * AccessController indicates permission should be granted.
     * If all appropriate AccessControllers deny permission - this method throws a
     * SecurityException.
     *
     * @param classloader - the classloader of the MBean class.
     * The content of the classloader must explain the classname
     * or else the Dispatcher won't find a properties file resource to hand
     * to the AccessControllers.
     * @param classname - the classname of the MBean.
     * The content of the classloader must explain the classname
     * or else the Dispatcher won't find a properties file resource to hand
     * to the AccessControllers.
     * @param member - attribute or operation if any, that is being acted on in this operation,
     * this parameter allows fine-grained access control.
     * @param objectName - the objectName that this operation would act on.
     * This objectName will be passed down to the AccessControllers, the
     * Dispatcher uses it to find the ClassLoader and classname if they
     * haven't been explicitly provided.
     * @param action - the action that will be performed if
     * this method indicates permission is granted.
     * @throws SecurityException if none of the AccessControllers grants
     * this action, or if the MBean lookup fails.
     */
    public static void checkMBeanPermission(ClassLoader classloader,
            String classname, String member, ObjectName objectName,
            AccessControlActionEnum action) throws SecurityException {
        // if no objectName - we cannot determine the classname, 
        // this happens when the system invokes / gets attributes from the MBeanServer
        // that have nothing to do with a particular instance
        // getDomains() is an example of this.
        // if this happens - we give permission.
        if (objectName == null) {
            // For example, getDomains reaches here with no object name and is allowed without
            // consulting any controller.
            return;
        }

        // if the calling thread doesn't have an acc or a subject on it, no security
        // is required for this operation.
        AccessControlContext acc =
                java.security.AccessController.getContext();
        // Without a Subject bound to this context, for example by Subject.doAs, the call passes
        // unchecked.
        Subject s = Subject.getSubject(acc);
        if (s == null) {
            return;
        }

        try {
            // The class loader is looked up only when the class name is also missing; a caller
            // that gives a class name but a null loader keeps the null loader, and
            // getPropertiesForClass then returns null for it.
            if (classname == null) {
                // look up the classname, and the classloader if it was not given
                classname = DispatchInterceptor.internalGetMBeanInfo(objectName).getClassName();
                if (classloader == null) {
                     classloader =
                        DispatchInterceptor.internalGetClassLoaderFor(objectName);
                }
            }
        } catch (Throwable e) {
            // Any failure here, such as an unregistered MBean, is logged at FINE and rethrown as a
            // SecurityException carrying the cause, so a failed lookup refuses the action.
            logger.log(Level.FINE, "caught exception doing security on " + objectName +
                    " : " + action, e);

            SecurityException se =
                    new SecurityException("security lookup problem ");
            se.initCause(e);
            throw se;
        }

        // get the principals from the acc
        Set principals = s.getPrincipals();
        Iterator principalIterator = principals.iterator();

        // The label lets a SecurityException from one controller abandon the rest of that
        // principal's list and go on to the next principal.
        nextPrincipal: while (principalIterator.hasNext()) {
            Principal principal = (Principal) principalIterator.next();

            // get the list of acl controllers for that principal
            Map principalMap = getPrincipalMap();
            // The lock is held for the whole controller walk, so controller calls run inside it
            // and concurrent checks reaching this point are serialized.
            synchronized (principalMap) {
                // The key is the principal's Class, not the principal, so every principal of one
                // type shares one list; a stored value that is not a LinkedList fails the cast and
                // escapes as ClassCastException.
                LinkedList acl = (LinkedList) principalMap.get(principal.getClass());

                // if there is acl then check with each controller the operation
                // and allow it as soon as one controller grants it.
                if (acl != null) {
                    try {
                        Iterator acIterator = acl.iterator();
                        AccessController ac;
                        while (acIterator.hasNext()) {
                            ac = (AccessController) acIterator.next();
                            // A true result returns at once and false tries the next controller.
                            // For example, with a UserPrincipal and a RolePrincipal, a
                            // SecurityException from the user's controller still leaves the role's
                            // controllers to be asked.
                            if (ac.checkMBeanPermission(principal, classloader,
                                    classname, member, objectName, action)) {
                                // if permission allowed let the original thread give permission
                                // to continue
                                return;
                            // if permission denied - check with next access controller.
                            }
                        }
                    } catch (SecurityException se) {
                        continue nextPrincipal;
                    }
                }
            }
        }

        // if nobody granted permission - raise an exception
        throw new SecurityException("permission not granted");
    }

    /**
     * Looks for properties file for a (classname+qualifier) pair given a
     * ClassLoader
     *
     * @param classname Class containing the method being executed
     * @param qualifier If qualifier is "foo" then the ".foo.properties" file
     * for classname or any of its super-classes is used.
     * @param classLoader If classloader then retrieve the entry for the classname
     * from this classloader's resource(s).
     * @return an properties containing an entry for the classname.  this
     * method does a scan of all parent classes until it can find a resource
     * with entry for the classname.
     */
    public static Properties getPropertiesForClass(String classname,
            String qualifier, ClassLoader classLoader) {
        Properties properties = null;
        String propertyFileName = null;
        String mapKey = null;

        // A null loader returns null without touching the cache.
        if (classLoader == null) {
            return null;
        }

        // get the properties file
        // this is a map of resource names to properties.
        Map map = (Map) classLoaderMap.get(classLoader);
        // The key joins class name and qualifier with no separator, for example "com.x.Foo" and
        // "rootacl" give "com.x.Foorootacl".
        mapKey = classname + qualifier;
        if (map != null) {
	    properties = (Properties) map.get(mapKey);
            // A key present with a null value records an earlier search that found no file, so the
            // hierarchy is not searched again.
            if (properties == null && map.containsKey(mapKey)) {
                return null;
            }
        }

        if (properties == null) { // not yet cached
            InputStream inputStream = null;
            Class clazz = null;

            try {
                // Passing false loads the class without running its static initializers; an
                // unknown class is logged and returns null uncached.
                clazz = Class.forName(classname, false, classLoader);
            } catch (ClassNotFoundException e) {
                logger.log(Level.WARNING, "Unable to find class named : " + classname);
                return null;
            }

            // climb class hierarchy till you find a resource file
            while (inputStream == null) {
                // For com.x.Foo with qualifier rootacl this asks for
                // "com/x/Foo.rootacl.properties", then the same name for each superclass up to
                // java.lang.Object, and stops with no stream once getSuperclass returns null.
                propertyFileName = clazz.getName().replace('.', '/') +
                        "." + qualifier + ".properties";
                inputStream = classLoader.getResourceAsStream(propertyFileName);
                if (inputStream != null) {
                    break;
                } else {
                    clazz = clazz.getSuperclass();
                    if (clazz == null) {
                        break;
                    }
                }
            }

            if (inputStream != null) {
                properties = new Properties();
                try {
                    // A read failure returns null without caching, so the next call tries the file
                    // again.
                    properties.load(inputStream);
                } catch (IOException e) {
                    logger.log(Level.WARNING, "IOException reading " + qualifier +
                            " properties file " + "for class: " + classname);
                    return null;
                } finally {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                    }
                }
            }
            // The stored value is null when no file was found anywhere in the hierarchy, which is
            // how misses get cached.
            if (map != null) {
                map.put(mapKey, properties);
            } else {
                map = new HashMap();
                map.put(mapKey, properties);
                classLoaderMap.put(classLoader, map);
            }
        }
        // The cached Properties instance itself is returned, so every caller shares the same
        // object.
        return properties;
    }

    /**
     * Static map of mappings between Principal type and AccessController
     */
    private static Map principalMap = new HashMap();

    /**
     * Static map of classLoaders and the MBeans they have loaded, used as
     * a cache for properties retrieved from the ACL properties file.
     */
    private static Map classLoaderMap = new WeakHashMap();

}

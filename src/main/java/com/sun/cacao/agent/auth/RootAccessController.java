/*
 * Grants or refuses an MBean action according to whether the principal's name is root, as reported
 * by a native check whose result is cached per principal. When the MBean class has a "rootacl"
 * properties file, the value for "action.member", or else for "action", decides the outcome: root,
 * any or none. A missing value returns false, while root-only for a non-root user and none both
 * throw, which makes the dispatcher skip that principal's other controllers. Without a file, root
 * may do anything and others only the read actions listed in the constructor.
 */
package com.sun.cacao.agent.auth;

import java.security.Principal;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.ObjectName;

/**
 * An AccessController that grants or denies actions depending on
 * whether the Principal is root, using the "rootacl" properties
 * file of the MBean class when one exists.
 */
public class RootAccessController implements AccessController  {
    
    /**
     * readActions is static, so every new instance adds the same names again; the HashSet keeps
     * one copy of each.
     */
    public RootAccessController() {
        // initialize the readActions set with the actions Cacao considers
        // read operations.
        readActions.add("getAttribute");
        readActions.add("getClassLoader");
        readActions.add("getClassLoaderFor");
        readActions.add("getClassLoaderRepository");
        readActions.add("getDomains");
        readActions.add("getMBeanInfo");
        readActions.add("getObjectInstance");
        readActions.add("isInstanceOf");
        readActions.add("queryMBeans");
        readActions.add("queryNames");
    }
    
    /**
     * Logger instance.
     */
    private static Logger logger = Logger.getLogger("com.sun.cacao.agent.auth");
    
    /**
     * A Set containing actions that are considered Read operations.
     */
    private static Set readActions = new HashSet();
    
    /**
     * Cache of the root check result per principal.
     */
    private Map principalCache = Collections.synchronizedMap(new WeakHashMap());
    public boolean checkMBeanPermission(Principal originatingPrincipal,
            ClassLoader classloader,
            String classname,
            String attr,
            ObjectName objectName,
            AccessControlActionEnum operation) throws SecurityException {
        // The cache relies on the principal's equals and hashCode, and its weak keys let an entry
        // go once the principal is no longer referenced elsewhere.
        Boolean isRoot = (Boolean) principalCache.get(originatingPrincipal);
        if (isRoot == null) {
            isRoot = new Boolean(isRoot(originatingPrincipal.getName()));                
            principalCache.put(originatingPrincipal, isRoot);
        }
        Properties properties = null;
        try {
            // A null result, from a null loader or from no file in the hierarchy, leads to the
            // default rules below; only an exception refuses here.
            properties = AccessControlDispatcher.getPropertiesForClass(
                    classname, "rootacl", classloader);
        } catch (Exception e) {
            logger.log(Level.FINER, "root authorization failure - cannot find properties for : " + classname, e);
            return false;
        }
        
        String operationString = operation.toString();
        if (properties == null) {
            // without a properties file root may do anything, others only read actions
            if(isRoot) {
                return true;
            } else {
                // The match uses operation.toString(), so the enum's text must equal names such as
                // "getAttribute".
                return readActions.contains(operationString);
            }
        }
        
        // no setting denies the action
        String rootaclAttrs = null;
        // attempt per member permission mapping first
        if (attr != null) {
            // For operation getAttribute and member Size, "getAttribute.Size" is tried first, then
            // "getAttribute".
            rootaclAttrs = properties.getProperty(operationString + "." + attr);
        }
        if (rootaclAttrs == null) {
            rootaclAttrs = properties.getProperty(operationString);
        }
        if (rootaclAttrs == null) {
            // Returning false rather than throwing lets the dispatcher go on to this principal's
            // next controller.
            return false;
        }
        
        // Only surrounding spaces are removed; the comparisons are case sensitive, so "Root" falls
        // through to the unrecognised case.
        rootaclAttrs = rootaclAttrs.trim();
        if ("root".equals(rootaclAttrs)) {
            if(isRoot) {
                return true;
            } else {
                throw new SecurityException("User must be root to perform action '" + operationString + "'");
            }
        }
                
        if ("any".equals(rootaclAttrs)) {
            return true;
        }

        if ("none".equals(rootaclAttrs)) {
            throw new SecurityException("User does not have rights to perform action '" + operationString + "'");
        }

        // Any other value is logged at WARNING and refused by throwing.
        String message = new String("Unrecognised ROOT property value"
                + "for :" + classname + " : " + operation + " : " + attr);
        logger.warning(message);
        throw new SecurityException(message);
    }
    
    private native boolean isRoot(String principalName);
}

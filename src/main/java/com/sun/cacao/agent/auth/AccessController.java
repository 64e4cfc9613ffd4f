package com.sun.cacao.agent.auth;

import java.security.Principal;

import javax.management.ObjectName;

/**
 * Decides whether a principal may perform an action on an MBean. Access
 * controllers are registered in the AccessControlDispatcher principal map,
 * by principal class.
 *
 * @see AccessControlDispatcher
 */
public interface AccessController {

    /**
     * Checks an action on an MBean for a principal.
     *
     * @param originatingPrincipal the principal doing the action
     * @param classloader the class loader of the MBean class
     * @param classname the MBean class name
     * @param member the attribute or operation acted on, or null
     * @param objectName the MBean name
     * @param operation the action
     * @return true if the action is granted, false if this controller does
     *         not grant it
     * @throws SecurityException if the action is denied
     */
    public boolean checkMBeanPermission(Principal originatingPrincipal,
            ClassLoader classloader,
            String classname,
            String member,
            ObjectName objectName,
            AccessControlActionEnum operation) throws SecurityException;
}

/*
 * Answers a permission query by running the dispatcher's full check for the current caller, with
 * no class loader or class name so that both are looked up from the object name. A normal return
 * becomes true, and any Throwable raised during the check, not only a SecurityException, becomes
 * false.
 */
package com.sun.cacao.agent.auth;

import javax.management.ObjectName;

/**
 * A CacaoMBean to query if a user has access to a particular operation on an MBean.
 */
public class AccessControl implements AccessControlMBean {

    /**
     * Query a user/operation permission for the subject of the current access control context.
     *
     * @param objectName The MBean name.
     * @param attribute The member acted on. Null indicates the overall object, vs.
     * specific attribute or operation.
     * @param operation The action to grant or deny access to.
     *
     * @return  true if the current subject is allowed to perform the action.
     */
    public boolean isAuthorized(ObjectName objectName, String attribute, AccessControlActionEnum operation) {
        try {
            // The null class name makes the dispatcher fetch the class name and class loader from
            // the MBean server.
            AccessControlDispatcher.checkMBeanPermission(null, null, attribute, objectName, operation);
            return true;
        }
        catch (Throwable t) {
           return false;
        }
    }
}

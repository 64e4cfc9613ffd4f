package com.sun.cacao.agent.auth;

import javax.management.ObjectName;

/**
 * Management interface to query the access rights of the current subject.
 *
 * @see AccessControl
 */
public interface AccessControlMBean {

    /**
     * Query a user/operation permission for the subject of the current
     * access control context.
     *
     * @param objectName The MBean name.
     * @param attribute The member acted on, or null for the whole MBean.
     * @param operation The action.
     * @return true if the current subject is allowed to perform the action.
     */
    public boolean isAuthorized(ObjectName objectName, String attribute,
            AccessControlActionEnum operation);
}

package com.sun.cacao.container;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;

import javax.management.MBeanServerNotification;
import javax.management.Notification;
import javax.management.NotificationFilterSupport;
import javax.management.ObjectName;

public class ModuleManagerNotificationFilter extends NotificationFilterSupport
  implements Serializable {

    /** The list of the ObjectNames to check */
    private List names;

    /** Serial UID. */
    private static final long serialVersionUID = 9153780665914331385L;

    /**
     * Constructor.
     */
    public ModuleManagerNotificationFilter(List names) {
        // The list is kept by reference, so later changes to it affect filtering.
        this.names = names;
        // Only registration notifications pass the superclass check. Unregistrations are always
        // dropped.
        enableType ("JMX.mbean.registered");
    }

    /**
     * Checks whether a notification is enabled for the filter.
     *
     * @param notification the notification to be sent to the listener.
     *
     * @return true if the notification is enabled.
     */
    public boolean isNotificationEnabled(Notification notification) {
        // A null list lets nothing through. Matching is by exact ObjectName equality, and null
        // entries are skipped.
        if (super.isNotificationEnabled(notification) == true && 
            names != null) {
            // super.isNotificationEnabled(notification) is just checking
            // if a given type has been selected, for us
            // that means that we are only interested in 
            // JMX.mbean.registered notifications
            for (Iterator it = names.iterator(); it.hasNext(); ) {
                ObjectName name = (ObjectName)it.next();
                ObjectName registeredName =
                    ((MBeanServerNotification) notification).getMBeanName();
                if (name != null && name.equals(registeredName)) {
                    return true;
                } 
            }
        } 
        return false;
    }
}

package com.sun.cacao.container;

import com.sun.cacao.ModuleManagerMBean;

import java.io.Serializable;

import javax.management.MBeanServerNotification;
import javax.management.Notification;
import javax.management.ObjectName;
import javax.management.relation.MBeanServerNotificationFilter;

public class MBeanServerModuleManagerNotifFilter
  extends MBeanServerNotificationFilter implements Serializable {
    
    /** Serial UID. */
    static final long serialVersionUID = 2414065777491848921L;

    /**
     * Default constructor.
     */
    public MBeanServerModuleManagerNotifFilter() {
    }
    
    /**
     * Checks whether a notification is enabled for the filter.
     * @param notification The notification to be sent to the listener.
     * @return  true if the notification is enabled
     */
    public boolean isNotificationEnabled(Notification notification) {
        
        // Cast without a check, so every notification reaching this filter must be an
        // MBeanServerNotification.
        ObjectName name =
            ((MBeanServerNotification) notification).getMBeanName();
        // No type test is made, so registration and unregistration both pass when the name matches
        // the ModuleManagerMBean pattern.
        if (Container.getCacaoObjectNameFactory().
               getObjectNamePattern(ModuleManagerMBean.class).apply(name)) {
            return true;
        } else {
            return false;
        }
    }

}

package com.sun.cacao;

import java.io.Serializable;

import javax.management.Notification;
import javax.management.ObjectName;

/**
 * A notification indicating a secure read/write attribute change will be requested
 * of a bean, this bean has to send this notification if a write to a secure
 * read/write attribute is requested.<br>
 * This notification type includes:<br>
 * - The bean name that has sent this notification<br> 
 * - The state carried by the notification<br>
 * - The timestamp of notification<br>
 **/
public class AttributeChangeRequestNotification extends Notification
							   		   	        implements Serializable {
    /**
     * A fixed serial id keeps serialized notifications readable while the fields stay compatible.
     */
    static final long serialVersionUID = 2767336394296335233L;

    /** * Key identifying a "ClientChangeRequest" notification * **/
    public static final String ATTRIBUTE_CHANGE_REQUESTED =
                       "com.sun.cacao.AttributeChangeRequest.requested";
    /** * Key identifying a "ClientChangeRequest failed" notification * **/
    public static final String ATTRIBUTE_CHANGE_REQUEST_FAILED =
                       "com.sun.cacao.AttributeChangeRequest.failed";

    private ObjectName objectName;
    private Enum state;
    
    /**
     * The source must be the ObjectName of the bean sending the notification, because the cast
     * throws ClassCastException for any other type. The state enum is stored as given.
     */
    public AttributeChangeRequestNotification(
                String type, Object source, Enum state, long timeStamp) {
        super(type, source, timeStamp);
        
        objectName = (ObjectName)source;
        this.state = state;
    }

    public ObjectName getObjectName() {
        return objectName;
    }

    public Enum getState() {
        return state;
    }
}

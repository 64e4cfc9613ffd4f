package com.sun.cacao;

import java.io.Serializable;

import javax.management.Notification;

/**
 * Notification giving hints about lifecycle actions like start and shutdown.
 */
public class LifecycleNotification extends Notification
    implements Serializable {

    /**
     * Notification type for a start.
     */
    public static final String STARTED = "com.sun.cacao.lifecycle.started";

    /**
     * Notification type for a shutdown.
     */
    public static final String SHUTDOWN = "com.sun.cacao.lifecycle.shutdown";

    public LifecycleNotification(String type, Object source, long sequenceNumber) {
        super(type,source,sequenceNumber);
    }

    /**
     * Fixed so serialized notifications stay readable across JVMs; changing it breaks
     * deserialization of instances written with the old value.
     */
    static final private long serialVersionUID = -8880624440715505678L;

}

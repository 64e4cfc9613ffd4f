/*
 * Broadcaster subclass that adds no behaviour: the no-argument superclass constructor delivers
 * each notification to listeners on the thread that sends it.
 */
package com.sun.cacao.agent.auth;

import javax.management.NotificationBroadcasterSupport;

/**
 * Notification broadcaster of the container's MBeans. Notifications are
 * delivered synchronously, on the thread that sends them, so listeners see
 * state changes in the order they happen.
 */
public class SecureNotificationBroadcasterSupport
        extends NotificationBroadcasterSupport {

    /**
     * Constructs a broadcaster that delivers in the sending thread.
     */
    public SecureNotificationBroadcasterSupport() {
        super();
    }
}

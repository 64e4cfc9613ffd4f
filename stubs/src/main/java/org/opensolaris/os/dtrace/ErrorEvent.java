/*
 * Stand-in for the OS tracing facility's Java API (org.opensolaris.os.dtrace), written for
 * this project: the real one cannot be had here. Only what RemoteConsumer uses.
 */
package org.opensolaris.os.dtrace;

import java.util.EventObject;

/**
 * Event sent to a ConsumerListener; the source (the consumer) is not serialized.
 */
public class ErrorEvent extends EventObject {

    /**
     * Takes only a source, unlike the DTrace Java API's ErrorEvent, which also carries the error.
     */
    public ErrorEvent(Object source) {
        super(source);
    }
}

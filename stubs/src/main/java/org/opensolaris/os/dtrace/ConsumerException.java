/*
 * Stand-in for the OS tracing facility's Java API (org.opensolaris.os.dtrace), written for
 * this project: the real one cannot be had here. Only what RemoteConsumer uses.
 */
package org.opensolaris.os.dtrace;

/**
 * Thrown by a ConsumerListener to report a failure to the consumer.
 */
public class ConsumerException extends Exception {
}

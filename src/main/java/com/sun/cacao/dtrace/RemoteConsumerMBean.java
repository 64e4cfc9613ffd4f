/*
 * Declares the management interface of a single remote DTrace consumer. It offers the Consumer
 * operations, plus notification types that carry each kind of consumer event back to JMX
 * listeners. It adds operations that return results as values instead of through in-out arguments,
 * and one that runs a whole tracing session in a single call. Its time-to-live getter and setter
 * manage the idle timeout after which the consumer is removed.
 */
package com.sun.cacao.dtrace;

import java.io.File;
import java.io.IOException;

import javax.management.NotificationEmitter;
import javax.management.ObjectName;

import org.opensolaris.os.dtrace.Consumer;
import org.opensolaris.os.dtrace.DTraceException;
import org.opensolaris.os.dtrace.Option;
import org.opensolaris.os.dtrace.Program;
import org.opensolaris.os.dtrace.ProgramInfo;

/**
 * Joins the DTrace Consumer operations with JMX notification emission, so a remote client drives
 * the consumer through operations and receives its events as notifications of the types declared
 * below.
 */
public interface RemoteConsumerMBean extends NotificationEmitter, Consumer {

    /**
     * {@link javax.management.Notification} type that indicates the reception
     * of data in response to a {@link Consumer#go() } operation. The type of the
     * user data object of these notifications is
     * {@link org.opensolaris.os.dtrace.DataEvent}.
     */
    public static final String DATA_RECEIVED_NOTIFICATION =
            "com.sun.cacao.dtrace.DataReceivedNotification";

    /**
     * {@link javax.management.Notification} type that indicates data has been
     * dropped in response to a {@link Consumer#go() } operation. The type of the
     * user data object of these notifications is
     * {@link org.opensolaris.os.dtrace.DropEvent}.
     */
    public static final String DATA_DROPPED_NOTIFICATION =
            "com.sun.cacao.dtrace.DataDroppedNotification";

    /**
     * {@link javax.management.Notification} type that signifies an interval has
     * ended. The type of the user data object of these notifications is
     * {@link org.opensolaris.os.dtrace.ConsumerEvent}.
     */
    public static final String INTERVAL_ENDED_NOTIFICATION =
            "com.sun.cacao.dtrace.IntervalEndedNotification";

    /**
     * {@link javax.management.Notification} type that signifies an interval has
     * started. The type of the user data object of these notifications is
     * {@link org.opensolaris.os.dtrace.ConsumerEvent}.
     */
    public static final String INTERVAL_BEGAN_NOTIFICATION =
            "com.sun.cacao.dtrace.IntervalBeganNotification";

    /**
     * {@link javax.management.Notification} type that signifies the consumer is stopped. The type
     * of the user data object of these notifications is
     * {@link org.opensolaris.os.dtrace.ConsumerEvent}.
     */
    public static final String CONSUMER_STOPPED_NOTIFICATION =
            "com.sun.cacao.dtrace.ConsumerStoppedNotification";

    /**
     * {@link javax.management.Notification} type that signifies the consumer has
     * started. The type of the user data object of these notifications is
     * {@link org.opensolaris.os.dtrace.ConsumerEvent}.
     */
    public static final String CONSUMER_STARTED_NOTIFICATION =
            "com.sun.cacao.dtrace.ConsumerStartedNotification";

    /**
     * {@link javax.management.Notification} type that indicates the state of a
     * traced process has changed. The type of the user data object of these
     * notifications is {@link org.opensolaris.os.dtrace.ProcessEvent}.
     */
    public static final String PROCESS_STATE_CHANGED_NOTIFICATION =
            "com.sun.cacao.dtrace.ProcessStateChangedNotification";

    /**
     * {@link javax.management.Notification} type that indicates an error has
     * occurred in response to a {@link Consumer#go() } operation. The type of
     * the user data object of these notifications is
     * {@link org.opensolaris.os.dtrace.ErrorEvent}.
     */
    public static final String ERROR_ENCOUNTERED_NOTIFICATION =
            "com.sun.cacao.dtrace.ErrorEncounteredNotification";

    /**
     * {@link javax.management.Notification} type that wraps exceptions that occurred in
     * response to a {@link Consumer#go() } operation. The type of
     * the user data object of these notifications is {@link java.lang.Throwable}.
     */
    public static final String EXCEPTION_NOTIFICATION =
            "com.sun.cacao.dtrace.ExceptionNotification";

    public static final String TYPE = "RemoteConsumer";

    /**
     * In RemoteConsumer this getter, like every other operation, also counts as activity that
     * restarts the idle timeout.
     */
    public ObjectName getObjectName();

    /**
     * Returns the lines of the program compiled most recently, split at newline characters, or an
     * empty array if nothing has been compiled yet.
     */
    public String[] getScript();

    /**
     * Enables prog on the server and returns its resulting ProgramInfo as a value, in place of
     * Consumer.enable(Program), which reports only through its argument.
     */
    public ProgramInfo proxyEnable(Program prog) throws DTraceException;

    /**
     * Fills in the program info on the server-side copy of prog and returns it, in place of
     * Consumer.getProgramInfo(Program), which reports only through its argument.
     */
    public ProgramInfo proxyGetProgramInfo(Program prog) throws DTraceException;

    /**
     * Opens the consumer, applies options, grabs pid or starts command, compiles file or
     * programStatement, enables and starts tracing. It returns the id of a process it created,
     * otherwise -1.
     */
    public int launch(Option[] options, Integer pid, String command, File file,
            String programStatement, String... arguments)
            throws DTraceException, IOException;

    /**
     * A value of zero or less means the consumer never expires for idleness; setting a positive
     * value starts a new idle countdown.
     */
    public long getTTLMillis();

    public void setTTLMillis(long ttlMillis);
}

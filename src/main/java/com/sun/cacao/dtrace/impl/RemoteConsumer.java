/*
 * Exposes one local DTrace consumer over JMX and turns its events into JMX notifications. The
 * constructor subscribes this object as the consumer's listener, so every DTrace callback becomes
 * a Notification with this consumer's name as source and a per-instance sequence number. Each
 * operation first records activity on the TTL task, then delegates to the local consumer. The TTL
 * task runs on the factory's shared timer and asks the factory to delete this consumer once it has
 * been idle longer than its time-to-live. launch chains open, options, process setup, compile,
 * enable and go into one call, compiling through a temporary file when the "cpp" option is given.
 */
package com.sun.cacao.dtrace.impl;

import com.sun.cacao.dtrace.RemoteConsumerMBean;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;
import java.util.Set;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;
import javax.management.ObjectName;

import org.opensolaris.os.dtrace.Aggregate;
import org.opensolaris.os.dtrace.Consumer;
import org.opensolaris.os.dtrace.ConsumerEvent;
import org.opensolaris.os.dtrace.ConsumerException;
import org.opensolaris.os.dtrace.ConsumerListener;
import org.opensolaris.os.dtrace.DTraceException;
import org.opensolaris.os.dtrace.DataEvent;
import org.opensolaris.os.dtrace.DropEvent;
import org.opensolaris.os.dtrace.ErrorEvent;
import org.opensolaris.os.dtrace.ExceptionHandler;
import org.opensolaris.os.dtrace.LocalConsumer;
import org.opensolaris.os.dtrace.Option;
import org.opensolaris.os.dtrace.Probe;
import org.opensolaris.os.dtrace.ProbeDescription;
import org.opensolaris.os.dtrace.ProcessEvent;
import org.opensolaris.os.dtrace.Program;
import org.opensolaris.os.dtrace.ProgramInfo;

public class RemoteConsumer extends NotificationBroadcasterSupport implements RemoteConsumerMBean, ConsumerListener {

    private static final String LOG_CLASS = RemoteConsumer.class.getName();
    private static Logger logger = Logger.getLogger(DTraceModule.DOMAIN);
    /**
     * Used as the source of every notification sent by this consumer.
     */
    private ObjectName objectName = null;
    private LocalConsumer consumer = null;
    /**
     * Next notification sequence number, starting at 0 and only changed while holding notifLock.
     */
    private int notifSeqNo = 0;
    /**
     * Lock object for notifSeqNo; each RemoteConsumer creates its own instance with new.
     */
    private Boolean notifLock = new Boolean(false);
    /**
     * Last program compiled through compile or launch, read by getScript; null until the first
     * successful compile.
     */
    private Program currentProgram = null;
    /**
     * Always points at the currently scheduled task, because TTLTask.rescheduleTask replaces this
     * field with each new task it schedules.
     */
    private TTLTask ttlTask = null;

    /**
     * The TTL task is created even when ttl is zero or negative, so the activity calls always have
     * a target; it is only put on the timer when ttl is positive. For example, ttl 0 means the
     * consumer never expires until setTTLMillis gives it a positive value.
     */
    public RemoteConsumer(ObjectName on, RemoteConsumerFactory factoryMBean, long ttl) {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(LOG_CLASS, "<init>", new Object[]{on.toString(), factoryMBean, Long.valueOf(ttl)});
        }
        this.objectName = on;
        consumer = new LocalConsumer();
        consumer.addConsumerListener(this);
        ttlTask = new TTLTask(factoryMBean, this, ttl);
        if (ttl > 0) {
            logger.logp(Level.FINEST, LOG_CLASS, "<init>", "scheduling TTL for ({0}ms)", ttl);
            factoryMBean.getTTLTimer().schedule(ttlTask, ttl);
        }
    }

    /**
     * Each ConsumerListener callback below forwards its event unchanged as the user data of a
     * notification of the matching type.
     */
    public void dataReceived(DataEvent de) throws ConsumerException {
        sendDTraceNotification(DATA_RECEIVED_NOTIFICATION, de);
    }

    public void dataDropped(DropEvent de) throws ConsumerException {
        sendDTraceNotification(DATA_DROPPED_NOTIFICATION, de);
    }

    public void intervalEnded(ConsumerEvent ce) {
        sendDTraceNotification(INTERVAL_ENDED_NOTIFICATION, ce);
    }

    public void intervalBegan(ConsumerEvent ce) {
        sendDTraceNotification(INTERVAL_BEGAN_NOTIFICATION, ce);
    }

    public void consumerStopped(ConsumerEvent ce) {
        sendDTraceNotification(CONSUMER_STOPPED_NOTIFICATION, ce);
    }

    public void consumerStarted(ConsumerEvent ce) {
        sendDTraceNotification(CONSUMER_STARTED_NOTIFICATION, ce);
    }

    public void processStateChanged(ProcessEvent pe) throws ConsumerException {
        sendDTraceNotification(PROCESS_STATE_CHANGED_NOTIFICATION, pe);
    }

    public void errorEncountered(ErrorEvent ee) throws ConsumerException {
        sendDTraceNotification(ERROR_ENCOUNTERED_NOTIFICATION, ee);
    }

    public ObjectName getObjectName() {
        ttlTask.updateLastCmd("getID");
        return objectName;
    }

    /**
     * For example, a program "a\nb" yields {"a", "b"}.
     */
    public String[] getScript() {
        ttlTask.updateLastCmd("getScript");
        return currentProgram == null ? new String[0] : currentProgram.getContents().split("\n");
    }

    /**
     * <b>Not implemented for JMX.</b> Use
     * {@link #addNotificationListener(javax.management.NotificationListener, javax.management.NotificationFilter, java.lang.Object)} instead.
     */
    public void addConsumerListener(ConsumerListener l) {
        throw new UnsupportedOperationException("This method is not suported"
                + "remotely. Use addNotificationListener() instead.");
    }

    /**
     * <b>Not implemented for JMX.</b> Use
     * {@link #removeNotificationListener(javax.management.NotificationListener)} instead.
     */
    public void removeConsumerListener(ConsumerListener l) {
        throw new UnsupportedOperationException("This method is not suported"
                + "remotely. Use removeNotificationListener() instead.");
    }

    /**
     * Each delegating operation marks activity first; the string passed is used only in the FINEST
     * log message, not to decide anything.
     */
    public boolean isClosed() {
        ttlTask.updateLastCmd("isClosed");
        return consumer.isClosed();
    }

    public boolean isEnabled() {
        ttlTask.updateLastCmd("isEnabled");
        return consumer.isEnabled();
    }

    public boolean isOpen() {
        ttlTask.updateLastCmd("isOpen");
        return consumer.isOpen();
    }

    public boolean isRunning() {
        ttlTask.updateLastCmd("isRunning");
        return consumer.isRunning();
    }

    public String lookupUserFunction(int processID, long pc) {
        ttlTask.updateLastCmd("lookupUserFunction(int, long)");
        return consumer.lookupUserFunction(processID, pc);
    }

    public void unsetOption(String optionName) throws DTraceException {
        ttlTask.updateLastCmd("unsetOption");
        consumer.unsetOption(optionName);
    }

    public int createProcess(String command) throws DTraceException {
        ttlTask.updateLastCmd("createProcess");
        return consumer.createProcess(command);
    }

    public long getOption(String optionName) throws DTraceException {
        ttlTask.updateLastCmd("getOption");
        return consumer.getOption(optionName);
    }

    public void setOption(String optionSpecification) throws DTraceException {
        ttlTask.updateLastCmd("setOption(String)");
        consumer.setOption(optionSpecification);
    }

    public List<Probe> listProbeDetail(ProbeDescription pd) throws DTraceException {
        ttlTask.updateLastCmd("listProbeDetail");
        return consumer.listProbeDetail(pd);
    }

    public List<ProbeDescription> listProbes(ProbeDescription pd) throws DTraceException {
        ttlTask.updateLastCmd("listProbes");
        return consumer.listProbes(pd);
    }

    /**
     * currentProgram is only replaced when compilation succeeds; if it throws, getScript still
     * shows the earlier program.
     */
    public Program compile(File file, String... arguments) throws DTraceException, IOException, SecurityException {
        ttlTask.updateLastCmd("compile(File)");
        currentProgram = consumer.compile(file, arguments);
        return currentProgram;
    }

    public Program compile(String programStatement, String... arguments) throws DTraceException {
        ttlTask.updateLastCmd("compile(String)");
        currentProgram = consumer.compile(programStatement, arguments);
        return currentProgram;
    }

    public void open(Consumer.OpenFlag... flags) throws DTraceException {
        ttlTask.updateLastCmd("open");
        consumer.open(flags);
    }

    public void grabProcess(int pid) throws DTraceException {
        ttlTask.updateLastCmd("grabProcess");
        consumer.grabProcess(pid);
    }

    public String lookupKernelFunction(int pc) {
        ttlTask.updateLastCmd("lookupKernelFunction(int)");
        return consumer.lookupKernelFunction(pc);
    }

    public Aggregate getAggregate(Set<String> aggNames) throws DTraceException {
        ttlTask.updateLastCmd("getAggregate(Set)");
        return consumer.getAggregate(aggNames);
    }

    public String lookupKernelFunction(long pc) {
        ttlTask.updateLastCmd("lookupKernelFunction(long)");
        return consumer.lookupKernelFunction(pc);
    }

    public void getProgramInfo(Program prog) throws DTraceException {
        throw new UnsupportedOperationException("JMX does not support the "
                + "in-out program parameter. Use proxyGetProgramInfo() instead.");
    }

    /**
     * The info is read back from prog after the local consumer has filled it in, so a remote
     * caller gets the result as the return value.
     */
    public ProgramInfo proxyGetProgramInfo(Program prog) throws DTraceException {
        ttlTask.updateLastCmd("proxyGetProgramInfo");
        consumer.getProgramInfo(prog);
        return prog.getInfo();
    }

    public void enable() throws DTraceException {
        ttlTask.updateLastCmd("enable");
        consumer.enable();
    }

    public void enable(Program prog) throws DTraceException {
        throw new UnsupportedOperationException("JMX does not support the "
                + "in-out program parameter. Use proxyEnable() instead.");
    }

    /**
     * As with proxyGetProgramInfo, the info the local consumer set on prog is returned as the
     * value.
     */
    public ProgramInfo proxyEnable(Program prog) throws DTraceException {
        ttlTask.updateLastCmd("proxyEnable");
        consumer.enable(prog);
        return prog.getInfo();
    }

    public List<Probe> listProgramProbeDetail(Program prog) throws DTraceException {
        ttlTask.updateLastCmd("listProgramProbeDetail");
        return consumer.listProgramProbeDetail(prog);
    }

    public List<ProbeDescription> listProgramProbes(Program prog) throws DTraceException {
        ttlTask.updateLastCmd("listProgramProbes");
        return consumer.listProgramProbes(prog);
    }

    @Override
    public String toString() {
        ttlTask.updateLastCmd("toString");
        return consumer.toString();
    }

    public void stop() {
        ttlTask.updateLastCmd("stop");
        consumer.stop();
    }

    public Aggregate getAggregate(Set<String> cookedNames,
            Set<String> rawNames) throws DTraceException {
        ttlTask.updateLastCmd("getAggregate(Set, Set)");
        return consumer.getAggregate(cookedNames, rawNames);
    }

    public void close() {
        ttlTask.updateLastCmd("close");
        consumer.close();
    }

    public String getVersion() {
        ttlTask.updateLastCmd("getVersion");
        return consumer.getVersion();
    }

    /**
     * Without an explicit handler, exceptions during tracing are sent to listeners as
     * EXCEPTION_NOTIFICATION instead of being lost.
     */
    public void go() throws DTraceException {
        ttlTask.updateLastCmd("go");
        go(defineExceptionHandler());
    }

    public void go(ExceptionHandler handler) throws DTraceException {
        ttlTask.updateLastCmd("go(ExceptionHandler)");
        consumer.go(handler);
    }

    public Aggregate getAggregate() throws DTraceException {
        ttlTask.updateLastCmd("getAggregate");
        return consumer.getAggregate();
    }

    public void abort() {
        ttlTask.updateLastCmd("abort");
        consumer.abort();
    }

    public String lookupUserFunction(int processID, int pc) {
        ttlTask.updateLastCmd("lookupUserFunction(int, int)");
        return consumer.lookupUserFunction(processID, pc);
    }

    public void setOption(String optionName, String optionValue) throws DTraceException {
        ttlTask.updateLastCmd("setOption(String, String)");
        consumer.setOption(optionName, optionValue);
    }

    /**
     * options must not be null, though an empty array is accepted. Options are set before
     * compiling so they apply to compilation. pid takes precedence over command. Only
     * createProcess sets the result, so grabbing pid 123 returns -1 while starting a command
     * returns the new process id.
     */
    public int launch(Option[] options, Integer pid, String command, File file, String programStatement, String... arguments) throws DTraceException, IOException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(LOG_CLASS, "launch",
                    new Object[]{options, pid, command, file, programStatement, arguments});
        }
        ttlTask.updateLastCmd("launch");

        int result = -1;
        // Holding the consumer's monitor keeps two launch calls on this object from interleaving
        // their steps.
        synchronized (consumer) {
            consumer.open();

            for (Option option : options) {
                consumer.setOption(option.getName(), option.getValue());
            }
            if (null != pid) {
                consumer.grabProcess(pid);
            } else if (null != command) {
                result = consumer.createProcess(command);
            }

            // A file argument wins over programStatement; programStatement is used only when file
            // is null.
            if (null != file) {
                currentProgram = consumer.compile(file, arguments);
            } else {
                // with the "cpp" option the program is compiled from a temporary file
                File tmp = getTemporaryProgramFile(programStatement, options);
                if (null == tmp) {
                    currentProgram = consumer.compile(programStatement, arguments);
                } else {
                    try {
                        currentProgram = consumer.compile(tmp, arguments);
                    } finally {
                        // The temporary file is deleted as soon as compilation ends, whether or
                        // not it succeeded.
                        tmp.delete();
                    }
                }
            }

            consumer.enable();
            consumer.go(defineExceptionHandler());
        }

        logger.exiting(LOG_CLASS, "launch", result);
        return result;
    }

    public long getTTLMillis() {
        ttlTask.updateLastCmd("getTTL");
        return ttlTask.getTTLMillis();
    }

    public void setTTLMillis(long ttlMillis) {
        ttlTask.updateLastCmd("setTTL");
        ttlTask.setTTLMillis(ttlMillis);
    }

    /**
     * Protected so a subclass can supply a different handler; the default logs at INFO and sends
     * the Throwable as the user data of an EXCEPTION_NOTIFICATION.
     */
    protected ExceptionHandler defineExceptionHandler() {
        return new ExceptionHandler() {

            public void handleException(Throwable t) {
                logger.logp(Level.INFO, LOG_CLASS, "handleException",
                        "handling a caught exception: {0}", t);
                sendDTraceNotification(EXCEPTION_NOTIFICATION, t);
            }
        };
    }

    /**
     * Cancels whichever task is current, because rescheduling keeps ttlTask pointing at the newest
     * one.
     */
    protected void cancelTTLTask() {
        ttlTask.cancel();
    }

    /**
     * Creates and sends a {@link javax.management.Notification} with a specific
     * type and user data object.
     *
     * @param type {@link javax.management.Notification} type
     * @param event {@link javax.management.Notification} user data
     */
    private void sendDTraceNotification(String type, Object event) {
        // The number is taken under the lock so concurrent events get distinct, increasing
        // numbers, while sendNotification runs outside it.
        long seqNo;
        synchronized (notifLock) {
            seqNo = notifSeqNo++;
        }
        Notification n = new Notification(type, objectName, seqNo);
        n.setUserData(event);
        sendNotification(n);
    }
    /**
     * Counter that makes each temporary file name prefix distinct within this consumer, for
     * example "RemoteConsumer.dprogram.0." then ".1.".
     */
    private AtomicInteger tempFileID = new AtomicInteger();

    /**
     * Finds an option by name.
     * @param options options to search
     * @param optionName name of the wanted option
     * @return the first matching option, or {@literal null} if none matches
     */
    private Option getOption(Option[] options, String optionName) {
        for (Option option : options) {
            if (optionName.equals(option.getName())) {
                return option;
            }
        }
        return null;
    }

    /**
     * Writes the program code to a temporary file that can be passed to the
     * {@link #compile(java.io.File, java.lang.String...) compile()} method.
     *
     * @param program this program code is used to create the temporary file.
     * @param options used to determine if the temporary file is needed. The file
     * creation is enabled with option the "cpp".
     * @return {@link java.io.File} that contains the {@code program}.
     * {@literal null} is return when the program could not be written to a
     * temporary file or when the temporary file is not needed.
     */
    private File getTemporaryProgramFile(String program, Option[] options) {
        // Only the presence of a "cpp" option matters; its value is not examined here.
        Option cpp = getOption(options, "cpp");
        if (null == cpp) {
            return null;
        }

        PrintWriter writer = null;
        try {
            // create temp file and mark it for deletion.
            StringBuilder name = new StringBuilder(RemoteConsumer.class.getSimpleName());
            name.append(".dprogram.");
            name.append(tempFileID.getAndIncrement());
            name.append('.');
            // File.createTempFile appends its own unique part between the prefix and the ".d"
            // suffix.
            File tmp = File.createTempFile(name.toString(), ".d");
            // deleteOnExit is a backstop for the delete that launch does right after compiling.
            tmp.deleteOnExit();

            writer = new PrintWriter(tmp);
            writer.print(program);
            writer.flush();
            // The writer is closed in finally after the file is returned. On an IOException or
            // SecurityException the method returns null, and launch then compiles the program text
            // directly.
            return tmp;
        } catch (IOException ex) {
            logger.log(Level.WARNING, "cannot write the temporary program file", ex);
        } catch (SecurityException ex) {
            logger.log(Level.WARNING, "cannot write the temporary program file", ex);
        } finally {
            if (null != writer) {
                writer.close();
            }
        }
        return null;
    }

    /**
     * Timer task for the idle timeout. When it fires, it compares the time since the last
     * operation with ttlMillis. It then either deletes the consumer through the factory or
     * schedules a fresh task for the remaining time. A fresh instance is needed because a
     * TimerTask cannot be scheduled again once it has been scheduled or cancelled.
     */
    private static class TTLTask extends TimerTask {

        /**
         * Volatile because the timer thread reads these fields in run while MBean calls write them
         * on other threads.
         */
        private volatile long ttlMillis = 0;
        private volatile long lastCmd = System.currentTimeMillis();
        private RemoteConsumerFactory factoryMBean = null;
        private RemoteConsumer consumerMBean = null;

        public TTLTask(RemoteConsumerFactory factoryMBean,
                RemoteConsumer consumerMBean, long ttlMillis) {
            this.factoryMBean = factoryMBean;
            this.consumerMBean = consumerMBean;
            this.ttlMillis = ttlMillis;
        }

        /**
         * Carries lastCmd over so a replacement task keeps counting idle time from the same last
         * operation.
         */
        public TTLTask(RemoteConsumerFactory factoryMBean,
                RemoteConsumer consumerMBean,
                long ttlMillis, long lastCmd) {
            this(factoryMBean, consumerMBean, ttlMillis);
            this.lastCmd = lastCmd;
        }

        public long getTTLMillis() {
            return ttlMillis;
        }

        /**
         * A positive value cancels this task and schedules a new one after ttlMillis; zero or a
         * negative value cancels without a replacement, turning expiry off.
         */
        public synchronized void setTTLMillis(long ttlMillis) {
            this.ttlMillis = ttlMillis;
            rescheduleTask(ttlMillis);
        }

        /**
         * Activity is only recorded while a TTL is active, so with ttlMillis 0 lastCmd keeps its
         * old value.
         */
        public synchronized void updateLastCmd(String commandName) {
            if (ttlMillis > 0) {
                logger.logp(Level.FINEST, LOG_CLASS, commandName, "update TTL");
                lastCmd = System.currentTimeMillis();
            }
        }

        /**
         * For example, with ttlMillis 60000 and the last operation 20000 ms ago, idle time is
         * below the TTL, so a new task is scheduled for the remaining 40000 ms.
         */
        public void run() {
            long nowTime = System.currentTimeMillis();
            if (nowTime - lastCmd >= ttlMillis) {
                logger.logp(Level.FINEST, LOG_CLASS, "TTLTask.run()",
                        "TTL of {0}ms reached", ttlMillis);
                // Zeroing ttlMillis first stops updateLastCmd from recording further activity on
                // this task while deletion is under way.
                ttlMillis = 0;
                try {
                    factoryMBean.deleteRemoteConsumer(consumerMBean.getObjectName());
                    logger.logp(Level.FINE, LOG_CLASS, "TTLTask.run()",
                            "RemoteConsumer \"{0}\" has been deleted", consumerMBean.getObjectName().toString());
                } catch (Exception e) {
                    // A failed deletion is only logged at FINE, and no further task is scheduled.
                    logger.logp(Level.FINE, LOG_CLASS, "TTLTask.run()",
                            "An error occured while trying to delete the RemoteConsumer \"{0}\"", consumerMBean.getObjectName().toString());
                }
            } else {
                long delay = ttlMillis - (nowTime - lastCmd);
                rescheduleTask(delay);
            }
        }

        public void rescheduleTask(long delay) {
            // purge then removes cancelled tasks from the shared timer's queue.
            cancel();
            factoryMBean.getTTLTimer().purge();
            if (delay > 0) {
                TTLTask ttlTask = new TTLTask(factoryMBean, consumerMBean,
                        ttlMillis, lastCmd);
                // Storing the new task on the consumer makes later activity and TTL calls reach
                // the task that is actually scheduled.
                consumerMBean.ttlTask = ttlTask;
                factoryMBean.getTTLTimer().schedule(ttlTask, delay);
            }
        }
    }
}

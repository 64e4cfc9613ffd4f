/*
 * Stand-in for the OS tracing facility's Java API (org.opensolaris.os.dtrace), written for
 * this project: the real one cannot be had here. Only what RemoteConsumer uses.
 */
package org.opensolaris.os.dtrace;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A consumer that traces nothing. It keeps its states and the compiled program text, and go()
 * reports the start, one data event and the stop to the listeners.
 */
public class LocalConsumer implements Consumer {

    private static Logger logger = Logger.getLogger("org.opensolaris.os.dtrace");

    // read by the reporting thread, which takes no monitor
    private List<ConsumerListener> listeners = new CopyOnWriteArrayList<ConsumerListener>();
    private List<Program> programs = new ArrayList<Program>();
    private volatile boolean open, enabled, running, closed;

    public LocalConsumer() {
    }

    private static void check(boolean ok, String message) {
        if (!ok) {
            throw new IllegalStateException(message);
        }
    }

    public void open(OpenFlag... flags) throws DTraceException {
        check(!open && !closed, "consumer already opened");
        open = true;
    }

    /**
     * Keeps the text as given and ignores macroArgs; the DTrace Java API compiles it and throws
     * DTraceException on a syntax error.
     */
    public Program compile(String program, String... macroArgs) throws DTraceException {
        check(open, "consumer not open");
        Program p = new Program(program);
        programs.add(p);
        return p;
    }

    public Program compile(File program, String... macroArgs)
            throws DTraceException, IOException, SecurityException {
        return compile(Files.readString(program.toPath()), macroArgs);
    }

    public void enable() throws DTraceException {
        check(open && !programs.isEmpty(), "no program compiled");
        for (Program p : programs) {
            getProgramInfo(p);
        }
        enabled = true;
    }

    public void enable(Program program) throws DTraceException {
        getProgramInfo(program);
        enabled = true;
    }

    /**
     * Sets the info on the given object, which may be a copy of a compiled program.
     */
    public void getProgramInfo(Program program) throws DTraceException {
        check(open, "consumer not open");
        program.setInfo(new ProgramInfo());
    }

    public void setOption(String option) throws DTraceException {
        int i = option.indexOf('=');
        setOption(i < 0 ? option : option.substring(0, i), i < 0 ? "" : option.substring(i + 1));
    }

    /**
     * Only checks that the consumer is open and drops the value; the DTrace Java API sets the
     * option and throws DTraceException for an unknown one.
     */
    public void setOption(String option, String value) throws DTraceException {
        check(open, "consumer not open");
    }

    public void unsetOption(String option) throws DTraceException {
    }

    /**
     * Always throws here; the DTrace Java API returns the option's current value.
     */
    public long getOption(String option) throws DTraceException {
        throw new UnsupportedOperationException();
    }

    public boolean isOpen() {
        return open;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isRunning() {
        return running;
    }

    public boolean isClosed() {
        return closed;
    }

    public void go() throws DTraceException {
        go(null);
    }

    /**
     * Returns at once. A daemon thread reports to the listeners; it takes no monitor, since the
     * caller may hold this consumer's. A listener's exception goes to the handler, or the log.
     */
    public void go(final ExceptionHandler handler) throws DTraceException {
        // Unlike the DTrace Java API, nothing is traced: the thread sends one data event and then
        // stops by itself, and the running flag stays true until stop, abort or close.
        check(enabled && !running && !closed, "consumer not enabled, or already running");
        running = true;
        Thread reporter = new Thread("LocalConsumer") {
            public void run() {
                try {
                    for (ConsumerListener l : listeners) {
                        l.consumerStarted(new ConsumerEvent(LocalConsumer.this));
                    }
                    for (ConsumerListener l : listeners) {
                        l.dataReceived(new DataEvent(LocalConsumer.this));
                    }
                } catch (Exception e) {
                    if (handler != null) {
                        handler.handleException(e);
                    } else {
                        logger.log(Level.WARNING, "consumer listener failed", e);
                    }
                }
                for (ConsumerListener l : listeners) {
                    l.consumerStopped(new ConsumerEvent(LocalConsumer.this));
                }
            }
        };
        reporter.setDaemon(true);
        reporter.start();
    }

    public void stop() {
        running = false;
    }

    public void abort() {
        running = false;
    }

    public void close() {
        open = enabled = running = false;
        closed = true;
    }

    public void addConsumerListener(ConsumerListener l) {
        listeners.add(l);
    }

    public void removeConsumerListener(ConsumerListener l) {
        listeners.remove(l);
    }

    /**
     * Nothing is traced, so every aggregate is empty.
     */
    public Aggregate getAggregate() throws DTraceException {
        return new Aggregate();
    }

    public Aggregate getAggregate(Set<String> includedAggregationNames) throws DTraceException {
        return new Aggregate();
    }

    public Aggregate getAggregate(Set<String> includedAggregationNames,
            Set<String> clearedAggregationNames) throws DTraceException {
        return new Aggregate();
    }

    /**
     * No process is started; 0 stands for its id.
     */
    public int createProcess(String command) throws DTraceException {
        check(open, "consumer not open");
        return 0;
    }

    public void grabProcess(int pid) throws DTraceException {
        check(open, "consumer not open");
    }

    /**
     * Nothing is traced, so there are no probes.
     */
    public List<ProbeDescription> listProbes(ProbeDescription filter) throws DTraceException {
        return new ArrayList<ProbeDescription>();
    }

    public List<Probe> listProbeDetail(ProbeDescription filter) throws DTraceException {
        return new ArrayList<Probe>();
    }

    public List<ProbeDescription> listProgramProbes(Program program) throws DTraceException {
        return new ArrayList<ProbeDescription>();
    }

    public List<Probe> listProgramProbeDetail(Program program) throws DTraceException {
        return new ArrayList<Probe>();
    }

    /**
     * Always throws here, as do the overloads below; the DTrace Java API returns the function name
     * for the address.
     */
    public String lookupKernelFunction(int address) {
        throw new UnsupportedOperationException();
    }

    public String lookupKernelFunction(long address) {
        throw new UnsupportedOperationException();
    }

    public String lookupUserFunction(int pid, int address) {
        throw new UnsupportedOperationException();
    }

    public String lookupUserFunction(int pid, long address) {
        throw new UnsupportedOperationException();
    }

    /**
     * Always throws here; the DTrace Java API returns the library's version string.
     */
    public String getVersion() {
        throw new UnsupportedOperationException();
    }
}

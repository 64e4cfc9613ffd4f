/*
 * Stand-in for the OS tracing facility's Java API (org.opensolaris.os.dtrace), written for
 * this project: the real one cannot be had here. Only what RemoteConsumer uses.
 */
package org.opensolaris.os.dtrace;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Set;

/**
 * A tracing consumer: open, compile, enable, go, stop, close.
 */
public interface Consumer {

    /**
     * Has no constants, unlike the DTrace Java API, whose OpenFlag offers ILP32 and LP64 for
     * choosing the data model.
     */
    public enum OpenFlag {
    }

    public void open(OpenFlag... flags) throws DTraceException;

    public Program compile(String program, String... macroArgs) throws DTraceException;

    public Program compile(File program, String... macroArgs)
            throws DTraceException, IOException, SecurityException;

    public void enable() throws DTraceException;

    public void enable(Program program) throws DTraceException;

    public void getProgramInfo(Program program) throws DTraceException;

    public void setOption(String option) throws DTraceException;

    public void setOption(String option, String value) throws DTraceException;

    public void unsetOption(String option) throws DTraceException;

    public long getOption(String option) throws DTraceException;

    public boolean isOpen();

    public boolean isEnabled();

    public boolean isRunning();

    public boolean isClosed();

    public void go() throws DTraceException;

    public void go(ExceptionHandler handler) throws DTraceException;

    public void stop();

    public void abort();

    public void close();

    public void addConsumerListener(ConsumerListener l);

    public void removeConsumerListener(ConsumerListener l);

    public Aggregate getAggregate() throws DTraceException;

    public Aggregate getAggregate(Set<String> includedAggregationNames) throws DTraceException;

    public Aggregate getAggregate(Set<String> includedAggregationNames,
            Set<String> clearedAggregationNames) throws DTraceException;

    public int createProcess(String command) throws DTraceException;

    public void grabProcess(int pid) throws DTraceException;

    public List<ProbeDescription> listProbes(ProbeDescription filter) throws DTraceException;

    public List<Probe> listProbeDetail(ProbeDescription filter) throws DTraceException;

    public List<ProbeDescription> listProgramProbes(Program program) throws DTraceException;

    public List<Probe> listProgramProbeDetail(Program program) throws DTraceException;

    public String lookupKernelFunction(int address);

    public String lookupKernelFunction(long address);

    public String lookupUserFunction(int pid, int address);

    public String lookupUserFunction(int pid, long address);

    public String getVersion();
}

/*
 * Each counter is updated under the instance monitor, so concurrent increments are not lost.
 */
package com.sun.cacao.common.instrum.impl;

/**
 * Thread-safe counters of operations and of their durations, in nanoseconds.
 */
public class InstrumStats {

    private long operations = 0;
    private long abortedOperations = 0;
    private long failedOperations = 0;
    private long totalTime = 0;

    /**
     * Container counts only completed operations here; aborted and failed ones go to their own
     * counters and add no time.
     */
    public synchronized void incrNumberOfOperations() {
        operations++;
    }

    public synchronized void incrNumberOfAbortedOperations() {
        abortedOperations++;
    }

    public synchronized void incrNumberOfFailedOperations() {
        failedOperations++;
    }

    public synchronized void updateTimes(long ns) {
        totalTime += ns;
    }

    public synchronized long getNumberOfOperations() {
        return operations;
    }
}

/*
 * Adds connection counters to the operation counters. Every update is synchronized on the
 * instance, the same monitor InstrumStats uses, so no update from either set is lost.
 */
package com.sun.cacao.common.instrum;

import com.sun.cacao.common.instrum.impl.InstrumStats;

import java.util.HashSet;
import java.util.Set;

/**
 * Statistics of an adaptor: its operations plus the connections it accepts, keyed "host:port".
 */
public class InstrumForwarderStats extends InstrumStats {

    private Set openConnections = new HashSet();
    private long totalConnections = 0;
    private long failedConnections = 0;
    private long authenticationFailures = 0;

    public synchronized void connectionAdd(String key) {
        // A key already in the set is not added twice, yet totalConnections still grows, so two
        // opens from "h:1" give a total of 2 but only 1 open connection.
        openConnections.add(key);
        totalConnections++;
    }

    public synchronized void connectionRemove(String key) {
        openConnections.remove(key);
    }

    public synchronized void incrFailedConnections(int count) {
        failedConnections += count;
    }

    public synchronized void incrAuthenticationFailure(int count) {
        authenticationFailures += count;
    }
}

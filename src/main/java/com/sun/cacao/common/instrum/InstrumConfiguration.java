/*
 * Builds instrumentation logger names under one root, tests whether that root logger lets SEVERE
 * records through, and keeps a synchronized map from names to statistics that Container fills at
 * startup and empties at shutdown.
 */
package com.sun.cacao.common.instrum;

import com.sun.cacao.common.instrum.impl.InstrumStats;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Names of the instrumentation loggers and the statistics published by the container.
 * Instrumentation is active when the "com.sun.cacao.instrum" logger, which LoggingInit starts
 * at OFF, has been given a level.
 */
public class InstrumConfiguration {

    public final static String INSTRUM_LOGGER_NAME = "com.sun.cacao.instrum";

    private static Map statReferences = Collections.synchronizedMap(new HashMap());

    /**
     * @return the name of the logger of a component's part, a child of the instrumentation
     * logger so that it inherits its level and file handler.
     */
    public static String getInstrumLoggerName(String component, String part) {
        // For example, component "jmxmp" and part "conn" give "com.sun.cacao.instrum.jmxmp.conn".
        return INSTRUM_LOGGER_NAME + "." + component + "." + part;
    }

    public static boolean isInstrumActivated() {
        // SEVERE is the highest standard level, so any standard effective level other than OFF
        // makes this true.
        return Logger.getLogger(INSTRUM_LOGGER_NAME).isLoggable(Level.SEVERE);
    }

    public static void addStatReference(String name, InstrumStats stats) {
        // A second put under the same name replaces the earlier statistics.
        statReferences.put(name, stats);
    }

    public static void removeStatReference(String name) {
        statReferences.remove(name);
    }
}

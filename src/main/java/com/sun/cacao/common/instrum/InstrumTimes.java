/*
 * Container subtracts two of these readings to time startup, deploys and undeploys.
 */
package com.sun.cacao.common.instrum;

/**
 * Clock of the instrumentation: only differences between two readings are meaningful.
 */
public class InstrumTimes {

    /**
     * @return the current value of the JVM's high-resolution clock, in nanoseconds.
     */
    public static long getNsTime() {
        return System.nanoTime();
    }
}

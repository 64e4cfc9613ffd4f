/*
 * Management interface that exposes only the forwarder's request count.
 */
package com.sun.cacao.common.instrum;

/**
 * Statistics of the requests a connector forwards to the MBeanServer.
 */
public interface InstrumDefaultForwarderMBean {

    public long getNumberOfOperations();
}

/*
 * Stand-in for the OS tracing facility's Java API (org.opensolaris.os.dtrace), written for
 * this project: the real one cannot be had here. Only what RemoteConsumer uses.
 */
package org.opensolaris.os.dtrace;

/**
 * Receives what a running consumer reports.
 */
public interface ConsumerListener {

    public void dataReceived(DataEvent e) throws ConsumerException;

    public void dataDropped(DropEvent e) throws ConsumerException;

    public void errorEncountered(ErrorEvent e) throws ConsumerException;

    public void processStateChanged(ProcessEvent e) throws ConsumerException;

    public void consumerStarted(ConsumerEvent e);

    public void consumerStopped(ConsumerEvent e);

    public void intervalBegan(ConsumerEvent e);

    public void intervalEnded(ConsumerEvent e);
}

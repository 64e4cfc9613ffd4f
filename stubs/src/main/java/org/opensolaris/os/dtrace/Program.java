/*
 * Stand-in for the OS tracing facility's Java API (org.opensolaris.os.dtrace), written for
 * this project: the real one cannot be had here. Only what RemoteConsumer uses.
 */
package org.opensolaris.os.dtrace;

import java.io.Serializable;

/**
 * A compiled program: its text, and its info once the consumer has set it.
 */
public class Program implements Serializable {

    private String contents;
    private ProgramInfo info;

    Program(String contents) {
        this.contents = contents;
    }

    public String getContents() {
        return contents;
    }

    public ProgramInfo getInfo() {
        return info;
    }

    void setInfo(ProgramInfo info) {
        this.info = info;
    }
}

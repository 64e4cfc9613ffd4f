/*
 * Stand-in for the OS tracing facility's Java API (org.opensolaris.os.dtrace), written for
 * this project: the real one cannot be had here. Only what RemoteConsumer uses.
 */
package org.opensolaris.os.dtrace;

import java.io.Serializable;

/**
 * A consumer option, a name and its value.
 */
public class Option implements Serializable {

    private String name;
    private String value;

    /**
     * Unlike the DTrace Java API's Option, no constants name the known options.
     */
    public Option(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}

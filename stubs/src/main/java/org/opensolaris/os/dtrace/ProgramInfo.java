/*
 * Stand-in for the OS tracing facility's Java API (org.opensolaris.os.dtrace), written for
 * this project: the real one cannot be had here. Only what RemoteConsumer uses.
 */
package org.opensolaris.os.dtrace;

import java.io.Serializable;

/**
 * Has no members, unlike the DTrace Java API's ProgramInfo, which gives probe counts and stability
 * attributes.
 */
public class ProgramInfo implements Serializable {
}

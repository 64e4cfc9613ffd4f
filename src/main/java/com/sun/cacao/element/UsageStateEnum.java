/*
 * Defines as singleton values the usage states that an element reports through its management
 * interface.
 */
package com.sun.cacao.element;

/**
 * Usage state of an element.
 * The values are built in a fixed order, as only the ordinal is serialized.
 */
public final class UsageStateEnum extends com.sun.cacao.Enum {

    public static final UsageStateEnum IDLE = new UsageStateEnum("IDLE");
    public static final UsageStateEnum ACTIVE = new UsageStateEnum("ACTIVE");
    public static final UsageStateEnum BUSY = new UsageStateEnum("BUSY");

    private UsageStateEnum(String name) {
        super(name);
    }
}

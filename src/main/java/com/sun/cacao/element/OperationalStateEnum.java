/*
 * Defines the operational states as singleton values. DependenciesSupport sets ENABLED or DISABLED
 * as dependencies come and go, and checks for ENABLED by identity.
 */
package com.sun.cacao.element;

/**
 * Operational state of an element.
 * The values are built in a fixed order, as only the ordinal is serialized.
 */
public final class OperationalStateEnum extends com.sun.cacao.Enum {

    public static final OperationalStateEnum ENABLED = new OperationalStateEnum("ENABLED");
    public static final OperationalStateEnum DISABLED = new OperationalStateEnum("DISABLED");

    private OperationalStateEnum(String name) {
        super(name);
    }
}

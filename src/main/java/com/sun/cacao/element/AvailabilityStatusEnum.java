/*
 * Lists the reasons kept in an element's availability status set. DependenciesSupport adds and
 * removes DEPENDENCY, and any status that remains keeps the element disabled.
 */
package com.sun.cacao.element;

/**
 * Availability status of an element: why it is not available.
 * The values are built in a fixed order, as only the ordinal is serialized.
 */
public final class AvailabilityStatusEnum extends com.sun.cacao.Enum {

    public static final AvailabilityStatusEnum FAILED = new AvailabilityStatusEnum("FAILED");
    public static final AvailabilityStatusEnum DEPENDENCY = new AvailabilityStatusEnum("DEPENDENCY");

    private AvailabilityStatusEnum(String name) {
        super(name);
    }
}

/*
 * Defines the administrative states as fixed singleton values. DependenciesSupport compares them
 * by identity and treats only UNLOCKED as available.
 */
package com.sun.cacao.element;

/**
 * Administrative state of an element.
 * The values are built in a fixed order, as only the ordinal is serialized.
 */
public final class AdministrativeStateEnum extends com.sun.cacao.Enum {

    public static final AdministrativeStateEnum LOCKED = new AdministrativeStateEnum("LOCKED");
    public static final AdministrativeStateEnum UNLOCKED = new AdministrativeStateEnum("UNLOCKED");
    public static final AdministrativeStateEnum SHUTTING_DOWN = new AdministrativeStateEnum("SHUTTING_DOWN");

    private AdministrativeStateEnum(String name) {
        super(name);
    }
}

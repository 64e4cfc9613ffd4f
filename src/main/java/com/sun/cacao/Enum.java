package com.sun.cacao;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Base class for enumerated types. Each enumeration value is registered by
 * ordinal and by name for its class, and deserialization resolves back to the
 * registered instance, so the equality operator can be safely used for
 * comparison.
 *
 * This code contains a mix of things so that these enumerated types feel and
 * smell like java.lang.Integer.
 */
public abstract class Enum implements Comparable, Comparator, Serializable {
    /**
     * Keep a list of how many enumerated types are in each different class.
     */
    private static transient Map<Class, Integer> ordinalMap =
        Collections.synchronizedMap(new WeakHashMap<Class, Integer>());

    /**
     * Also hash references for quick retrieval by value.
     */
    private static transient Map<Class, Map<Integer, Enum>> valueMap =
        new WeakHashMap<Class, Map<Integer, Enum>>();

    /**
     * Also hash references for retrieval by name.
     */
    private static transient Map<Class, Map<String, Enum>> nameMap =
        new WeakHashMap<Class, Map<String, Enum>>();

    /**
     * Common initialization between different constructors.
     */
    private void EnumInit(String name, int ordinal) {
        // ordinal is assigned here too so both constructors end up with the same registered state.
        this.name = name;
        this.ordinal = ordinal;

        // Put in map to retrieve the object by ordinal.
        Map<Integer, Enum> ordMap = null;
        // The lock covers only the get-or-create of the per-class table, so two first values of
        // one class cannot each install a separate table.
        synchronized (valueMap) {
            ordMap = valueMap.get(getClass());

            if (ordMap == null) {
                // There is no map table for this already -- make a new one.
                ordMap = new HashMap<Integer, Enum>();
                valueMap.put(getClass(), ordMap);
            }
        }

        // A later value with the same ordinal replaces the earlier one in this table, so getEnum
        // by ordinal returns the last one built.
        ordMap.put(new Integer(ordinal), this);

        Map<String, Enum> nmMap = null;
        synchronized (nameMap) {
            nmMap = nameMap.get(getClass());

            if (nmMap == null) {
                // There is no map table for this already -- make a new one.
                nmMap = new HashMap<String, Enum>();
                nameMap.put(getClass(), nmMap);
            }
        }

        // Names are keyed in lower case so lookup by name is case insensitive; names differing
        // only in case collide and the later value wins.
        nmMap.put(name.toLowerCase(), this);
        // The next automatic ordinal is one past this one, even after an explicit ordinal: after
        // Enum("x", 5) the next Enum(name) gets 6, and after a later Enum("y", 2) it gets 3.
        Integer nextVal = new Integer(ordinal + 1);
        ordinalMap.put(getClass(), nextVal);
    }

    /**
     * Basic constructor for most setups.
     */
    protected Enum(String name) {
        // The first value of a class built without an explicit ordinal gets 0.
        Integer ordinal = ordinalMap.get(getClass());

        if (ordinal == null) {
            // This is the first reference to this type.
            this.ordinal = 0;
        } else {
            this.ordinal = ordinal.intValue();
        }

        EnumInit(name, this.ordinal);
    }

    /**
     * This constructor is exactly like the one above, except it allows
     * specification of the ordinal of this enumeration explicitly.
     */
    protected Enum(String name, int ord) {
        EnumInit(name, ord);
    }

    // Adhere to the Comparable interface - allow checking for "next" and
    // "previous".

    public int compareTo(Object o) throws ClassCastException {
        // Classes must match exactly, so a subclass and its superclass are not comparable; a null
        // argument throws NullPointerException here.
        if (getClass() != o.getClass()) {
            throw new ClassCastException(
                "compareTo operator got class of type " + o.getClass() +
                " instead of " + getClass());
        } else {
            Enum otherEnum = (Enum) o;
            // Negative when this value precedes o, zero when the ordinals are equal.
            return this.ordinal - otherEnum.ordinal;
        }
    }

    // Returns the name of this enumeration value.

    public String toString() {
        return name;
    }

    /**
     * Return a Set of Map Entry representation of an Enum class.
     *
     * @param enumClass Class whose Set of instances should be returned.
     * @return Set of Map Entries from which to get the value and name.
     */
    public static Set getEnumSet(Class enumClass) {
        // Keys are Integer ordinals and values are the instances; a class with no registered
        // values makes this throw NullPointerException.
        return valueMap.get(enumClass).entrySet();
    }

    /**
     * Return the instance of this class with the given ordinal. If we can't
     * find it, an IllegalArgumentException is thrown.
     */
    public static Enum getEnum(Class enumClass, int ordinal)
        throws IllegalArgumentException {
        Enum ret = null;
        Map map = valueMap.get(enumClass);

        if (map != null) {
            ret = (Enum) map.get(new Integer(ordinal));
        }

        if (ret == null) {
            throw new IllegalArgumentException(
                "Cannot find enumeration of type " + enumClass +
                " with ordinal " + ordinal);
        } else {
            return ret;
        }
    }

    /**
     * Return an object of this specification named "name" (case
     * insensitive). If "name" is null, or if we can't find the named
     * instance, an IllegalArgumentException is thrown.
     */
    public static Enum getEnum(Class enumClass, String name)
        throws IllegalArgumentException {
        Enum ret = null;

        // A null name falls through to the IllegalArgumentException below rather than failing on
        // toLowerCase.
        if (name != null) {
            Map map = nameMap.get(enumClass);

            if (map != null) {
                ret = (Enum) map.get(name.toLowerCase());
            }
        }

        if (ret == null) {
            throw new IllegalArgumentException(
                "Cannot find enumeration of type " + enumClass + " with name " +
                name);
        } else {
            return ret;
        }
    }

    // Just what is the ordinal for this enumeration?

    public int getOrdinal() {
        return ordinal;
    }

    // Identity comparison: each enumeration value has a single instance.

    public boolean equals(Object o) {
        // Identity is enough because readResolve maps every deserialized copy back to the
        // registered instance.
        return (this == o);
    }

    // Identity hash code, consistent with equals.

    public int hashCode() {
        return super.hashCode();
    }

    // Operators for comparison.

    public int compare(Object o1, Object o2) {
        if (o1.getClass().equals(o2.getClass()) && o1 instanceof Enum) {
            Enum e1 = (Enum) o1;
            Enum e2 = (Enum) o2;

            return e1.compareTo(e2);
        } else {
            throw new ClassCastException("Do not know how to compare " +
                o1.getClass().getName() + " with " + o2.getClass().getName());
        }
    }

    // Allow unserialization to work properly

    protected Object readResolve() throws ObjectStreamException {
        // name is transient, so the deserialized copy has a null name; returning the registered
        // instance for the ordinal restores it. Throws IllegalArgumentException if this JVM has no
        // value with that ordinal.
        return getEnum(getClass(), ordinal);
    }

    /**
     * Only the ordinal is serialized; the name comes back through readResolve.
     */
    private transient String name;
    private int ordinal;

}

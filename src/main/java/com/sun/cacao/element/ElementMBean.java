package com.sun.cacao.element;

import java.util.Set;

import javax.management.ObjectName;

/**
 * Management interface of an element: an administrative state (locked or
 * unlocked), an operational state (enabled or disabled), a usage state and a
 * set of availability statuses.
 *
 * @see ElementSupport
 */
public interface ElementMBean {

    /**
     * Returns the name under which the element sends its notifications.
     *
     * @return the object name, or null if none was set
     */
    public ObjectName getObjectName();

    /**
     * @return the administrative state
     */
    public AdministrativeStateEnum getAdministrativeState();

    /**
     * Changes the administrative state.
     *
     * @param v the new administrative state
     * @throws IllegalArgumentException if v is null
     */
    public void setAdministrativeState(AdministrativeStateEnum v)
            throws IllegalArgumentException;

    /**
     * Sets the administrative state to LOCKED.
     */
    public void lock() throws Exception;

    /**
     * Sets the administrative state to UNLOCKED.
     */
    public void unlock() throws Exception;

    /**
     * @return the operational state
     */
    public OperationalStateEnum getOperationalState();

    /**
     * @return the usage state
     */
    public UsageStateEnum getUsageState();

    /**
     * Changes the usage state.
     *
     * @param v the new usage state
     */
    public void setUsageState(UsageStateEnum v);

    /**
     * @return a copy of the set of AvailabilityStatusEnum values
     */
    public Set getAvailabilityStatusSet();
}

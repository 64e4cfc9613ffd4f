package com.sun.cacao.element;

import com.sun.cacao.agent.auth.SecureNotificationBroadcasterSupport;

import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.AttributeChangeNotification;
import javax.management.ObjectName;

/**
 * This class provides an implementation for ElementMBean interface.
 */
public abstract class ElementSupport extends SecureNotificationBroadcasterSupport
        implements ElementMBean {

    /**
     * For tracking purpose.
     */
    private static Logger logger = Logger.getLogger("com.sun.cacao.element");

    /**
     * When null, states still change but no notification is ever sent.
     */
    private ObjectName myName = null; // associated MBean name

    public ObjectName getObjectName() {
        return myName;
    }

    protected void setObjectName(ObjectName myName) {
        this.myName = myName;
    }

    /**
     * Constructor sets initial states to LOCKED and ENABLED.
     */
    public ElementSupport(ObjectName myName) {
        // An element starts LOCKED, so start() is not called until unlock().
        administrativeState = AdministrativeStateEnum.LOCKED;
        operationalState = OperationalStateEnum.ENABLED;
        this.myName = myName;
    }

    private AdministrativeStateEnum administrativeState;
    private OperationalStateEnum operationalState;

    public AdministrativeStateEnum getAdministrativeState() {
        return administrativeState;
    }

    /**
     * Called when administrative state changes to UNLOCKED.
     * 
     * @exception RuntimeException
     *                Propagate the RuntimeException to the caller (may be
     *                thrown by sub-classes).
     */
    protected abstract void start() throws RuntimeException;

    /**
     * Called when administrative state change from UNLOCKED to LOCKED
     * 
     * @exception RuntimeException
     *                Propagate the RuntimeException to the caller (may be
     *                thrown by sub-classes).
     */
    protected abstract void stop() throws RuntimeException;

    /**
     * Set administrative state to LOCKED. The administrative state first
     * transits through SHUTTING_DOWN, then the stop method is called if the
     * operational state is ENABLED, and the state ends as LOCKED.
     */
    public void lock() throws Exception {
        // Any exception is logged at WARNING and rethrown unchanged.
        try {
            setAdministrativeState(AdministrativeStateEnum.LOCKED);
        } catch (Exception e) {
            logger.log(Level.WARNING, "caught exception", e);
            throw e;
        }
    }

    /**
     * Set administrative state to UNLOCKED. This method can call the start
     * method
     */
    public void unlock() throws Exception {
        try {
            setAdministrativeState(AdministrativeStateEnum.UNLOCKED);
        } catch (Exception e) {
            logger.log(Level.WARNING, "caught exception", e);
            throw e;
        }
    }

    /**
     * Set administrative state. If the new state is different from the old one,
     * it does the transition and send a notification. If the new state is
     * UNLOCKED it call the start method. If the new state is LOCKED it goes
     * through SHUTTING_DOWN and call the stop method.
     * 
     * @param v
     *            new administrative state
     * @throws IllegalArgumentException
     *             if v is null
     */
    public synchronized void setAdministrativeState(AdministrativeStateEnum v)
            throws IllegalArgumentException {
        // The whole transition runs under the object lock, including start(), stop() and listener
        // delivery.
        if (v == null) {
            throw new IllegalArgumentException("null value");
        }
        // Setting the current state is a no-op: no start(), no stop() and no notification.
        if (administrativeState == v)
            return;
        com.sun.cacao.Enum oldState = administrativeState;
        try {
            // A lock goes through SHUTTING_DOWN with its own notification. Listeners see two
            // changes, old to SHUTTING_DOWN and then SHUTTING_DOWN to LOCKED.
            if (v == AdministrativeStateEnum.LOCKED) {
                // notify the intermediate SHUTTING_DOWN state before stopping
                administrativeState = AdministrativeStateEnum.SHUTTING_DOWN;
                if (logger.isLoggable(Level.FINE)) {
                    logger.fine("Administrative state change to "
                            + "SHUTTING_DOWN : " + getClass().getName());
                }
                if (myName != null) {
                    AttributeChangeNotification notif = new AttributeChangeNotification(
                            myName, generateSequenceNumber(), System
                                    .currentTimeMillis(),
                            "Administrative state change", "AdministrativeState",
                            oldState.getClass().getName(), oldState,
                            administrativeState);
                    sendNotification(notif);
                }
            } else {
                // Any value other than LOCKED lands here. All but UNLOCKED then take the stop path
                // below and end as LOCKED, so requesting SHUTTING_DOWN directly also ends as
                // LOCKED.
                administrativeState = v;
            }
            if (logger.isLoggable(Level.FINE)) {
                logger.fine("Administrative state change to " + v + " : "
                        + getClass().getName());
            }
            // stop() and start() run only when ENABLED. A failing start() is logged, not thrown,
            // and the element stays UNLOCKED but DISABLED. Disabling while UNLOCKED calls stop(),
            // so stop() runs after a failed start().
            if (v == AdministrativeStateEnum.UNLOCKED) {
                if (getOperationalState() == OperationalStateEnum.ENABLED) {
                    try {
                        start();
                    } catch (Throwable e) {
                        logger.log(Level.WARNING,
                                "caught throwable when starting", e);
                        try {
                            setOperationalState(OperationalStateEnum.DISABLED);
                        } catch (Throwable th) {
                            logger.log(Level.WARNING,
                                    "caught throwable when disabling", th);
                        }
                    }
                }
            } else {
                // The final notification then reports SHUTTING_DOWN as the old value.
                oldState = administrativeState;
                if (getOperationalState() == OperationalStateEnum.ENABLED) {
                    try {
                        stop();
                        // LOCKED is set only after stop() returns normally.
                        administrativeState = AdministrativeStateEnum.LOCKED;
                    } catch (Throwable e) {
                        logger.log(Level.WARNING,
                                "caught throwable when stopping", e);
                        // as the administrative state is now set to locked, we
                        // would like to keep this state
                        administrativeState = AdministrativeStateEnum.LOCKED;
                        v = AdministrativeStateEnum.LOCKED;
                        // The state is already LOCKED here, so disabling does not call stop() a
                        // second time.
                        try {
                            setOperationalState(OperationalStateEnum.DISABLED);
                        } catch (Throwable th) {
                            logger
                                    .log(Level.WARNING,
                                            "caught throwable setting op state",
                                            th);
                        }
                    }
                } else {
                    administrativeState = AdministrativeStateEnum.LOCKED;
                }
            }
        } finally {
            // Sent even when an exception escapes, reporting whatever state was reached.
            if (myName != null) {
                AttributeChangeNotification notif = new AttributeChangeNotification(
                        myName, generateSequenceNumber(), System
                                .currentTimeMillis(),
                        "Administrative state change", "AdministrativeState",
                        oldState.getClass().getName(), oldState,
                        administrativeState);
                sendNotification(notif);
            }
        }
    }

    public OperationalStateEnum getOperationalState() {
        return operationalState;
    }

    /**
     * If the new state is different from the old state, turn the state to the
     * new one. If the operational state pass to ENABLED while unlocked, call
     * the start method. If the state pass to DISABLED while unlocked, call the
     * stop method. In all case when the state really changes send a
     * notification.
     * 
     * @param v
     *            the new operational state
     * @throws IllegalArgumentException
     *             if v is null
     */
    protected void setOperationalState(OperationalStateEnum v)
            throws IllegalArgumentException {
        if (v == null) {
            throw new IllegalArgumentException("null value");
        }
        // ENABLED is refused while any availability status is set, before anything changes.
        // DISABLED is always accepted.
        Set availabilityStatus = getAvailabilityStatusSet();
        if (availabilityStatus != null) {
            if (availabilityStatus.size() != 0
                    && v == OperationalStateEnum.ENABLED) {
                logger.fine("Cannot change operational state to " + v + " : for "
                        + getClass().getName()
                        + " availability status is not empty");
                throw new IllegalArgumentException(
                        "cannot set operational state to ENABLE when"
                                + " availability status is not empty");
            }
        }
        // Setting the current state is a no-op.
        if (operationalState != v) {
            com.sun.cacao.Enum oldState = operationalState;
            // The field changes before start() or stop() runs, so they already see the new
            // operational state.
            operationalState = v;
            if (logger.isLoggable(Level.FINE)) {
                logger.fine("Operational state change to " + v + " : "
                        + getClass().getName());
            }

            AttributeChangeNotification notif = null;
            if (myName != null) {
                notif = new AttributeChangeNotification(myName,
                        generateSequenceNumber(), System.currentTimeMillis(),
                        "Operational state change", "OperationalState",
                        oldState.getClass().getName(), oldState, v);
            }
            if (v == OperationalStateEnum.ENABLED) {
                if (getAdministrativeState() == AdministrativeStateEnum.UNLOCKED) {
                    try {
                        start();
                    } catch (Throwable t) {
                        logger.log(Level.WARNING, "caught exception", t);
                        if (myName != null) {
                            // The ENABLED change is announced before switching back to DISABLED,
                            // so listeners see both transitions in order. The switch back calls
                            // stop() because the element is still UNLOCKED.
                            sendNotification(notif);
                        }
                        try {
                            setOperationalState(OperationalStateEnum.DISABLED);
                        } catch (Throwable th) {
                            logger.log(Level.WARNING,
                                    "caught throwable when disabling", th);
                        }
                        // The caller gets a RuntimeException with the state left DISABLED. The
                        // original Throwable is only logged.
                        throw new RuntimeException(
                                "Problem when starting a module");
                    }
                }
                if (myName != null) {
                    sendNotification(notif);
                }
            } else if (v == OperationalStateEnum.DISABLED) {
                if (getAdministrativeState() == AdministrativeStateEnum.UNLOCKED) {
                    try {
                        stop();
                    } catch (Throwable t) {
                        // After a failing stop() the state stays DISABLED. The change is still
                        // announced before the RuntimeException.
                        logger.log(Level.WARNING, " Error in stop() method.", t);
                        if (myName != null) {
                            sendNotification(notif);
                        }
                        throw new RuntimeException(
                                "Problem when stopping a module");
                    }
                }
                if (myName != null) {
                    sendNotification(notif);
                }
            }
        }
    }

    private UsageStateEnum usageState = UsageStateEnum.IDLE;

    public UsageStateEnum getUsageState() {
        return usageState;
    }

    /**
     * Set usage state to v. If v is different from the old value notify the
     * change to clients. If receiving a IDLE usage state and the administrative
     * state if SHUTTING_DOWN, it changes to LOCKED and call the stop method.
     * 
     * @param v
     *            the new usage state
     */
    public void setUsageState(UsageStateEnum v) {
        com.sun.cacao.Enum oldState = usageState;
        // Setting the current state is a no-op, with no notification.
        if (oldState == v)
            return; // no change, no notif
        usageState = v;
        if (myName != null) {
            AttributeChangeNotification notif = new AttributeChangeNotification(
                    myName, generateSequenceNumber(),
                    System.currentTimeMillis(), "Usage state change",
                    "usageState", oldState.getClass().getName(), oldState, v);
            sendNotification(notif);
        }
        // Returning to IDLE while SHUTTING_DOWN completes the lock. This re-enters the lock path,
        // so a SHUTTING_DOWN to SHUTTING_DOWN notification comes before the final one.
        if (v == UsageStateEnum.IDLE
                && getAdministrativeState() == AdministrativeStateEnum.SHUTTING_DOWN) {
            setAdministrativeState(AdministrativeStateEnum.LOCKED);
        }
    }

    private HashSet availabilityStatusSet = new HashSet();

    public boolean availabilityStatusSetContains(
            AvailabilityStatusEnum availabilityStatusValue) {
        return availabilityStatusSet.contains(availabilityStatusValue);
    }

    /**
     * Remove the availabilityStatusValue the availabilityStatusSet. If the
     * value has been removed (if the value was in the set). Notify the
     * modification
     */
    public boolean availabilityStatusSetRemove(
            AvailabilityStatusEnum availabilityStatusValue) {
        // The old set is snapshotted before the change. The new value in the notification is the
        // live set itself.
        Set oldSet = (Set) availabilityStatusSet.clone();
        boolean changed = availabilityStatusSet.remove(availabilityStatusValue);
        if (changed) {
            if (myName != null) {
                AttributeChangeNotification notif = new AttributeChangeNotification(
                        myName, generateSequenceNumber(), System
                                .currentTimeMillis(),
                        "Availability Status Set state change",
                        "AvailabilityStatusSet", oldSet.getClass().getName(),
                        oldSet, availabilityStatusSet);
                sendNotification(notif);
            }
        }
        return changed;
    }

    /**
     * Add the availabilityStatusValue to the availabilityStatusSet. If the value
     * has changed (if it hasn't been added to the set before.) Notify the
     * modification.
     */
    public boolean availabilityStatusSetAdd(
            AvailabilityStatusEnum availabilityStatusValue) {
        Set oldSet = (Set) availabilityStatusSet.clone();
        // Adding any status does not change the operational state, but it blocks a later switch to
        // ENABLED.
        boolean changed = availabilityStatusSet.add(availabilityStatusValue);
        if (changed) {
            if (myName != null) {
                AttributeChangeNotification notif = new AttributeChangeNotification(
                        myName, generateSequenceNumber(), System
                                .currentTimeMillis(),
                        "Availability Status Set state change",
                        "AvailabilityStatusSet", oldSet.getClass().getName(),
                        oldSet, availabilityStatusSet);
                sendNotification(notif);
            }
        }
        return changed;
    }

    /**
     * Callers get a copy, so they can only change the set through the add and remove methods,
     * which notify.
     */
    public Set getAvailabilityStatusSet() {
        // return a copy of the set
        return (Set) availabilityStatusSet.clone();
    }

    private long sequenceNumber = 0;

    /**
     * Generate a sequence number for notification. Should be use when sending
     * notification.
     * 
     * @return the sequence number.
     */
    protected synchronized long generateSequenceNumber() {
        // Returns the value before incrementing: the first call gives 0, the next 1. Synchronized
        // so concurrent senders never get the same number.
        return sequenceNumber++;
    }

}

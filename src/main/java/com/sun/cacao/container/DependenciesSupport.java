/*
 * Keeps an element's operational state in step with the modules that its deployment descriptor
 * depends on. areDependenciesOk walks the checked dependencies and resolves each one to an MBean
 * name through the subclass. When listen is set, it also registers this object on each dependency
 * MBean and on the MBeanServerDelegate, so that it hears about registrations. Those notifications
 * come back to handleNotification, which runs the check again and adds or removes the DEPENDENCY
 * status. listenedNames locks all listener bookkeeping, and the deregistered flag stops further
 * listeners once removeDependencyListeners has run.
 */
package com.sun.cacao.container;

import com.sun.cacao.Dependency;
import com.sun.cacao.DeploymentDescriptor;
import com.sun.cacao.element.AdministrativeStateEnum;
import com.sun.cacao.element.AvailabilityStatusEnum;
import com.sun.cacao.element.ElementSupport;
import com.sun.cacao.element.OperationalStateEnum;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.AttributeChangeNotificationFilter;
import javax.management.MBeanRegistration;
import javax.management.MBeanServer;
import javax.management.MBeanServerNotification;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;

/**
 * An element that depends on the modules named in a deployment descriptor.
 * A dependency is available when its MBean is registered, UNLOCKED and
 * ENABLED, and its version matches the one required.
 * <p>
 * When asked to, the element listens to the state changes of its
 * dependencies, and to their registration through the MBeanServerDelegate.
 * A dependency going down disables the element with the DEPENDENCY
 * availability status; when all of them are back, the status is removed and
 * the element enabled again. The listeners are removed when the element is
 * unregistered, so that nothing keeps it (and its class loader) reachable.
 */
public abstract class DependenciesSupport extends ElementSupport
        implements NotificationListener, MBeanRegistration {

    private static Logger logger = Logger.getLogger("com.sun.cacao.container");

    /**
     * The descriptor of the module this element stands for.
     */
    protected DeploymentDescriptor descriptor;

    /**
     * Names of the dependency MBeans this element listens to. Also the lock
     * of the listener bookkeeping.
     */
    private Set listenedNames = new HashSet();

    /**
     * Names whose registration is listened for. The delegate filter keeps
     * this list by reference, so names added later pass it too.
     */
    private List registrationNames = new CopyOnWriteArrayList();

    /**
     * Name of the MBeanServerDelegate while this element listens to it.
     */
    private ObjectName delegateName = null;

    /**
     * Set once the element is unregistered: it no longer listens.
     */
    private boolean deregistered = false;

    /**
     * @param descriptor the descriptor of the module
     * @param objectName the name of this element, may be null and set later
     */
    public DependenciesSupport(DeploymentDescriptor descriptor,
                               ObjectName objectName) {
        super(objectName);
        this.descriptor = descriptor;
    }

    /**
     * @return the deployment descriptor of the module
     */
    public DeploymentDescriptor getDeploymentDescriptor() {
        return descriptor;
    }

    /**
     * Returns the name of the MBean whose state stands for a dependency.
     *
     * @param moduleName the name of the module depended on
     * @return the MBean name, or null if the module is not there
     */
    protected abstract ObjectName getDependencyObjectName(String moduleName);

    /**
     * Tells whether a dependency is checked. Only strong ones are, by
     * default: a weak dependency never disables the element.
     *
     * @param dependency a dependency of the descriptor
     * @return true if the dependency must be available
     */
    protected boolean isValidDependency(Dependency dependency) {
        return dependency.isStrongDependency();
    }

    /**
     * Checks that every checked dependency is available.
     *
     * @param listen if true, also listen to the dependencies, so that this
     *        element follows their changes (no listener is added twice)
     * @return true if all the checked dependencies are available
     */
    protected boolean areDependenciesOk(boolean listen) {
        // A descriptor whose dependency list is null counts as satisfied, and no listener is
        // added.
        List dependencies = descriptor.getDependencies();
        if (dependencies == null) {
            return true;
        }
        MBeanServer mbs = Container.getMbs();
        boolean ok = true;
        // Every dependency is looked at, so that all of them are listened to.
        for (Iterator i = dependencies.iterator(); i.hasNext();) {
            Dependency dependency = (Dependency) i.next();
            // A skipped dependency is neither checked nor listened to, so with the default rule a
            // weak dependency going down never disables the element.
            if (!isValidDependency(dependency)) {
                continue;
            }
            ObjectName name =
                getDependencyObjectName(dependency.getModuleName());
            // A missing MBean name makes the result false, and nothing can be listened to for that
            // dependency at this point.
            if (name == null) {
                ok = false;
                continue;
            }
            // Listening starts before the state is read, so a change made during the read still
            // arrives as a notification instead of being missed.
            if (listen) {
                listenTo(mbs, name);
            }
            // Both the MBean state and the deployed version must pass. For example, a dependency
            // that requires 1.2 is down when its module is UNLOCKED and ENABLED but deployed as
            // 1.1.
            if (!isAvailable(mbs, name) || !isVersionOk(dependency)) {
                if (logger.isLoggable(Level.FINE)) {
                    logger.fine("Dependency " + dependency.getModuleName()
                                + " of " + descriptor.getName()
                                + " is not available");
                }
                ok = false;
            }
        }
        return ok;
    }

    /**
     * Disables the element because of a dependency.
     */
    protected void disableWithDependencyFailure() {
        // The status is added before the state changes, so anything that reads the set after
        // seeing DISABLED finds the DEPENDENCY reason there.
        availabilityStatusSetAdd(AvailabilityStatusEnum.DEPENDENCY);
        setOperationalState(OperationalStateEnum.DISABLED);
    }

    /**
     * Called on a state change of a dependency, or the registration of one.
     * Disables the element if a dependency went down; removes the
     * DEPENDENCY status and enables it again if they are all back.
     */
    public void handleNotification(Notification notification, Object handback) {
        // The deregistered check and the name removal share the lock with listenTo and
        // removeDependencyListeners, so a notification racing with unregistration cannot put a
        // listener back.
        synchronized (listenedNames) {
            if (deregistered) {
                return;
            }
            // Registration and unregistration notifications both drop the name, so the listenTo
            // call below adds a new listener whenever that MBean is registered again.
            if (notification instanceof MBeanServerNotification) {
                // A new MBean under this name: the listener on the old one is lost.
                listenedNames.remove(
                    ((MBeanServerNotification) notification).getMBeanName());
            }
        }
        // The check runs outside the lock, because listenTo takes it again for each name. A
        // RuntimeException is logged here and not propagated to the notification sender.
        try {
            if (!areDependenciesOk(true)) {
                // Testing for DEPENDENCY first keeps a second failing dependency from disabling
                // the element again.
                if (!availabilityStatusSetContains(AvailabilityStatusEnum.DEPENDENCY)) {
                    disableWithDependencyFailure();
                }
            } else if (availabilityStatusSetRemove(AvailabilityStatusEnum.DEPENDENCY)) {
                // Another status, like FAILED, keeps the element disabled.
                if (getAvailabilityStatusSet().isEmpty()) {
                    // This branch runs only when availabilityStatusSetRemove returns true, so an
                    // element disabled for another reason alone is not enabled here. With statuses
                    // {DEPENDENCY}, the set becomes empty and the element is ENABLED; with
                    // {DEPENDENCY, FAILED}, it stays DISABLED.
                    setOperationalState(OperationalStateEnum.ENABLED);
                }
            }
        } catch (RuntimeException e) {
            logger.log(Level.WARNING, "Cannot follow the dependencies of "
                       + descriptor.getName(), e);
        }
    }

    public ObjectName preRegister(MBeanServer server, ObjectName name)
            throws Exception {
        return name;
    }

    /**
     * A failed registration removes the dependency listeners.
     */
    public void postRegister(Boolean registrationDone) {
        // A refused registration must not leave this object listening. The deregistered flag set
        // by the removal also blocks any later listenTo call.
        if (!registrationDone.booleanValue()) {
            removeDependencyListeners();
        }
    }

    public void preDeregister() throws Exception {
    }

    /**
     * Removes the dependency listeners.
     */
    public void postDeregister() {
        // deregistered is never reset, so the element does not listen again even if it is
        // registered once more.
        removeDependencyListeners();
    }

    /**
     * Listens to a dependency MBean, if registered, and to its registration.
     */
    private void listenTo(MBeanServer mbs, ObjectName name) {
        // Holding the lock throughout makes the deregistered check and the listener additions
        // atomic with respect to removeDependencyListeners.
        synchronized (listenedNames) {
            if (deregistered) {
                return;
            }
            // The name goes into the shared list before the delegate listener is added, so the
            // filter built over that list already passes it; the contains check keeps duplicates
            // out.
            if (!registrationNames.contains(name)) {
                registrationNames.add(name);
            }
            // delegateName is set only after the listener has been added, so a failure here is
            // retried on the next call.
            if (delegateName == null) {
                try {
                    ObjectName delegate =
                        new ObjectName(Container.MBEAN_SRV_DELEGATE_ON);
                    mbs.addNotificationListener(delegate, this,
                        new ModuleManagerNotificationFilter(registrationNames),
                        null);
                    delegateName = delegate;
                } catch (Exception e) {
                    logger.log(Level.WARNING, "Cannot listen to MBean "
                               + "registrations for " + descriptor.getName(), e);
                }
            }
            // Only a registered MBean can take a listener. An unregistered one is watched through
            // the delegate instead, and its registration notification leads back here.
            if (!listenedNames.contains(name) && mbs.isRegistered(name)) {
                AttributeChangeNotificationFilter filter =
                    new AttributeChangeNotificationFilter();
                filter.enableAttribute("AdministrativeState");
                filter.enableAttribute("OperationalState");
                try {
                    mbs.addNotificationListener(name, this, filter, null);
                    // The name is recorded only when the addition succeeds, so a failed addition
                    // is retried by the next check.
                    listenedNames.add(name);
                } catch (Exception e) {
                    logger.log(Level.WARNING, "Cannot listen to " + name
                               + " for " + descriptor.getName(), e);
                }
            }
        }
    }

    private void removeDependencyListeners() {
        MBeanServer mbs = Container.getMbs();
        synchronized (listenedNames) {
            deregistered = true;
            // Setting deregistered first makes any listenTo or notification that takes the lock
            // afterwards do nothing. The set is copied because the delegate's name is added to the
            // list, and the set itself is cleared below.
            List names = new ArrayList(listenedNames);
            if (delegateName != null) {
                names.add(delegateName);
            }
            for (Iterator i = names.iterator(); i.hasNext();) {
                ObjectName name = (ObjectName) i.next();
                try {
                    mbs.removeNotificationListener(name, this);
                } catch (Exception e) {
                    // an unregistered dependency took the listener with it
                    logger.log(Level.FINE, "Cannot remove listener from " + name, e);
                }
            }
            listenedNames.clear();
            // This also empties the list held by the delegate filter.
            registrationNames.clear();
            delegateName = null;
        }
    }

    private boolean isAvailable(MBeanServer mbs, ObjectName name) {
        try {
            if (!mbs.isRegistered(name)) {
                return false;
            }
            // The state values are compared by identity with the enum constants. Any exception
            // while reading either attribute counts as unavailable.
            return mbs.getAttribute(name, "AdministrativeState")
                       == AdministrativeStateEnum.UNLOCKED
                && mbs.getAttribute(name, "OperationalState")
                       == OperationalStateEnum.ENABLED;
        } catch (Exception e) {
            logger.log(Level.FINE, "Cannot read the state of " + name, e);
            return false;
        }
    }

    /**
     * The version of the deployed module must equal the required one, or be
     * more recent when the dependency allows it.
     */
    private boolean isVersionOk(Dependency dependency) {
        String required = dependency.getVersion();
        // A dependency with no version requirement accepts any deployed version.
        if (required == null || required.equals("")) {
            return true;
        }
        ModuleInformation info =
            Container.getModuleInformation(dependency.getModuleName());
        // If the container has no information on the module, or its descriptor has no version, a
        // versioned dependency fails.
        if (info == null) {
            return false;
        }
        String actual = info.getDeploymentDescriptor().getVersion();
        if (actual == null) {
            return false;
        }
        int comparison = compareVersions(actual, required);
        // For example, deployed 2.0 against required 1.5 compares positive, so it passes only when
        // more recent versions are allowed; deployed 1.5 passes either way.
        if (dependency.isAllowingMoreRecent()) {
            return comparison >= 0;
        } else {
            return comparison == 0;
        }
    }

    /**
     * Compares two X.Y versions number by number.
     */
    private static int compareVersions(String v1, String v2) {
        StringTokenizer st1 = new StringTokenizer(v1, ".");
        StringTokenizer st2 = new StringTokenizer(v2, ".");
        while (st1.hasMoreTokens() || st2.hasMoreTokens()) {
            // A side with fewer parts counts its missing parts as 0, so 1.2 equals 1.2.0. Any
            // number of dot-separated parts is compared.
            String t1 = st1.hasMoreTokens() ? st1.nextToken() : "0";
            String t2 = st2.hasMoreTokens() ? st2.nextToken() : "0";
            int comparison;
            try {
                // Numeric parts are compared as numbers: 1.10 against 1.9 gives 10 - 9 = 1, so
                // 1.10 is newer. If either part is not a number, the two parts are compared as
                // strings.
                comparison = Integer.parseInt(t1) - Integer.parseInt(t2);
            } catch (NumberFormatException e) {
                comparison = t1.compareTo(t2);
            }
            if (comparison != 0) {
                return comparison;
            }
        }
        return 0;
    }
}

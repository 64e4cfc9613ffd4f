package com.sun.cacao;

import com.sun.cacao.container.Container;
import com.sun.cacao.container.DependenciesSupport;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.MBeanServer;
import javax.management.Notification;
import javax.management.ObjectName;

/**
 * Implementation of the base module class, implements the ModuleMBean
 * interface.
 */
public abstract class Module extends DependenciesSupport
    implements ModuleMBean {

    /**
     * Returns the MBean Server used by the container.
     *
     * @return the MBean Server in use in this JVM
     */
    protected MBeanServer getMbs() { return Container.getMbs(); }

    // overrides
    public void handleNotification(Notification n, Object o) {
        super.handleNotification(n, o);
    }

    public boolean isHealthy() { return areDependenciesOk(false); }

    /**
     * Builds the object name of this module, checks its mandatory
     * dependencies and registers the module in the MBean Server.
     *
     * @param descr the module descriptor that this module is based on
     */
    public Module(DeploymentDescriptor descr) {
	super(descr, null);
        try {
            // The object name comes from the ModuleMBean type and the descriptor name, so two
            // modules with the same name clash at registerMBean.
            setObjectName(
                          Container.getCacaoObjectNameFactory().getObjectName(
						 ModuleMBean.class,
						 descr.getName())
                          );
            // disable the module if its mandatory dependencies are not
            // satisfied.
            if (!areDependenciesOk(true)) {
                // The module is disabled but still registered below, so a module with unmet
                // dependencies remains visible in the MBean Server.
                disableWithDependencyFailure();
            }
            getMbs().registerMBean(this, getObjectName());
        } catch (Exception e) {
            // Since we can't rethrow the checked exceptions from the
            // constructor, throw a RuntimeException instead.
            logger.log(
                Level.WARNING, "Exception caught when registering module MBean",
                e);
            // The original exception is logged above; only its message is carried in the
            // RuntimeException.
            throw new RuntimeException(e.getMessage());
        }
    }


    public String getName() { return descriptor.getName(); }

    /**
     * Returns the domain name of this module.
     *
     * @return the package name of the module class
     */
    public String getDomainName() {
        return getClass().getPackage().getName();
    }

    /**
     * Weak dependencies are not checked at all.
     */
    protected boolean isValidDependency(Dependency dep) {
        // Only strong dependencies!!
        if (dep.isStrongDependency())
            return true;
        else
            return false;
        }

    /**
     * Returns null when no started module has exactly this name; the comparison is case sensitive.
     */
    protected ObjectName getDependencyObjectName(String name) {
        // look the dependency up among the started modules
        boolean found = false;
        DeploymentDescriptor depDescr = null;
        for (Iterator it=Container.getStarted().iterator();
             !found && it.hasNext();) {
             depDescr = (DeploymentDescriptor) it.next();
             if (name.equals(depDescr.getName())) {
	         found = true;
             }
	}
        if (!found) {
            return null;
        }
        return Container.getCacaoObjectNameFactory().getObjectName(
        	ModuleMBean.class,
					name);
        }

    private static Logger logger = Logger.getLogger("com.sun.cacao");
}

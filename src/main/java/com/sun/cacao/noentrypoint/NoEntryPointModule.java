/*
 * Runs a module that has no code of its own. start and stop pass the container's object name
 * factory and the module's class loader to the inherited start and stop overloads.
 */
package com.sun.cacao.noentrypoint;

import com.sun.cacao.DataDrivenModule;
import com.sun.cacao.DeploymentDescriptor;
import com.sun.cacao.ObjectNameFactory;
import com.sun.cacao.container.Container;

/**
 * The module of a descriptor that names no module class: the deployment
 * descriptor handler names this class instead, and the module registers the
 * standard MBeans listed in the descriptor's mbean-instances-descriptor.
 * Their names are made in the container's domain, and their classes are
 * loaded by the module's own class loader (its private and public paths).
 */
public class NoEntryPointModule extends DataDrivenModule {

    /**
     * @param descriptor the descriptor of this module
     */
    public NoEntryPointModule(DeploymentDescriptor descriptor) {
        super(descriptor);
    }

    /**
     * Registers the MBeans of the instances descriptor.
     */
    protected void start() {
        start(getObjectNameFactory(), getModuleClassLoader());
    }

    /**
     * Unregisters the MBeans of the instances descriptor.
     */
    protected void stop() {
        stop(getObjectNameFactory(), getModuleClassLoader());
    }

    private ObjectNameFactory getObjectNameFactory() {
        // The container returns the factory under a more general type. The cast throws
        // ClassCastException if it is not an ObjectNameFactory.
        return (ObjectNameFactory) Container.getCacaoObjectNameFactory();
    }

    /**
     * This class itself comes from the container's class path, so the
     * module's loader is taken from the container's module information.
     */
    private ClassLoader getModuleClassLoader() {
        // getName() is the lookup key, so it must match the name under which the container knows
        // the module.
        return Container.getModuleInformation(getName()).getClassLoader();
    }
}

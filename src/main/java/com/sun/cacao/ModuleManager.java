/*
 * Manages one module's lifecycle in the container. The constructor checks the module's
 * dependencies and, if they are met, builds two class loaders: a public loader whose parent is
 * this class's loader, and a private loader whose parent is the public one. The private loader is
 * recorded in the container's shared module information. start registers the private loader as an
 * MBean, creates the descriptor's module class through it and applies the initial administrative
 * state. stop locks and unregisters the module, unregisters the loader, drops it and then polls
 * with forced collections until the shared information stops reporting a loader. Failures are
 * logged and turn into a DISABLED operational state and a FAILED status instead of escaping.
 */
package com.sun.cacao;

import com.sun.cacao.container.Container;
import com.sun.cacao.container.DependenciesSupport;
import com.sun.cacao.container.ModuleInformation;
import com.sun.cacao.element.AdministrativeStateEnum;
import com.sun.cacao.element.AvailabilityStatusEnum;
import com.sun.cacao.element.OperationalStateEnum;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * The ModuleManagerMBean implements the interface management for a module
 */
public class ModuleManager extends DependenciesSupport 
    implements ModuleManagerMBean  {

    /**
     * Container property giving how many one-second polls garbage makes; an absent or non-integer
     * value falls back to 5.
     */
    private static String ATTEMPT_KEY = "modulemanager.garbage.attempts";
    /**
     * Static yet reassigned by every constructor, so all managers share the same "com.sun.cacao"
     * logger.
     */
    private static Logger logger;

    /**
     * The module's private loader; null before creation, after a failed dependency check and after
     * stop, which is why start rebuilds it when null.
     */
    private ClassLoader cl;
    /**
     * Container-wide record for this module; other managers read its public class loader from it
     * when they build their own dependency lists.
     */
    private ModuleInformation info;

    /**
     * Instance of the descriptor's module class made in start; null before start and after
     * removeModule, and setModuleAdministrativeState does nothing while it is null.
     */
    private ModuleMBean module;

    /**
     * Constructs an instance
     *
     * @param descriptor the deployment descriptor
     * @param objName the object name of this manager
     */
    public ModuleManager(DeploymentDescriptor descriptor, 
                         ObjectName objName) { 
        super(descriptor, objName);

        logger = Logger.getLogger("com.sun.cacao");

        // Must be fetched before the dependency check, because createModuleClassLoader writes the
        // private loader into info.
        info = getModuleInformation(descriptor.getName());
        info.setManagerObjectName(objName);

        try {
            // When the check fails or loader creation throws, the manager is disabled with a
            // dependency failure and cl stays null, so a later start tries to build the loaders
            // again.
            if (areDependenciesOk(true)) {
                cl = createModuleClassLoader();
            } else {
                disableWithDependencyFailure();
                if (logger.isLoggable(Level.FINE)) {
                    logger.fine("Dependencies are not OK for " + descriptor.getName());
                }
            }
        } catch (Throwable e) {
            disableWithDependencyFailure();
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, "Cannot start module" + 
                           descriptor.getName(), e);
            }
        }
    }


    /**
     * Removes the module and unregisters its class loader.
     */
    protected void stop() throws RuntimeException {
        // removeModule throws when no module was started or when locking or unregistering fails;
        // the error is only logged so the class loader is still unregistered and released.
        try {
            // stop the module
            removeModule();
        } catch (Throwable e) {
            if (logger.isLoggable(Level.FINE)) {
                logger.fine("Error in stop when removing module for " + 
                                 descriptor.getName());
            }
        }

        // Unregister ClassLoader Object
        ObjectNameFactoryInterface factory = Container.getCacaoObjectNameFactory();
        try {
            ObjectName objName = factory.getObjectName(
                    ModuleClassLoaderMBean.class, descriptor.getName());
            Container.getMbs().unregisterMBean(objName);
        } catch (Exception ex) {
            if (logger.isLoggable(Level.FINE)) {
                logger.fine("Error when unregistring the classloader for " +
                                    descriptor.getName());
            }
        }

        // Dropping the field lets garbage observe whether the loader becomes collectable.
        cl = null;

        // try to garbage the classloader
        garbage();
    }

    private ModuleInformation getModuleInformation(String moduleName) {
        return Container.getModuleInformation(moduleName);
    }

    private Map getModuleInformation() {
        return Container.getModuleInformation();
    }

    protected void start() throws RuntimeException {
        ObjectName objectName = null;
        try {
            // After stop cl is null, so a restart builds fresh loaders and stores a new private
            // loader in info.
            if (cl == null) {
                cl = createModuleClassLoader();
            }

            // Register ClassLoader Object
            MBeanServer mbs = Container.getMbs();
            ObjectNameFactoryInterface factory = Container.getCacaoObjectNameFactory();
            // registerMBean throws if this name is already registered; the catch below then marks
            // the module disabled and failed.
            mbs.registerMBean(cl, factory.getObjectName(
                    ModuleClassLoaderMBean.class, descriptor.getName()));

            String moduleClassName = descriptor.getModuleClass();
            Class moduleClass = cl.loadClass(moduleClassName);

            // Make a new instance of the module control object we just found
            // passing the Module Description
            Constructor moduleConstructor = moduleClass.getConstructor(descriptor.getClass());
            // getConstructor needs a public constructor whose one parameter type is exactly the
            // descriptor's runtime class; it does not match a supertype.
            module = (ModuleMBean) moduleConstructor.newInstance(descriptor);

            AdministrativeStateEnum state = descriptor.getInitialAdministrativeState();
                
            if (logger.isLoggable(Level.FINEST)) {
                logger.finest("Module state: " + state);
            }

            // Only LOCKED and UNLOCKED are accepted; any other initial state throws
            // IllegalArgumentException, caught below, leaving the created module in place but the
            // manager DISABLED and FAILED.
            setModuleAdministrativeState(state);

        } catch (Throwable e) {
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, 
                    "Problem when starting in ModuleManagementMBean for " + 
                    descriptor.getName(), e);
            }

            try {
                // Wrapped on its own so that an error while disabling still lets FAILED be added.
                setOperationalState(OperationalStateEnum.DISABLED);
            } catch (Throwable t) {
                logger.log(Level.FINEST, "Set to disable and we have an exception", t);
            }
            availabilityStatusSetAdd(AvailabilityStatusEnum.FAILED);
        }
    }

    private void removeModule() throws RuntimeException {  
        try {
            if (module == null) {
                throw new RuntimeException("no such module");
            }
            // Locking must happen before module is cleared, since setModuleAdministrativeState
            // skips a null module.
            setModuleAdministrativeState(AdministrativeStateEnum.LOCKED);
            module = null;
            // module is already null here, so even if unregistering fails and is rethrown, the
            // manager no longer holds the module.
            Container.getMbs().unregisterMBean(getModuleObjectName());
        } catch (Throwable e) {
            logger.log(Level.FINE, "Cannot remove module", e);
            throw new RuntimeException("Cannot remove module: " + e.getMessage());
        }
    }

    private void setModuleAdministrativeState(final AdministrativeStateEnum v) throws Exception {
        if (module != null) {
            // lock and unlock run with the private loader as context class loader, so code in them
            // that uses the context loader finds the module's classes; finally restores the
            // caller's loader even when they throw.
            ClassLoader old = Thread.currentThread().getContextClassLoader();
                Thread.currentThread().setContextClassLoader(cl);
            try {
                if (v.equals(AdministrativeStateEnum.LOCKED)) {
                    module.lock();
                } else if (v.equals(AdministrativeStateEnum.UNLOCKED)) {
                    module.unlock();
                } else {
                    throw new IllegalArgumentException("Invalid state");
                }
            } finally {
                Thread.currentThread().setContextClassLoader(old);
            }
        }
    }

    /**
     * Try to garbage the classloader
     */
    private void garbage() {
        if (info != null) {
            System.gc();
            // Example: with the property absent, attempts is 5, so info is checked up to five
            // times after the first collection, with a one-second sleep and another collection
            // after each failed check, about five seconds before giving up.
            String value = Container.getProperty(ATTEMPT_KEY);
            int attempts;
            if (value == null) {
                attempts = 5;
            } else {
                try {
                    attempts = Integer.parseInt(value);
                } catch (NumberFormatException nfe) {
                    logger.fine(value + " is not a valid value for ");
                    attempts = 5;

                }
            }
            logger.fine("Number of attempt is " + attempts);
            for(int i=0; i < attempts; i++) {
                if (info.getClassLoader() == null) {
                    logger.fine("Clean classloader for " + descriptor.getName());
                    return;
                }
                try {
                    Thread.sleep(1000);
                    System.gc();
                } catch (Throwable e) {
                    // ignore
                }
            }

            // Reaching here means info still reports a loader after every attempt; the manager is
            // disabled and FAILED, but stop itself still returns normally.
            logger.warning("Cannot garbage class loader for module " +
                descriptor.getName());

            try {
                setOperationalState(OperationalStateEnum.DISABLED);
            } catch (Throwable t) {
                logger.log(Level.FINEST, "Set to disable and we have an exception", t);
            }
            availabilityStatusSetAdd(AvailabilityStatusEnum.FAILED);
        }
    }
    
    /**
     * Creates the public and private class loaders for the module.
     */
    private URLClassLoader createModuleClassLoader() throws Exception {
        try {
            List otherClassLoader = new ArrayList();
            ModuleClassLoader publicClassLoader = null;

            String moduleName = descriptor.getName();
            logger.fine("Create classLoader for modules " + moduleName);

            // create the public classloader with this Classloader as the parent
            publicClassLoader = getClassLoader(descriptor.getPublicPaths(),
                getClass().getClassLoader(), "public_" + moduleName);

            // create the private classloader with the public classloader is the parent

            ModuleClassLoader privateClassLoader = getClassLoader(descriptor.getPrivatePaths(),
                publicClassLoader, moduleName);

            // native libraries are searched by the loader of the class that loads
            // them, so both loaders search the descriptor's library paths
            publicClassLoader.setLibraryPaths(descriptor.getLibraryPaths());
            privateClassLoader.setLibraryPaths(descriptor.getLibraryPaths());

            // Recorded before dependencies are resolved, so info already holds the private loader
            // even when a missing strong dependency makes this method throw.
            info.setClassLoader(privateClassLoader);

            // retrieve dependencies Class Loaders
            MBeanServer mbs = Container.getMbs();

            ObjectNameFactoryInterface factory = Container.getCacaoObjectNameFactory();
          
            List dependencies = descriptor.getDependencies();
            if (dependencies != null) {
                Iterator iter = dependencies.iterator();
                while (iter.hasNext()) {
                    Dependency dependency = (Dependency) iter.next();
                    String name = dependency.getModuleName();
                    // A dependency with no shared record or no public loader is skipped when weak
                    // and aborts loader creation when strong.
                    ModuleInformation currInfo = (ModuleInformation) getModuleInformation().get(name);

                    // This local cl shadows the field; the field is not changed inside this loop.
                    ClassLoader cl = (currInfo == null) ? null : currInfo.getPublicClassLoader();
                    if (cl == null) {
                        // A weak dependency may be missing: its classes are then not seen.
                        if (!dependency.isStrongDependency()) {
                            continue;
                        }
                        throw new RuntimeException("Missing class loader for " + name);
                    }
                    // Held through WeakReference so this module's list does not by itself keep
                    // another module's loader reachable.
                    otherClassLoader.add(new WeakReference(cl));
                }

                // Set only when at least one dependency loader was found; for example, two weak
                // dependencies that are both missing leave the list empty and the public loader
                // gets no dependency list.
                if (otherClassLoader.size() != 0) {
                    // we assume that there is at least a list of private paths (can be empty) 
                    // and a list of public paths (can be empty)
                    // if public path is not there then we have to create a classloader 
                    // for it even if it is empty.
                    if (publicClassLoader == null)  {
                        // we have a private and not a public
                        // in this case we need to create an empty public classloader
                        URL[] urls = new URL[0];
                        publicClassLoader = new ModuleClassLoader(urls, moduleName);
                    } 
                    publicClassLoader.setDependencyClassLoader(otherClassLoader);
                }
            }

            return privateClassLoader;
      
        } catch (Throwable e) {
            // Every failure, including the missing-strong-dependency RuntimeException, is rethrown
            // as a plain Exception that carries only the original message.
            throw new Exception("Cannot create class loader" +
                                e.getMessage()); 
        }
    }

    /**
     * ClassLoader helper
     */
    private ModuleClassLoader getClassLoader(List paths, ClassLoader parent, 
             String name) {
        ModuleClassLoader classLoader = null;
        URL[] urls;

        // A null path list gives an empty URL array, so the loader has no URLs of its own.
        if (paths != null) {
            // toArray requires every element to be a URL; any other element type causes an
            // ArrayStoreException.
            urls = (URL[])paths.toArray(new URL[paths.size()]);
        }  else {
            urls = new URL[0];
        }

        // A null parent selects the constructor without a parent argument;
        // getClass().getClassLoader() is null when this class comes from the bootstrap loader.
        if (parent == null) {
            classLoader = new ModuleClassLoader(urls, name);
        } else {
            classLoader = new ModuleClassLoader(urls, parent, name);
        }

        return classLoader;
    }

    /**
     * Builds the module's MBean name from its class, loaded again through cl, and the descriptor
     * name; returns null when no loader exists or the class is not found in it.
     */
    private ObjectName getModuleObjectName() {
        if (cl == null) {
            return null;
        }
        try {
            String moduleClassName = descriptor.getModuleClass();
            Class moduleClass = cl.loadClass(moduleClassName);
            return Container.getCacaoObjectNameFactory().
                    getObjectName(moduleClass, descriptor.getName());
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /**
     * Dependencies are named by the ModuleManagerMBean type plus the dependency's module name, so
     * they resolve to other modules' managers rather than to the modules themselves.
     */
    protected ObjectName getDependencyObjectName(String moduleName) {
        ObjectName objName = Container.getCacaoObjectNameFactory().
            getObjectName(ModuleManagerMBean.class,
             moduleName);
        return objName;
    }
}

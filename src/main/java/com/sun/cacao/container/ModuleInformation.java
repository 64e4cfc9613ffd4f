package com.sun.cacao.container;

import com.sun.cacao.DeploymentDescriptor;
import com.sun.cacao.ModuleClassLoader;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;

import javax.management.ObjectName;

/**
 * Class containing information about a module
 */
public class ModuleInformation {

    /** Description of the module*/
    private DeploymentDescriptor descriptor;
    
    /** ObjectName of the module */
    private ObjectName objName;
    
    /** ObjectName of the Module MBean manager */
    private ObjectName mgrObjName;

    /** Names of the modules relying on this module */
    private Set usedByModule = new HashSet();

    /** Private ClassLoader **/
    private WeakReference privateClassLoaderRef;
    
    /** Public ClassLoader **/
    private WeakReference publicClassLoaderRef;

    /**
     * Constructor
     *
     * @param objName ObjectName of the module
     * @param mgrObjName ObjectName of the module Mbean manager
     * @param descriptor Deployment descriptor of the module
     */
    public ModuleInformation(ObjectName objName, ObjectName mgrObjName,
            DeploymentDescriptor descriptor) {
        this.objName = objName;
        this.mgrObjName = mgrObjName;
        this.descriptor = descriptor;
    }


    /**
     * This constructor is used to create a ModuleInformation Object with a
     * DeploymentDescriptor. The ObjectName and the ManagerObjectName will be set
     * when the Module Manager is started.
     *
     * @param descriptor the deployment of descriptor of a module.
     */
    public ModuleInformation(DeploymentDescriptor descriptor) {
        // The object name and manager name stay null until their setters are called.
        this.descriptor = descriptor;
    }

    /**
     * Set objectName of the module
     *
     * @param objName ObjectName for the module.
     */
    public void setObjectName(ObjectName objName) {
        this.objName = objName;
    }

    /**
     * Get objectName of the module
     *
     * @return the objectName of the module.
     */
    public ObjectName getObjectName() {
        return objName;
    }

    /**
     * Set objectName of the manager for the mbean module
     *
     * @param mgrObjName ObjectName of the manager.
     */
    public void setManagerObjectName(ObjectName mgrObjName) {
        this.mgrObjName = mgrObjName;
    }

    /**
     * Get objectName of the manager for the module mbean
     *
     * @return the objectName of the manager.
     */
    public ObjectName getManagerObjectName() {
        return mgrObjName;
    }

    /**
     * Get the deployment descriptor of the module
     *
     * @return the deployment descriptor of the module.
     */
    public DeploymentDescriptor getDeploymentDescriptor() {
        return descriptor;
    }

    /**
     * Set the classLoader of the module.
     * @param classLoader the classLoader we want to set.
     */
    public void setClassLoader(ModuleClassLoader classLoader) {
        // Held weakly so this record does not keep module classes alive. The getters return null
        // once a loader is collected. The parent of the given loader is taken as the public
        // loader.
        privateClassLoaderRef = new WeakReference(classLoader);
        publicClassLoaderRef = new WeakReference(classLoader.getParent());
    }

    /**
     * Get classLoader of the module
     * @return the classLoader.
     */
    public ClassLoader getClassLoader() {
        return (ClassLoader) privateClassLoaderRef.get();
    }

    /**
     * Get the public part of the classLoader for that module.
     * @return the classLoader
     */
    public ClassLoader getPublicClassLoader() {
        // null until the module manager has made the class loader
        return (publicClassLoaderRef == null) ? null : (ClassLoader) publicClassLoaderRef.get();
    }

    /**
     * Get the modules (names) relying on this module.
     *
     * @return a Set of names of modules relying on this module
     */
    public Set getRelyingModule() {
        // Returns the live internal set, so callers' changes affect the references held here.
        return usedByModule;
    }

    /**
     * Add another module as requiring this one.
     * @param moduleName name of the module requiring this module.
     */
    public void addReference(String moduleName) {
        // Set semantics apply: adding a name twice counts once, and one removeReference drops it.
        usedByModule.add(moduleName);
    }

    /**
     * Remove a module as requiring this one.
     * @param moduleName name of the module that will no more require this module
     */
    public void removeReference(String moduleName) {
        usedByModule.remove(moduleName);
    }
}

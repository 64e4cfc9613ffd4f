package com.sun.cacao;

import com.sun.cacao.element.AdministrativeStateEnum;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * A <code>DeploymentDescriptor</code> object represents module description
 * information.
 * It provides access to:
 * 
 * <ul><li>the name of the module
 *     <li>the module's version
 *     <li>the module's heap size
 *     <li>the module's private paths
 *     <li>the module's public paths
 *     <li>the module's library paths
 *     <li>the module's class
 *     <li>the module's list of initialisation parameters
 *     <li>the module's list of dependencies
 * </ul>
 *
 * @see DataDrivenModule
 */
public class DeploymentDescriptor implements Serializable {

    // Description of the module
    private String description;

    // Name of the module
    private String name;

    // Version of the module
    private String version;

    // Module class name
    private String moduleClass;

    // Max heap size in mega bytes
    private int heap;

    // paths
    private List privatePaths = new ArrayList();
    private List publicPaths = new ArrayList();
    private List libraryPaths = new ArrayList();

    // list of dependencies
    private List dependencies = new ArrayList();

    // list of parameters
    private Properties parameters = new Properties();

    // cacao version supported
    private String cacaoVersion;

    // Initial administrative state of the module
    private AdministrativeStateEnum initialState;

    /**
     * The Configuration and management descriptor for the module
     */
    private String mbeanInstancesDescriptor;

    /**
     * flag indicating if the module is ignored by the container at startup
     */
    private boolean ignoredAtStartup;

    /**
     * Flag indicating if the module is activated on demand
     */
    private boolean enableOnDemand;

    /**
     * Path of the descriptor file the module was deployed from
     */
    private String canonicalPath;

    /**
     * Used for serialisation
     */
    private static final long serialVersionUID = -5026901556915021248L;

    /**
     * Shallow copy. The copy shares the same path lists, dependency list and parameter Properties
     * with this descriptor, so changes to any of those through either object show in both.
     * Strings, ints, flags and the state are copied by value or reference as plain fields. A null
     * description becomes an empty string in the copy.
     */
    public DeploymentDescriptor getCopy() {
        DeploymentDescriptor dd = new DeploymentDescriptor();
        dd.setName(getName());
        dd.setVersion(getVersion());
        dd.setHeap(getHeap());
        dd.setPrivatePaths(getPrivatePaths());
        dd.setPublicPaths(getPublicPaths());
        dd.setLibraryPaths(getLibraryPaths());
        dd.setModuleClass(getModuleClass());
        dd.setParameters(getParameters());
        dd.setMbeanInstancesDescriptor(getMbeanInstancesDescriptor());
        dd.setDependencies(getDependencies());
        dd.setDescription(getDescription());       
        dd.setCacaoVersion(getCacaoVersion());
        dd.setInitialAdministrativeState(getInitialAdministrativeState());
        dd.setIgnoredAtStartup(this.ignoredAtStartup);
        dd.setEnableOnDemand(this.enableOnDemand);
        dd.setCanonicalPath(getCanonicalPath());
        return dd;
    }

    public DeploymentDescriptor() {
    }

    public DeploymentDescriptor(String name, String description) {
        this.name = name;
        this.description = description;
    }

    /**
     * The lists are stored as passed, without the null-to-empty mapping the setters apply, so a
     * null argument leaves a null list here.
     */
    public DeploymentDescriptor(
        String name,
        String moduleClassName,
        List privatePathList,
        List publicPathList) {

        this.name = name;
        this.privatePaths = privatePathList;
        this.publicPaths = publicPathList;
        this.moduleClass = moduleClassName;
    }

    /**
     * Sets the module name
     * @param name module's name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns the name of the module
     * @return the name of the module
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the module version
     * @param version module's version
     */
    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * Returns the version of the module
     * @return the version of the module
     */
    public String getVersion() {
        return this.version;
    }

    /**
     * Sets the module heap
     * @param heap module's heap size (in Mbytes)
     */
    public void setHeap(int heap) {
        // No range check, so zero or negative sizes are stored as given.
        this.heap = heap;
    }

    /**
     * Returns the module heap
     * @return the max heap size in Mbytes
     */
    public int getHeap() {
        return this.heap;
    }

    /**
     * Sets the descriptor of the mbeans configuration
     */
    public void setMbeanInstancesDescriptor(String mbeanInstancesDescriptor) {
        this.mbeanInstancesDescriptor = mbeanInstancesDescriptor;
    }

    /**
     * Returns the configuration and management descriptor
     * @return its configuration and management descriptor
     */
    public String getMbeanInstancesDescriptor() {
        return this.mbeanInstancesDescriptor;
    }

    /**
     * Sets the list of private paths
     * @param paths the list of private paths.
     */
    public void setPrivatePaths(List paths) {
        // A null list is replaced by a new empty one, so the getter returns non-null after any
        // call to this setter. A non-null list is kept by reference, not copied, so later changes
        // by the caller show here.
        if (paths == null) {
            this.privatePaths = new ArrayList();
        } else {
            this.privatePaths = paths;
        }
    }

    /**
     * Returns the list of private paths
     * @return the list of private paths
     */
    public List getPrivatePaths() {
        return this.privatePaths;
    }

    /**
     * Sets the list of public paths
     * @param paths the list of public paths.
     */
    public void setPublicPaths(List paths) {
        // Same null handling and reference sharing as setPrivatePaths.
        if (paths == null) {
            this.publicPaths = new ArrayList();
        } else {
            this.publicPaths = paths;
        }
    }

    /**
     * Returns the list of public paths
     * @return the list of public paths
     */
    public List getPublicPaths() {
        return this.publicPaths;
    }

    /**
     * Sets the list of library paths
     * @param paths the list of library paths. 
     */
    public void setLibraryPaths(List paths) {
        // Same null handling and reference sharing as setPrivatePaths.
        if (paths == null) {
            this.libraryPaths = new ArrayList();
        } else {
            this.libraryPaths = paths;
        }
    }

    /**
     * Returns the list of Library paths
     * @return the list of Library paths
     */
    public List getLibraryPaths() {
        return this.libraryPaths;
    }

    /**
     * Sets the module class
     * @param moduleClass module class
     */
    public void setModuleClass(String moduleClass) {
        this.moduleClass = moduleClass;
    }

    /**
     * Returns the module class
     * @return the module class
     */
    public String getModuleClass() {
        return this.moduleClass;
    }

    /**
     * Sets the list of initialisation parameters
     * @param parameters used to start the module
     */
    public void setParameters(Properties parameters) {
        // Null becomes a new empty Properties. Otherwise the caller's object is kept, and later
        // changes to it show here.
        if (parameters == null) {
            this.parameters = new Properties();
        } else {
            this.parameters = parameters;
        }
    }

    /**
     * Returns the list of initialisation parameter
     * @return the list of initialisation parameters.
     */
    public Properties getParameters() {
        return this.parameters;
    }

    /**
     * Sets the list of dependencies 
     * @param dependencies what the module needs
     */
    public void setDependencies(List dependencies) {
        // Null becomes a new empty list. A given list is kept by reference.
        if (dependencies == null) {
            this.dependencies = new ArrayList();
        } else {
            this.dependencies = dependencies;
        }
    }

    /**
     * Returns the list of dependencies
     * @return the list of module depedencies.
     * @see Dependency
     */
    public List getDependencies() {
        return this.dependencies;
    }

    /**
     * Sets this module description
     * @param description the module description
     */
    public void setDescription(String description) {
        // Null is stored as an empty string, so getDescription returns null only while this setter
        // has never been called.
        if (description == null) {
            this.description = "";
        } else {
            this.description = description;
        }
    }

    /**
     * Returns this module description
     * @return this module description or <code>null</code> if no description was
     * provided
     */
    public String getDescription() {
        return this.description;
    }

    /**
     * Sets the version of the container for whose the module was built
     */
    public void setCacaoVersion(String cacaoVersion) {
        this.cacaoVersion = cacaoVersion;
    }

    /**
     * Returns the version of the container for whose the module was built
     * @return the version of the container.
     */
    public String getCacaoVersion() {
        return this.cacaoVersion;
    }

    /**
     * Sets the initial state of the module
     */
    public void setInitialAdministrativeState(
        AdministrativeStateEnum initialState) {
        this.initialState = initialState;
    }

    /**
     * Returns the initial state of the module
     * @return the initial state of the module
     */
    public AdministrativeStateEnum getInitialAdministrativeState() {
        return initialState;
    }

    /**
     * Sets the ignored at startup flag
     */
    public void setIgnoredAtStartup(boolean ignoredAtStartup) {
        this.ignoredAtStartup = ignoredAtStartup;
    }

    /**
     * Returns the ignored at startup flag
     * @return the ignored at startup flag
     */
    public boolean getIgnoredAtStartup() {
        return this.ignoredAtStartup;
    }

    /**
     * Sets the enable on demand flag
     */
    public void setEnableOnDemand(boolean enableOnDemand) {
        this.enableOnDemand = enableOnDemand;
    }

    /**
     * Returns the enable on demand flag
     * @return the enable on demand flag
     */
    public boolean getEnableOnDemand() {
        return this.enableOnDemand;
    }

    /**
     * Sets the path of the descriptor file the module was deployed from
     */
    public void setCanonicalPath(String canonicalPath) {
        this.canonicalPath = canonicalPath;
    }

    /**
     * Returns the path of the descriptor file the module was deployed from
     * @return the path, or null if the descriptor did not come from a file
     */
    public String getCanonicalPath() {
        return this.canonicalPath;
    }

    /**
     * Lists and Properties print through their own toString, and null fields print as "null".
     */
    public String toString() {
        String result =
            "Module name: "
                + name
                + "\n Description: "
                + description
                + "\n Version: "
                + version
                + "\n Module class: "
                + moduleClass
                + "\n Initial admin State: "
                + initialState
                + "\n Heap: "
                + heap
                + "\n Instances Descriptor: "
                + mbeanInstancesDescriptor
                + "\n Dependencies: "
                + dependencies
                + "\n Parameters: "
                + parameters
                + "\n Cacao version supported: "
                + cacaoVersion
                + "\n Private paths: "
                + privatePaths
                + "\n Public paths: "
                + publicPaths
                + "\n Library paths: "
                + libraryPaths
                + "\n Ignored at startup: "
                + ignoredAtStartup
                + "\n Enable on demand: "
                + enableOnDemand;

        return result;
    }
}

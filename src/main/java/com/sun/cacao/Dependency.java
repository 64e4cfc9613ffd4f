package com.sun.cacao;

import java.io.Serializable;

/**
 * This is the Dependancy class. 
 *
 * A <code>Dependency</code> object represents module dependency information.
 * It provides access to:
 *
 * <ul><li>the name of the module
 *     <li>the module's version
 *     <li>allow above version flag
 *     <li>module weak dependency flag
 * </ul>
 */
public class Dependency implements Serializable {
	
	/**
	 * Name of the module
	 */
	private String name = "";
	/**
	 * Required version for the module
	 */
	private String version = "";
	/**
	 * Determines if a more recent version is allowed
	 */
	private boolean isAllowingMoreRecent;
	
	/**
	 * Determines if the dependancy is weak or not.
	 */
	private boolean isWeakDependency;
	
	/**
	 * Used for serialisation
	 */
	private static final long serialVersionUID = 3201316528762115481L;
	
	/**
	 * Constructs a <code>Dependency</code> object.
	 * @param moduleName the name of the module that is dependent.
	 * @param moduleVersion the version for the module.
	 * @param allowingMoreRecent used to indicate if a more recent version is allowed.
	 * @param weakDependency use to indicate if the dependency is weak or not.
	 */
    public Dependency(String moduleName,String moduleVersion,
    		boolean allowingMoreRecent, boolean weakDependency) {
    	// A null name or version replaces the empty-string defaults, and equals and toString both
    	// accept nulls.
    	this.name = moduleName;
    	this.version = moduleVersion;
    	this.isAllowingMoreRecent = allowingMoreRecent;
    	this.isWeakDependency = weakDependency;
    	
    }
    
    /**
     * Returns the name of the module that this object is dependent of
     * @return the name of the this object's module
     */
    public String getModuleName(){
    	return this.name;
    }
    
    /**
     * Returns the module version required for this dependency.
     * @return the version of the module;
     */
    public String getVersion(){
    	return this.version;
    }
    
    /**
     * Determines if we allow for this Dependency an above version.
     * @return true if the above version is allowed, false otherwise.
     */
    public boolean isAllowingMoreRecent(){
    	return this.isAllowingMoreRecent;
    }
    
    /**
     * Used to determine if this <code>Dependency</code>
     * object is a strong of weak dependency.
     * @return returns true if this dependency is weak.
     */
    public boolean isWeakDependency(){
    	return this.isWeakDependency;
    }
    
    /**
     * Used to determine is the <code>Dependency</code>
     * object is a strong dependency
     * @return returns true if this dependency is strong.
     */
    public boolean isStrongDependency(){
    	// Always the opposite of isWeakDependency.
    	return !(this.isWeakDependency);
    }
    
    // overrides method from java.lang.Object
    public boolean equals(Object o) {
        // Equal only when all four fields match. Name and version compare null-safely, so two
        // nulls count as equal.
        boolean isEqual = false;
        
        if (o != null && o instanceof Dependency) {
            Dependency dependency = (Dependency)o;
            if (isAllowingMoreRecent == dependency.isAllowingMoreRecent() && 
            		isWeakDependency == dependency.isWeakDependency()) {
            	String dependencyModuleName = dependency.getModuleName();
            	if((name==null && dependencyModuleName == null ) || 
            			(name != null && name.equals(dependencyModuleName)) ){
            		String dependencyVersion = dependency.getVersion();
            		if( (version == null && dependencyVersion == null) || 
            				(version != null && version.equals(dependencyVersion))){
            			isEqual = true;
            		}
            	}
            }
        }
        
        return isEqual;
    }

    public String toString(){
    	String result = "Module name: "+this.name+
    	"\n version: "+this.version +
    	"\n Support above version:"+isAllowingMoreRecent+"\n Is a weak dependency:"+isWeakDependency;	
    	return result;
    }
    
    public int hashCode() {
        // The hash derives from toString, which prints all four fields that equals compares, so
        // equal dependencies hash alike. A null name or version prints as "null" on both sides.
        return toString().hashCode();
    }
    
}

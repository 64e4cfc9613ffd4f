/*
 * Plain mutable record of one MBean entry from a data-driven instances descriptor, filled through
 * its setters and read through its getters. Nothing is checked or defaulted, so any field that is
 * never set stays null.
 */
package com.sun.cacao;

import java.util.Properties;

/**
 * Description of one MBean listed in a data-driven module's instances
 * descriptor.
 *
 * @see DataDrivenHandler
 */
public class DataDrivenInfo {

    private String type;
    private String instance;
    private String className;
    /**
     * setDescription stores this value, but no method here reads it back.
     */
    private String description;
    /**
     * setParameters keeps the given Properties object itself, so later changes to that object show
     * through getParameters.
     */
    private Properties parameters;

    /**
     * @return the MBean type ("standard" or "virtual")
     */
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * @return the instance name of the MBean
     */
    public String getInstance() {
        return instance;
    }

    public void setInstance(String instance) {
        this.instance = instance;
    }

    /**
     * @return the implementation class name of the MBean
     */
    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * @return the constructor parameters, or null if there are none
     */
    public Properties getParameters() {
        return parameters;
    }

    public void setParameters(Properties parameters) {
        this.parameters = parameters;
    }
}

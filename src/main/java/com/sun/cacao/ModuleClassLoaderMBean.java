package com.sun.cacao;

/**
 * Management interface of a module class loader.
 *
 * @see ModuleClassLoader
 */
public interface ModuleClassLoaderMBean {
    /**
     * @return the name of the class loader
     */
    public String getName();
}

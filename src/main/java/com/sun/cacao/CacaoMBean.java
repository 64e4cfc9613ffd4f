package com.sun.cacao;

/**
 * Standard MBean interface definition of the cacao MBean
 * This gives several methods which are required for module
 * management.
 */
public interface CacaoMBean {

    /**
     * Get Cacao's  version
     *
     * @return the Cacao version
     */
    public String getVersion();

    /**
     * Return container's uptime
     *
     * @return uptime in milliseconds
     */
    public long getUptime();

    /**
     * Shutdown the container
     */
    public void shutDown();

    /**
     * Stop module container without cleaning resources
     */
    public void abort();   

    /**
     * Check the container's shutdown state
     *
     * @return false if container is running, true otherwise
     */
    public boolean isShuttingDown();

    /*
     * Methods to report Virtual Machine Resources
     */
 
    /**
     * @return the amount of free memory in the Virtual Machine.
     */ 
    public long getFreeMemory();

    /**
     * @return the total amount of memory in the Virtual Machine.
     */ 
    public long getTotalMemory();

    /**
     * @return the maximum amount of memory that the Virtual Machine
     * will attempt to use, in bytes
     */
    public long getMaxMemory();


    /**
     * @return the amount of used memory in the Virtual Machine.
     */
    public long getUsedMemory();

}

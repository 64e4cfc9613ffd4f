package com.sun.cacao.examples;

/**
 * Management interface of the virtual Planet MBeans of the example module,
 * named like com.sun.cacao.examples:type=Planet,instance="Earth".
 */
public interface PlanetMBean {

    /** The type in the object names. */
    static final String TYPE = "Planet";

    /**
     * @return the name of the planet (also its instance name)
     */
    public String getName();

    /**
     * @return the number of moons of the planet
     */
    public int getMoons();

    /**
     * @return a sentence about the planet
     */
    public String describe();
}

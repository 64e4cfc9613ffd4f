package com.sun.cacao.examples;

/**
 * Management interface of the Greeter MBeans that the data-driven example
 * module registers, named like com.sun.cacao:type=Greeter,instance="hello".
 */
public interface GreeterMBean {

    /** The type in the object names. */
    static final String TYPE = "Greeter";

    /**
     * @return the greeting word
     */
    public String getGreeting();

    /**
     * @param name who to greet
     * @return the greeting for name
     */
    public String greet(String name);
}

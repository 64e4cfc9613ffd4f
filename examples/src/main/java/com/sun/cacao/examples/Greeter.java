/*
 * Standard MBean that keeps one greeting word, set once from the "greeting" constructor parameter,
 * and greets names with it.
 */
package com.sun.cacao.examples;

import java.util.Properties;

/**
 * A standard MBean listed in the example's MBean instances descriptor.
 */
public class Greeter implements GreeterMBean {

    private String greeting;

    /**
     * @param parameters the parameters of the mbean element; "greeting"
     *        is the greeting word
     */
    public Greeter(Properties parameters) {
        greeting = parameters.getProperty("greeting", "Hello");
    }

    public String getGreeting() {
        return greeting;
    }

    public String greet(String name) {
        // For example, greeting "Hi" and name "Ann" give "Hi, Ann".
        return greeting + ", " + name;
    }
}

/*
 * Answers every call for the virtual Planet MBeans from two parallel constant arrays, PLANETS and
 * MOONS, which are matched by index. The instance names are the planet names. isRegistered,
 * getAttributes and invoke all go through indexOf. The last two reject an unknown name with
 * InstanceNotFoundException before they look at the request.
 */
package com.sun.cacao.examples;

import com.sun.cacao.agent.VirtualMBeanDomainDispatcher;
import com.sun.cacao.agent.VirtualMBeanInterceptor;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.InstanceNotFoundException;
import javax.management.ReflectionException;

/**
 * Serves one virtual PlanetMBean for each planet of its own table: no
 * object exists for them, every call is answered from the table.
 */
public class PlanetInterceptor extends VirtualMBeanInterceptor {

    /** the planets, and their numbers of moons */
    private static final String[] PLANETS = {"Mercury", "Venus", "Earth", "Mars"};
    /**
     * Must stay as long as PLANETS, since MOONS[i] is the count for PLANETS[i]; for example, index
     * 3 gives Mars with 2.
     */
    private static final int[] MOONS = {0, 0, 1, 2};

    public PlanetInterceptor(VirtualMBeanDomainDispatcher dispatcher) {
        // The interceptor serves the PlanetMBean interface through the given dispatcher.
        super(dispatcher, PlanetMBean.class);
    }

    public String[] getInstances() {
        // A copy is returned, so callers cannot change the table.
        return (String[]) PLANETS.clone();
    }

    public boolean isRegistered(String instanceName) {
        return indexOf(instanceName) >= 0;
    }

    /**
     * Unknown attribute names are left out of the list.
     */
    public AttributeList getAttributes(String instanceName, String[] attributes)
        throws InstanceNotFoundException {
        // The instance is resolved before the loop, so an unknown name fails even when the
        // attributes array is empty.
        Integer count = getMoons(instanceName);
        AttributeList list = new AttributeList();
        for (int i = 0; i < attributes.length; i++) {
            // For example, Mars with {"Moons", "Size"} gives only Moons=2, and a name asked for
            // twice appears twice.
            if (attributes[i].equals("Name")) {
                list.add(new Attribute("Name", instanceName));
            } else if (attributes[i].equals("Moons")) {
                list.add(new Attribute("Moons", count));
            }
        }
        return list;
    }

    public Object invoke(String instanceName, String operationName,
        Object[] params, String[] signature)
        throws InstanceNotFoundException, ReflectionException {
        Integer count = getMoons(instanceName);
        if (operationName.equals("describe")) {
            // The parameters and signature are ignored; for example, Earth gives "Earth has 1
            // moon(s)".
            return instanceName + " has " + count + " moon(s)";
        }
        // An unknown operation on a known planet ends here, after the instance check.
        throw new ReflectionException(new NoSuchMethodException(operationName));
    }

    private int indexOf(String instanceName) {
        for (int i = 0; i < PLANETS.length; i++) {
            // The match is exact and case-sensitive, so "earth" or null finds nothing and gives
            // -1.
            if (PLANETS[i].equals(instanceName)) {
                return i;
            }
        }
        return -1;
    }

    private Integer getMoons(String instanceName) throws InstanceNotFoundException {
        int i = indexOf(instanceName);
        if (i < 0) {
            throw new InstanceNotFoundException(instanceName);
        }
        return Integer.valueOf(MOONS[i]);
    }
}

/*
 * Starts a container in this JVM, deploys the greeter example and then the planets example, and
 * checks the Planet MBeans that the planets module serves. One test goes through a secure JMXMP
 * connection: it counts and reads Planet names, and uses VirtualMBeanClient to list instances and
 * to build proxies filtered by a query. The other registers a JMX Timer under another type in the
 * same domain and checks that unserved Planet names are not found. It also checks that locking the
 * planets manager takes the Planet names away while the Timer stays.
 */
package com.sun.cacao.module;

import static com.sun.cacao.module.Modules.*;
import static org.junit.Assert.*;

import com.sun.cacao.ObjectNameFactory;
import com.sun.cacao.agent.VirtualMBeanClient;
import com.sun.cacao.test.CacaoHome;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.Query;
import javax.management.remote.JMXConnector;
import javax.management.timer.Timer;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 11: the example planets module serves virtual MBeans through a
 * VirtualMBeanDomainDispatcher, and VirtualMBeanClient reads them.
 */
public class VirtualMBeanTest {

    /**
     * Kept for the connecting test, since connectAssert needs this home's port, keystores and
     * password.
     */
    static CacaoHome home;
    static ObjectName EARTH;

    @BeforeClass
    public static void start() throws Exception {
        EARTH = name("com.sun.cacao.examples:type=Planet,instance=\"Earth\"");
        home = new CacaoHome();
        home.startInProcess();
        // Greeter is deployed first because planets strongly depends on it and would stay disabled
        // otherwise.
        deploy(example(GREETER));
        deploy(example(PLANETS));
    }

    /** Through the secure connection, as a client of the daemon. */
    @Test
    public void servedThroughTheAgentAndListedByTheClient() throws Exception {
        JMXConnector connector = home.connectAssert();
        MBeanServerConnection m = connector.getMBeanServerConnection();
        // Four Planet names are expected: Earth, Mars, Mercury and Venus, as the client listing
        // below shows.
        assertEquals(4, m.queryNames(name("com.sun.cacao.examples:type=Planet,*"), null).size());
        assertEquals(Integer.valueOf(1), m.getAttribute(EARTH, "Moons"));
        assertEquals("Earth has 1 moon(s)", m.invoke(EARTH, "describe", null, null));

        // PlanetMBean is loaded from the built example jar through its own URLClassLoader.
        // getMBeanProxies builds proxies of this interface, and getName is called on them by
        // reflection.
        Class planet = new URLClassLoader(new URL[] {
            new File(BUILD, "lib/cacao_example.jar").toURI().toURL()})
            .loadClass("com.sun.cacao.examples.PlanetMBean");
        ObjectNameFactory factory = new ObjectNameFactory("com.sun.cacao.examples");
        // A TreeSet sorts the names, so the comparison does not depend on the order getInstances
        // returns.
        assertEquals("[Earth, Mars, Mercury, Venus]", new TreeSet(Arrays.asList(
            VirtualMBeanClient.getInstances(m, factory, planet))).toString());
        List proxies = VirtualMBeanClient.getMBeanProxies(m, factory, planet,
            Query.gt(Query.attr("Moons"), Query.value(0)));
        TreeSet names = new TreeSet();
        for (Iterator i = proxies.iterator(); i.hasNext();) {
            names.add(planet.getMethod("getName").invoke(i.next()));
        }
        assertEquals("[Earth, Mars]", names.toString());
        // The two proxies are not equal to each other, so each stands for its own planet.
        assertEquals(2, new HashSet(proxies).size());
        connector.close();
    }

    /**
     * The dispatcher takes the names of its type in its domain; other types there stay with the
     * MBean server, and the type leaves with the module.
     */
    @Test
    public void routedByType() throws Exception {
        ObjectName other = name("com.sun.cacao.examples:type=Other,instance=\"x\"");
        // A Timer under type Other in the same domain must stay with the MBean server, not with
        // the dispatcher.
        mbs().registerMBean(new Timer(), other);
        // The count of six includes the four Planet names and the Timer.
        assertEquals(6, mbs().queryNames(name("com.sun.cacao.examples:*"), null).size());
        // A Timer that was never started reports Active as false, so this read reaches the Timer
        // itself.
        assertEquals(Boolean.FALSE, mbs().getAttribute(other, "Active"));
        assertFalse(mbs().isRegistered(
            name("com.sun.cacao.examples:type=Planet,instance=\"Pluto\"")));
        // Pluto is not among the served planets: it is not registered, and reading its attribute
        // throws InstanceNotFoundException.
        try {
            mbs().getAttribute(name("com.sun.cacao.examples:type=Planet,instance=\"Pluto\""),
                "Moons");
            fail("Pluto");
        } catch (InstanceNotFoundException e) {
        }

        // Locking the planets module removes the Planet names from queries while the Timer in the
        // same domain stays. unlock brings Earth back, attribute included.
        mbs().invoke(manager(PLANETS), "lock", null, null);
        assertEquals(0, mbs().queryNames(name("com.sun.cacao.examples:type=Planet,*"), null)
            .size());
        assertTrue(mbs().isRegistered(other));
        mbs().invoke(manager(PLANETS), "unlock", null, null);
        assertEquals(Integer.valueOf(1), mbs().getAttribute(EARTH, "Moons"));
    }
}

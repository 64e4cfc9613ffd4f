/*
 * Starts a container in this JVM once and deploys module descriptors that name an MBean instances
 * descriptor instead of a module class. It checks through the MBean server which MBeans the
 * container registers. The greeter example is deployed, its Greeting attribute read and its greet
 * operation invoked, then it is undeployed. Next, a table of instances descriptors written to a
 * temporary folder is deployed one case at a time, each under its own module name. For each case
 * the test checks the module's OperationalState and whether Greeter instance a exists, then
 * undeploys it.
 */
package com.sun.cacao.module;

import static com.sun.cacao.module.Modules.*;
import static org.junit.Assert.*;

import com.sun.cacao.test.CacaoHome;

import java.io.File;
import java.nio.file.Files;

import javax.management.ObjectName;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 10: a descriptor without a module class registers the standard MBeans of its MBean
 * instances descriptor.
 */
public class DataDrivenModuleTest {

    @BeforeClass
    public static void start() throws Exception {
        new CacaoHome().startInProcess();
    }

    /** The example greeter module; its instances descriptor path is relative to its own. */
    @Test
    public void registersAndUnregistersTheListedMBeans() throws Exception {
        ObjectName hello = name("com.sun.cacao:type=Greeter,instance=\"hello\"");
        deploy(example(GREETER));
        assertEquals("Hello", mbs().getAttribute(hello, "Greeting"));
        // The signature names java.lang.String, so the MBean server selects greet(String).
        assertEquals("Hello, World", mbs().invoke(hello, "greet", new Object[] {"World"},
            new String[] {String.class.getName()}));
        undeploy(GREETER);
        assertFalse(mbs().isRegistered(hello));
    }

    /**
     * A faulty instances descriptor disables the module and leaves none of its MBeans;
     * virtual entries are not registered.
     */
    @Test
    public void faultyInstancesDescriptors() throws Exception {
        File dir = Files.createTempDirectory("datadriven").toFile();
        // The example jar is given as a file URI in the module's private path, so the module can
        // load the Greeter class that every case names.
        String jar = "<private-path><path-element>"
            + new File(BUILD, "lib/cacao_example.jar").toURI()
            + "</path-element></private-path>";
        String greeter = "class=\"com.sun.cacao.examples.Greeter\"";
        String param = "<parameters><parameter param-name=\"greeting\" param-value=\"Hi\"/>"
            + "</parameters>";
        // The third column is compared with String.valueOf(isRegistered(a)), so it must read
        // exactly true or false.
        String[][] cases = {
            // instances, expected state of the module, whether instance "a" is left
            {"<mbean type=\"dynamic\" instance=\"a\" " + greeter + ">" + param + "</mbean>",
             "DISABLED", "false"},
            {"<mbean type=\"standard\" instance=\"a\" " + greeter + "><parameters>"
             + "<parameter param-value=\"Hi\"/></parameters></mbean>", "DISABLED", "false"},
            // the second has no parameters, and Greeter no constructor without them
            {"<mbean type=\"standard\" instance=\"a\" " + greeter + ">" + param + "</mbean>"
             + "<mbean type=\"standard\" instance=\"b\" " + greeter + "/>", "DISABLED", "false"},
            {"<mbean type=\"virtual\" instance=\"v\" " + greeter + "/>"
             + "<mbean type=\"standard\" instance=\"a\" " + greeter + ">" + param + "</mbean>",
             "ENABLED", "true"},
        };
        ObjectName a = name("com.sun.cacao:type=Greeter,instance=\"a\"");
        for (int i = 0; i < cases.length; i++) {
            // Each case gets its own module name and file names, from datadriven0 to datadriven3.
            String name = "datadriven" + i;
            File instances = mbeans(new File(dir, name + "_mbeans.xml"), cases[i][0]);
            deploy(descriptor(dir, name, "1.0", jar + "<mbean-instances-descriptor>" + instances
                + "</mbean-instances-descriptor>"));
            // The module name is the assertion message, so a failure shows which case broke.
            assertEquals(name, cases[i][1],
                mbs().getAttribute(module(name), "OperationalState").toString());
            // In case 2, entry a is valid and only b is faulty, yet a must be absent.
            assertEquals(name, cases[i][2], String.valueOf(mbs().isRegistered(a)));
            undeploy(name);
        }
        // After every undeploy, including that of the enabled case 3, instance a is gone.
        assertFalse(mbs().isRegistered(a));
    }
}

/*
 * Helpers shared by the module tests, all acting on this JVM's container. They build the
 * ObjectNames of a module and of its manager, deploy by URL and undeploy by name through the
 * lifecycle manager MBean, and read a manager's state as one string. They also write module and
 * instances descriptors to files. deploy takes a File, so a test can pass the result of descriptor
 * straight to it.
 */
package com.sun.cacao.module;

import com.sun.cacao.container.Container;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URL;

import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * Deploys and reads modules through the container's MBeans, in this JVM, and writes
 * descriptors for the tests.
 */
public class Modules {

    /**
     * The build output folder comes from the system property cacao.build.dir, with target as the
     * default. The example descriptors and the example jar are looked up under it.
     */
    static final String BUILD = System.getProperty("cacao.build.dir", "target");
    static final String GREETER = "com.sun.cacao.examples.greeter";
    static final String PLANETS = "com.sun.cacao.examples.planets";

    static MBeanServer mbs() {
        return Container.getMbs();
    }

    static ObjectName name(String name) throws Exception {
        return new ObjectName(name);
    }

    static ObjectName manager(String module) throws Exception {
        // ObjectName.quote puts the module name in quotes and escapes any quote, backslash, star
        // or question mark, so any module name gives a valid key value.
        return name("com.sun.cacao:type=ModuleManager,instance=" + ObjectName.quote(module));
    }

    static ObjectName module(String module) throws Exception {
        return name("com.sun.cacao:type=Module,instance=" + ObjectName.quote(module));
    }

    static void deploy(File xml) throws Exception {
        // The signature names java.net.URL; the descriptor is passed as a file URL built from its
        // absolute path.
        mbs().invoke(name("com.sun.cacao:type=com.sun.cacao.ModuleLifecycleManagerMBean"),
            "deployModule", new Object[] {xml.toURI().toURL()},
            new String[] {URL.class.getName()});
    }

    static void undeploy(String module) throws Exception {
        mbs().invoke(name("com.sun.cacao:type=com.sun.cacao.ModuleLifecycleManagerMBean"),
            "undeployModule", new Object[] {module}, new String[] {String.class.getName()});
    }

    /** The descriptor of an example module, as the build wrote it. */
    static File example(String module) {
        return new File(BUILD, "examples/" + module + ".xml");
    }

    /** The operational state and availability status of a module's manager. */
    static String state(ObjectName element) throws Exception {
        // Joins the two attributes with a space, giving for example "DISABLED [DEPENDENCY]" or
        // "ENABLED []"; the bracketed part is the string form of the status set.
        return mbs().getAttribute(element, "OperationalState") + " "
            + mbs().getAttribute(element, "AvailabilityStatusSet");
    }

    /** A module descriptor whose module element holds body. */
    public static File descriptor(File dir, String module, String version, String body)
        throws IOException {
        // The file is named after the module, so two descriptors with the same module name in one
        // folder overwrite each other. body is inserted as raw XML, without escaping.
        return write(new File(dir, module + ".xml"),
            "<!DOCTYPE module SYSTEM \"urn:sun:n1:cacao:module:dtd:1_1\">\n"
            + "<module name=\"" + module + "\" version=\"" + version + "\">"
            + "<cacao-version-supported>2.0</cacao-version-supported>" + body + "</module>");
    }

    /** An MBean instances descriptor whose mbeans element holds body. */
    static File mbeans(File file, String body) throws IOException {
        return write(file, "<!DOCTYPE mbeans SYSTEM \"urn:sun:n1:cacao:datadriven:dtd:1_1\">\n"
            + "<mbeans>" + body + "</mbeans>");
    }

    /**
     * FileWriter replaces any existing file and encodes the text in the platform's default
     * charset.
     */
    static File write(File file, String text) throws IOException {
        FileWriter out = new FileWriter(file);
        out.write(text);
        out.close();
        return file;
    }
}

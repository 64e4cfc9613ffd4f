/*
 * Parses XML strings with Parser and checks the DeploymentDescriptor it returns or the exception
 * it throws. The Parser is built with the supported versions 1.0, 1.1 and 2.0. module wraps a body
 * in the DOCTYPE and a module element named org.example.m, so each case varies only the attributes
 * and children under test. Content errors are expected as IllegalArgumentException, and documents
 * that break the DTD as SAXException.
 */
package com.sun.cacao.container;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.cacao.Dependency;
import com.sun.cacao.DeploymentDescriptor;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.xml.sax.SAXException;

/**
 * Deployment descriptors: what the parser reads and what it refuses.
 */
public class DescriptorTest {

    /**
     * Every valid document needs this DOCTYPE; leaving it out is one of the DTD failures below.
     */
    private static final String DOCTYPE =
        "<!DOCTYPE module SYSTEM \"urn:sun:n1:cacao:module:dtd:1_1\">";

    /**
     * The string lists the cacao versions a descriptor may declare as supported, so 2.0 is
     * accepted and 9.9 is refused below.
     */
    static DeploymentDescriptor parse(String xml) throws Exception {
        return new Parser("1.0,1.1,2.0").getDeploymentDescriptor(
            new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Attributes are inserted raw after the name, so callers supply the quotes and can pass an
     * empty string.
     */
    static String module(String attributes, String body) {
        return DOCTYPE + "<module name=\"org.example.m\" " + attributes + ">" + body + "</module>";
    }

    @Test
    public void readsEverySection() throws Exception {
        DeploymentDescriptor d = parse(module("version=\"1.2\" ignored-at-startup=\"YES\"",
            "<description>example</description>"
            + "<module-class>org.example.M</module-class>"
            + "<cacao-version-supported>2.0</cacao-version-supported>"
            + "<module-dependencies>"
            + "<instance-dependency dependency-type=\"STRONG_DEPENDENCY\"><name>a</name>"
            + "<version allow-more-recent=\"yes\">1.1</version></instance-dependency>"
            + "<instance-dependency><name>b</name></instance-dependency>"
            + "</module-dependencies>"
            + "<parameters><parameter><param-name>p</param-name><param-value>v</param-value>"
            + "</parameter></parameters>"
            + "<private-path><path-element>file:/tmp/m.jar</path-element></private-path>"));
        assertEquals("org.example.m", d.getName());
        assertEquals("1.2", d.getVersion());
        assertEquals("org.example.M", d.getModuleClass());
        // The upper-case value YES is read as true.
        assertTrue(d.getIgnoredAtStartup());
        assertEquals("v", d.getParameters().getProperty("p"));
        assertEquals(1, d.getPrivatePaths().size());
        Dependency strong = (Dependency) d.getDependencies().get(0);
        Dependency weak = (Dependency) d.getDependencies().get(1);
        assertEquals("a", strong.getModuleName());
        assertFalse(strong.isWeakDependency());
        // STRONG_DEPENDENCY makes the dependency not weak, and allow-more-recent="yes" turns on
        // isAllowingMoreRecent.
        assertTrue(strong.isAllowingMoreRecent());
        // The second dependency gives no type and no version. It comes back weak, with version
        // 1.0.
        assertTrue(weak.isWeakDependency());
        assertEquals("1.0", weak.getVersion());
    }

    @Test
    public void refusesMalformedDescriptors() throws Exception {
        // Each entry passes the DTD but breaks one content rule: version "1", ignored-at-startup
        // "maybe", cacao version 9.9, no module class, an empty module class, a negative heap
        // size, and an http path element.
        String[] bad = {
            module("version=\"1\"", "<module-class>M</module-class>"),
            module("ignored-at-startup=\"maybe\"", "<module-class>M</module-class>"),
            module("", "<module-class>M</module-class>"
                   + "<cacao-version-supported>9.9</cacao-version-supported>"),
            module("", "<cacao-version-supported>1.0</cacao-version-supported>"),
            module("", "<module-class></module-class>"),
            module("", "<module-class>M</module-class>"
                   + "<heap-requirements-kilobytes>-1</heap-requirements-kilobytes>"),
            module("", "<module-class>M</module-class>"
                   + "<public-path><path-element>http://x/m.jar</path-element></public-path>"),
        };
        // Only IllegalArgumentException is caught, so a SAXException here fails the test instead
        // of counting as a refusal.
        for (int i = 0; i < bad.length; i++) {
            try {
                parse(bad[i]);
                fail("accepted " + bad[i]);
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test
    public void validatesAgainstTheDtd() throws Exception {
        String[] invalid = {
            "<module name=\"m\"><module-class>M</module-class></module>",  // no DOCTYPE
            module("", "<unknown/>"),
            DOCTYPE + "<module><module-class>M</module-class></module>",   // no name
        };
        // Only SAXException is caught, so these must fail validation, not the content checks.
        for (int i = 0; i < invalid.length; i++) {
            try {
                parse(invalid[i]);
                fail("accepted " + invalid[i]);
            } catch (SAXException expected) {
            }
        }
    }
}

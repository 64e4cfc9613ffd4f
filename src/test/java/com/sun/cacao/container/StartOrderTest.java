package com.sun.cacao.container;

import static org.junit.Assert.assertEquals;

import com.sun.cacao.DeploymentDescriptor;
import com.sun.cacao.test.CacaoHome;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.junit.Test;

/**
 * At start, container modules are deployed before user modules, each after its dependencies.
 */
public class StartOrderTest {

    static void descriptor(File dir, String file, String name, String cls, String deps)
            throws IOException {
        try (FileWriter w = new FileWriter(new File(dir, file))) {
            w.write("<!DOCTYPE module SYSTEM \"urn:sun:n1:cacao:module:dtd:1_1\">"
                    + "<module name=\"" + name + "\" version=\"1.0\"><module-class>" + cls
                    + "</module-class><cacao-version-supported>2.0</cacao-version-supported>"
                    + deps + "</module>");
        }
    }

    @Test
    public void dependenciesAndContainerModulesFirst() throws Exception {
        CacaoHome home = new CacaoHome();
        File modules = new File(home.etc, "modules");
        for (File f : modules.listFiles()) {
            f.delete();
        }
        descriptor(modules, "a.xml", "org.example.stream",
                   "com.sun.cacao.commandstream.CommandStreamModule", "");
        descriptor(modules, "b.xml", "com.sun.cacao.dtrace", "com.sun.cacao.dtrace.impl.DTraceModule",
                   "<module-dependencies><instance-dependency dependency-type=\"STRONG_DEPENDENCY\">"
                   + "<name>com.sun.cacao.logging</name></instance-dependency></module-dependencies>");
        descriptor(modules, "c.xml", "com.sun.cacao.logging", "com.sun.cacao.logging.LoggingModule", "");
        home.startInProcess();
        try {
            List names = new ArrayList();
            for (Iterator i = Container.getStarted().iterator(); i.hasNext(); ) {
                names.add(((DeploymentDescriptor) i.next()).getName());
            }
            assertEquals(Arrays.asList(new String[] {"com.sun.cacao.logging",
                "com.sun.cacao.dtrace", "org.example.stream"}), names);
        } finally {
            Container.stop();
        }
    }
}

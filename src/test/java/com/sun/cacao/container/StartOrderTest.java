/*
 * Starts a container in this JVM on a fresh home whose modules folder holds only three descriptors
 * written here, then compares the names in Container.getStarted(), in order, with the expected
 * start sequence. Container.stop runs in a finally, so a failed assertion still shuts the
 * container down.
 */
package com.sun.cacao.container;

import static com.sun.cacao.module.Modules.descriptor;
import static org.junit.Assert.assertEquals;

import com.sun.cacao.DeploymentDescriptor;
import com.sun.cacao.test.CacaoHome;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.junit.Test;

/**
 * At start, container modules are deployed before user modules, each after its dependencies.
 */
public class StartOrderTest {

    @Test
    public void dependenciesAndContainerModulesFirst() throws Exception {
        CacaoHome home = new CacaoHome();
        File modules = new File(home.etc, "modules");
        // Removes whatever descriptors the setup step put in etc/modules, so only the three below
        // get deployed. The folder must exist, since listFiles gives null otherwise and the loop
        // would throw.
        for (File f : modules.listFiles()) {
            f.delete();
        }
        // This descriptor is written first yet expected last, so the check does not rest on the
        // order the files were written.
        descriptor(modules, "org.example.stream", "1.0",
                   "<module-class>com.sun.cacao.commandstream.CommandStreamModule</module-class>");
        // dtrace strongly depends on logging, whose descriptor is written after it, yet logging
        // must still start before dtrace.
        descriptor(modules, "com.sun.cacao.dtrace", "1.0",
                   "<module-class>com.sun.cacao.dtrace.impl.DTraceModule</module-class>"
                   + "<module-dependencies><instance-dependency dependency-type=\"STRONG_DEPENDENCY\">"
                   + "<name>com.sun.cacao.logging</name></instance-dependency></module-dependencies>");
        descriptor(modules, "com.sun.cacao.logging", "1.0",
                   "<module-class>com.sun.cacao.logging.LoggingModule</module-class>");
        home.startInProcess();
        try {
            List names = new ArrayList();
            for (Iterator i = Container.getStarted().iterator(); i.hasNext(); ) {
                names.add(((DeploymentDescriptor) i.next()).getName());
            }
            // Expected order: logging, which dtrace depends on, then dtrace, then the module
            // outside com.sun.cacao.
            assertEquals(Arrays.asList(new String[] {"com.sun.cacao.logging",
                "com.sun.cacao.dtrace", "org.example.stream"}), names);
        } finally {
            Container.stop();
        }
    }
}

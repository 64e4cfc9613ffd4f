/*
 * Starts a container in this JVM once and checks how strong dependencies drive a module's state.
 * State is read through the state helper, as the operational state followed by the availability
 * status set. The planets example is deployed before the greeter it needs and stays disabled until
 * the greeter arrives. Locking and unlocking the greeter's manager carries planets with it, and
 * undeploying the greeter fails while planets relies on it. A second test compares dependency
 * versions against a target of version 1.2 and adds one weak dependency on an absent module.
 */
package com.sun.cacao.module;

import static com.sun.cacao.module.Modules.*;
import static org.junit.Assert.*;

import com.sun.cacao.test.CacaoHome;

import java.io.File;
import java.nio.file.Files;

import javax.management.RuntimeMBeanException;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 9: a module follows its strong dependencies.
 */
public class ModuleDependencyTest {

    @BeforeClass
    public static void start() throws Exception {
        new CacaoHome().startInProcess();
    }

    /** The example planets module needs the greeter module. */
    @Test
    public void strongDependencyDisablesAndRestores() throws Exception {
        deploy(example(PLANETS));
        // While the module is disabled by a dependency, its own Module MBean is not registered. It
        // appears once the module becomes enabled.
        assertEquals("DISABLED [DEPENDENCY]", state(manager(PLANETS)));
        assertFalse(mbs().isRegistered(module(PLANETS)));

        deploy(example(GREETER));
        assertEquals("ENABLED []", state(manager(PLANETS)));
        assertTrue(mbs().isRegistered(module(PLANETS)));

        // lock disables greeter, which takes planets to DISABLED [DEPENDENCY]; unlock brings both
        // back.
        mbs().invoke(manager(GREETER), "lock", null, null);
        assertEquals("DISABLED [DEPENDENCY]", state(manager(PLANETS)));
        mbs().invoke(manager(GREETER), "unlock", null, null);
        assertEquals("ENABLED []", state(manager(PLANETS)));

        try {
            // The refusal reaches the caller as a RuntimeMBeanException from invoke, and the
            // greeter's manager stays registered.
            undeploy(GREETER);
            fail("undeployed while relied on");
        } catch (RuntimeMBeanException e) {
            assertTrue(mbs().isRegistered(manager(GREETER)));
        }
        // Planets has to go first; only then can greeter be undeployed.
        undeploy(PLANETS);
        undeploy(GREETER);
        assertFalse(mbs().isRegistered(manager(GREETER)));
    }

    /**
     * Only strong dependencies are checked; the version must be the one required, or a more
     * recent one when allowed.
     */
    @Test
    public void dependencyRules() throws Exception {
        File dir = Files.createTempDirectory("deps").toFile();
        // An instances descriptor with an empty mbeans element, so these modules need no module
        // class and register nothing.
        File none = mbeans(new File(dir, "none.xml"), "");
        String noMBeans = "<mbean-instances-descriptor>" + none + "</mbean-instances-descriptor>";
        deploy(descriptor(dir, "dep.target", "1.2", noMBeans));

        // Against target 1.2: an exact 1.2 matches, and 1.1 without allow-more-recent fails. 1.1
        // with allow-more-recent accepts 1.2, but 1.3 with it fails, because 1.2 is older than
        // what is required.
        String[][] cases = {
            // module, dependency, required version element, expected state
            {"dep.exact", "dep.target", "<version>1.2</version>", "ENABLED []"},
            {"dep.older", "dep.target", "<version>1.1</version>", "DISABLED [DEPENDENCY]"},
            {"dep.recent", "dep.target", "<version allow-more-recent=\"yes\">1.1</version>",
             "ENABLED []"},
            {"dep.ahead", "dep.target", "<version allow-more-recent=\"yes\">1.3</version>",
             "DISABLED [DEPENDENCY]"},
        };
        for (int i = 0; i < cases.length; i++) {
            // Every case module has version 1.0 and one STRONG_DEPENDENCY. None of them is
            // undeployed afterwards.
            deploy(descriptor(dir, cases[i][0], "1.0", noMBeans
                + "<module-dependencies><instance-dependency dependency-type=\"STRONG_DEPENDENCY\">"
                + "<name>" + cases[i][1] + "</name>" + cases[i][2]
                + "</instance-dependency></module-dependencies>"));
            assertEquals(cases[i][0], cases[i][3], state(manager(cases[i][0])));
        }

        // a missing weak dependency never disables
        deploy(descriptor(dir, "dep.weak", "1.0", noMBeans + "<module-dependencies>"
            + "<instance-dependency><name>dep.absent</name></instance-dependency>"
            + "</module-dependencies>"));
        // The dependency element has no dependency-type, and dep.absent is never deployed, yet the
        // module must still be ENABLED.
        assertEquals("ENABLED []", state(manager("dep.weak")));
    }
}

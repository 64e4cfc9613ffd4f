package com.sun.cacao.container;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.cacao.CacaoMBean;
import com.sun.cacao.test.CacaoHome;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import javax.management.remote.JMXConnector;

import org.junit.Test;

public class ShutDownTest {

    @Test
    public void shutDownUndeploysModulesAndExitsZero() throws Exception {
        CacaoHome home = new CacaoHome();
        Process daemon = home.startDaemon();
        try (JMXConnector c = home.connectAssert()) {
            try {
                c.getMBeanServerConnection().invoke(Container.getCacaoObjectNameFactory().getObjectName(CacaoMBean.class, null),
                                                    "shutDown", null, null);
            } catch (java.io.IOException closed) {
                // the daemon may exit before it answers
            }
        }
        assertTrue(daemon.waitFor(30, TimeUnit.SECONDS));
        assertEquals(0, daemon.exitValue());
        String log = new String(Files.readAllBytes(Paths.get(home.home.getPath(), "logs", "cacao.0")),
                                StandardCharsets.UTF_8);
        assertTrue(log, log.contains("Shutdown com.sun.cacao.logging"));
        assertTrue(log, log.contains("Cacao daemon stopped"));
    }
}

package com.sun.cacao.container;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.cacao.CacaoMBean;
import com.sun.cacao.ModuleManagerMBean;
import com.sun.cacao.agent.auth.AccessControlActionEnum;
import com.sun.cacao.agent.auth.AccessControlMBean;
import com.sun.cacao.test.CacaoHome;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXServiceURL;
import javax.management.remote.jmxmp.JMXMPConnector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The daemon started the README way: start, the secure and insecure connectors, the HTML
 * adaptor, authentication and access checks.
 */
public class DaemonTest {

    private static CacaoHome home;
    private static Process daemon;
    private static final ObjectName CACAO =
        Container.getCacaoObjectNameFactory().getObjectName(CacaoMBean.class, null);

    @BeforeClass
    public static void start() throws Exception {
        home = new CacaoHome();
        home.set("com.sun.cacao.insecure.jmxmp.connector.port",
                 String.valueOf(CacaoHome.freePort()));
        home.set("com.sun.cacao.insecure.html.adaptor.port", String.valueOf(CacaoHome.freePort()));
        daemon = home.startDaemon();
    }

    @AfterClass
    public static void kill() {
        if (daemon != null) {
            daemon.destroy();
        }
    }

    @Test
    public void startDeploysModulesAndLogs() throws Exception {
        try (JMXConnector c = home.connectAssert()) {
            MBeanServerConnection mbsc = c.getMBeanServerConnection();
            assertEquals("2.0", mbsc.getAttribute(CACAO, "Version"));
            assertTrue((Long) mbsc.getAttribute(CACAO, "Uptime") >= 0);
            ObjectName logging = Container.getCacaoObjectNameFactory()
                .getObjectName(ModuleManagerMBean.class, "com.sun.cacao.logging");
            assertEquals("ENABLED", String.valueOf(mbsc.getAttribute(logging, "OperationalState")));
            assertEquals(1, mbsc.queryNames(new ObjectName("com.sun.cacao.logging:*"), null).size());
        }
        String log = new String(Files.readAllBytes(Paths.get(home.home.getPath(), "logs", "cacao.0")),
                                StandardCharsets.UTF_8);
        assertTrue(log, log.contains("Cacao Initialization completed"));
    }

    @Test
    public void loginsAreRefused() throws Exception {
        String user = System.getProperty("user.name");
        String[][] bad = {
            {"com.sun.cacao.nosuch\u0001" + user, "x"},          // unknown mechanism
            {"com.sun.cacao.assert\u0001nosuchuser", home.password}, // unknown user
            {"com.sun.cacao.assert\u0001" + user, "x"},             // not the master password
        };
        for (String[] b : bad) {
            try {
                home.connect(b[0], b[1]).close();
                fail("accepted " + b[0]);
            } catch (SecurityException expected) {
            }
        }
        try {
            // assert without the client certificate of the well-known key
            home.connect("com.sun.cacao.assert\u0001" + user, home.password, false).close();
            fail("assert accepted without client certificate");
        } catch (SecurityException expected) {
        }
    }

    @Test
    public void callsAreAccessChecked() throws Exception {
        // "nobody" is not root: without a rootacl file it may only read
        try (JMXConnector c = home.connectAssert("nobody")) {
            MBeanServerConnection mbsc = c.getMBeanServerConnection();
            assertEquals("2.0", mbsc.getAttribute(CACAO, "Version"));
            try {
                mbsc.invoke(CACAO, "shutDown", null, null);
                fail("a non-root user stopped the daemon");
            } catch (SecurityException expected) {
            }
        }
        try (JMXConnector c = home.connectAssert()) {
            ObjectName ac = Container.getCacaoObjectNameFactory()
                .getObjectName(AccessControlMBean.class, null);
            assertEquals(Boolean.TRUE, c.getMBeanServerConnection().invoke(ac, "isAuthorized",
                new Object[] {CACAO, "shutDown", AccessControlActionEnum.INVOKE},
                new String[] {ObjectName.class.getName(), String.class.getName(),
                              AccessControlActionEnum.class.getName()}));
        }
        assertTrue(daemon.isAlive());
    }

    @Test
    public void insecureConnectorAndHtmlAdaptor() throws Exception {
        JMXServiceURL url = new JMXServiceURL("service:jmx:jmxmp://localhost:"
            + home.port("com.sun.cacao.insecure.jmxmp.connector.port"));
        try (JMXConnector c = new JMXMPConnector(url, null)) {
            c.connect();
            assertEquals("2.0", c.getMBeanServerConnection().getAttribute(CACAO, "Version"));
        }
        try (InputStream in = new URL("http://localhost:"
                + home.port("com.sun.cacao.insecure.html.adaptor.port") + "/").openStream()) {
            String page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(page, page.contains(CACAO.toString()));
        }
    }
}

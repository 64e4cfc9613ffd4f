/*
 * Starts the daemon as a child java process on a temporary home and connects to it over JMXMP with
 * the assert mechanism. It then drives the DTrace module through MBean proxies: the factory
 * creates a consumer, a listener collects its notifications, launch runs a profile script, and the
 * test waits for three notifications. It checks the second notification and the stored script
 * lines, deletes the consumer through the factory, and destroys the daemon in the finally whatever
 * the outcome.
 */
package com.sun.cacao.dtrace;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.cacao.test.CacaoHome;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.management.JMX;
import javax.management.MBeanServerConnection;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;

import org.junit.Test;
import org.opensolaris.os.dtrace.DataEvent;
import org.opensolaris.os.dtrace.Option;

/**
 * The DTrace module on the daemon started the README way, driven over the secure connector.
 */
public class DTraceDaemonTest {

    @Test
    public void launchOverTheSecureConnector() throws Exception {
        CacaoHome home = new CacaoHome();
        Process daemon = home.startDaemon();
        try (JMXConnector c = home.connectAssert()) {
            MBeanServerConnection mbsc = c.getMBeanServerConnection();
            RemoteConsumerFactoryMBean factory = JMX.newMBeanProxy(mbsc,
                new ObjectName("com.sun.cacao.dtrace:type=RemoteConsumerFactory"),
                RemoteConsumerFactoryMBean.class);
            // The second argument is the TTL in milliseconds, as in RemoteConsumerTest. 60000
            // leaves the consumer a minute before it expires, well beyond this test.
            ObjectName on = factory.createRemoteConsumer("remote", 60000);
            // The true flag makes the proxy also implement NotificationEmitter, so listeners can
            // be added through it.
            RemoteConsumerMBean rc = JMX.newMBeanProxy(mbsc, on, RemoteConsumerMBean.class, true);
            // A CopyOnWriteArrayList is used because notifications arrive on the connector's
            // thread while the test thread polls the size.
            final List<Notification> got = new CopyOnWriteArrayList<Notification>();
            rc.addNotificationListener(new NotificationListener() {
                public void handleNotification(Notification n, Object hb) {
                    got.add(n);
                }
            }, null, null);

            // The test expects launch to return -1 here. The script's newlines split it into the
            // four lines that getScript is checked against below.
            assertEquals(-1, rc.launch(new Option[] {new Option("bufsize", "4096")}, null, null,
                                       null, "profile-97\n{\n    @[pid] = count();\n}"));
            // Polls every 50 ms, at most 100 times (5 s), and stops as soon as three notifications
            // have arrived.
            for (int i = 0; i < 100 && got.size() < 3; i++) {
                Thread.sleep(50);
            }
            assertEquals(3, got.size());
            // With three notifications, index 1 must be the data notification, and its user data
            // must be a DataEvent.
            assertEquals(RemoteConsumerMBean.DATA_RECEIVED_NOTIFICATION, got.get(1).getType());
            assertTrue(got.get(1).getUserData() instanceof DataEvent);
            assertArrayEquals(new String[] {"profile-97", "{", "    @[pid] = count();", "}"},
                              rc.getScript());
            factory.deleteRemoteConsumer(on);
            assertFalse(mbsc.isRegistered(on));
        } finally {
            daemon.destroy();
        }
    }
}

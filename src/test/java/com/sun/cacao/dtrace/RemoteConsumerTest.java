/*
 * Starts one container in this JVM for the whole class and reaches the DTrace consumer factory
 * through a JMX proxy on the local MBean server. Each test creates its own consumer with a name
 * and a TTL. One test takes a consumer through open, compile, enable and go, checks its three
 * notifications in order, then stops, closes and deletes it, and expects a second delete to fail.
 * The others check that an idle consumer expires, that calls push its expiry back, that a TTL of 0
 * keeps it, and that many short-lived consumers all end up deleted while creating and listing go
 * on.
 */
package com.sun.cacao.dtrace;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.cacao.container.Container;
import com.sun.cacao.test.CacaoHome;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.management.InstanceNotFoundException;
import javax.management.JMX;
import javax.management.MBeanServer;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The DTrace module in a container started in this JVM: a consumer's life through the factory,
 * and the TTL rules.
 */
public class RemoteConsumerTest {

    private static MBeanServer mbs;
    private static RemoteConsumerFactoryMBean factory;

    @BeforeClass
    public static void start() throws Exception {
        new CacaoHome().startInProcess();
        mbs = Container.getMbs();
        factory = JMX.newMBeanProxy(mbs,
            new ObjectName("com.sun.cacao.dtrace:type=RemoteConsumerFactory"),
            RemoteConsumerFactoryMBean.class);
    }

    /**
     * The true flag lets the proxy also act as a NotificationEmitter, which
     * consumerRunsReportsAndIsDeleted needs in order to add its listener.
     */
    private static RemoteConsumerMBean consumer(ObjectName on) {
        return JMX.newMBeanProxy(mbs, on, RemoteConsumerMBean.class, true);
    }

    /**
     * Fetches the factory's list afresh on each call and checks whether it holds this name.
     */
    private static boolean listed(ObjectName on) {
        return Arrays.asList(factory.getRemoteConsumers()).contains(on);
    }

    /** Waits up to 3 s for the consumer to go. */
    private static boolean deletedWithin3s(ObjectName on) throws InterruptedException {
        // 60 polls of 50 ms make the 3 s, and the loop stops early once the MBean is gone. The
        // result also requires the factory to have dropped the name from its list.
        for (int i = 0; i < 60 && mbs.isRegistered(on); i++) {
            Thread.sleep(50);
        }
        return !mbs.isRegistered(on) && !listed(on);
    }

    @Test
    public void consumerRunsReportsAndIsDeleted() throws Exception {
        // A TTL of 0 disables expiry, as ttlZeroDisablesExpiry shows, so this consumer stays until
        // it is deleted explicitly.
        ObjectName on = factory.createRemoteConsumer("job", 0);
        assertTrue(listed(on));
        RemoteConsumerMBean rc = consumer(on);
        final List<Notification> got = new CopyOnWriteArrayList<Notification>();
        rc.addNotificationListener(new NotificationListener() {
            public void handleNotification(Notification n, Object hb) {
                got.add(n);
            }
        }, null, null);
        // The calls run in the order open, compile, enable, go. go starts the run whose
        // notifications are checked below.
        rc.open();
        rc.compile("syscall::read:entry\n{\n    @[execname] = count();\n}");
        rc.enable();
        rc.go();
        assertTrue(rc.isRunning());
        // Waits up to 3 s (60 × 50 ms) for the started, data and stopped notifications.
        for (int i = 0; i < 60 && got.size() < 3; i++) {
            Thread.sleep(50);
        }
        assertEquals(3, got.size());
        String[] types = {RemoteConsumerMBean.CONSUMER_STARTED_NOTIFICATION,
                          RemoteConsumerMBean.DATA_RECEIVED_NOTIFICATION,
                          RemoteConsumerMBean.CONSUMER_STOPPED_NOTIFICATION};
        for (int i = 0; i < 3; i++) {
            assertEquals(types[i], got.get(i).getType());
            assertEquals(on, got.get(i).getSource());
            // Sequence numbers start at 0 and rise by one per notification of this consumer. The
            // source is the consumer's own ObjectName.
            assertEquals(i, got.get(i).getSequenceNumber());
        }
        assertArrayEquals(new String[] {"syscall::read:entry", "{", "    @[execname] = count();", "}"},
                          rc.getScript());
        rc.stop();
        assertFalse(rc.isRunning());
        rc.close();
        assertTrue(rc.isClosed());

        // Deleting removes both the factory's list entry and the MBean. Deleting the same name
        // again must throw InstanceNotFoundException.
        factory.deleteRemoteConsumer(on);
        assertFalse(listed(on));
        assertFalse(mbs.isRegistered(on));
        try {
            factory.deleteRemoteConsumer(on);
            fail("deleted twice");
        } catch (InstanceNotFoundException expected) {
        }
    }

    @Test
    public void idleConsumerIsDeletedWhenItsTTLRunsOut() throws Exception {
        // The TTL is 200 ms and no call touches the consumer, so it should be gone well within the
        // 3 s allowed.
        ObjectName on = factory.createRemoteConsumer("idle", 200);
        assertTrue(listed(on));
        assertTrue(deletedWithin3s(on));
    }

    @Test
    public void useReschedulesTheTTL() throws Exception {
        // Ten calls 100 ms apart span about 1 s, more than twice the 400 ms TTL. The consumer is
        // still registered afterwards, which shows each call restarts the TTL. Once the calls
        // stop, it must expire.
        ObjectName on = factory.createRemoteConsumer("used", 400);
        RemoteConsumerMBean rc = consumer(on);
        for (int i = 0; i < 10; i++) {
            Thread.sleep(100);
            // isOpen only reads state, yet it still counts as use of the consumer.
            rc.isOpen();
        }
        assertTrue(mbs.isRegistered(on));
        assertTrue(deletedWithin3s(on));
    }

    @Test
    public void ttlZeroDisablesExpiry() throws Exception {
        ObjectName on = factory.createRemoteConsumer("kept", 200);
        RemoteConsumerMBean rc = consumer(on);
        // Set before the 200 ms TTL runs out; 600 ms later the consumer must still be listed. The
        // test deletes it itself, since it would never expire.
        rc.setTTLMillis(0);
        Thread.sleep(600);
        assertTrue(listed(on));
        assertEquals(0, rc.getTTLMillis());
        factory.deleteRemoteConsumer(on);
    }

    /** The TTL timer deletes while consumers are created and listed; none may be left over. */
    @Test
    public void expiriesDoNotDisturbCreateAndList() throws Exception {
        // For 1 s, creates consumers in batches of 20 with TTLs of 1, 2 and 3 ms in turn (i % 3
        // gives 0, 1, 2), and lists them between batches. Expiries therefore run during both
        // creating and listing.
        long end = System.currentTimeMillis() + 1000;
        while (System.currentTimeMillis() < end) {
            for (int i = 0; i < 20; i++) {
                factory.createRemoteConsumer("short", 1 + i % 3);
            }
            factory.getRemoteConsumers();
        }
        // Waits up to 5 s for the last consumers to expire. After that, neither the factory's list
        // nor a query of the MBean server may show any consumer.
        for (int i = 0; i < 100 && factory.getRemoteConsumers().length > 0; i++) {
            Thread.sleep(50);
        }
        assertEquals(0, factory.getRemoteConsumers().length);
        assertEquals(0, mbs.queryNames(new ObjectName(
            "com.sun.cacao.dtrace:type=RemoteConsumer,*"), null).size());
    }
}

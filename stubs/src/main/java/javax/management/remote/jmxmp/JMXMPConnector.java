/*
 * Stand-in for the JMXMP connector client, written for this project.
 */
package javax.management.remote.jmxmp;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.MBeanServerConnection;
import javax.management.Notification;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXServiceURL;
import javax.management.remote.generic.ConnectionClosedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.sasl.Sasl;
import javax.security.sasl.SaslClient;

/**
 * Client of {@link JMXMPConnectorServer}. The protocol is described in
 * {@link Channel}.
 *
 * <p>Environment keys read (from the constructor's map):</p>
 * <ul>
 * <li><code>jmx.remote.profiles</code>: must name the same profiles as the
 *     server ("TLS SASL/PLAIN", or absent for none).
 * <li><code>jmx.remote.tls.socket.factory</code>: the SSLSocketFactory that
 *     layers TLS over the socket.
 * <li><code>jmx.remote.credentials</code>: <code>String[] {authenticationId,
 *     password}</code> for SASL PLAIN.
 * </ul>
 * A call under way, or made later, when the connection is lost throws
 * {@link ConnectionClosedException}. Connection notification listeners are
 * not supported: adding and removing them does nothing.
 */
public class JMXMPConnector implements JMXConnector {

    private static Logger logger =
        Logger.getLogger("javax.management.remote.jmxmp");

    private final JMXServiceURL url;
    private final Map env;
    private Channel channel;
    private String connectionId;
    private boolean closed = false;
    private MBeanServerConnection connection;
    private ExecutorService notifier;

    // calls waiting for their answer, by id; lost tells why no more will come
    private final Map pending = new HashMap();
    private String lost = null;
    private int lastId = 0;

    // client listeners, by listener id
    private final Map listeners = new HashMap();

    public JMXMPConnector(JMXServiceURL url, Map environment) {
        this.url = url;
        this.env = (environment == null) ? new HashMap() : new HashMap(environment);
    }

    public void connect() throws IOException {
        connect(null);
    }

    /**
     * Open the connection and go through the profiles the server requires.
     *
     * @exception SecurityException if the server refuses the client.
     */
    public synchronized void connect(Map environment) throws IOException {
        // The map passed to this method is never read, and only the constructor's environment
        // counts. In the JMX API, properties passed to connect override the ones given when the
        // connector was created.
        if (closed) {
            throw new IOException("connector closed");
        }
        if (channel != null) {
            return;
        }
        String host = url.getHost();
        Socket socket = new Socket(host, url.getPort());
        try {
            String serverProfiles =
                new DataInputStream(socket.getInputStream()).readUTF();
            String profiles = (String) env.get("jmx.remote.profiles");
            if (profiles == null) {
                profiles = "";
            }
            Set wanted = tokens(profiles);
            if (!wanted.equals(tokens(serverProfiles))) {
                throw new IOException("server requires profiles \"" + serverProfiles
                    + "\", client asks for \"" + profiles + "\"");
            }

            Socket s = socket;
            if (wanted.contains("TLS")) {
                SSLSocketFactory factory =
                    (SSLSocketFactory) env.get("jmx.remote.tls.socket.factory");
                SSLSocket ssl = (SSLSocket) factory.createSocket(s, host,
                                                                 url.getPort(), true);
                ssl.setUseClientMode(true);
                ssl.startHandshake();
                s = ssl;
            }
            Channel ch = new Channel(s);

            if (wanted.contains("SASL/PLAIN")) {
                final String[] credentials =
                    (String[]) env.get(JMXConnector.CREDENTIALS);
                if (credentials == null || credentials.length != 2) {
                    throw new SecurityException(JMXConnector.CREDENTIALS
                        + " must be a String[] {authenticationId, password}");
                }
                SaslClient client = Sasl.createSaslClient(new String[] { "PLAIN" },
                    null, "jmxmp", host, null, new CallbackHandler() {
                        public void handle(Callback[] callbacks)
                            throws UnsupportedCallbackException {
                            for (int i = 0; i < callbacks.length; i++) {
                                if (callbacks[i] instanceof NameCallback) {
                                    ((NameCallback) callbacks[i]).setName(credentials[0]);
                                } else if (callbacks[i] instanceof PasswordCallback) {
                                    ((PasswordCallback) callbacks[i]).setPassword(
                                        credentials[1].toCharArray());
                                } else {
                                    throw new UnsupportedCallbackException(callbacks[i]);
                                }
                            }
                        }
                    });
                if (client == null) {
                    throw new IOException("no SASL PLAIN client available");
                }
                byte[] response = client.evaluateChallenge(new byte[0]);
                client.dispose();
                ch.out.writeInt(response.length);
                ch.out.write(response);
                ch.out.flush();
            }

            String status = ch.in.readUTF();
            if (!status.startsWith("OK ")) {
                throw new SecurityException("connection refused: "
                    + status.substring(Math.min(4, status.length())));
            }
            connectionId = status.substring(3);
            channel = ch;
        } catch (IOException e) {
            socket.close();
            throw e;
        } catch (RuntimeException e) {
            socket.close();
            throw e;
        }

        notifier = Executors.newSingleThreadExecutor(new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "JMXMP notifications " + connectionId);
                t.setDaemon(true);
                return t;
            }
        });
        final Channel ch = channel;
        Thread reader = new Thread(new Runnable() {
            public void run() {
                read(ch);
            }
        }, "JMXMP reader " + connectionId);
        reader.setDaemon(true);
        reader.start();
        connection = (MBeanServerConnection) Proxy.newProxyInstance(
            JMXMPConnector.class.getClassLoader(),
            new Class[] { MBeanServerConnection.class },
            new InvocationHandler() {
                public Object invoke(Object proxy, Method method, Object[] args)
                    throws Throwable {
                    return handle(proxy, method, args);
                }
            });
    }

    public synchronized MBeanServerConnection getMBeanServerConnection()
        throws IOException {
        if (channel == null || closed) {
            throw new IOException("not connected");
        }
        return connection;
    }

    public MBeanServerConnection getMBeanServerConnection(Subject delegationSubject)
        throws IOException {
        // The delegation subject is ignored and the plain connection is returned. Calls are
        // therefore not made on that subject's behalf, as the JMX API specifies for this method.
        return getMBeanServerConnection();
    }

    public synchronized void close() throws IOException {
        if (closed) {
            return;
        }
        closed = true;
        if (channel != null) {
            channel.close();
            notifier.shutdown();
        }
    }

    /**
     * This body is empty, and the stub never emits a JMXConnectionNotification (opened, closed or
     * failed). A connector that follows the JMX API sends those to listeners added here.
     */
    public void addConnectionNotificationListener(NotificationListener listener,
            NotificationFilter filter, Object handback) {
    }

    /**
     * This does nothing, even for a listener that was never added, while the JMXConnector
     * interface specifies ListenerNotFoundException in that case.
     */
    public void removeConnectionNotificationListener(NotificationListener listener) {
    }

    public void removeConnectionNotificationListener(NotificationListener listener,
            NotificationFilter filter, Object handback) {
    }

    public synchronized String getConnectionId() throws IOException {
        // This returns whatever is stored: null before connect, and the old id after close. The
        // JMXConnector interface specifies an IOException when the id cannot be obtained, for
        // instance because the connection is closed.
        return connectionId;
    }

    private static Set tokens(String s) {
        Set result = new HashSet();
        for (StringTokenizer t = new StringTokenizer(s); t.hasMoreTokens();) {
            result.add(t.nextToken());
        }
        return result;
    }

    /**
     * The MBeanServerConnection proxy's methods.
     */
    private Object handle(Object proxy, Method method, Object[] args)
        throws Throwable {
        String name = method.getName();
        if (method.getDeclaringClass() == Object.class) {
            if (name.equals("equals")) {
                return Boolean.valueOf(proxy == args[0]);
            } else if (name.equals("hashCode")) {
                return Integer.valueOf(System.identityHashCode(proxy));
            }
            return "JMXMPConnection[" + connectionId + "]";
        }
        Class[] types = method.getParameterTypes();
        if (name.equals("addNotificationListener")
            && types[1] == NotificationListener.class) {
            addListener(args);
            return null;
        }
        // Unlike addNotificationListener, removeNotificationListener is not handled on the client
        // side, so the client's listener object itself goes into the call. A listener that is not
        // serializable fails in the send with NotSerializableException. The server never sees the
        // Forwarder that stands for it. In the JMX API this call removes the listener that was
        // added through the connection.
        return call(name, types, args);
    }

    private void addListener(Object[] args) throws Throwable {
        Integer id;
        synchronized (listeners) {
            id = Integer.valueOf(nextId());
            listeners.put(id, args);
        }
        try {
            call("addListener", null, new Object[] { args[0], id, args[2] });
        } catch (Throwable t) {
            synchronized (listeners) {
                listeners.remove(id);
            }
            throw t;
        }
    }

    private synchronized int nextId() {
        return ++lastId;
    }

    /**
     * Send one call and wait for its answer.
     */
    private Object call(String method, Class[] types, Object[] args)
        throws Throwable {
        Object[] slot = new Object[2]; // ok, value; ok is null until answered
        Integer id = Integer.valueOf(nextId());
        synchronized (pending) {
            if (lost != null) {
                throw new ConnectionClosedException(lost);
            }
            pending.put(id, slot);
        }
        try {
            channel.send(new Object[] { "C", id, method, types, args });
        } catch (ObjectStreamException e) {
            synchronized (pending) {
                pending.remove(id);
            }
            throw e;
        } catch (IOException e) {
            synchronized (pending) {
                pending.remove(id);
            }
            throw new ConnectionClosedException("connection lost: " + e);
        }
        synchronized (slot) {
            while (slot[0] == null) {
                try {
                    slot.wait();
                } catch (InterruptedException e) {
                    synchronized (pending) {
                        pending.remove(id);
                    }
                    throw new InterruptedIOException("interrupted waiting for " + method);
                }
            }
        }
        if (Boolean.TRUE.equals(slot[0])) {
            return slot[1];
        }
        throw (Throwable) slot[1];
    }

    private static void answer(Object[] slot, Boolean ok, Object value) {
        synchronized (slot) {
            slot[0] = ok;
            slot[1] = value;
            slot.notifyAll();
        }
    }

    /**
     * The reader thread: hands answers to the waiting calls and
     * notifications to the listeners, until the connection ends.
     */
    private void read(Channel ch) {
        String reason;
        try {
            while (true) {
                ObjectInputStream message = ch.receive();
                String tag;
                Integer id;
                try {
                    tag = (String) message.readObject();
                    id = (Integer) message.readObject();
                } catch (ClassNotFoundException e) {
                    throw new IOException("malformed message", e);
                }
                if (tag.equals("R")) {
                    Object[] slot;
                    synchronized (pending) {
                        slot = (Object[]) pending.remove(id);
                    }
                    if (slot == null) {
                        continue;
                    }
                    try {
                        Boolean ok = (Boolean) message.readObject();
                        answer(slot, ok, message.readObject());
                    } catch (Exception e) {
                        IOException failure = new IOException("cannot read the answer");
                        failure.initCause(e);
                        answer(slot, Boolean.FALSE, failure);
                    }
                } else if (tag.equals("N")) {
                    final Object[] added;
                    synchronized (listeners) {
                        added = (Object[]) listeners.get(id);
                    }
                    final Notification notification;
                    try {
                        notification = (Notification) message.readObject();
                    } catch (Exception e) {
                        logger.log(Level.WARNING, "cannot read a notification", e);
                        continue;
                    }
                    if (added != null) {
                        notifier.execute(new Runnable() {
                            public void run() {
                                ((NotificationListener) added[1])
                                    .handleNotification(notification, added[3]);
                            }
                        });
                    }
                }
            }
        } catch (IOException e) {
            reason = "connection closed: " + e;
        }
        List waiting;
        synchronized (pending) {
            lost = reason;
            waiting = new ArrayList(pending.values());
            pending.clear();
        }
        for (Iterator i = waiting.iterator(); i.hasNext();) {
            answer((Object[]) i.next(), Boolean.FALSE,
                   new ConnectionClosedException(reason));
        }
        notifier.shutdown();
    }
}

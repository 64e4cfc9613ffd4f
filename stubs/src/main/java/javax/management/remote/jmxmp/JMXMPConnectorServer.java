/*
 * Stand-in for the JMXMP connector server, written for this project.
 */
package javax.management.remote.jmxmp;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.Principal;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.MBeanServer;
import javax.management.MBeanServerConnection;
import javax.management.Notification;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.remote.JMXAuthenticator;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXServiceURL;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.x500.X500Principal;
import javax.security.sasl.Sasl;
import javax.security.sasl.SaslException;
import javax.security.sasl.SaslServer;

/**
 * Connector server for <code>service:jmx:jmxmp://host:port</code> URLs,
 * listening on the port of the URL on every address.
 * The protocol is described in {@link Channel}.
 *
 * <p>Environment keys read:</p>
 * <ul>
 * <li><code>jmx.remote.profiles</code>: absent, or tokens among "TLS" and
 *     "SASL/PLAIN" (e.g. "TLS SASL/PLAIN"), all of which the client must
 *     go through.
 * <li><code>jmx.remote.tls.socket.factory</code>: the SSLSocketFactory that
 *     layers TLS over an accepted socket.
 * <li><code>jmx.remote.tls.want.client.authentication</code>: "true" asks the
 *     client for a certificate; its X500Principal goes into the Subject.
 * <li><code>jmx.remote.sasl.callback.handler</code>: the CallbackHandler
 *     given to <code>Sasl.createSaslServer("PLAIN", ...)</code>.
 * <li><code>jmx.remote.authenticator</code>: a JMXAuthenticator called, on
 *     the thread that did the SASL exchange, with
 *     <code>new Object[] {connectionId, subject}</code>; a null result or an
 *     exception refuses the connection.
 * </ul>
 * With TLS or SASL each call runs in
 * <code>Subject.doAsPrivileged(subject, action, null)</code>; without them
 * there is no Subject. Each call goes to {@link #getMBeanServer()} as it is at
 * that moment, so a forwarder set later is honoured. The calls of a
 * connection run one after the other on its own thread.
 */
public class JMXMPConnectorServer extends JMXConnectorServer {

    private static Logger logger =
        Logger.getLogger("javax.management.remote.jmxmp");

    private static int connectionCount = 0;

    private final JMXServiceURL address;
    private final Map env;
    private ServerSocket serverSocket;
    private volatile boolean stopped = false;
    private final Set connections = new HashSet();

    public JMXMPConnectorServer(JMXServiceURL url, Map environment,
                                MBeanServer mbeanServer)
        throws IOException {
        super(mbeanServer);
        if (!"jmxmp".equals(url.getProtocol())) {
            throw new MalformedURLException("not a jmxmp URL: " + url);
        }
        this.address = url;
        this.env = (environment == null) ? new HashMap() : new HashMap(environment);
    }

    /**
     * Bind the port and accept connections.
     */
    public synchronized void start() throws IOException {
        // Each call binds a new socket. A second start on the same fixed port fails with a bind
        // error. A start after stop binds the port again while stopped stays true. The JMX API
        // makes start on an active server do nothing, and start on a stopped one throw
        // IOException.
        final ServerSocket ss = new ServerSocket(address.getPort());
        serverSocket = ss;
        // Nothing checks that an MBeanServer is attached. Here every call then gets a null
        // getMBeanServer() and fails. The JMX API's start throws IllegalStateException in that
        // case.
        Thread acceptor = new Thread(new Runnable() {
            public void run() {
                accept(ss);
            }
        }, "JMXMP accept " + ss.getLocalPort());
        acceptor.start();
        logger.fine("JMXMP connector server listening on " + getAddress());
    }

    /**
     * Close the port and every connection. Calling it again does nothing.
     */
    public void stop() throws IOException {
        Object[] open;
        synchronized (this) {
            if (stopped) {
                return;
            }
            stopped = true;
            if (serverSocket != null) {
                serverSocket.close();
            }
        }
        synchronized (connections) {
            open = connections.toArray();
        }
        for (int i = 0; i < open.length; i++) {
            ((Connection) open[i]).close();
        }
    }

    public synchronized boolean isActive() {
        return serverSocket != null && !stopped;
    }

    /**
     * The URL given.
     */
    public JMXServiceURL getAddress() {
        // With port 0 the ServerSocket takes a free port, yet this still returns the URL with port
        // 0. The JMX API allows getAddress to report the port allocated on start.
        return address;
    }

    /**
     * The String-valued entries of the environment.
     */
    public Map getAttributes() {
        Map result = new HashMap();
        for (Iterator i = env.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            if (e.getValue() instanceof String) {
                result.put(e.getKey(), e.getValue());
            }
        }
        return Collections.unmodifiableMap(result);
    }

    private void accept(ServerSocket ss) {
        while (true) {
            Socket socket;
            try {
                socket = ss.accept();
            } catch (IOException e) {
                if (ss.isClosed()) {
                    return;
                }
                logger.log(Level.WARNING, "accept failed", e);
                continue;
            }
            Connection c = new Connection(socket);
            synchronized (connections) {
                if (stopped) {
                    c.close();
                    return;
                }
                connections.add(c);
            }
            // not a daemon: a request that stops the server (shutDown) runs to its end
            Thread t = new Thread(c, "JMXMP connection " + socket.getRemoteSocketAddress());
            t.start();
        }
    }

    private static synchronized int nextConnectionNumber() {
        return ++connectionCount;
    }

    /**
     * One client connection: the set-up, then its calls.
     */
    private class Connection implements Runnable {

        final Socket socket;
        private Channel channel;
        private Subject subject;
        private final Map listeners = new HashMap();

        Connection(Socket socket) {
            this.socket = socket;
        }

        void close() {
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }

        public void run() {
            String connectionId = null;
            try {
                connectionId = setUp();
                if (connectionId != null) {
                    serve();
                }
            } catch (IOException e) {
                logger.log(Level.FINE, "JMXMP connection ended", e);
            } finally {
                close();
                for (Iterator i = listeners.values().iterator(); i.hasNext();) {
                    Forwarder f = (Forwarder) i.next();
                    try {
                        getMBeanServer().removeNotificationListener(f.name, f);
                    } catch (Exception e) {
                        logger.log(Level.FINE, "cannot remove listener", e);
                    }
                }
                synchronized (connections) {
                    connections.remove(this);
                }
            }
        }

        /**
         * Go through the profiles. Returns the connection id, or null when
         * the client is refused.
         */
        private String setUp() throws IOException {
            String profiles = (String) env.get("jmx.remote.profiles");
            profiles = (profiles == null) ? "" : profiles.trim();
            new DataOutputStream(socket.getOutputStream()).writeUTF(profiles);

            boolean tls = false;
            boolean sasl = false;
            for (StringTokenizer t = new StringTokenizer(profiles); t.hasMoreTokens();) {
                String profile = t.nextToken();
                if (profile.equals("TLS")) {
                    tls = true;
                } else if (profile.equals("SASL/PLAIN")) {
                    sasl = true;
                }
            }

            Socket s = socket;
            if (tls || sasl) {
                subject = new Subject();
            }
            if (tls) {
                SSLSocketFactory factory =
                    (SSLSocketFactory) env.get("jmx.remote.tls.socket.factory");
                SSLSocket ssl = (SSLSocket) factory.createSocket(s,
                    s.getInetAddress().getHostAddress(), s.getPort(), true);
                ssl.setUseClientMode(false);
                if ("true".equals(env.get("jmx.remote.tls.want.client.authentication"))) {
                    ssl.setWantClientAuth(true);
                }
                ssl.startHandshake();
                try {
                    Principal peer = ssl.getSession().getPeerPrincipal();
                    if (peer instanceof X500Principal) {
                        subject.getPrincipals().add(peer);
                    }
                } catch (SSLPeerUnverifiedException e) {
                    // no client certificate
                }
                s = ssl;
            }
            channel = new Channel(s);

            String refusal = null;
            String authorizationId = null;
            if (sasl) {
                byte[] response = new byte[channel.in.readInt()];
                channel.in.readFully(response);
                try {
                    SaslServer server = Sasl.createSaslServer("PLAIN", "jmxmp",
                        address.getHost(), null,
                        (CallbackHandler) env.get("jmx.remote.sasl.callback.handler"));
                    server.evaluateResponse(response);
                    authorizationId = server.getAuthorizationID();
                    server.dispose();
                } catch (SaslException e) {
                    refusal = e.getMessage();
                }
            }

            String connectionId = "jmxmp://"
                + socket.getInetAddress().getHostAddress() + ":" + socket.getPort()
                + " " + ((authorizationId == null) ? "" : authorizationId)
                + " " + nextConnectionNumber();
            JMXAuthenticator authenticator =
                (JMXAuthenticator) env.get("jmx.remote.authenticator");
            if (refusal == null && authenticator != null) {
                try {
                    subject = authenticator.authenticate(
                        new Object[] { connectionId, subject });
                    if (subject == null) {
                        refusal = "authenticator returned no Subject";
                    }
                } catch (Exception e) {
                    refusal = String.valueOf(e.getMessage());
                }
            }

            if (refusal != null) {
                logger.fine("JMXMP connection refused: " + refusal);
                channel.out.writeUTF("ERR " + refusal);
                channel.out.flush();
                return null;
            }
            // The id is never passed to connectionOpened, nor later to connectionClosed. So no
            // JMXConnectionNotification is sent and getConnectionIds stays empty, unlike connector
            // servers that follow the JMX API.
            channel.out.writeUTF("OK " + connectionId);
            channel.out.flush();
            return connectionId;
        }

        /**
         * Answer calls until the connection closes.
         */
        private void serve() throws IOException {
            while (true) {
                ObjectInputStream message = channel.receive();
                Integer id;
                try {
                    message.readObject();
                    id = (Integer) message.readObject();
                } catch (ClassNotFoundException e) {
                    throw new IOException("malformed message", e);
                }
                boolean ok;
                Object result;
                try {
                    String method = (String) message.readObject();
                    Class[] types = (Class[]) message.readObject();
                    Object[] args = (Object[]) message.readObject();
                    result = call(method, types, args);
                    ok = true;
                } catch (Throwable t) {
                    result = t;
                    ok = false;
                }
                try {
                    channel.send(new Object[] { "R", id, Boolean.valueOf(ok), result });
                } catch (ObjectStreamException e) {
                    channel.send(new Object[] { "R", id, Boolean.FALSE,
                        new IOException("cannot serialize the result: " + e) });
                }
            }
        }

        private Object call(final String method, final Class[] types,
                            final Object[] args)
            throws Exception {
            final MBeanServer mbs = getMBeanServer();
            PrivilegedExceptionAction action = new PrivilegedExceptionAction() {
                public Object run() throws Exception {
                    return dispatch(mbs, method, types, args);
                }
            };
            if (subject == null) {
                return action.run();
            }
            try {
                return Subject.doAsPrivileged(subject, action, null);
            } catch (PrivilegedActionException e) {
                throw e.getException();
            }
        }

        private Object dispatch(MBeanServer mbs, String method, Class[] types,
                                Object[] args)
            throws Exception {
            if (method.equals("addListener")) {
                Forwarder f = new Forwarder((Integer) args[1], (ObjectName) args[0]);
                mbs.addNotificationListener(f.name, f,
                                            (NotificationFilter) args[2], null);
                listeners.put(f.id, f);
                return null;
            }
            Method m = MBeanServerConnection.class.getMethod(method, types);
            try {
                return m.invoke(mbs, args);
            } catch (InvocationTargetException e) {
                if (e.getCause() instanceof Exception) {
                    throw (Exception) e.getCause();
                }
                throw (Error) e.getCause();
            }
        }

        /**
         * Sends the notifications of one client listener over the connection.
         */
        private class Forwarder implements NotificationListener {

            final Integer id;
            final ObjectName name;

            Forwarder(Integer id, ObjectName name) {
                this.id = id;
                this.name = name;
            }

            public void handleNotification(Notification notification,
                                           Object handback) {
                try {
                    channel.send(new Object[] { "N", id, notification });
                } catch (IOException e) {
                    logger.log(Level.FINE, "cannot send notification", e);
                }
            }
        }
    }
}

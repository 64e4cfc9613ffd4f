/*
 * Builds the client side of the agent's secure JMXMP connection and adds small helpers over an
 * MBeanServerConnection. newConnector is the core: it parses the ;name=value attributes of a
 * cacao-jmxmp URL and fills gaps from com.sun.cacao.* environment entries. It then chooses the
 * credentials, key managers and trust manager, and returns an unconnected JMXMPConnector for the
 * real host and port. The provider, getWellknownJmxClientConnection and getDaemonCertificateChain
 * all go through it, and settings are read through getStringParameter. The proxy and attribute
 * helpers turn interface classes into object names through an ObjectNameFactoryInterface.
 */
package com.sun.cacao.agent;

import com.sun.cacao.ObjectNameFactoryInterface;
import com.sun.cacao.agent.auth.AssertMechanism;
import com.sun.cacao.agent.auth.UserMechanism;
import com.sun.cacao.agent.trust.AnyServerX509TrustManager;
import com.sun.cacao.agent.trust.CacaoTrustManager;
import com.sun.cacao.agent.trust.NoServerX509TrustManager;
import com.sun.cacao.agent.trust.TrustUtils;
import com.sun.cacao.container.Container;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.management.JMException;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.QueryExp;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXServiceURL;
import javax.management.remote.jmxmp.JMXMPConnector;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

/**
 * Helpers shared by the agent and its clients.
 *
 * <p>Clients reach the agent's secure JMXMP port through URLs of the form
 * <code>service:jmx:cacao-jmxmp://host[:port];name=value;...</code> (see
 * CacaoJmxmpConnectorProvider). Port 0 or no port means the port of the
 * settings. The attributes, each of which may also be given in the
 * connection environment as <code>com.sun.cacao.</code><i>name</i>, are:</p>
 * <ul>
 * <li><code>username</code>, <code>userpass</code>: a user login, checked by
 *     the agent with the user mechanism.
 * <li><code>wellknown=true</code>: the client certificate is the agent's own
 *     key (keystore of the settings, read with the master password of the
 *     file named by the system property
 *     <code>com.sun.cacao.ssl.keystore.password.file</code>), and the
 *     assert mechanism asserts <code>username</code>, by default the current
 *     user; <code>userpass</code> is not used.
 * <li><code>trustserver=true</code>: any agent certificate is accepted;
 *     otherwise it must be in the truststore of the settings.
 * </ul>
 */
public class JmxClient {

    /**
     * The settings key of the agent's secure JMXMP port.
     */
    public static final String PORT_KEY = "com.sun.cacao.jmxmp.connector.port";

    /**
     * The system property naming the file whose first line is the master
     * password.
     */
    public static final String PASSWORD_FILE_PROPERTY =
        "com.sun.cacao.ssl.keystore.password.file";

    /**
     * The prefix of the environment keys that stand for URL attributes.
     */
    private static final String ENV_PREFIX = "com.sun.cacao.";

    /**
     * Reads a string parameter. The environment map is looked at first, when
     * one is given; the container properties are used when the map is null
     * or has no value for the key.
     *
     * @param env the environment, may be null
     * @param key the parameter name
     * @return the value, or null if the parameter is not set
     */
    public static String getStringParameter(Map env, String key) {
        Object value = null;
        // An env entry mapped to null counts as absent, so the container property is used in that
        // case too.
        if (env != null) {
            value = env.get(key);
        }
        if (value == null) {
            value = Container.getProperty(key);
        }
        // Values that are not Strings are turned into text; for example, an Integer 11162 in env
        // gives "11162".
        return (value == null) ? null : value.toString();
    }

    /**
     * Reads an integer parameter, as getStringParameter does.
     *
     * @param env the environment, may be null
     * @param key the parameter name
     * @return the value
     * @throws IllegalArgumentException if the parameter is not set or is not
     *         a number
     */
    public static int getIntParameter(Map env, String key)
            throws IllegalArgumentException {
        String value = getStringParameter(env, key);
        // An unset parameter is reported apart from an unparsable one.
        if (value == null) {
            throw new IllegalArgumentException("no value for " + key);
        }
        try {
            // Surrounding blanks are allowed, so " 11162 " gives 11162; "abc", or a number beyond
            // the int range, ends in the IllegalArgumentException below.
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("invalid value for " + key
                                               + ": " + value);
        }
    }

    /**
     * Returns a live proxy of the MBean that the factory names for the
     * interface and instance.
     *
     * @param notificationEmitter the proxy also implements NotificationEmitter
     */
    public static Object getMBeanProxy(MBeanServerConnection connection,
            ObjectNameFactoryInterface objectNameFactory, Class interfaceClass,
            String instanceName, boolean notificationEmitter)
            throws IOException {
        ObjectName name =
            objectNameFactory.getObjectName(interfaceClass, instanceName);
        // This form makes the proxy without checking that the name is registered, unlike the
        // six-argument form.
        return MBeanServerInvocationHandler.newProxyInstance(connection, name,
            interfaceClass, notificationEmitter, false);
    }

    /**
     * As the five-argument form, but returns null when no such MBean is
     * registered.
     *
     * @param isSnapshotProxy attribute values are read once, when the proxy
     *        is first used
     */
    public static Object getMBeanProxy(MBeanServerConnection connection,
            ObjectNameFactoryInterface objectNameFactory, Class interfaceClass,
            String instanceName, boolean notificationEmitter,
            boolean isSnapshotProxy) throws IOException {
        ObjectName name =
            objectNameFactory.getObjectName(interfaceClass, instanceName);
        // Costs one round trip to the agent before the proxy is made.
        if (!connection.isRegistered(name)) {
            return null;
        }
        return MBeanServerInvocationHandler.newProxyInstance(connection, name,
            interfaceClass, notificationEmitter, isSnapshotProxy);
    }

    /**
     * Reads one attribute of every MBean of an interface.
     *
     * @param query the query the MBeans must match, or null for all
     * @param attribute the attribute name
     * @param instanceNames the instances to read, or null for all
     * @return a map of instance name to attribute value
     */
    public static Map getAttributeValues(MBeanServerConnection connection,
            ObjectNameFactoryInterface objectNameFactory, Class interfaceClass,
            QueryExp query, String attribute, String[] instanceNames)
            throws IOException, JMException {
        // The factory's pattern selects the names of the interface, and a non-null query narrows
        // them on the server side.
        Set names = connection.queryNames(
            objectNameFactory.getObjectNamePattern(interfaceClass), query);
        // Instance filtering happens here on the client, after the query: null keeps every
        // instance, while an empty array gives an empty map.
        List wanted = (instanceNames == null) ? null : Arrays.asList(instanceNames);
        Map values = new HashMap();
        for (Iterator i = names.iterator(); i.hasNext();) {
            ObjectName name = (ObjectName) i.next();
            String instance = objectNameFactory.getInstanceName(name);
            // Each wanted MBean costs one getAttribute call, and an exception from any of them
            // ends the whole read. If two matched names give the same instance name, the one
            // iterated last wins.
            if (wanted == null || wanted.contains(instance)) {
                values.put(instance, connection.getAttribute(name, attribute));
            }
        }
        return values;
    }

    /**
     * Returns the certificate chain the agent presents on its JMXMP port.
     * The chain is read during a TLS handshake that trusts no server, so no
     * login takes place.
     *
     * @param url a cacao-jmxmp URL (only its host and port are used)
     * @param props the connection environment
     * @return the certificates, PEM encoded, the agent's own first
     * @throws java.net.MalformedURLException if the URL is not a JMX service
     *         URL
     * @throws IOException if the agent presents no chain
     */
    public static String[] getDaemonCertificateChain(String url, Map props)
            throws IOException, GeneralSecurityException {
        // Passing this trust manager in makes newConnector skip the trustserver choice; the chain
        // it was shown is read from it after the connect attempt.
        NoServerX509TrustManager trustManager = new NoServerX509TrustManager();
        JMXConnector connector =
            newConnector(new JMXServiceURL(url), props, trustManager);
        IOException failure = null;
        try {
            // With no server trusted, the connect normally fails. That failure is kept rather than
            // thrown, because the chain may have been captured anyway. A connect that succeeds is
            // closed at once.
            connector.connect();
            connector.close();
        } catch (IOException e) {
            failure = e;
        }
        X509Certificate[] chain = trustManager.getRejectedCertificateChain();
        // The connect failure matters only when no chain was captured: it is rethrown then, or a
        // new IOException is made if connect raised none.
        if (chain == null) {
            throw (failure != null) ? failure
                : new IOException("the agent presented no certificate");
        }
        String[] pems = new String[chain.length];
        for (int i = 0; i < chain.length; i++) {
            // Each certificate is encoded on its own, one PEM string per array slot, in the order
            // the chain holds them.
            pems[i] = TrustUtils.encodeRFC1421(chain[i]);
        }
        return pems;
    }

    /**
     * Opens the well-known connection to a local agent: its JMXMP port, the
     * agent's key as client certificate, the assert mechanism.
     *
     * @param host "" for localhost, or host[:port]
     * @param props the connection environment
     * @param user the user to assert, or null for the current user
     * @return the connected connector
     */
    public static JMXConnector getWellknownJmxClientConnection(String host,
            Map props, String user) throws IOException {
        // No port is written, so newConnector sees port 0 and takes the port from the settings;
        // host "" becomes localhost, while "h:1234" keeps its port.
        String url = "service:jmx:cacao-jmxmp://"
            + ((host.length() == 0) ? "localhost" : host) + ";wellknown=true";
        if (user != null) {
            // Encoding keeps a user name holding ';' or '=' from splitting the URL, and
            // newConnector decodes it back; for example, "a;b" travels as "a%3Bb".
            url += ";username=" + URLEncoder.encode(user, "UTF-8");
        }
        // A null trust manager lets trustserver choose; here that attribute can only come from
        // props as com.sun.cacao.trustserver.
        JMXConnector connector = newConnector(new JMXServiceURL(url), props, null);
        // Connecting here, unlike newConnector, means that TLS and login failures surface as an
        // IOException from this call.
        connector.connect();
        return connector;
    }

    /**
     * Makes an unconnected connector for a cacao-jmxmp URL (see the class
     * comment).
     *
     * @param env the connection environment, may be null
     * @param trustManager checks the agent's certificate; null for the one
     *        trustserver names
     */
    static JMXConnector newConnector(JMXServiceURL url, Map env,
            TrustManager trustManager) throws IOException {
        Map attributes = new HashMap();
        // Piece 0 is whatever comes before the first ';' (empty for a path like
        // ";username=bob;trustserver=true") and is skipped. Pieces without '=' are ignored, and a
        // repeated name keeps its last value.
        String[] pieces = url.getURLPath().split(";");
        for (int i = 1; i < pieces.length; i++) {
            int equals = pieces[i].indexOf('=');
            if (equals != -1) {
                // Names and values are both URL-decoded, so "%3B" becomes ';' and '+' becomes a
                // space.
                attributes.put(URLDecoder.decode(pieces[i].substring(0, equals), "UTF-8"),
                    URLDecoder.decode(pieces[i].substring(equals + 1), "UTF-8"));
            }
        }
        // Environment entries only fill names that the URL lacks: with ;username=bob in the URL
        // and com.sun.cacao.username=ann in env, bob is used. Keys that are not Strings are
        // skipped.
        if (env != null) {
            for (Iterator i = env.keySet().iterator(); i.hasNext();) {
                Object key = i.next();
                if (key instanceof String && ((String) key).startsWith(ENV_PREFIX)) {
                    String name = ((String) key).substring(ENV_PREFIX.length());
                    if (!attributes.containsKey(name)) {
                        // Values are taken as they are: the "true" tests below match only String
                        // values, and a username that is not a String throws ClassCastException at
                        // the cast below, outside the try.
                        attributes.put(name, env.get(key));
                    }
                }
            }
        }
        String user = (String) attributes.get("username");
        try {
            // JMXServiceURL reports 0 when the URL gives no port, so an explicit :0 means the
            // same. The settings port is then read under the full PORT_KEY.
            int port = url.getPort();
            if (port == 0) {
                port = getIntParameter(env, PORT_KEY);
            }
            // Stays null outside well-known mode, which lets SSLContext.init fall back to the
            // installed providers' default key managers.
            KeyManager[] keyManagers = null;
            String[] credentials;
            if ("true".equals(attributes.get("wellknown"))) {
                // The one master password opens the keystore file, unlocks its keys and, once
                // encoded, serves as the assert mechanism's password.
                String password = readMasterPassword();
                KeyStore keyStore = KeyStore.getInstance("JKS");
                // A missing com.sun.cacao.ssl.keystore.file setting is an IOException from
                // getSetting, before any file is opened.
                FileInputStream in = new FileInputStream(
                    getSetting(env, "com.sun.cacao.ssl.keystore.file"));
                try {
                    // The stream is closed in the finally block even when load fails, for example
                    // on a wrong password.
                    keyStore.load(in, password.toCharArray());
                } finally {
                    in.close();
                }
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(
                    KeyManagerFactory.getDefaultAlgorithm());
                // Key entries must use the same password as the store, since one value is given
                // for both.
                kmf.init(keyStore, password.toCharArray());
                keyManagers = kmf.getKeyManagers();
                if (user == null) {
                    // Without a username attribute, the current user from the user.name system
                    // property is asserted.
                    user = System.getProperty("user.name");
                }
                credentials = new String[] {
                    AssertMechanism.encodeAuthenticationId(user),
                    AssertMechanism.encodePassword(password)};
            } else {
                // In user mode, a missing username or userpass reaches the encoders as null.
                credentials = new String[] {
                    UserMechanism.encodeAuthenticationId(user),
                    UserMechanism.encodePassword((String) attributes.get("userpass"))};
            }
            // A trust manager given by the caller wins over trustserver.
            if (trustManager == null) {
                if ("true".equals(attributes.get("trustserver"))) {
                    trustManager = new AnyServerX509TrustManager();
                } else {
                    CacaoTrustManager cacaoTrustManager = new CacaoTrustManager();
                    // init runs before the trust manager is used, and any exception it throws is
                    // wrapped below as an IOException.
                    cacaoTrustManager.init();
                    trustManager = cacaoTrustManager;
                }
            }
            SSLContext context = SSLContext.getInstance("TLS");
            // A null SecureRandom makes the context use its default source.
            context.init(keyManagers, new TrustManager[] {trustManager}, null);

            // The caller's map is copied, so the three entries below never change it, while all
            // its other entries still reach the JMXMP connector.
            Map environment = (env == null) ? new HashMap() : new HashMap(env);
            // TLS runs first, and SASL/PLAIN carries the credentials over it.
            environment.put("jmx.remote.profiles", "TLS SASL/PLAIN");
            environment.put("jmx.remote.tls.socket.factory", context.getSocketFactory());
            environment.put(JMXConnector.CREDENTIALS, credentials);
            // The cacao-jmxmp URL becomes a plain jmxmp URL with the same host and the resolved
            // port, so the ;name=value attributes never reach the connector.
            return new JMXMPConnector(new JMXServiceURL("jmxmp", url.getHost(), port),
                                      environment);
        } catch (IOException e) {
            // IOExceptions pass through unchanged, so only other exceptions are wrapped.
            throw e;
        } catch (Exception e) {
            // bad settings, unreadable keystore or truststore
            IOException failure = new IOException(e.getMessage());
            // initCause keeps the original exception, for example the IllegalArgumentException of
            // an unparsable port setting or a GeneralSecurityException from the keystore.
            failure.initCause(e);
            throw failure;
        }
    }

    /**
     * As getStringParameter, but a missing setting is an IOException.
     */
    private static String getSetting(Map env, String key) throws IOException {
        String value = getStringParameter(env, key);
        if (value == null) {
            throw new IOException("no value for " + key
                + " (are the settings named by cacao.config.dir readable?)");
        }
        return value;
    }

    /**
     * Reads the master password, the first line of the file named by the
     * system property PASSWORD_FILE_PROPERTY.
     */
    private static String readMasterPassword() throws IOException {
        // The file is named only by this system property, never by the environment or the
        // container settings.
        String file = System.getProperty(PASSWORD_FILE_PROPERTY);
        if (file == null) {
            throw new IOException(PASSWORD_FILE_PROPERTY + " is not set");
        }
        BufferedReader reader = new BufferedReader(new FileReader(file));
        try {
            // Only the first line is used, without its line terminator; an empty file gives null
            // and the IOException below.
            String password = reader.readLine();
            if (password == null) {
                throw new IOException(file + " is empty");
            }
            return password;
        } finally {
            // The reader is closed even when the empty-file IOException is thrown.
            reader.close();
        }
    }
}

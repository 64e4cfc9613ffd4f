/*
 * Builds a fresh daemon home in a temporary folder by running the setup script with sh. It then
 * reads the password file and cacao.properties and writes two free ports back into the properties
 * before anything starts. From that home a test can start the container in this JVM or as a child
 * java process. It can also connect to the JMXMP port over TLS with SASL PLAIN credentials, given
 * either as an explicit id and secret or through the assert mechanism for a user. The properties
 * field mirrors the file, so port and clientContext read the values that set wrote.
 */
package com.sun.cacao.test;

import com.sun.cacao.agent.auth.AssertMechanism;
import com.sun.cacao.container.Container;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.management.remote.JMXConnector;
import javax.management.remote.JMXServiceURL;
import javax.management.remote.jmxmp.JMXMPConnector;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * A daemon home made by the README's setup step, on free ports, for the tests. The container
 * keeps static state, so each test class runs in its own JVM (see the pom).
 */
public class CacaoHome {

    /**
     * Set once in the constructor. home is the temporary folder, etc its configuration folder, and
     * password the first line of etc/security/password. The password is used both to start the
     * container and to open the keystore.
     */
    public final File home;
    public final File etc;
    public final String password;
    /**
     * In-memory copy of etc/cacao.properties; set keeps the file in step with it.
     */
    public final Properties properties = new Properties();

    public CacaoHome() throws Exception {
        home = Files.createTempDirectory("cacao-home").toFile();
        etc = new File(home, "etc");
        String build = System.getProperty("cacao.build.dir", "target");
        // The script path is relative, so the working directory must be the project root. The
        // build folder is passed to the script as an absolute path in CACAO_BUILD.
        ProcessBuilder pb = new ProcessBuilder("sh", "src/main/etc/setup.sh",
                                               home.getPath());
        pb.environment().put("CACAO_BUILD", new File(build).getAbsolutePath());
        // The script's output goes to the test's own console.
        pb.inheritIO();
        // waitFor blocks until setup ends, and any nonzero exit code aborts the constructor.
        if (pb.start().waitFor() != 0) {
            throw new IOException("setup failed");
        }
        // Only the first line of the file is used as the password.
        password = new BufferedReader(new InputStreamReader(
            new FileInputStream(new File(etc, "security/password")))).readLine();
        // After loading, the constructor picks free ports for the JMXMP connector and the command
        // stream adaptor. It writes them through set, so each home uses ports that were free at
        // that moment.
        try (FileInputStream in = new FileInputStream(new File(etc, "cacao.properties"))) {
            properties.load(in);
        }
        set("com.sun.cacao.jmxmp.connector.port", String.valueOf(freePort()));
        set("com.sun.cacao.commandstream.adaptor.port", String.valueOf(freePort()));
    }

    public static int freePort() throws IOException {
        // Binding port 0 lets the system choose a free port, which is released again when the
        // socket closes.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    public int port(String key) {
        // Throws NumberFormatException if the key is missing (parseInt of null) or is not a
        // number.
        return Integer.parseInt(properties.getProperty(key));
    }

    /** Changes a setting of cacao.properties (before the start). */
    public void set(String key, String value) throws IOException {
        properties.setProperty(key, value);
        // Rewrites the whole file from the in-memory properties, so comments and the order of
        // entries in the original file are not kept.
        try (FileOutputStream out = new FileOutputStream(new File(etc, "cacao.properties"))) {
            properties.store(out, null);
        }
    }

    /** Starts the container in this JVM, as an embedded instance. */
    public void startInProcess() throws Exception {
        // Passes the configuration folder and the keystore password read from the home.
        Container.start(etc.getPath(), password);
    }

    /** Starts the daemon the README way; returns once it printed its status line. */
    public Process startDaemon() throws Exception {
        // Runs the same java binary and classpath as the tests, with the configuration folder and
        // password file given as system properties. stderr is merged into stdout so one reader
        // sees all output.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
            System.getProperty("java.class.path"),
            "-Dcacao.config.dir=" + etc.getPath(),
            "-Dcom.sun.cacao.ssl.keystore.password.file=" + new File(etc, "security/password"),
            "com.sun.cacao.container.Container").redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
        String line;
        // Reads output until the first line that starts with "cacao status". Only "cacao status 0
        // started" counts as success; any other status line becomes the exception message. If the
        // output ends without a status line, the process has ended.
        while ((line = out.readLine()) != null) {
            if (line.startsWith("cacao status")) {
                if (!line.equals("cacao status 0 started")) {
                    throw new IOException(line);
                }
                return p;
            }
        }
        throw new IOException("daemon ended without a status line");
    }

    /**
     * TLS context trusting the daemon's truststore, with the daemon's own key as client
     * certificate when withKey is set.
     */
    public SSLContext clientContext(boolean withKey) throws Exception {
        // The keystore opens with the home's password, used both as store password and key
        // password. The truststore password comes from cacao.properties instead.
        KeyStore ks = KeyStore.getInstance("JKS");
        try (FileInputStream in = new FileInputStream(new File(etc, "security/keystore"))) {
            ks.load(in, password.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(
            KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password.toCharArray());
        KeyStore ts = KeyStore.getInstance("JKS");
        try (FileInputStream in = new FileInputStream(new File(etc, "security/truststore"))) {
            ts.load(in, properties.getProperty("com.sun.cacao.ssl.truststore.password")
                    .toCharArray());
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(
            TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ts);
        SSLContext ctx = SSLContext.getInstance("TLS");
        // Without withKey no key managers are given, so the client presents no certificate. A null
        // SecureRandom means the default source is used.
        ctx.init(withKey ? kmf.getKeyManagers() : null, tmf.getTrustManagers(), null);
        return ctx;
    }

    /** Connects to the secure JMXMP port with the given SASL PLAIN id and password. */
    public JMXConnector connect(String authenticationId, String secret) throws Exception {
        return connect(authenticationId, secret, true);
    }

    public JMXConnector connect(String authenticationId, String secret, boolean withKey)
            throws Exception {
        Map env = new HashMap();
        // The JMXMP profiles put TLS first and SASL PLAIN over it. The TLS socket factory comes
        // from clientContext, and the id and secret form the credentials pair.
        env.put("jmx.remote.profiles", "TLS SASL/PLAIN");
        env.put("jmx.remote.tls.socket.factory", clientContext(withKey).getSocketFactory());
        env.put(JMXConnector.CREDENTIALS, new String[] {authenticationId, secret});
        // Always localhost, on the JMXMP port that the constructor set.
        JMXConnector c = new JMXMPConnector(new JMXServiceURL("service:jmx:jmxmp://localhost:"
            + port("com.sun.cacao.jmxmp.connector.port")), env);
        // connect opens the connection at once, so an authentication failure surfaces here; the
        // caller must close the connector.
        c.connect();
        return c;
    }

    /** Connects with the assert mechanism for the user running the tests. */
    public JMXConnector connectAssert() throws Exception {
        // Uses the user.name of the JVM running the tests.
        return connectAssert(System.getProperty("user.name"));
    }

    public JMXConnector connectAssert(String user) throws Exception {
        // AssertMechanism encodes the user into the SASL authentication id, and the home's
        // password is sent as the secret.
        return connect(AssertMechanism.encodeAuthenticationId(user), password);
    }
}

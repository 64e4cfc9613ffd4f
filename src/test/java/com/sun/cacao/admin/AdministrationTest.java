/*
 * Drives the admin tool end to end against one daemon shared by all tests, running each command in
 * its own JVM through Tool. The class setup appends the root and alice logins to the suexec
 * password file before the daemon starts, so every test can use them. The helpers ok and fails
 * turn each run's exit status and output into assertions. Tests change the shared daemon's state:
 * module deployment, logger levels and the truststore. The certificates test puts the password
 * file back in a finally block so later runs can still log in.
 */
package com.sun.cacao.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.cacao.test.CacaoHome;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Base64;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The admin tool against a daemon started the README way, with the well-known connection ("")
 * and with service-url= connections of users of the suexec stand-in.
 */
public class AdministrationTest {

    /**
     * Set once in start and read by the helpers and every test.
     */
    private static CacaoHome home;
    /**
     * Stays null if start throws before the daemon is launched, which is why kill checks it.
     */
    private static Process daemon;
    private static String root; // service-url of a login of root

    @BeforeClass
    public static void start() throws Exception {
        home = new CacaoHome();
        Tool.addLogin(home, "user:root:rootpw");
        Tool.addLogin(home, "user:alice:secret");
        // The user name and password must match the root line added above, or every run over this
        // connection would be refused; the port is read from the home's settings, so the URL can
        // be built before the daemon starts.
        root = Tool.url(home, "username=root;userpass=rootpw");
        daemon = home.startDaemon();
    }

    /**
     * Guarded because start may fail before daemon is assigned.
     */
    @AfterClass
    public static void kill() {
        if (daemon != null) {
            daemon.destroy();
        }
    }

    /**
     * Passes no extra -D options and requires exit 0. The run's full text is the assertion
     * message, so a failure shows everything the tool printed.
     */
    private static Tool ok(String... args) throws Exception {
        Tool t = Tool.run(home, args);
        assertEquals(t.toString(), 0, t.status);
        return t;
    }

    /**
     * The message may appear on either stream, so stdout and stderr are searched together.
     */
    private static void fails(int status, String message, Tool t) {
        assertEquals(t.toString(), status, t.status);
        assertTrue(t.toString(), (t.out + t.err).contains(message));
    }

    @Test
    public void modules() throws Exception {
        // The steps depend on their order, because each status check reads the state the previous
        // command left.
        String dtrace = "com.sun.cacao.dtrace";
        assertTrue(ok("", "list").out.contains("com.sun.cacao.logging 1.0"));
        // Locking goes over root's login and unlocking over the well-known connection, so both
        // connection kinds change module state.
        ok(root, "lock", dtrace);
        assertTrue(ok("", "status", dtrace).out.contains("Administrative state: LOCKED"));
        ok("", "unlock", dtrace);
        ok("", "undeploy", dtrace);
        assertFalse(ok(root, "list").out.contains(dtrace));
        // Once the module is undeployed, status on it exits 1 instead of printing a state.
        fails(1, "has not been deployed", Tool.run(home, "", "status", dtrace));
        // Redeploys from the module's descriptor under etc/modules, leaving the daemon with the
        // module present again.
        ok(root, "deploy", new File(home.etc, "modules/" + dtrace + ".xml").getPath());
        assertTrue(ok("", "status", dtrace).out.contains("Administrative state: UNLOCKED"));
        // The daemon started moments earlier, so days and hours must be 0. Minutes may be any
        // digit run, and trailing whitespace such as the final newline is allowed.
        assertTrue(ok("", "uptime").out.matches("Up for 0 day\\(s\\), 0 hour\\(s\\), \\d+ minute\\(s\\)\\.\\s*"));
    }

    @Test
    public void logging() throws Exception {
        // With no logger name, every logger is listed as name=level after a newline; the root
        // logger shows as "".
        String all = ok("", "logging").out;
        assertTrue(all, all.contains("\n\"\"=") && all.contains("\ncom.sun.cacao="));
        // Setting a level uses root's login, while reading it back uses the well-known connection;
        // trim removes the line end.
        ok(root, "logging", "com.sun.cacao.agent", "FINE");
        assertEquals("FINE", ok("", "logging", "com.sun.cacao.agent").out.trim());
    }

    /** addCertificate replaces the truststore with /bin/cp run through suexec as the caller. */
    @Test
    public void certificates() throws Exception {
        File pem = new File(home.home, "cacao.pem");
        // Wraps the bytes of the daemon's cacao.cert in PEM armour. The MIME Base64 encoder breaks
        // lines at 76 characters.
        Files.write(pem.toPath(), ("-----BEGIN CERTIFICATE-----\n"
            + Base64.getMimeEncoder().encodeToString(
                Files.readAllBytes(new File(home.etc, "security/cacao.cert").toPath()))
            + "\n-----END CERTIFICATE-----\n").getBytes(StandardCharsets.US_ASCII));
        // Adds the same certificate under two aliases, once over each connection kind.
        ok("", "addCertificate", "copy1", pem.getPath());
        ok(root, "addCertificate", "copy2", pem.getPath());
        // Adding again under an alias already in use exits 1.
        fails(1, "already exists", Tool.run(home, "", "addCertificate", "copy2", pem.getPath()));
        String list = ok("", "getCertificates").out;
        assertTrue(list, list.contains("copy1") && list.contains("copy2"));
        // Asking for COPY1 must find copy1, and the verbose output includes the subject's OU.
        assertTrue(ok("", "getCertificate", "COPY1", "verbose").out.contains("OU=cacao"));

        // without the instance entry, suexec refuses the assert login the copy runs under
        File passwd = new File(home.etc, "security/suexec.passwd");
        // Saved so the finally block can restore it; otherwise alice's login would stay lost for
        // later tests.
        byte[] saved = Files.readAllBytes(passwd.toPath());
        // Overwrites instead of appending, so only root's login remains.
        Files.write(passwd.toPath(), "user:root:rootpw\n".getBytes(StandardCharsets.US_ASCII));
        try {
            fails(1, "replace truststore failed",
                  Tool.run(home, "", "addCertificate", "copy3", pem.getPath()));
        } finally {
            Files.write(passwd.toPath(), saved);
        }
        // The failed add leaves no copy3 entry in the truststore.
        assertFalse(ok("", "getCertificates").out.contains("copy3"));
    }

    @Test
    public void certificateChainToDirectory() throws Exception {
        // A fresh directory, so the first write finds no existing certificate0.
        File dir = Files.createTempDirectory(home.home.toPath(), "chain").toFile();
        File first = new File(dir, "certificate0");
        // The tool prints the path of each file it writes; the first is certificate0 in the given
        // directory.
        assertTrue(ok("", "showCertificateChain", dir.getPath()).out.contains(first.getPath()));
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        try (FileInputStream written = new FileInputStream(first);
             FileInputStream own = new FileInputStream(new File(home.etc, "security/cacao.cert"))) {
            Certificate c = cf.generateCertificate(written);
            // Certificate equality compares encoded forms, so the first certificate written must
            // be exactly the daemon's own cacao.cert.
            assertEquals(cf.generateCertificate(own), c);
        }
        // A second run into the same directory exits 1 instead of overwriting certificate0.
        fails(1, "already exists", Tool.run(home, "", "showCertificateChain", dir.getPath()));
        fails(1, "is not a directory", Tool.run(home, "", "showCertificateChain", first.getPath()));
        // With trustserver=true and no directory argument, the run exits 1 and the message names
        // the attribute.
        fails(1, "trustserver=true", Tool.run(home, Tool.url(home, "trustserver=true"),
                                              "showCertificateChain"));
    }

    /** Certificates are read only by a named user, and by no one but root when well known. */
    @Test
    public void wellknownCheckForNonRootUsers() throws Exception {
        String wellknown = Tool.url(home, "wellknown=true");
        // With wellknown=true, the result depends on the cacao.username property: alice is refused
        // and root may list certificates.
        fails(1, "User alice may not", Tool.run(home,
            new String[] {"-Dcacao.username=alice"}, wellknown, "getCertificates"));
        assertTrue(Tool.run(home, new String[] {"-Dcacao.username=root"}, wellknown,
                            "getCertificates").out.contains("cacao"));
        // Root's password login without cacao.username is refused as user null.
        fails(1, "User null may not", Tool.run(home, root, "getCertificates"));

        // The wellknown flag can also come from a properties file named by cacao.connection. Alice
        // is still refused there, even with her own valid login.
        File props = new File(home.home, "wellknown.properties");
        Properties p = new Properties();
        p.setProperty("com.sun.cacao.wellknown", "true");
        try (FileOutputStream out = new FileOutputStream(props)) {
            p.store(out, null);
        }
        fails(1, "User alice may not", Tool.run(home, new String[] {
            "-Dcacao.username=alice", "-Dcacao.connection=" + props},
            Tool.url(home, "username=alice;userpass=secret"), "getCertificates"));
    }

    /** Attribute values are URL-decoded; connection properties stand in for missing ones. */
    @Test
    public void urlAttributes() throws Exception {
        // The password holds ';', '=' and '%'. In the URL below they are written as %3B, %3D and
        // %25, so they don't split the attribute list.
        Tool.addLogin(home, "user:bob:a;b=c%");
        assertTrue(ok("service-url=service:jmx:cacao-jmxmp://localhost;username=bob;"
                      + "userpass=a%3Bb%3Dc%25", "list").out.contains("com.sun.cacao.logging"));

        // This time the password is left out of the URL and read from com.sun.cacao.userpass,
        // stored unencoded.
        File props = new File(home.home, "bob.properties");
        Properties p = new Properties();
        p.setProperty("com.sun.cacao.userpass", "a;b=c%");
        try (FileOutputStream out = new FileOutputStream(props)) {
            p.store(out, null);
        }
        Tool t = Tool.run(home, new String[] {"-Dcacao.connection=" + props},
            "service-url=service:jmx:cacao-jmxmp://localhost;username=bob", "uptime");
        // Success of uptime shows the property supplied bob's password.
        assertEquals(t.toString(), 0, t.status);
    }

    @Test
    public void errors() throws Exception {
        // With only the connection argument, the tool exits 2 and prints the argument count.
        // Operation errors below exit 1.
        fails(2, "Too few arguments (1)", Tool.run(home, ""));
        fails(1, "Unknown operation", Tool.run(home, "", "frobnicate"));
        fails(1, "Module nosuch does not exist", Tool.run(home, "", "lock", "nosuch"));
        fails(1, "Invalid parameter", Tool.run(home, "", "logging", "no.such.logger"));
        // A wrong password and a connection to a port the daemon isn't on both exit 3.
        fails(3, "refused", Tool.run(home, Tool.url(home, "username=alice;userpass=wrong"),
                                     "list"));
        fails(3, "Cannot connect", Tool.run(home, "localhost:" + CacaoHome.freePort(), "list"));
    }
}

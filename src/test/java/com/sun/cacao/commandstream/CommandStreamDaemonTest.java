package com.sun.cacao.commandstream;

import static org.junit.Assert.assertEquals;

import com.sun.cacao.test.CacaoHome;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.net.ssl.SSLSocket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The command stream module on the daemon started the README way: TLS clients log in and run
 * command lines, failed logins, and the adaptor MBean's execute through JMX.
 */
public class CommandStreamDaemonTest {

    private static CacaoHome home;
    private static Process daemon;

    @BeforeClass
    public static void start() throws Exception {
        home = new CacaoHome();
        daemon = home.startDaemon();
    }

    @AfterClass
    public static void kill() {
        if (daemon != null) {
            daemon.destroy();
        }
    }

    /** Sends the text on a TLS connection and returns what the server sent up to its end "~#". */
    private static String session(boolean withKey, String text) throws Exception {
        try (SSLSocket s = (SSLSocket) home.clientContext(withKey).getSocketFactory()
                 .createSocket("localhost", home.port("com.sun.cacao.commandstream.adaptor.port"))) {
            s.setSoTimeout(20000);
            OutputStream out = s.getOutputStream();
            out.write(text.getBytes("UTF-8"));
            out.flush();
            InputStream in = s.getInputStream();
            ByteArrayOutputStream got = new ByteArrayOutputStream();
            int b;
            while (!got.toString("UTF-8").endsWith("~#") && (b = in.read()) != -1) {
                got.write(b);
            }
            return got.toString("UTF-8");
        }
    }

    private static String assertLogin() {
        return "com.sun.cacao.assert\u0001" + System.getProperty("user.name") + "\n"
            + home.password + "\n";
    }

    @Test
    public void tlsClientLogsInAndRunsCommands() throws Exception {
        assertEquals("~?0\n"
            + "~<java.lang.IllegalArgumentException: Invalid locale: unknown language code zz~?5\n"
            + "~?0\n~#",
            session(true, assertLogin() + "com.sun.cacao:setlocale fr_FR.UTF-8\n"
                    + "com.sun.cacao:setlocale zz_ZZ\ncom.sun.cacao:exit\n"));
    }

    @Test
    public void failedLoginGetsEndOnly() throws Exception {
        String commands = "com.sun.cacao:setlocale C\ncom.sun.cacao:exit\n";
        // assert without the client certificate of the daemon's key
        assertEquals("~#", session(false, assertLogin() + commands));
        assertEquals("~#", session(true, "com.sun.cacao.nosuch\u0001root\nx\n" + commands));
    }

    @Test
    public void userLoginThroughSuexec() throws Exception {
        String user = System.getProperty("user.name");
        Files.write(Paths.get(home.etc.getPath(), "security", "suexec.passwd"),
                    ("user:" + user + ":s3cret\n").getBytes("UTF-8"), StandardOpenOption.APPEND);
        // no client certificate needed; the password is checked by the suexec helper
        String login = "com.sun.cacao.user\u0001" + user + "\n";
        assertEquals("~?0\n~#", session(false, login + "s3cret\ncom.sun.cacao:exit\n"));
        assertEquals("~#", session(false, login + "wrong\ncom.sun.cacao:exit\n"));
    }

    @Test
    public void mbeanExecuteThroughJmx() throws Exception {
        ObjectName adaptor = new ObjectName(
            "com.sun.cacao.commandstream:type=commandStreamAdaptor,instance=\"commandstream\"");
        String[] sig = {String.class.getName(), String.class.getName()};
        try (JMXConnector c = home.connectAssert()) {
            assertEquals("~<java.lang.Exception: Unknown command: com.sun.cacao:nosuch",
                c.getMBeanServerConnection().invoke(adaptor, "execute",
                    new Object[] {"com.sun.cacao:nosuch", null}, sig));
        }
    }
}

/*
 * Checks the administration tool's stop and abort commands against a real daemon started in a
 * fresh home. It first shows that a second deploy of an already deployed module is refused without
 * harming it. It then stops the daemon and reads its log, and finally restarts it in the same home
 * and aborts it over a URL carrying the credentials added by addLogin.
 */
package com.sun.cacao.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.cacao.test.CacaoHome;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * stop and abort end the daemon; the tool reports success although the connection drops.
 * stop undeploys the modules first, also after a refused second deploy.
 */
public class AdministrationStopTest {

    /**
     * The tool must exit with 0, and the daemon must end by itself within 30 seconds with exit
     * code 0.
     */
    private static void ends(Process daemon, Tool t) throws InterruptedException {
        assertEquals(t.toString(), 0, t.status);
        assertTrue(daemon.waitFor(30, TimeUnit.SECONDS));
        assertEquals(0, daemon.exitValue());
    }

    @Test
    public void stopAndAbort() throws Exception {
        CacaoHome home = new CacaoHome();
        Tool.addLogin(home, "user:root:rootpw");
        Process daemon = home.startDaemon();
        try {
            // a refused second deploy leaves the deployed module as it was
            String dtrace = "com.sun.cacao.dtrace";
            Tool again = Tool.run(home, "", "deploy",
                                  new File(home.etc, "modules/" + dtrace + ".xml").getPath());
            assertEquals(again.toString(), 1, again.status);
            assertTrue(again.toString(), again.err.contains("Instance already exists."));
            assertTrue(Tool.run(home, "", "status", dtrace).out.contains("is healthy"));

            ends(daemon, Tool.run(home, "", "stop"));
            String log = new String(Files.readAllBytes(Paths.get(home.home.getPath(), "logs",
                                                                 "cacao.0")), StandardCharsets.UTF_8);
            assertTrue(log, log.contains("Shutdown com.sun.cacao.logging"));
            assertTrue(log, log.contains("Cacao daemon stopped"));
        } finally {
            // Destroying the daemon in finally keeps a failed assertion from leaving it running
            // into the next step.
            daemon.destroy();
        }
        daemon = home.startDaemon();
        try {
            ends(daemon, Tool.run(home, Tool.url(home, "username=root;userpass=rootpw"), "abort"));
        } finally {
            daemon.destroy();
        }
    }
}

package com.sun.cacao.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.cacao.test.CacaoHome;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * stop and abort end the daemon; the tool reports success although the connection drops.
 */
public class AdministrationStopTest {

    @Test
    public void stopAndAbort() throws Exception {
        CacaoHome home = new CacaoHome();
        Tool.addLogin(home, "user:root:rootpw");
        String[][] runs = {{"", "stop"},
                           {Tool.url(home, "username=root;userpass=rootpw"), "abort"}};
        for (int i = 0; i < runs.length; i++) {
            Process daemon = home.startDaemon();
            try {
                if (i == 0) {
                    // a refused second deploy leaves the deployed module as it was
                    String dtrace = "com.sun.cacao.dtrace";
                    Tool again = Tool.run(home, "", "deploy",
                                          new File(home.etc, "modules/" + dtrace + ".xml").getPath());
                    assertEquals(again.toString(), 1, again.status);
                    assertTrue(again.toString(), again.err.contains("Instance already exists."));
                    assertTrue(Tool.run(home, "", "status", dtrace).out.contains("is healthy"));
                }
                Tool t = Tool.run(home, runs[i]);
                assertEquals(t.toString(), 0, t.status);
                assertTrue(daemon.waitFor(30, TimeUnit.SECONDS));
                assertEquals(0, daemon.exitValue());
            } finally {
                daemon.destroy();
            }
        }
    }
}

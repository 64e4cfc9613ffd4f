/*
 * Runs the admin tool in a child JVM that uses the test's own java binary and class path. The
 * child is pointed at the home's config directory and keystore password file, and the run's exit
 * status, stdout and stderr are captured. Output passes through temporary files that are deleted
 * after reading. The result holds all three values, and toString prints them for assertion
 * messages. url and addLogin build the connection strings and password lines the tests pass in.
 */
package com.sun.cacao.admin;

import com.sun.cacao.test.CacaoHome;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One run of the admin tool the README way, in its own JVM (it ends with System.exit).
 */
class Tool {

    final int status;
    final String out;
    final String err;

    private Tool(int status, String out, String err) {
        this.status = status;
        this.out = out;
        this.err = err;
    }

    /** Runs the tool with the home's settings, extra -D options and the arguments. */
    static Tool run(CacaoHome home, String[] options, String... args) throws Exception {
        List cmd = new ArrayList(Arrays.asList(new String[] {
            System.getProperty("java.home") + "/bin/java", "-cp",
            System.getProperty("java.class.path"),
            "-Dcacao.config.dir=" + home.etc.getPath(),
            "-Dcom.sun.cacao.ssl.keystore.password.file="
                + new File(home.etc, "security/password")}));
        cmd.addAll(Arrays.asList(options));
        cmd.add(Administration.class.getName());
        cmd.addAll(Arrays.asList(args));
        // Output goes to files instead of pipes, so waitFor cannot stall on a full pipe buffer.
        File out = File.createTempFile("admin", ".out");
        File err = File.createTempFile("admin", ".err");
        try {
            int status = new ProcessBuilder(cmd).redirectOutput(out).redirectError(err)
                .start().waitFor();
            return new Tool(status, read(out), read(err));
        } finally {
            out.delete();
            err.delete();
        }
    }

    static Tool run(CacaoHome home, String... args) throws Exception {
        return run(home, new String[0], args);
    }

    /** A service-url connection with a user login on the home's port. */
    static String url(CacaoHome home, String attributes) {
        // The attributes are appended after ';' unchanged, so any URL encoding is the caller's
        // job.
        return "service-url=service:jmx:cacao-jmxmp://localhost:"
            + home.port("com.sun.cacao.jmxmp.connector.port") + ";" + attributes;
    }

    /** Adds a line to the password file of the suexec stand-in. */
    static void addLogin(CacaoHome home, String line) throws IOException {
        // Opened in append mode, so earlier logins are kept and a repeated line is simply added
        // again.
        try (FileWriter w = new FileWriter(new File(home.etc, "security/suexec.passwd"), true)) {
            w.write(line + "\n");
        }
    }

    private static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    public String toString() {
        return "exit " + status + "\n" + out + err;
    }
}

/*
 * Runs a Shell over in-memory streams and compares the framed bytes it writes. The registry holds
 * the built-in setlocale, exit and last commands plus Io. The tests pin the output framing: ~>
 * before stdout data, ~< before stderr data, ~?N for each exit code and ~~ for a literal tilde.
 * They also pin the exit codes for parse, lookup and argument failures. Finally they check the
 * output mutex and mark/reset on the raw stream classes.
 */
package com.sun.cacao.commandstream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.sun.cacao.commandstream.builtin.Exit;
import com.sun.cacao.commandstream.builtin.Last;
import com.sun.cacao.commandstream.builtin.SetLocale;
import com.sun.cacao.commandstream.shell.Shell;
import com.sun.cacao.common.instrum.InstrumForwarderStats;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.Map;

import org.junit.Test;

/**
 * The Shell's framing rules and the exit code of each stage, on in-memory streams with the
 * built-in commands and one test command.
 */
public class ShellTest {

    /** test:io - copies its stdin to out, writes "e" on err, then "z" on out. */
    static class Io implements Command {
        /**
         * Reads until the shell signals end of command input. It then writes to err before out, so
         * the framing must switch channels twice.
         */
        public int execute(String arguments, InputStream in, OutputStream out,
                           OutputStream err, Map env) throws Exception {
            int b;
            while ((b = in.read()) != -1) {
                out.write(b);
            }
            err.write('e');
            out.write('z');
            return 0;
        }
    }

    /**
     * Builds a fresh registry and shell per call, so no state carries between runs.
     */
    private static String run(InputStream in) throws Exception {
        Registry reg = new Registry();
        reg.registerCommand("com.sun.cacao", "setlocale", new SetLocale());
        reg.registerCommand("com.sun.cacao", "exit", new Exit());
        reg.registerCommand("com.sun.cacao", "last", new Last());
        reg.registerCommand("test", "io", new Io());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new Shell(null, reg, new InstrumForwarderStats(), null).run(in, out);
        return out.toString("UTF-8");
    }

    private static String run(String in) throws Exception {
        return run(new ByteArrayInputStream(in.getBytes("UTF-8")));
    }

    @Test
    public void framing() throws Exception {
        // stdin "x~~y" reads back as "x~y" and ends at "~!"; out sends it as "x~~y"; each channel
        // switch is marked; "~!" at the prompt ends the shell without an exit sequence
        assertEquals("~>x~~y~<e~>z~?0\n", run("test:io\nx~~y~!~!test:io\n"));
    }

    @Test
    public void exitCodeOfEachStage() throws Exception {
        // Each line fails at a different stage. A line with no colon gives 2, an unknown command
        // 2, a missing argument 5, and exit 7 ends the shell with 7, so the trailing test:io never
        // runs.
        assertEquals(
            "~<java.lang.Exception: Invalid command line: nocolon"
                + " (expected domain:name [arguments])~?2\n"
            + "~<java.lang.Exception: Unknown command: test:nosuch~?2\n"
            + "~<java.lang.Exception: Wrong number of arguments: 1 expected, 0 given~?5\n"
            + "~?7\n",
            run("nocolon\ntest:nosuch\ncom.sun.cacao:setlocale\ncom.sun.cacao:exit 7\n"
                + "test:io\n"));
        // reading the command line fails: the adaptor stopping ends the shell with exit code 3
        assertEquals("~<java.io.InterruptedIOException: stop~?3\n", run(new InputStream() {
            // Every read throws, so not even the first command line can be read.
            public int read() throws InterruptedIOException {
                throw new InterruptedIOException("stop");
            }
        }));
    }

    /** A failed write leaves the shared mutex free; a reset rereads from the mark. */
    @Test(timeout = 10000)
    public void streams() throws Exception {
        // One mutex serves both writes. If the first failed write kept it held, the second would
        // block, and the timeout turns that hang into a failure.
        CommandOutputMutex mutex = new CommandOutputMutex();
        OutputStream failing = new OutputStream() {
            public void write(int b) throws IOException {
                throw new IOException("broken");
            }
        };
        for (int i = 0; i < 2; i++) {
            try {
                new CommandOutputStream(failing, true, mutex).write('x');
                fail("wrote");
            } catch (IOException expected) {
            }
        }
        CommandInputStream in = new CommandInputStream(new ByteArrayInputStream("ab".getBytes()));
        // Marks before the first byte, so reset must replay it through the wrapper.
        in.mark(2);
        assertEquals('a', in.read());
        in.reset();
        assertEquals('a', in.read());
    }

    @Test
    public void lastRunsOneMoreCommand() throws Exception {
        // Three commands give only two ~?0 lines: after last, one more command runs and then the
        // shell ends.
        assertEquals("~?0\n~?0\n",
            run("com.sun.cacao:last\ncom.sun.cacao:setlocale C\ncom.sun.cacao:setlocale C\n"));
    }
}

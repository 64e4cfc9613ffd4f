/*
 * A command that always ends by throwing LastException and ignores its arguments and streams, so
 * the shell learns of it through the exception rather than through a return value.
 */
package com.sun.cacao.commandstream.builtin;

import com.sun.cacao.commandstream.Command;
import com.sun.cacao.commandstream.shell.LastException;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

/**
 * com.sun.cacao:last - reports 0; the shell then runs one more command line and ends.
 */
public class Last implements Command {

    public int execute(String arguments, InputStream in, OutputStream out,
                       OutputStream err, Map env) throws Exception {
        throw new LastException();
    }
}

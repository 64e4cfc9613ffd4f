/*
 * Turns the command's argument text into an ExitException, so the command never returns normally
 * and the shell gets the code through the exception.
 */
package com.sun.cacao.commandstream.builtin;

import com.sun.cacao.commandstream.Command;
import com.sun.cacao.commandstream.shell.ExitException;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

/**
 * com.sun.cacao:exit [code] - ends the shell at once, reporting the given exit code (0 if none).
 */
public class Exit implements Command {

    public int execute(String arguments, InputStream in, OutputStream out,
                       OutputStream err, Map env) throws Exception {
        String code = (arguments == null) ? "" : arguments.trim();
        if (code.length() == 0) {
            throw new ExitException();
        }
        // Surrounding white space is trimmed first, so " 3 " gives code 3, while text such as
        // "abc" throws NumberFormatException instead of ExitException.
        throw new ExitException(Integer.parseInt(code));
    }
}

/*
 * Template for commands. execute splits the argument string, hands the words to parse, then passes
 * the resulting map to doExecute together with the unchanged streams and environment. An exception
 * from parse stops the command before doExecute runs.
 */
package com.sun.cacao.commandstream.builtin;

import com.sun.cacao.commandstream.Command;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

/**
 * A command whose arguments are split on white space, parsed into a map of parameters, then
 * executed.
 */
public abstract class BaseCommand implements Command {

    public BaseCommand() {
    }

    /**
     * Checks the arguments and builds the parameters of the command.
     *
     * @param args the arguments, an empty array if there are none
     */
    protected abstract Map parse(String[] args) throws Exception;

    /**
     * Runs the command with the parameters parse built.
     */
    protected abstract int doExecute(Map params, InputStream in, OutputStream out,
                                     OutputStream err, Map env) throws Exception;

    public int execute(String arguments, InputStream in, OutputStream out,
                       OutputStream err, Map env) throws Exception {
        return doExecute(parse(split(arguments)), in, out, err, env);
    }

    /**
     * Splits the arguments on white space; null or blank arguments give an empty array.
     */
    protected static String[] split(String arguments) {
        // Null and blank input both give an empty array, so parse never sees null or a single
        // empty word. Trimming first prevents the leading empty element that split would give for
        // leading white space, so "  a   b " gives ["a", "b"].
        if (arguments == null) {
            return new String[0];
        }
        String trimmed = arguments.trim();
        if (trimmed.length() == 0) {
            return new String[0];
        }
        return trimmed.split("\\s+");
    }
}

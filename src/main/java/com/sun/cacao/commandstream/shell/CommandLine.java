/*
 * Immutable holder for the three parts of a parsed command line: the constructor stores them as
 * given, and the getters return them unchanged, with no checking or splitting here.
 */
package com.sun.cacao.commandstream.shell;

/**
 * A parsed command line "domain:name arguments".
 */
public class CommandLine {

    private String domain = null;
    private String name = null;
    private String arguments = null;

    public CommandLine(String domain, String name, String arguments) {
        this.domain = domain;
        this.name = name;
        this.arguments = arguments;
    }

    public String getDomain() {
        return domain;
    }

    public String getName() {
        return name;
    }

    /**
     * @return the rest of the line after the name and its white space, "" if none
     */
    public String getArguments() {
        return arguments;
    }
}

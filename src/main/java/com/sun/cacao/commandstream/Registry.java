/*
 * Map from "domain:name" to Command. Both methods synchronize on the registry, so commands can be
 * registered while clients look them up.
 */
package com.sun.cacao.commandstream;

import java.util.HashMap;
import java.util.Map;

/**
 * The commands a command stream adaptor serves, keyed by "domain:name". One registry is shared by
 * every client of an adaptor.
 */
public class Registry {

    private Map commands = new HashMap();

    public Registry() {
    }

    /**
     * Adds a command, replacing any command already registered under the same domain and name.
     */
    public synchronized void registerCommand(String domain, String name, Command command) {
        // The key joins domain and name with a colon, so domain "a:b" with name "c" and domain "a"
        // with name "b:c" share the key "a:b:c".
        commands.put(domain + ":" + name, command);
    }

    /**
     * @return the command registered under this domain and name
     *
     * @exception Exception if there is none; the Shell then reports exit code 2
     */
    public synchronized Command findCommand(String domain, String name) throws Exception {
        Command command = (Command) commands.get(domain + ":" + name);
        if (command == null) {
            throw new Exception(CommandStreamUtils.getMessage("command.unknown",
                                                              domain + ":" + name));
        }
        return command;
    }
}

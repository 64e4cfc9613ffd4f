/*
 * Lets a management client read and change logger levels. getKnownLoggers takes a snapshot of each
 * named logger's level, and setLoggerLevel sets or clears one logger's level by name.
 */
package com.sun.cacao.logging;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

/**
 * The Logging manager class implements the LoggingManagerMBean
 * interface. It will return a map containing all known loggers
 * on the system, and their level.
 */
public class LoggingManager implements LoggingManagerMBean
{
    public LoggingManager() 
    {
        
    }

    public Map getKnownLoggers()
    {
        Map map = new HashMap();
        LogManager manager = LogManager.getLogManager();
        Enumeration loggerNames = manager.getLoggerNames();
        
        while (loggerNames.hasMoreElements()) {
            String name = (String)loggerNames.nextElement();
            Logger logger = manager.getLogger(name);
            if (logger != null) {
                // A logger with no level of its own maps to null, meaning it inherits from its
                // parent; names whose logger is already gone are skipped.
                map.put(name, logger.getLevel());
            }
        }

        return map;
    }

    public void setLoggerLevel(String loggerName, String level) 
        throws IllegalArgumentException
    {
        Logger logger = Logger.getLogger(loggerName);
        
        // Both null and the text null clear the level so the logger inherits again.
        // Logger.getLogger creates the logger if it does not exist yet, and Level.parse throws
        // IllegalArgumentException on any other unknown name.
        if (level == null || level.equals("null")) {
            logger.setLevel(null);
        } else {
            logger.setLevel(Level.parse(level));
        }
    }
}

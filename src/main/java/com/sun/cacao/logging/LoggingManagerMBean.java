package com.sun.cacao.logging;

import java.util.Map;

/**
 * Management interface for reading and changing logger levels.
 */
public interface LoggingManagerMBean {
    
    /**
     * TYPE attribute for this MBean.
     */
    public static final String TYPE = "loggingManager";
    
    
    /**
     * Return a Map of the name of the Loggers object known to the Logger
     * LogManager and their Level.
     */
    public Map getKnownLoggers();

    /**
     * Change the Level associated with the given Logger.
     */
    public void setLoggerLevel(String loggerName, String levelName);
}

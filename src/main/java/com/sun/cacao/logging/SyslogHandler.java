/*
 * Handler that sends each loggable record to the system log through a native call. It maps the
 * java.util.logging level to a syslog priority and puts the source class and method before the
 * message. A record that has a resource bundle or parameters is formatted first, and falls back to
 * its raw text if that fails. After close every record is dropped; flush has nothing to do, since
 * each record is sent at once.
 */
package com.sun.cacao.logging;

import java.text.MessageFormat;
import java.util.ResourceBundle;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * This Handler will take the message and redirect it to syslog
 */
public class SyslogHandler extends Handler
{
    private boolean open = false;

    /**
     * Levels are compared as integers: OFF is Integer.MAX_VALUE, SEVERE 1000, WARNING 900 and
     * CONFIG 700.
     */
    private static final int LEVEL_OFF = Level.OFF.intValue();
    private static final int LEVEL_SEVERE = Level.SEVERE.intValue(); 
    private static final int LEVEL_WARNING = Level.WARNING.intValue(); 
    private static final int LEVEL_CONFIG = Level.CONFIG.intValue(); 

    /**
     * Standard syslog severities, where a lower number is more urgent.
     */
    protected static final int SYSLOG_DEBUG = 7;
    protected static final int SYSLOG_INFO = 6;
    protected static final int SYSLOG_NOTICE = 5;
    protected static final int SYSLOG_WARNING = 4;
    protected static final int SYSLOG_ERR = 3;
    protected static final int SYSLOG_CRIT = 2;
    protected static final int SYSLOG_ALERT = 1;
    protected static final int SYSLOG_EMERG = 0;


    private native static void doSyslog(String messages,
                                        String name,
                                        int pri);

    public SyslogHandler()
    {
        open = true;
    }

    public void publish(LogRecord record)
    {
        if (isLoggable(record) == false) {
            return;
        }

        // jul/syslog mapping:
        // SEVERE -> CRIT, WARNING -> WARNING, INFO and CONFIG -> INFO,
        // OFF and anything lower -> DEBUG
        
        int priFieldValue = 0;
        int recordLevel = record.getLevel().intValue();

        // OFF is tested first because its value is above SEVERE and would otherwise map to CRIT.
        // For example, INFO at 800 is below WARNING's 900 but at least CONFIG's 700, so it maps to
        // INFO; FINE at 500 maps to DEBUG.
        if (recordLevel == LEVEL_OFF) {
            priFieldValue = SYSLOG_DEBUG;
        } else if (recordLevel >= LEVEL_SEVERE) {
            priFieldValue = SYSLOG_CRIT;
        } else if (recordLevel >= LEVEL_WARNING) {
            priFieldValue = SYSLOG_WARNING;
        } else if (recordLevel >= LEVEL_CONFIG) {
            priFieldValue = SYSLOG_INFO;
        } else {
            priFieldValue = SYSLOG_DEBUG;
        }

        String logMessage = null;
        ResourceBundle bundle = null;
        Object[] params = null;
        
        bundle = record.getResourceBundle();
        params = record.getParameters();
        
        logMessage = record.getMessage();
        
        if (bundle != null || params != null) {
            try {
                // The record message, or the bundle's text when it is the bundle key, is
                // formatted with the record parameters.
                logMessage = MessageFormat.format(
                    bundle != null ? bundle.getString(logMessage) : logMessage, params);
            } catch (Exception e) {
                // the raw message is logged if it cannot be
                // looked up or formatted
            }
        }
        
        // A null source class or method shows up as the text null in the message.
        String log = 
            record.getSourceClassName() + "." + 
            record.getSourceMethodName() + " : " + logMessage;
        
        // The syslog identifier is always cacao.
        doSyslog(log, "cacao", priFieldValue);
    }

    public void flush()
    {
        
    }

    public void close() 
        throws SecurityException
    {
        open = false;
    }

    public boolean isLoggable(LogRecord record)
    {
        // After close every record is rejected here, and publish checks this before doing anything
        // else.
        if (open == false) {
            return false;
        }
        return super.isLoggable(record);
    }
}

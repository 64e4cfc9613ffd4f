/*
 * Sets up java.util.logging from the container's properties. init resets the LogManager, loads the
 * logger.properties file, then adds a size-rotating FileHandler to the root logger.
 * addSyslogHandler adds a SyslogHandler to the root logger, and initInstrumLogging gives the
 * com.sun.cacao.instrum logger its own file, kept apart from the root handlers. All three read
 * settings through getProperty and log their failures as warnings instead of throwing. init is
 * called first, since the other two log through the logger it sets.
 */
package com.sun.cacao.logging;

import com.sun.cacao.common.instrum.InstrumLoggingFileFormater;
import com.sun.cacao.container.Container;

import java.io.File;
import java.io.FileInputStream;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.XMLFormatter;

public class LoggingInit
{
    private static Logger logger;
    private static Logger instrumLogger;

    private final static String LOGGER_PROPERTIES = "logger.properties";

    private final static String LOG_DIRECTORY = "log.dir";
    private final static String LOG_FILE_PATTERN = "log.file.pattern";
    private final static String LOG_FILE_LIMIT = "log.file.limit";
    private final static String LOG_FILE_COUNT = "log.file.count";
    private final static String LOG_FILE_APPEND = "log.file.append";
    private final static String LOG_FILE_XML = "log.file.xml";
    private final static String LOG_FILE_LEVEL = "log.file.level";
    private final static String LOG_SYSLOG_LEVEL = "log.syslog.level";

    public LoggingInit() 
    {
        init();
    }

    public static void init()
    {
        logger = Logger.getLogger("com.sun.cacao.logging");

        try {
            LogManager manager = LogManager.getLogManager();
            // reset closes and removes the handlers and levels of every logger, so repeated init
            // calls do not stack file handlers on the root logger.
            manager.reset();
            
            // we read the properties specific to our handlers and loggers.
            FileInputStream fis = null;
            try {
                // The path of the properties file is itself a container property; if it cannot be
                // opened, the outer catch skips the rest and logging is left reset with no file
                // handler.
                fis = new FileInputStream(getProperty(LOGGER_PROPERTIES));
                manager.readConfiguration(fis);
            } finally {
                if (fis != null) {
                    fis.close();
                }
            }
            
            // Integer.valueOf throws NumberFormatException on a missing or non-numeric value,
            // which also ends in the outer catch with no file handler added.
            int logLimit = Integer.valueOf(getProperty(LOG_FILE_LIMIT));
            int logCount = Integer.valueOf(getProperty(LOG_FILE_COUNT));
            // Boolean.valueOf gives false for null or anything but true ignoring case, so a
            // missing append flag makes the handler start its file afresh.
            boolean append = Boolean.valueOf(getProperty(LOG_FILE_APPEND));
            boolean fileIsXml = Boolean.valueOf(getProperty(LOG_FILE_XML));
            
            String logFilePattern = 
                getProperty(LOG_DIRECTORY) + File.separator +
                getProperty(LOG_FILE_PATTERN);
            
            Handler fh = new FileHandler(logFilePattern, logLimit, logCount, append);
            // FileHandler formats as XML unless configured otherwise, so only the plain-text case
            // sets a formatter here.
            if (fileIsXml == false) {
                fh.setFormatter(new SimpleFormatter());
            }
            
            try {
                // A missing level property reaches Level.parse as null and throws
                // NullPointerException; on either failure the handler keeps the level FileHandler
                // gave it.
                fh.setLevel(Level.parse(getProperty(LOG_FILE_LEVEL)));
            } catch (IllegalArgumentException ex) {
                logger.log(Level.SEVERE, "Unable to parse property:" +
                           LOG_FILE_LEVEL, ex);
                System.out.println("Illegal argument ");
            } catch (NullPointerException ex) {
                logger.fine("Missing property : " + LOG_FILE_LEVEL);
            }
            
            Logger rootLogger = Logger.getLogger("");
            rootLogger.addHandler(fh);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "caught exception", ex);
        }
    }

    /**
     * Adds a syslog handler to the root logger, with the
     * level given by the log.syslog.level property.
     */
    public final static void addSyslogHandler()
    {
        try {
            SyslogHandler syslogHandler = new SyslogHandler();

            try {
                syslogHandler.setLevel(Level.parse(getProperty(LOG_SYSLOG_LEVEL)));
            } catch (IllegalArgumentException ex) {
                logger.log(Level.WARNING, "Unable to parse property:" +
                           LOG_SYSLOG_LEVEL, ex);
            } catch (NullPointerException ex) {
                logger.fine("Missing property : " + LOG_SYSLOG_LEVEL);
            }
            
            Logger rootLogger = Logger.getLogger("");
            rootLogger.addHandler(syslogHandler);            
        } catch (Exception ex) {
            logger.log(Level.WARNING, "caught exception", ex);
        }
    }
    //
    // Logger for the instrumentation messages
    public final static void initInstrumLogging()
    {
	instrumLogger = Logger.getLogger("com.sun.cacao.instrum");
        try {
            int logLimit = Integer.valueOf(getProperty(LOG_FILE_LIMIT));
            int logCount = Integer.valueOf(getProperty(LOG_FILE_COUNT));
            boolean append = Boolean.valueOf(getProperty(LOG_FILE_APPEND));
            boolean fileIsXml = Boolean.valueOf(getProperty(LOG_FILE_XML));
            
            File path = new File(getProperty(LOG_DIRECTORY) 
				 + File.separator + getProperty(LOG_FILE_PATTERN));
            // The instrumentation file sits beside the main log with instrum- before the file
            // name; for example dir/cacao.%g.log becomes dir/instrum-cacao.%g.log.
            String logFilePattern = path.getParent() + "/" + "instrum" + "-" + path.getName();
            Handler fh = new FileHandler(logFilePattern, logLimit, logCount, append);
	    instrumLogger.setUseParentHandlers(false); // No output onto the root logger
	    fh.setLevel(Level.ALL); 
	    // Log file format
            if (fileIsXml == true) {
                fh.setFormatter(new XMLFormatter());
            } else {
                fh.setFormatter(new InstrumLoggingFileFormater());
            }

	    // The handler passes everything, so the logger's own level decides. Starting at OFF,
	    // nothing is written until that level is raised, for example through
	    // LoggingManager.setLoggerLevel.
	    instrumLogger.addHandler(fh);
	    // default is the Instrumentation logging is disabled
	    instrumLogger.setLevel(Level.OFF);
	} catch (Exception ex) {
		logger.log(Level.WARNING, "caught exception", ex);
	}
    }

    private static String getProperty(String name)
    {
        return Container.getProperty(name);
    }
}

/*
 * Formats each log record as plain text.
 */
package com.sun.cacao.common.instrum;

import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * One line a record in the instrumentation log file: time, logger, message.
 */
public class InstrumLoggingFileFormater extends Formatter {

    public String format(LogRecord record) {
        // formatMessage fills in the record's parameters, and the time shown is when the record
        // was created, not when it is formatted.
        return new Date(record.getMillis()) + " " + record.getLoggerName() + " " +
            formatMessage(record) + "\n";
    }
}

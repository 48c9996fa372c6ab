/*
 * Formats records as plain text lines: the time from DateManager, the formatted message, then a
 * tab and the level. getHead and getTail write start and end markers with the current date but no
 * newline, so the first record follows the head on the same line.
 */
package org.gardetro.visualization.logger;

import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.gardetro.visualization.utils.DateManager;

/**
 * This class provide a simple formatter for the logs in the text format.
 *
 */
public class MySimpleFormatter extends Formatter {

    @Override
    public String format(LogRecord rec) {
        StringBuffer buf = new StringBuffer(1000);
        buf.append(DateManager.getTime(rec.getMillis()) + " - ");
        buf.append(formatMessage(rec));
        buf.append("\t(level " + rec.getLevel() + ")\n");
        return buf.toString();

    }

    @Override
    public String getHead(Handler h) {
        return "Log Message - " + new Date();
    }

    @Override
    public String getTail(Handler h) {
        return "Log END - " + new Date();
    }
}

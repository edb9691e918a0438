/*
 * JUL handler that turns each published LogRecord into a LogEntry on the shared queue; close and
 * flush have nothing to do because records are handed off at once.
 */
package net.renrivel.log;

import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

public class LoggingHandler extends Handler {

    private ILogQueue queue = LogQueue.instance();
    private Formatter formatter = new SimpleFormatter();

    @Override
    public void close() throws SecurityException
    {
    }

    @Override
    public void flush()
    {
    }
    
    @Override
    public void publish( LogRecord record )
    {
        // formatMessage fills in the record's parameters and resource bundle text, without the
        // timestamp and level prefix that format would add.
        String message = formatter.formatMessage(record);
        int level = getLevel(record.getLevel());
        String category = record.getLoggerName();
        long date = record.getMillis();
        // JUL gives only a numeric thread id, so a name is built from it, e.g. id 12 gives
        // "thread-12".
        String threadName = "thread-"+record.getThreadID();
        Throwable th = record.getThrown();
        // JUL has no MDC-style properties, so none are passed.
        LogEntry entry = new LogEntry( message, level, category, date, threadName, th, null);
        queue.add(entry);
    }

    /**
     * Identity comparison matches the standard JUL constants. WARNING and SEVERE map to WARN and
     * ERROR, and any other level, such as a custom one, falls back to DEBUG (10000).
     */
    private int getLevel( Level level )
    {
        if (level == Level.ALL) return LogEntry.ALL;
        if (level == Level.FINEST) return LogEntry.FINEST;
        if (level == Level.FINER) return LogEntry.FINER;
        if (level == Level.FINE) return LogEntry.FINE;
        if (level == Level.CONFIG) return LogEntry.CONFIG;
        if (level == Level.INFO) return LogEntry.INFO;
        if (level == Level.WARNING) return LogEntry.WARN;
        if (level == Level.SEVERE) return LogEntry.ERROR;
        if (level == Level.OFF) return LogEntry.OFF;
        //default
        return LogEntry.DEBUG;
    }

}

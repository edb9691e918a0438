/*
 * Immutable record of one captured log event. Its public final fields are read directly by the
 * sender and worker, and the level constants put JUL and Log4J on one numeric scale, so JUL
 * WARNING and Log4J WARN both become 30000.
 */
package net.renrivel.log;

import java.util.Map;

public class LogEntry
{
    public static final int ALL = 0;
    //JUL levels
    public static final int FINEST = 1000;
    public static final int FINER = 2000;
    public static final int FINE = 5000;
    //Log4J levels
    public static final int TRACE = 5000;
    public static final int DEBUG = 10000;
    public static final int CONFIG = 15000;
    public static final int INFO =  20000;
    public static final int WARN = 30000;
    public static final int ERROR = 40000;
    public static final int FATAL = 50000;
    public static final int OFF = 10000000;

    public final String message;
    public final int level;
    public final String category;
    public final Long date;
    public final String thread;
    public final Object details;
    /**
     * Null for JUL records, and for Log4J events unless MDC is enabled.
     */
    public final Map<String,Object> properties;

    public LogEntry( String message, int level, String category, long date, String thread, Object details, Map<String,Object> properties )
    {
        this.message = message;
        this.level = level;
        this.category = category;
        this.date = date;
        this.thread = thread;
        this.details = details;
        this.properties = properties;
    }

}

/*
 * Log4J appender that turns each logging event into a LogEntry and puts it on the shared queue,
 * from which the background worker sends it. activateOptions has to run before any event arrives:
 * it starts the global logging service if nobody has yet and binds the queue; without it queue
 * stays null and append's catch drops every event. close stops the service only if this appender
 * was the one that started it.
 */
package net.renrivel.log;

import java.util.Map;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.spi.LoggingEvent;
import org.apache.log4j.spi.ThrowableInformation;

public class Log4JAppender extends AppenderSkeleton
{
    private ILogQueue queue;
    /**
     * Settings that Log4J fills from configuration properties and that reach StaxLogging.init; a
     * null baseUrl falls back to the default there.
     */
    private String license;
    private String sourceName;
    private String baseUrl;
    /**
     * Off by default; once reading the MDC properties throws, it stays off for the life of the
     * appender.
     */
    private boolean mdcEnabled = false;
    private boolean initedStaxLogging = false;

    public Log4JAppender()
    {
    }

    public void activateOptions()
    {
        super.activateOptions();

        // If the service is already running, these settings are not applied and initedStaxLogging
        // stays false.
        if (!StaxLogging.isInitialized()) {
            StaxLogging.init(baseUrl, license, sourceName);
            initedStaxLogging = true;
        }
        if (queue == null) {
            queue = LogQueue.instance();
        }
    }

    public String getLicense()
    {
        return license;
    }

    public void setLicense(String license)
    {
        this.license = license;
    }

    public String getSourceName()
    {
        return sourceName;
    }

    public void setSourceName(String sourceName)
    {
        this.sourceName = sourceName;
    }

    public String getBaseUrl()
    {
        return baseUrl;
    }
    public void setBaseUrl(String baseUrl)
    {
        this.baseUrl = baseUrl;
    }
    public void setMdcEnabled(boolean enabled)
    {
        mdcEnabled = enabled;
    }
    
    @SuppressWarnings("unchecked")
    @Override
    protected void append(LoggingEvent evt)
    {
        try {
            String message = evt.getRenderedMessage();
            int level = getLevel(evt.getLevel());
            String category = evt.getLoggerName();
            // Epoch milliseconds, read from the event's public field.
            long date = evt.timeStamp;
            String threadName = evt.getThreadName();
            Throwable th = null;
            ThrowableInformation thInfo = evt.getThrowableInformation();
            if (thInfo != null) {
                th = thInfo.getThrowable();
            }
            Map properties = null;
            if (mdcEnabled) {
                try {
                    properties = evt.getProperties();
                } catch (Throwable error) {
                    //MDC properties are unavailable, stop asking for them
                    error.printStackTrace();
                    mdcEnabled = false;
                }
            }
            // The throwable becomes the entry's details, which LogClient prints as a stack trace;
            // properties stays null unless MDC is enabled.
            LogEntry entry = new LogEntry(message, level, category, date, threadName, th, properties);
            queue.add(entry);
        } catch (Exception ex) {
            //Ignore any exception raised
        }
    }

    /**
     * Maps Log4J levels by equality onto LogEntry's shared numeric scale, e.g. WARN gives 30000; a
     * level not listed here, such as a custom one, falls back to DEBUG (10000).
     */
    private int getLevel( Level level )
    {
        if (level.equals(Level.ALL)) return LogEntry.ALL;
        if (level.equals(Level.TRACE)) return LogEntry.TRACE;
        if (level.equals(Level.DEBUG)) return LogEntry.DEBUG;
        if (level.equals(Level.INFO)) return LogEntry.INFO;
        if (level.equals(Level.WARN)) return LogEntry.WARN;
        if (level.equals(Level.ERROR)) return LogEntry.ERROR;
        if (level.equals(Level.FATAL)) return LogEntry.FATAL;
        if (level.equals(Level.OFF)) return LogEntry.OFF;
        //default
        return LogEntry.DEBUG;
    }

    public void close()
    {
        if (initedStaxLogging) {
            StaxLogging.stop();
        }
    }

    /**
     * Events are sent as their rendered message, so Log4J is told no layout is needed.
     */
    public boolean requiresLayout()
    {
        return false;
    }

}

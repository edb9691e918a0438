/*
 * Lets code attach the appender without Log4J configuration: init builds a Log4JAppender with no
 * settings, activates it and adds it to the root logger; destroy removes it.
 */
package net.renrivel.log;

import org.apache.log4j.Logger;

public class Log4JDriver implements ILogDriver {

    private Log4JAppender appender;

    public void init( ILogQueue taskQueue )
    {
        appender = new Log4JAppender();
        appender.activateOptions();
        Logger.getRootLogger().addAppender(appender);
    }

    public void destroy()
    {
        Logger.getRootLogger().removeAppender(appender);
    }

}

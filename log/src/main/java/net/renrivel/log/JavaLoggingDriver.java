/*
 * Bridges java.util.logging into the shared queue by adding a LoggingHandler to the root logger on
 * init and taking it off again on destroy.
 */
package net.renrivel.log;

import java.util.logging.Logger;

public class JavaLoggingDriver implements ILogDriver {

    private LoggingHandler handler;

    public void init( ILogQueue taskQueue )
    {
        Logger logger = Logger.getLogger("");
        handler = new LoggingHandler();
        logger.addHandler(handler);
    }

    public void destroy()
    {
        if (handler != null) {
            Logger.getLogger("").removeHandler(handler);
        }
        // Clearing the field makes a second destroy do nothing.
        handler = null;
    }
}

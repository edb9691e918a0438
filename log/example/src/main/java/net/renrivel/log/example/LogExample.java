/*
 * Produces records through log4j and java.util.logging, then builds a LogClient from the stax
 * appender settings in log4j.properties. It prints each entry the service returns for this JVM's
 * RuntimeMXBean name, one JSON object per line. The final LogManager.shutdown closes the log4j
 * appenders.
 */
package net.renrivel.log.example;

import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.util.Properties;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.MDC;
import org.json.JSONArray;

import net.renrivel.log.LogClient;
import net.renrivel.log.LogQuery;

/**
 * Logs through log4j (configured by log4j.properties) and java.util.logging, then reads the
 * records of this process back from the log service.
 */
public class LogExample
{
    public static void main(String[] args) throws Exception
    {
        Logger logger = Logger.getLogger(LogExample.class);
        // The MDC value is set only around the first call, so the error record below is written
        // without it.
        MDC.put("user", "alice");
        logger.info("user logged in");
        MDC.remove("user");
        logger.error("request failed", new IllegalStateException("example failure"));
        java.util.logging.Logger.getLogger("example.jul").warning("a warning through java.util.logging");

        //The worker posts the queued records about once a second
        Thread.sleep(3000);

        Properties props = new Properties();
        // If log4j.properties is not on the class path the stream is null and load throws a
        // NullPointerException.
        try (InputStream in = LogExample.class.getResourceAsStream("/log4j.properties")) {
            props.load(in);
        }
        String process = ManagementFactory.getRuntimeMXBean().getName();
        LogClient client = new LogClient(props.getProperty("log4j.appender.stax.baseUrl"),
                props.getProperty("log4j.appender.stax.license"),
                props.getProperty("log4j.appender.stax.sourceName"), null, process);
        LogQuery query = new LogQuery();
        query.setProcess(process);
        JSONArray entries = client.getLogEntries(query);
        for (int i = 0; i < entries.length(); i++) {
            System.out.println(entries.getJSONObject(i));
        }
        LogManager.shutdown();
    }
}

/*
 * Starts one LogServer on a free loopback port for the whole class and checks the library end to
 * end. Records enter through java.util.logging, a log4j appender or a loaded driver, go through
 * the LogQueue and a LogWorker, and are read back with LogClient queries. Each test uses its own
 * source name, which the server keys entries by, so tests don't see each other's records.
 */
package net.renrivel.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Properties;
import java.util.logging.Level;

import org.apache.log4j.LogManager;
import org.apache.log4j.MDC;
import org.apache.log4j.PropertyConfigurator;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import net.renrivel.logserver.LogServer;

/** Runs the library against the log service stand-in in stubs/logserver. */
public class StaxLoggingTest
{
    private static HttpServer server;
    private static String baseUrl;

    @BeforeClass
    public static void startLogService() throws Exception
    {
        // Port 0 lets the system choose a free port, and baseUrl is built from the port actually
        // bound.
        server = LogServer.start(0);
        baseUrl = "http://localhost:" + server.getAddress().getPort() + "/";
    }

    @AfterClass
    public static void stopLogService()
    {
        server.stop(0);
    }

    @After
    public void stopLogging()
    {
        // Stopping first means no hook can add a record after the shared queue has been consumed,
        // so nothing leaks into the next test.
        StaxLogging.stop();
        LogQueue.instance().consume();
    }

    @Test
    public void julRecordIsPostedAndFoundByFilter() throws Exception
    {
        StaxLogging.init(baseUrl, "test-license", "jul");
        java.util.logging.Logger logger = java.util.logging.Logger.getLogger("test.jul");
        // INFO is under the WARN filter, so with the exact count of 2 checked below, this record
        // showing up would fail the test.
        logger.info("not a warning");
        logger.log(Level.WARNING, "disk full", new IllegalStateException("no space"));
        logger.log(Level.SEVERE, "disk {0} gone", "sdb");

        LogQuery query = new LogQuery();
        query.setCategory("test.jul");
        query.setLevel(LogEntry.WARN);
        JSONArray found = await(client("jul"), query, 2);
        assertEquals(2, found.length());
        JSONObject entry = found.getJSONObject(0);
        assertEquals("disk full", entry.getString("message"));
        // A java.util.logging WARNING is expected to arrive as level 30000, the same number a
        // log4j warn gets in the driver test.
        assertEquals(30000, entry.getInt("level"));
        assertTrue(entry.getString("exception").contains("IllegalStateException: no space"));
        assertEquals("disk sdb gone", found.getJSONObject(1).getString("message"));

        try {
            // The extra path segment leads to a URL the service answers with 404, which
            // getLogEntries is expected to raise with exactly this message.
            new LogClient(baseUrl + "missing/", "test-license", "jul", null, null).getLogEntries(query);
            fail();
        }
        catch (Exception e) {
            assertEquals("Unexpected error code: 404", e.getMessage());
        }
    }

    @Test
    public void log4jAppenderFromPropertiesPostsEventWithMdc() throws Exception
    {
        Properties props = new Properties();
        props.setProperty("log4j.logger.test.log4j", "INFO, stax");
        props.setProperty("log4j.appender.stax", Log4JAppender.class.getName());
        props.setProperty("log4j.appender.stax.license", "test-license");
        props.setProperty("log4j.appender.stax.sourceName", "log4j");
        props.setProperty("log4j.appender.stax.baseUrl", baseUrl);
        props.setProperty("log4j.appender.stax.mdcEnabled", "true");
        PropertyConfigurator.configure(props);
        // Configuring the appender alone is expected to initialize StaxLogging, without an init
        // call.
        assertTrue(StaxLogging.isInitialized());

        MDC.put("user", "alice");
        org.apache.log4j.Logger.getLogger("test.log4j").error("payment failed");
        // The user value is removed before the record can be posted, so the check below only
        // passes if the MDC is copied when the event is logged.
        MDC.remove("user");
        LogQuery query = new LogQuery();
        query.setCategory("test.log4j");
        JSONObject entry = await(client("log4j"), query, 1).getJSONObject(0);
        assertEquals(40000, entry.getInt("level"));
        assertEquals("alice", entry.getString("user"));

        //Closing the appender stops the logging that it started
        LogManager.shutdown();
        assertFalse(StaxLogging.isInitialized());
    }

    @Test
    public void loadedLog4jDriverFeedsTheQueue() throws Exception
    {
        StaxLogging.init(baseUrl, "test-license", "driver");
        StaxLogging.loadLogDriver("net.renrivel.log.Log4JDriver", getClass().getClassLoader());
        // An unknown driver class must not throw, nor stop the Log4J driver loaded just before
        // from feeding the queue.
        StaxLogging.loadLogDriver("net.renrivel.log.NoSuchDriver", getClass().getClassLoader());
        org.apache.log4j.Logger.getLogger("test.driver").warn("through the driver");

        LogQuery query = new LogQuery();
        query.setCategory("test.driver");
        assertEquals(30000, await(client("driver"), query, 1).getJSONObject(0).getInt("level"));
    }

    @Test
    public void stopRemovesHooksAndInitRunsAgain() throws Exception
    {
        StaxLogging.init(baseUrl, "test-license", "stop");
        StaxLogging.stop();
        assertFalse(StaxLogging.isInitialized());
        LogQueue.instance().consume();
        java.util.logging.Logger.getLogger("test.stop").warning("after stop");
        assertTrue(LogQueue.instance().isEmpty());

        StaxLogging.init(baseUrl, "test-license", "stop");
        java.util.logging.Logger.getLogger("test.stop").warning("started again");
        LogQuery query = new LogQuery();
        query.setCategory("test.stop");
        assertEquals("started again", await(client("stop"), query, 1).getJSONObject(0).getString("message"));
    }

    @Test
    public void workerKeepsBoundedBacklogUntilServiceAnswers() throws Exception
    {
        // The one-element array lets the lambda below always use the current client, so the test
        // can swap the failing client for a working one.
        LogClient[] target = { new LogClient(baseUrl + "missing/", "test-license", "backlog", "host", "process") };
        LogQueue queue = new LogQueue();
        LogWorker worker = new LogWorker(entries -> target[0].sendEntries(entries), queue);
        for (int i = 0; i < 1500; i++) {
            queue.add(new LogEntry("entry " + i, LogEntry.INFO, "test.backlog", System.currentTimeMillis(), "main", null, null));
        }
        worker.processEntries();
        // 1500 entries sent to a path that answers 404 leave a backlog of 1000; the oldest 500 are
        // dropped, which is why the first entry sent later is "entry 500".
        assertEquals(1000, worker.getBackLogSize());

        target[0] = new LogClient(baseUrl, "test-license", "backlog", "host", "process");
        worker.processEntries();
        assertEquals(0, worker.getBackLogSize());
        JSONArray sent = client("backlog").getLogEntries(new LogQuery());
        assertEquals(1000, sent.length());
        assertEquals("entry 500", sent.getJSONObject(0).getString("message"));
    }

    private static LogClient client(String source)
    {
        return new LogClient(baseUrl, "test-license", source, null, null);
    }

    private static JSONArray await(LogClient client, LogQuery query, int count) throws Exception
    {
        // Up to 100 tries 100 ms apart, about ten seconds; returning on at least count entries
        // leaves exact counts to the callers.
        for (int i = 0; i < 100; i++) {
            JSONArray found = client.getLogEntries(query);
            if (found.length() >= count) return found;
            Thread.sleep(100);
        }
        throw new AssertionError("entries did not arrive");
    }
}

/*
 * Global static entry point that starts and stops log shipping. init records the first settings it
 * gets, starts a daemon thread running a LogWorker that drains the shared LogQueue through a
 * LogClient, and loads the JUL driver; later init calls only warn about settings that differ.
 * Drivers added through loadLogDriver are tracked so that stop can destroy them. stop also ends
 * the worker and clears the settings, so init can run again.
 */
package net.renrivel.log;

import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Random;
import java.util.logging.Logger;

public class StaxLogging
{
    public static final String DEFAULT_BASE_URL = "https://log.renrivel.net/";
    
    private static boolean inited = false;
    private static String license;
    private static String sourceName;
    private static String baseURL;
    private static LogWorker worker;
    private static List<ILogDriver> drivers = new ArrayList<ILogDriver>();
    private static Logger logger = Logger.getLogger(StaxLogging.class.getName());

    public static void init( String baseURL, String license, String sourceName )
    {
        // Replaced before the comparison below, so a later call with null matches a first call
        // that also used the default.
        if(baseURL == null) baseURL = DEFAULT_BASE_URL;
        // A missing license or sourceName only prints a warning; init carries on with the null
        // value.
        if (license == null) {
            System.err.println("Missing stax logging license");
        }
        if (sourceName == null) {
            System.err.println("Missing stax logging sourceName");
        }
        if (!inited) {
            StaxLogging.baseURL = baseURL;
            StaxLogging.license = license;
            StaxLogging.sourceName = sourceName;
            inited = true;
            startLogClient(baseURL, license, sourceName);
            //JUL logging is enabled by default
            initJavaLogging();
            System.out.println(String.format("Stax logging initialized [source=%s]", sourceName));
        }
        else {
            // Objects.equals treats two nulls as equal, so repeating a null value prints no
            // warning.
            if (!Objects.equals(StaxLogging.baseURL, baseURL)) {
                System.err.println("Stax logging has already been initialized, additional baseURL ignored: "+baseURL);
            }
            if (!Objects.equals(StaxLogging.license, license)) {
                // The license value itself is left out of the message.
                System.err.println("Stax logging has already been initialized, additional license ignored");
            }
            if (!Objects.equals(StaxLogging.sourceName, sourceName)) {
                System.err.println("Stax logging has already been initialized, additional sourceName ignored: "+sourceName);
            }
        }
    }

    private static void initJavaLogging()
    {
        // Loading by name means a driver that cannot be loaded is logged, not thrown.
        loadLogDriver("net.renrivel.log.JavaLoggingDriver", StaxLogging.class.getClassLoader());
    }
    
    public static void stop()
    {
        // Drivers are detached first, so adapters stop feeding the queue before the worker is told
        // to end.
        stopDrivers();
        if (worker != null) {
            // Wakes the worker from its wait; its thread ends once the current cycle finishes.
            worker.stop();
        }
        worker = null;
        inited = false;
        license = null;
        sourceName = null;
        baseURL = null;
        System.out.println("Stax logging stopped");
    }
    
    private static void stopDrivers()
    {
        // The list is copied and cleared under the lock, then each driver is destroyed outside it;
        // the per-driver catch keeps one failing destroy from skipping the rest.
        ILogDriver[] driverArray = null;
        synchronized (drivers) {
            driverArray = drivers.toArray(new ILogDriver[]{});
            drivers.clear();
        }
        for (ILogDriver driver : driverArray) {
            try {
                driver.destroy();
            } catch (Exception ex) {
                //Ignore
            }
        }
    }

    public static boolean isInitialized()
    {
        return inited;
    }

    private static void startLogClient(String baseURL, String license, String sourceName)
    {
        // The process field is the runtime MXBean name, which on common JVMs has the form
        // pid@hostname.
        ILogClient client = new LogClient(baseURL, license, sourceName, getHostName(), ManagementFactory.getRuntimeMXBean().getName());
        worker = new LogWorker(client, LogQueue.instance());
        Thread th = new Thread(worker, "StaxLogWorker");
        // As a daemon the worker does not keep the JVM alive, so entries still queued at exit may
        // go unsent.
        th.setDaemon(true);
        th.start();
    }

    private static String getHostName()
    {
        try {
            return InetAddress.getLocalHost().getHostName();
        }
        catch (Exception ex) {
            // Falls back to a random suffix, e.g. "unknownhost-123", so the host field is still
            // filled in.
            return "unknownhost-"+(new Random()).nextInt();
        }
    }
    
    /**
     * Both overloads lock drivers; Java locks are reentrant, so this one can call the Class
     * overload while holding it.
     */
    public static void loadLogDriver(String className, ClassLoader cl)
    {
        synchronized (drivers) {
            try {
                Class cls = cl.loadClass(className);
                loadLogDriver(cls);
            }
            catch (Exception ex) {
                //Ignore
                logger.info("Logger driver is not loaded: "+className);
            }
        }
    }

    /**
     * The class needs a public no-arg constructor and must implement ILogDriver; any Exception, a
     * failed cast included, is logged at INFO and the driver is not registered. A driver joins the
     * list only after its init succeeds.
     */
    public static void loadLogDriver(Class cls)
    {
        synchronized (drivers) {
            try {
                ILogDriver driver = (ILogDriver)cls.newInstance();
                driver.init(LogQueue.instance());
                logger.info("Logger driver loaded: "+cls.getName());
                drivers.add(driver);
            }
            catch (Exception ex) {
                logger.info("Logger driver is not loaded: "+cls.getName());
            }
        }
    }
}

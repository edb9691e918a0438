package net.renrivel.log;

import java.text.DateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.Queue;

public class LogWorker implements Runnable
{
    private static final int MAX_BACKLOG = 1000;
    private ILogClient client;
    private LinkedList<Queue<LogEntry>> backlog = new LinkedList<Queue<LogEntry>>();
    private LogQueue logQueue;
    private int backlogSize;
    private volatile boolean running = true;
    private Object sleepLock = new Object();

    public LogWorker( ILogClient client, LogQueue queue )
    {
        this.client = client;
        this.logQueue = queue;
    }

    public void run()
    {
        while (running) {
            processEntries();
        }
        System.out.println("LogWorker stopped");
    }

    public void stop()
    {
        running = false;
        synchronized (sleepLock) {
            sleepLock.notifyAll();
        }
    }

    /**
     * Synchronized to make sure that only one thread is processing the log entries
     */
    synchronized void processEntries()
    {
        try {
            if (consumeBacklog()) {
                consumeLogEntries();
                //If there are no more entries then wait a second
                if (logQueue.isEmpty()) {
                    sleep(1000);
                }
            }
            else {
                //Put the entries in the back log ready for consumption
                addToBackLog(logQueue.consume());
                //If we're not able to process the backlog then slow down
                sleep(1000);
            }
        }
        catch (Exception e) {
            //Backoff
            sleep(10*1000);
        }
    }

    public int getBackLogSize()
    {
        return backlogSize;
    }

    /**
     * @return True if the backlog was consumed, false if more srv backoff required
     */
    private boolean consumeBacklog()
    {
        //Consume the queue backlog
        while (!backlog.isEmpty()) {
            Queue<LogEntry> queue = backlog.getFirst();
            try {
                int size = queue.size();
                client.sendEntries(queue.toArray(new LogEntry[] {}));
                backlog.removeFirst();
                backlogSize = backlogSize - size;
            }
            catch (Exception e) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return True if the entries were consumed, false if in backlog
     */
    private boolean consumeLogEntries()
    {
        Queue<LogEntry> queue = logQueue.consume();
        if (!queue.isEmpty()) {
            try {
                client.sendEntries(queue.toArray(new LogEntry[]{}));
                return true;
            }
            catch (Exception e) {
                //Keep the entries
                System.out.println(String.format("Adding %s to log backlog", queue.size()));
                addToBackLog(queue);
                return false;
            }
        }
        return true;
    }

    private void addToBackLog( Queue<LogEntry> queue )
    {
        backlogSize += queue.size();
        backlog.add(queue);
        purgeBacklog();
    }

    private void purgeBacklog()
    {
        //If the backlog grows too big, throw the oldest away
        while (backlogSize > MAX_BACKLOG) {
            Queue<LogEntry> queue = backlog.peek();
            while ((backlogSize > MAX_BACKLOG) && !queue.isEmpty()) {
                LogEntry entry = queue.remove();
                backlogSize--;
                String dateStr = DateFormat.getDateTimeInstance().format(new Date(entry.date));
                System.out.println(String.format("%s [%s] %s %s %s", dateStr, entry.thread, entry.level, entry.category, entry.message));
            }
            if (queue.isEmpty()) {
                backlog.remove();
            }
        }
    }

    private void sleep(long time)
    {
        synchronized (sleepLock) {
            try {
                sleepLock.wait(time);
            }
            catch (InterruptedException e) {
                //Ignore
            }
        }
    }
}

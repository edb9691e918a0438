/*
 * Process-wide buffer between the logging adapters and the sender. Producers add entries, and the
 * worker calls consume, which swaps in a fresh queue and returns the old one whole; because add
 * and consume share one lock, each entry lands in just one consumed batch.
 */
package net.renrivel.log;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class LogQueue implements ILogQueue
{
    private Queue<LogEntry> queue = new ConcurrentLinkedQueue<LogEntry>();
    private static LogQueue instance;

    public synchronized void add( LogEntry entry )
    {
        queue.add(entry);
    }
    
    public synchronized Queue<LogEntry> consume()
    {
        Queue<LogEntry> q = queue;
        queue = new ConcurrentLinkedQueue<LogEntry>();
        return q;
    }
    
    public boolean isEmpty()
    {
        return queue.isEmpty();
    }
    
    /**
     * Created lazily on first use and shared by every adapter and the worker.
     */
    public static synchronized LogQueue instance()
    {
        if (instance == null) {
            instance = new LogQueue();
        }
        return instance;
    }
}

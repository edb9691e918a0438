/*
 * Sink that the framework adapters hand each captured log entry to.
 */
package net.renrivel.log;

public interface ILogQueue {

    public void add( LogEntry entry );

}

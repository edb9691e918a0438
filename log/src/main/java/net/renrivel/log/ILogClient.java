/*
 * Contract for pushing one or more log entries to a destination, throwing when delivery fails.
 */
package net.renrivel.log;

public interface ILogClient {

    void sendEntries( LogEntry... entries ) throws Exception;

}

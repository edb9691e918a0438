/*
 * Lifecycle contract for adapters that hook a logging framework into the entry queue: init
 * attaches, destroy detaches.
 */
package net.renrivel.log;

public interface  ILogDriver {

    void init( ILogQueue taskQueue );
    
    void destroy();

}

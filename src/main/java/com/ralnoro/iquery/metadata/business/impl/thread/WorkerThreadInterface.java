package com.ralnoro.iquery.metadata.business.impl.thread;

/**
 * A pooled worker thread: runs one piece of work at a time, and lets its caller wait for it.
 */
public interface WorkerThreadInterface {

    void executeAsynchronously(Runnable work);

    void waitForWorkToComplete(Runnable previousWorkAssignment);

    /**
     * Like the form above, but waits at most timeoutMSec milliseconds.
     */
    void waitForWorkToComplete(Runnable previousWorkAssignment, long timeoutMSec);
}

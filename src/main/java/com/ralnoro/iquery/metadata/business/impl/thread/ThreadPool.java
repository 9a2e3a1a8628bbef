package com.ralnoro.iquery.metadata.business.impl.thread;

import java.util.LinkedList;

/**
 * A pool of daemon worker threads: a caller takes an idle worker (a new one when none is idle)
 * and gives it work; the worker comes back to the pool when the work is done.
 */
public final class ThreadPool {

    private final String _name;
    private final LinkedList _idle = new LinkedList();
    private int _created;

    public ThreadPool(String name) {
        _name = name;
    }

    /** An idle worker, taken out of the pool until its work is done. */
    public synchronized WorkerThreadInterface getWorker() {
        if (!_idle.isEmpty()) {
            return (WorkerThreadInterface)_idle.removeFirst();
        }
        // No idle worker, so a new one is made, named from the pool name and a running count (the
        // third made in pool "p" is "p-3"). The count never goes down.
        return new WorkerThread(this, _name + "-" + (++_created));
    }

    /** Runs the work on a pooled thread; returns the worker, to wait on. */
    public WorkerThreadInterface execute(Runnable work) {
        // The worker is out of the idle list once taken, so no other caller can get it before this
        // work starts.
        WorkerThreadInterface worker = getWorker();
        worker.executeAsynchronously(work);
        return worker;
    }

    synchronized void readyForNewAssignment(WorkerThread worker) {
        // This keeps a worker from being queued twice, which would hand it to two callers at once.
        if (!_idle.contains(worker)) {
            _idle.addLast(worker);
        }
    }

    /** A worker whose thread ended leaves the pool. */
    synchronized void workerPhonesInSick(WorkerThread worker) {
        _idle.remove(worker);
    }

    /** Lets the idle workers end. */
    public synchronized void shutdown() {
        // Only idle workers are reached; workers handed out at this time are not in the list.
        while (!_idle.isEmpty()) {
            ((WorkerThread)_idle.removeFirst()).terminateWhenCurrentWorkCompletes();
        }
    }
}

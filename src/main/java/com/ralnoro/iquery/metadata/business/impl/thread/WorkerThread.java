/*
 * Runs one piece of work at a time on a daemon thread that belongs to a ThreadPool. A caller
 * assigns work with executeAsynchronously; run wakes in waitForNewWork, executes the work in
 * doCurrentWorkNow, logs any Throwable, clears the slot and reports back through
 * readyForNewAssignment. _currentWork and _dying are shared through _lock, and its notifyAll also
 * releases callers blocked in waitForWorkToComplete. terminateWhenCurrentWorkCompletes ends the
 * loop once no work is pending, while an interrupt ends it early and makes the thread report
 * itself through workerPhonesInSick.
 */
package com.ralnoro.iquery.metadata.business.impl.thread;

import com.ralnoro.iquery.util.Logger;

final class WorkerThread extends Thread implements WorkerThreadInterface {

    /**
     * Guards _currentWork and _dying; every wait and notifyAll here uses this monitor, so an
     * assignment, a completion or a termination wakes waiters in any of the wait methods.
     */
    private Object _lock = new Object();
    private Runnable _currentWork;
    private boolean _dying;
    private ThreadPool _myPool;

    /**
     * Replaces _currentWork without checking for earlier work, then wakes the loop blocked in
     * waitForNewWork.
     */
    public void executeAsynchronously(Runnable work) {
        synchronized (_lock) {
            _currentWork = work;
            _lock.notifyAll();
        }
    }

    public void waitForWorkToComplete(Runnable previousWorkAssignment) {
        if (previousWorkAssignment == null) {
            return;
        }
        try {
            synchronized (_lock) {
                // The comparison is by identity, so the wait ends once doCurrentWorkNow clears the
                // slot or a different assignment replaces it; an interrupt also ends it silently.
                while (_currentWork == previousWorkAssignment) {
                    _lock.wait();
                }
            }
        } catch (InterruptedException ignore) {
        }
    }

    public void waitForWorkToComplete(Runnable previousWorkAssignment, long timeoutMSec) {
        if (previousWorkAssignment == null) {
            return;
        }
        try {
            synchronized (_lock) {
                long now = now();
                long expire = now + timeoutMSec;
                while (_currentWork == previousWorkAssignment && now < expire) {
                    // With timeoutMSec 500 the first wait is 500 ms; after an early wake at 320 ms
                    // it waits the remaining 180. The floor of 1 keeps wait from receiving 0,
                    // which would block without limit.
                    long waitTime = Math.max(1, expire - now);
                    _lock.wait(waitTime);
                    now = now();
                }
            }
        } catch (InterruptedException ignore) {
        }
    }
    
    private static long now() {
        return System.currentTimeMillis();
    }

    private void waitForNewWork() {
        try {
            synchronized (_lock) {
                // Returns when work arrives or termination is requested; an interrupt returns with
                // neither, which run treats as a sick worker.
                while (_currentWork == null && !_dying) {
                    _lock.wait();
                }
            }
        } catch (InterruptedException ignore) {
        }
    }

    private void doCurrentWorkNow() {
        // we may have been awakened and still have no work to do.
        if (_currentWork != null) {
            try {
                _currentWork.run();
            } catch (Throwable t) {
                StringBuffer msg = new StringBuffer(200);
                msg.append("**\n** client of THREAD POOL threw unexpected exception\n** (work item.toString(): ");
                try {
                    msg.append(_currentWork.getClass())
                       .append(" - ")
                       .append(_currentWork).append(")");
                } catch (RuntimeException e) {
                    msg.append("--worker toString() threw exception too [").
                        append(e).append(']');
                }
                Logger.error(msg.toString(), this);
                Logger.debug(msg.toString(), this, t);
            }
            // The slot is cleared and waiters are woken before the pool hears this thread is free,
            // so a new assignment made after readyForNewAssignment cannot be wiped out by this
            // null.
            synchronized (_lock) {
                // Mark the work done and wake any waiters:
                _currentWork = null;
                _lock.notifyAll();
            }
            _myPool.readyForNewAssignment(this);
        }
    }

    public void run() {
        while (true) {    
            waitForNewWork();
            // Null here means waitForNewWork ended through _dying or an interrupt; pending work
            // still runs even when _dying is set, so termination takes effect only after it.
            if (_currentWork != null) {
                doCurrentWorkNow();    
            } else {
                // All done!
                break;
            }        
        }
        if (!_dying) {
            // we got an InterruptedException for some reason other than
            // termination; tell the pool to forget this thread.
            _myPool.workerPhonesInSick(this);
        }
    }
    
    public WorkerThread(ThreadPool myPool, String name) {
        super(name);
        // Daemon status keeps an idle worker from holding the JVM open; _myPool is assigned before
        // start so run can report back to it.
        setDaemon(true);
        _myPool = myPool;
        this.start();
    }

    void terminateWhenCurrentWorkCompletes() {
        synchronized (_lock) {
            _dying = true;
            _lock.notifyAll();
        }
    }
     
}

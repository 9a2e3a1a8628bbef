package com.ralnoro.collection;

import java.util.ArrayList;
import java.util.List;

/**
 * The listeners of a contents changed source, each kept once.
 */
public class ContentsChangedListenerList {

    private final List listeners = new ArrayList();

    public synchronized void add(ContentsChangedListener listener) {
        // Nulls are dropped, and a listener equal to one already kept is added only once.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public synchronized void remove(ContentsChangedListener listener) {
        listeners.remove(listener);
    }

    public synchronized int count() {
        return listeners.size();
    }

    /** Returns a copy of the listeners, so that they may change while it is gone through. */
    public synchronized ContentsChangedListener[] getListeners() {
        // Notify from this copy outside the lock, so a listener may add or remove listeners while
        // it is being told.
        return (ContentsChangedListener[]) listeners.toArray(new ContentsChangedListener[listeners.size()]);
    }
}

package com.ralnoro.iquery.metadata.impl;

import com.ralnoro.iquery.util.Logger;
import com.ralnoro.services.session.SessionContextInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * A cache of values per session and key. A value may come with a listener that is told when
 * the session ends (sessionEnded); the values of a session are then dropped. Sessions that
 * are no longer referenced drop out of the cache with their values.
 */
public class SessionContextDependentCache {

    /** Told when the session that a cached value depends on ends. */
    public interface SessionContextEndListener {
        void sessionEnd(SessionContextInterface session);
    }

    /**
     * Every instance from getNewInstance stays reachable here. sessionEnded reaches only the
     * caches listed here, not ones built directly.
     */
    private static final List ALL_CACHES = new ArrayList();

    /** session -> (key -> Entry) */
    private final Map _bySession = new WeakHashMap();

    private static final class Entry {
        final Object value;
        /**
         * This is not final because removeSessionContextEndListener clears it while the value
         * stays cached.
         */
        SessionContextEndListener listener;

        Entry(Object value, SessionContextEndListener listener) {
            this.value = value;
            this.listener = listener;
        }
    }

    protected SessionContextDependentCache() {}

    public static SessionContextDependentCache getNewInstance() {
        SessionContextDependentCache out = new SessionContextDependentCache();
        synchronized (ALL_CACHES) {
            ALL_CACHES.add(out);
        }
        return out;
    }

    /** The value cached for the session under the key, or null. */
    public synchronized Object get(SessionContextInterface session, String key) {
        Map values = (Map)_bySession.get(session);
        Entry e = values == null ? null : (Entry)values.get(key);
        return e == null ? null : e.value;
    }

    public void put(SessionContextInterface session, String key, Object value) throws SessionContextDependentCacheException {
        put(session, key, value, null);
    }

    public synchronized void put(SessionContextInterface session, String key, Object value, SessionContextEndListener listener)
            throws SessionContextDependentCacheException {
        if (session == null || key == null) {
            throw new SessionContextDependentCacheException("A session and a key are needed to cache a value.");
        }
        Map values = (Map)_bySession.get(session);
        if (values == null) {
            values = new HashMap();
            _bySession.put(session, values);
        }
        // This replaces any earlier entry and its listener for the key. A null value is stored,
        // and get cannot tell it from a missing key.
        values.put(key, new Entry(value, listener));
    }

    /** Removes the value cached for the session under the key; returns it, or null. */
    public synchronized Object removeCachedValue(SessionContextInterface session, String key) {
        Map values = (Map)_bySession.get(session);
        Entry e = values == null ? null : (Entry)values.remove(key);
        return e == null ? null : e.value;
    }

    /**
     * Stops telling the listener about the session's end; with removeValues, the values that
     * were cached with that listener are removed too.
     */
    public synchronized void removeSessionContextEndListener(SessionContextInterface session, SessionContextEndListener listener, boolean removeValues) {
        Map values = (Map)_bySession.get(session);
        if (values != null) {
            for (Iterator it = values.values().iterator(); it.hasNext();) {
                Entry e = (Entry)it.next();
                // Listeners are matched by identity, not equals.
                if (e.listener == listener) {
                    e.listener = null;
                    if (removeValues) {
                        it.remove();
                    }
                }
            }
        }
    }

    /** Tells the listeners of the session's values that it ended, then drops the values. */
    private void endSession(SessionContextInterface session) {
        // Listeners are gathered under the lock but called outside it. Values put during the
        // callbacks are still dropped below.
        List listeners = new ArrayList();
        synchronized (this) {
            Map values = (Map)_bySession.get(session);
            if (values != null) {
                for (Iterator it = values.values().iterator(); it.hasNext();) {
                    Entry e = (Entry)it.next();
                    // Each listener is told only once per session, however many values it
                    // registered.
                    if (e.listener != null && !listeners.contains(e.listener)) {
                        listeners.add(e.listener);
                    }
                }
            }
        }
        for (int i = 0; i < listeners.size(); i++) {
            try {
                ((SessionContextEndListener)listeners.get(i)).sessionEnd(session);
            }
            catch (RuntimeException e) {
                Logger.debug("Session end listener failed", this, e);
            }
        }
        synchronized (this) {
            _bySession.remove(session);
        }
    }

    /** To be called by the session's owner when a session ends: every cache lets it go. */
    public static void sessionEnded(SessionContextInterface session) {
        List caches;
        synchronized (ALL_CACHES) {
            // The copy frees the lock before the loop, and caches created after this point are not
            // visited.
            caches = new ArrayList(ALL_CACHES);
        }
        for (int i = 0; i < caches.size(); i++) {
            ((SessionContextDependentCache)caches.get(i)).endSession(session);
        }
    }
}

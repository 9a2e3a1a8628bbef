package com.ralnoro.iquery.metadata.business;

import com.ralnoro.iquery.util.Logger;
import com.ralnoro.services.session.SessionContextInterface;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The registry of queries that can be cancelled while they run. Whoever starts work for a query
 * (connecting to a server, submitting code) registers a listener for the query, and removes it
 * when the work is done; cancelQuery() tells the listeners of a query to stop its work.
 * Listeners may be tied to a connection, and are dropped when the connection is closed, or when
 * the session they belong to ends.
 */
public final class CancelQuerySupport {

    /** The return code of an execution that stopped because its query was cancelled. */
    public static final int RC_CANCELLEDQUERY = 9;

    /** A query that can be cancelled. */
    public interface CancellableQuery {
        /**
         * When this is false, cancelQuery returns false without touching the registry, so the
         * query's listeners stay registered.
         */
        boolean isCancelEnabled();
        void setCancelEnabled(boolean enable);
    }

    /** Told when the query that it is registered for is cancelled. */
    public interface CancelQueryListener {
        /**
         * Called after the registry lock is released, so it may call back into this class. A
         * RuntimeException it throws is logged, and the remaining listeners are still told.
         */
        void cancelQueryPerformed(CancelQueryEvent event);
        /** The session that the listener works in, or null. */
        SessionContextInterface getSession();
    }

    /** The cancelling of a query; its source is the query. */
    public static class CancelQueryEvent extends EventObject {
        private static final long serialVersionUID = 1L;

        public CancelQueryEvent(DataSelection query) {
            super(query);
        }

        public DataSelection getQuery() {
            return (DataSelection) getSource();
        }
    }

    /** One registered listener, and the connection it is tied to (or null). */
    private static final class Registration {
        final CancelQueryListener listener;
        /**
         * Compared by identity in unRegisterConnection; null means the registration is never
         * dropped by a closed connection.
         */
        final Object connection;

        Registration(CancelQueryListener listener, Object connection) {
            this.listener = listener;
            this.connection = connection;
        }
    }

    /** query -> list of Registration */
    private static final Map _registry = new IdentityHashMap();

    /**
     * Only static methods; never instantiated.
     */
    private CancelQuerySupport() {
    }

    /** Queries may be cancelled unless they say otherwise. */
    public static boolean isCancelQueryEnabledByDefault() {
        return true;
    }

    public static void registerQueryListener(DataSelection query, CancelQueryListener listener) {
        registerQueryListener(query, listener, null);
    }

    /**
     * Registers the listener for the query, tied to the connection that it cancels (may be
     * null).
     */
    public static void registerQueryListener(DataSelection query, CancelQueryListener listener, Object connection) {
        // A null query or listener is ignored. Registering the same listener twice adds a second
        // entry.
        if (query == null || listener == null) {
            return;
        }
        synchronized (_registry) {
            // The map is an IdentityHashMap, so two equal but distinct query objects keep separate
            // lists.
            List registrations = (List) _registry.get(query);
            if (registrations == null) {
                registrations = new ArrayList();
                _registry.put(query, registrations);
            }
            registrations.add(new Registration(listener, connection));
        }
    }

    public static void unRegisterQueryListener(DataSelection query, CancelQueryListener listener) {
        synchronized (_registry) {
            List registrations = (List) _registry.get(query);
            if (registrations == null) {
                return;
            }
            // Removes every entry of this listener, matched by identity, whatever connection it
            // was tied to.
            for (Iterator it = registrations.iterator(); it.hasNext();) {
                if (((Registration) it.next()).listener == listener) {
                    it.remove();
                }
            }
            // Empty lists are dropped so that cancelQuery finds null and returns false. With an
            // empty list it would return true after telling no one.
            if (registrations.isEmpty()) {
                _registry.remove(query);
            }
        }
    }

    /** Drops every listener of the query. */
    public static void unRegisterQuery(DataSelection query) {
        synchronized (_registry) {
            _registry.remove(query);
        }
    }

    /** Drops every listener tied to the connection, which has been closed. */
    public static void unRegisterConnection(Object connection) {
        // A null connection would match every registration made without a connection, so it is
        // refused.
        if (connection == null) {
            return;
        }
        synchronized (_registry) {
            // Removing through the iterators keeps both loops valid; queries.remove() drops the
            // map entry itself.
            for (Iterator queries = _registry.values().iterator(); queries.hasNext();) {
                List registrations = (List) queries.next();
                for (Iterator it = registrations.iterator(); it.hasNext();) {
                    if (((Registration) it.next()).connection == connection) {
                        it.remove();
                    }
                }
                if (registrations.isEmpty()) {
                    queries.remove();
                }
            }
        }
    }

    /** Drops every listener that works in the session, which has ended. */
    public static void unRegisterSession(SessionContextInterface session) {
        // A null session would match every listener whose getSession returns null, so it is
        // refused.
        if (session == null) {
            return;
        }
        synchronized (_registry) {
            for (Iterator queries = _registry.values().iterator(); queries.hasNext();) {
                List registrations = (List) queries.next();
                for (Iterator it = registrations.iterator(); it.hasNext();) {
                    // getSession runs while the registry lock is held, so it must not wait on a
                    // thread that uses this registry.
                    if (((Registration) it.next()).listener.getSession() == session) {
                        it.remove();
                    }
                }
                if (registrations.isEmpty()) {
                    queries.remove();
                }
            }
        }
    }

    /**
     * Cancels the work running for the query: each of its listeners is told, once. Nothing is
     * done for a query whose cancelling is disabled.
     * @return true when listeners were told
     */
    public static boolean cancelQuery(DataSelection query) {
        // Checked before the registry is touched, so a disabled query keeps its listeners.
        if (query instanceof CancellableQuery && !((CancellableQuery) query).isCancelEnabled()) {
            return false;
        }
        List registrations;
        synchronized (_registry) {
            // Taking the list out under the lock makes each cancel one-shot. A concurrent second
            // call finds null, and a listener that unregisters itself finds nothing.
            registrations = (List) _registry.remove(query);
        }
        if (registrations == null) {
            return false;
        }
        CancelQueryEvent event = new CancelQueryEvent(query);
        for (Iterator it = registrations.iterator(); it.hasNext();) {
            CancelQueryListener listener = ((Registration) it.next()).listener;
            try {
                listener.cancelQueryPerformed(event);
            } catch (RuntimeException e) {
                Logger.error("Cancel listener failed: " + listener, CancelQuerySupport.class, e);
            }
        }
        return true;
    }
}

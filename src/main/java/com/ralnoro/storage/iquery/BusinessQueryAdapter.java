package com.ralnoro.storage.iquery;

import com.ralnoro.beans.Util;
import com.ralnoro.iquery.dataretrieval.DataRetrievalException;
import com.ralnoro.iquery.dataretrieval.QueryConnector;
import com.ralnoro.iquery.dataretrieval.QueryConnectorInterface;
import com.ralnoro.iquery.dataretrieval.RetrievalPolicy;
import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.iquery.execution2.ResultSetInterface;
import com.ralnoro.iquery.intelligentquery.BusinessQueryProviderInterface;
import com.ralnoro.iquery.intelligentquery.IntelligentQueryException;
import com.ralnoro.iquery.intelligentquery.QueryConnectionInterface;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.BusinessQueryProperty;
import com.ralnoro.storage.jdbc.JDBCAdapter;

import java.beans.PropertyChangeListener;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import javax.swing.event.SwingPropertyChangeSupport;

/**
 * Base of the adapters that show the results of a business query through a Swing model. The
 * adapter holds the query, the query connection and the retrieval policy; the query runs when
 * the model is first read, and its JDBC result goes to the delegate adapter that the subclass
 * creates. Refreshing the query or setting another one runs it again and fires the model's
 * events.
 */
public abstract class BusinessQueryAdapter implements BusinessQueryProviderInterface {

    /** The support of the bound properties. */
    protected SwingPropertyChangeSupport spcs = new SwingPropertyChangeSupport(this);

    /** True at design time, when no query runs. */
    protected boolean designTime = Util.isDesignTime();

    /** The query whose results the adapter shows. */
    protected BusinessQuery businessQueryModel;

    /** True once the query has run for the current model. */
    protected boolean initialized;

    /** True while the query is being refreshed, when setting the model fires no event of its own. */
    protected boolean isRefreshingBusinessQuery;

    /** The connection the query runs through. */
    protected QueryConnectionInterface connector;

    /** The retrieval policy of the connection, or null. */
    protected RetrievalPolicy retrievalPolicy;

    /** The result of the last run. */
    protected ResultSetInterface iqResultSet;

    /** True when the result set is read again on each refresh instead of being reused. */
    protected boolean resultSetRequeryUsed = true;

    protected BusinessQueryAdapter(BusinessQuery model) {
        this(model, (QueryConnectionInterface) null);
    }

    protected BusinessQueryAdapter(BusinessQuery model, QueryConnectionInterface queryConnection) {
        // With no connection given, a new QueryConnector is used.
        connector = queryConnection != null ? queryConnection : new QueryConnector();
        businessQueryModel = model;
    }

    protected BusinessQueryAdapter(BusinessQuery model, QueryConnectorInterface queryConnector,
            RetrievalPolicy retrievalPolicy) {
        this(model, queryConnector);
        this.retrievalPolicy = retrievalPolicy;
        // The policy is kept in any case, but it reaches the connector only when the connector is
        // a QueryConnectorInterface.
        if (retrievalPolicy != null && connector instanceof QueryConnectorInterface) {
            ((QueryConnectorInterface) connector).setRetrievalPolicy(retrievalPolicy);
        }
    }

    /**
     * Creates the adapter that reads the JDBC result of the query.
     */
    protected abstract JDBCAdapter createDelegateAdapter(ResultSet resultSet);

    /**
     * Tells the listeners of the model that its contents changed.
     */
    public abstract void fireModelEvent();

    /**
     * Fires an event to the listeners of the model.
     */
    public abstract void fireModelEvent(EventObject event);

    public BusinessQuery getModel() {
        return businessQueryModel;
    }

    /**
     * Sets the query: its results are read again when the model is next read. Listeners that
     * were shown the results of the old query are told, unless a refresh, which tells them
     * itself, is setting it.
     */
    public void setModel(BusinessQuery model) {
        BusinessQuery oldModel = businessQueryModel;
        if (oldModel != model) {
            // This is read before the reset below, so the model event fires only if the old
            // query's results had been shown.
            boolean shown = initialized;
            businessQueryModel = model;
            initialized = false;
            spcs.firePropertyChange("model", oldModel, model);
            // A refresh fires its own event once the new results are read, so firing here too
            // would send two.
            if (shown && !isRefreshingBusinessQuery) {
                fireModelEvent();
            }
        }
    }

    public BusinessQuery getBusinessQuery() {
        return businessQueryModel;
    }

    /**
     * Runs the query again (or the given one) and tells the listeners.
     */
    public void refreshBusinessQuery(BusinessQuery businessQuery) throws IntelligentQueryException {
        BusinessQueryAdapterUtil.cleanRelationalQuery(businessQuery);
        // Same query, already run, and requery off: the old result and delegate are kept, and the
        // listeners are still told. The query is cleaned even on this path.
        if (businessQuery == businessQueryModel && initialized && !resultSetRequeryUsed) {
            // The result already read is kept.
            fireModelEvent();
            return;
        }
        try {
            // The flag is cleared in finally, so a listener that throws cannot leave later
            // setModel calls silent.
            isRefreshingBusinessQuery = true;
            setModel(businessQuery);
        } finally {
            isRefreshingBusinessQuery = false;
        }
        // setModel resets this only when the query differs, so it is needed to make the same query
        // run again.
        initialized = false;
        try {
            init();
        } catch (IllegalStateException e) {
            // init wraps failures in IllegalStateException. The query failure is unwrapped to the
            // declared exception; ExecutionException causes stay wrapped.
            if (e.getCause() instanceof IntelligentQueryException) {
                throw (IntelligentQueryException) e.getCause();
            }
            throw e;
        }
        fireModelEvent();
    }

    public boolean isResultSetRequeryUsed() {
        return resultSetRequeryUsed;
    }

    /**
     * Sets whether the query runs again when the model is refreshed with the same query.
     */
    public void setResultSetRequeryUsed(boolean resultSetRequeryUsed) {
        boolean old = this.resultSetRequeryUsed;
        this.resultSetRequeryUsed = resultSetRequeryUsed;
        spcs.firePropertyChange("resultSetRequeryUsed", old, resultSetRequeryUsed);
    }

    /**
     * True when the server returns the values already formatted, that is unless the query
     * asks for unformatted data.
     */
    public boolean isFormattedDataReturned() {
        return businessQueryModel != null
                && !businessQueryModel.getQueryProperty(BusinessQueryProperty.RETURN_UNFORMATTED_DATA);
    }

    /**
     * Runs the query, unless it already ran for the current model, and hands its JDBC result
     * to a new delegate adapter.
     */
    protected void init() {
        // At design time, or with no query, nothing runs and initialized stays false.
        if (initialized || designTime || businessQueryModel == null) {
            return;
        }
        try {
            String modelID = businessQueryModel.getID();
            // The results come back keyed by query ID, so a query without one cannot be found.
            if (modelID == null) {
                throw new IllegalStateException(RB.getStringResource("BusinessQueryAdapter.",
                        "modelIDNull.ex.txt"));
            }
            List selectionList = new ArrayList();
            selectionList.add(businessQueryModel);
            Map results = connector.retrieveQueryResultMap(selectionList);
            // The previous result is closed only after the new delegate exists, and only if a
            // different result came back. If creating the delegate throws, the previous result
            // stays open.
            ResultSetInterface prevIqResultSet = iqResultSet;
            iqResultSet = (ResultSetInterface) results.get(modelID);
            Object resultSet = iqResultSet == null ? null : iqResultSet.getResultSet();
            // A missing result or a non-JDBC one throws before initialized is set, so the next
            // read tries again.
            if (!(resultSet instanceof ResultSet)) {
                throw new IllegalStateException(RB.getStringResource("BusinessQueryAdapter.",
                        "noResultSet.ex.txt"));
            }
            // Marked before the delegate is made, so that reads from its events find it ready.
            initialized = true;
            createDelegateAdapter((ResultSet) resultSet);
            if (prevIqResultSet != null && prevIqResultSet != iqResultSet
                    && connector instanceof QueryConnectorInterface) {
                ((QueryConnectorInterface) connector).closeResult(prevIqResultSet);
            }
        } catch (IntelligentQueryException ex) {
            // The flag is cleared so that the next read runs the query again instead of finding
            // nothing.
            initialized = false;
            IllegalStateException ise = new IllegalStateException(ex.getMessage());
            ise.initCause(ex);
            throw ise;
        } catch (ExecutionException ex) {
            initialized = false;
            IllegalStateException ise = new IllegalStateException(ex.getMessage());
            ise.initCause(ex);
            throw ise;
        }
    }

    /**
     * Closes the result of the last run.
     */
    public void close() throws DataRetrievalException {
        // Only a QueryConnectorInterface can close the result; otherwise it is just dropped.
        if (iqResultSet != null && connector instanceof QueryConnectorInterface) {
            ((QueryConnectorInterface) connector).closeResult(iqResultSet);
        }
        iqResultSet = null;
        // The next read runs the query again.
        initialized = false;
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        spcs.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        spcs.removePropertyChangeListener(listener);
    }
}

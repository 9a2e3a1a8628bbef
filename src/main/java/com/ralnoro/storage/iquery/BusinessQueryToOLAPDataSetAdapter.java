package com.ralnoro.storage.iquery;

import com.ralnoro.beans.ExtendedBeanInfo;
import com.ralnoro.beans.PropertyChangeSource;
import com.ralnoro.beans.Util;
import com.ralnoro.collection.ContentsChangedEvent;
import com.ralnoro.collection.ContentsChangedListener;
import com.ralnoro.collection.ContentsChangedListenerList;
import com.ralnoro.collection.ContentsChangedSource;
import com.ralnoro.iquery.IQueryServicesException;
import com.ralnoro.iquery.dataretrieval.DataRetrievalException;
import com.ralnoro.iquery.dataretrieval.QueryConnector;
import com.ralnoro.iquery.dataretrieval.QueryConnectorInterface;
import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.iquery.execution2.ResultSetInterface;
import com.ralnoro.iquery.intelligentquery.BusinessQueryProviderInterface;
import com.ralnoro.iquery.intelligentquery.IntelligentQueryException;
import com.ralnoro.iquery.intelligentquery.QueryConnectionInterface;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSourceCube;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.StructureOfDataItem;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.ResourceAwareStringExpression;
import com.ralnoro.iquery.metadata.physical.OlapItem;
import com.ralnoro.iquery.metadata.physical.oma.OMACalculatedMeasure;
import com.ralnoro.iquery.util.BusinessQueryOLAPUtil;
import com.ralnoro.storage.olap.AxisInterface;
import com.ralnoro.storage.olap.DimensionInterface;
import com.ralnoro.storage.olap.Filter;
import com.ralnoro.storage.olap.LevelInterface;
import com.ralnoro.storage.olap.MeasureInterface;
import com.ralnoro.storage.olap.MemberInterface;
import com.ralnoro.storage.olap.MetadataInterface;
import com.ralnoro.storage.olap.OLAPDataSetInterface;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.PerformanceTuning;
import com.ralnoro.storage.olap.ResultSetMetadataInterface;
import com.ralnoro.storage.olap.TupleElementInterface;
import com.ralnoro.storage.olap.TupleInterface;
import com.ralnoro.storage.olap.embedded.Axis;
import com.ralnoro.storage.olap.embedded.OLAPDataSet;
import com.ralnoro.storage.olap.embedded.ResultSet;
import com.ralnoro.storage.olap.embedded.ResultSetMetadata;
import com.ralnoro.storage.olap.embedded.Tuple;
import com.ralnoro.storage.olap.embedded.TupleElement;
import com.ralnoro.swing.models.ViewDefaultModel;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import javax.swing.event.SwingPropertyChangeSupport;

public class BusinessQueryToOLAPDataSetAdapter
    implements OLAPDataSetInterface,
               ContentsChangedSource,
               PropertyChangeSource,
               PropertyChangeListener,
               ViewDefaultModel,
               BusinessQueryProviderInterface {

    /**
     * The resource bundle key.
     */
    public static final String RB_KEY = "BusinessQueryToOLAPDataSetAdapter.";

    /**
     * Indicates that we would like the default implementation of an element to be a tuple
     * element
     */
    public static final int TUPLE_ELEMENT = 1;

    /**
     * Indicates that we would like the default implementation of an element to be a
     * member name
     */
    public static final int MEMBER_NAME = 2;

    /**
     * Indicates that we would like the default implementation of an element to be a level
     * name
     */
    public static final int LEVEL_NAME = 3;

    /** The class responsible for firing property change events to listeners. */
    private SwingPropertyChangeSupport spcs;

    /** Indicates if the code is running at design time or not. */
    protected boolean designTime = Util.isDesignTime();

    /** Indicates if the default model is being used by this adapter */
    protected boolean defaultModelAttached;

    /** The BusinessQuery model. */
    protected BusinessQuery businessQueryModel;

    /** The delegate model. */
    protected OLAPDataSetInterface delegateModel;

    /** Has this adapter been initialized. */
    protected boolean initialized;

    /** The results from iQuery */
    protected ResultSetInterface iqResultSet;

    /** The connection to iQuery */
    protected QueryConnectionInterface connector;

   /**
    * Provide an implementation of BeanInfo for designer GUI.  The default input and
    * output property is the model property, which uses the instance property editor.
    * @return An instance of ExtendedBeanInfo
    */
    public static ExtendedBeanInfo getExtendedBeanInfo() {
       String propertyMetadata[][][] = {
            {
                {"Name", "model"},
                {"Property editor class", "com.ralnoro.beans.editors._InstanceEditor"}
            },

        };

        ExtendedBeanInfo ebi = new ExtendedBeanInfo();
        ebi.defaultInputPropertyName = "model";
        ebi.defaultOutputPropertyName = "model";
        ebi.propertyMetadata = propertyMetadata;

        return ebi;
    }

    /**
     * Constructor that takes no model.
     */
    public BusinessQueryToOLAPDataSetAdapter() {
        this(null, null);
    }

    /**
     * Constructor that takes a business query model.
     */
    public BusinessQueryToOLAPDataSetAdapter(BusinessQuery businessQueryModel) {
        this(businessQueryModel,null);
    }

    /**
     * Constructor that takes a business query model and a query connection object
     * @param businessQueryModel - business query model
     * @param queryConnector - QueryConnector
     */
    public BusinessQueryToOLAPDataSetAdapter(BusinessQuery businessQueryModel, QueryConnectionInterface queryConnector) {
        super();
        spcs = new SwingPropertyChangeSupport(this);
        if (queryConnector == null) {
             connector = new QueryConnector();
        }
        else {
            connector = queryConnector;
        }
        initialized = false;

        // Create default delegate model if necessary
        if (businessQueryModel == null) {
            createDefaultDelegateModel();
            setDefaultModelAttached(true);
        }
        else {
            setModel(businessQueryModel);
        }

    }

    /**
     * Gets the BusinessQuery model
     * @return the BusinessQuery
     */
    public BusinessQuery getModel() {
        return businessQueryModel;
    }

    /**
     * Sets the BusinessQuery model
     * @param businessQueryModel the BusinessQuery
     */
    public void setModel(BusinessQuery businessQueryModel) {
        BusinessQuery oldModel = this.businessQueryModel;
        if (oldModel != businessQueryModel) {
            if (designTime && oldModel != null) {
                oldModel.removeListener(this);
            }
            this.businessQueryModel = businessQueryModel;
            if (designTime && this.businessQueryModel != null) {
                this.businessQueryModel.addListener(this);
            }

            if (businessQueryModel == null) {
                // Create a default model to use
                createDefaultDelegateModel();
                setDefaultModelAttached(true);
            }
            else {
                // Cleared first, so that init rebuilds for the new query instead of returning
                // early.
                initialized = false;
                init();
                setDefaultModelAttached(false);

            }
            fireContentsChanged();
            firePropertyChange("model", oldModel, businessQueryModel);
        }
    }

    public boolean isDefaultModelAttached() {
        return defaultModelAttached;
    }

    /**
     * Assigns only when the value differs. No event is fired.
     */
    protected void setDefaultModelAttached(boolean defaultModelUsed) {
        if (defaultModelUsed != defaultModelAttached) {
            this.defaultModelAttached = defaultModelUsed;
        }
    }

    /** The listeners to be notified of contents changes */
    private ContentsChangedListenerList allContentsChangedListeners;

    /**
     * Adds a listener for contents changed events.
     */
    public void addContentsChangedListener( ContentsChangedListener listener ) {
        if (allContentsChangedListeners == null) {
            allContentsChangedListeners = new ContentsChangedListenerList();
        }

        allContentsChangedListeners.add(listener);
    }

    /**
     * Removes a listener for contents changed events.
     */
    public void removeContentsChangedListener( ContentsChangedListener listener ) {
        if (allContentsChangedListeners != null) {
            allContentsChangedListeners.remove(listener);
        }
    }

    /**
     * Responds to property change events of the model by reinitializing and notifying
     * contents changed listeners
     * @param e PropertyChangeEvent
     */
    public void propertyChange(PropertyChangeEvent e) {
        if (e.getSource() == businessQueryModel) {
            // Reinitialize the olap model
            initialized = false;
            init();
            fireContentsChanged(); // fire that the data changed
        }
    }


    /**
     * Fires the contentsChanged event to all listeners
     * @param event ContentsChangedEvent
     */
    protected void fireContentsChanged(ContentsChangedEvent event) {
        if (allContentsChangedListeners != null && allContentsChangedListeners.count() > 0) {
            // Iterates over an array of the listeners, so listeners that register or deregister
            // during notification do not disturb this pass.
            ContentsChangedListener[] listenerList = allContentsChangedListeners.getListeners();
            int n = listenerList.length;
            for (int i = 0; i < n; i++) {
                ContentsChangedListener listener = listenerList[i];
                listener.contentsChanged(event);
            }
        }
    }

    /**
     * Fire the contents changed event
     */
    protected synchronized void fireContentsChanged() {
        ContentsChangedEvent contentsChangedEvent = new ContentsChangedEvent(this);
        fireContentsChanged(contentsChangedEvent);
    }

    /**
     * Creates the default model to be used by this Adapter.
     */
    private void createDefaultDelegateModel() {
        try {
            TupleInterface[] columnTuples = new TupleInterface[4];
            columnTuples[0] = new Tuple (new TupleElementInterface[] {new TupleElement("Column A"), new TupleElement("a")});
            columnTuples[1] = new Tuple (new TupleElementInterface[] {new TupleElement("Column A"), new TupleElement("b")});
            columnTuples[2] = new Tuple (new TupleElementInterface[] {new TupleElement("Column B"), new TupleElement("c")});
            columnTuples[3] = new Tuple (new TupleElementInterface[] {new TupleElement("Column B"), new TupleElement("d")});

            TupleInterface[] rowTuples = new TupleInterface[6];
            rowTuples[0] = new Tuple (new TupleElementInterface[] {new TupleElement("Row A"), new TupleElement("a")});
            rowTuples[1] = new Tuple (new TupleElementInterface[] {new TupleElement("Row A"), new TupleElement("b")});
            rowTuples[2] = new Tuple (new TupleElementInterface[] {new TupleElement("Row B"), new TupleElement("c")});
            rowTuples[3] = new Tuple (new TupleElementInterface[] {new TupleElement("Row B"), new TupleElement("d")});
            rowTuples[4] = new Tuple (new TupleElementInterface[] {new TupleElement("Row C"), new TupleElement("e")});
            rowTuples[5] = new Tuple (new TupleElementInterface[] {new TupleElement("Row C"), new TupleElement("f")});

            AxisInterface[] axes = new AxisInterface[2];
            axes[0] = new Axis(0, null, columnTuples);
            axes[1] = new Axis(1, null, rowTuples);

            ResultSetMetadata resultSetMetadata = new ResultSetMetadata(axes);

            ResultSet resultSet = new ResultSet();
            resultSet.setResultSetMetadata(resultSetMetadata);

            delegateModel = new OLAPDataSet(resultSet);

            defaultModelAttached = true;
            initialized = true;
        }
        catch (OLAPException ex) {
            // Ignore - correctly formed default data should always be created.
        }
    }

    /**
     * Adds an unnamed property change listener to be notified of property value changes
     * in this object.
     * @param listener The listener to be notified.
     */
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        spcs.addPropertyChangeListener(listener);
    }

    /**
     * Adds a named property change listener to be
     * notified of property value changes in this object.
     * @param propertyName The name of the property to be monitored.
     * @param listener The listener to be notified.
     */
    public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        spcs.addPropertyChangeListener(propertyName, listener);
    }

    /**
     * Removes an unnamed property change listener from this object.
     * @param listener The listener to remove from this object.
     */
    public void removePropertyChangeListener(PropertyChangeListener listener) {
        spcs.removePropertyChangeListener(listener);
    }

    /**
     * Removes a named property change listener from this object.
     * @param propertyName The name of the property that was monitored.
     * @param listener The listener to remove from this object.
     */
    public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        spcs.removePropertyChangeListener(propertyName, listener);
    }

    /**
     * Fire a property change event.
     * @param event The event.
     */
    protected void firePropertyChange(PropertyChangeEvent event) {
        spcs.firePropertyChange(event);
    }

    /**
     * Fire a property change event.
     * @param propertyName The name of the property.
     * @param oldValue The old value.
     * @param newValue The new value.
     */
    protected void firePropertyChange( String propertyName, Object oldValue, Object newValue ) {
        firePropertyChange(new PropertyChangeEvent(this, propertyName, oldValue, newValue));
    }

    /**
     * Gets the name of the cube used for this OLAP Dataset.
     * @throws OLAPException when a database access error occurs
     * @return name of the cube.
     */
    public String getCubeName() throws OLAPException {
        init();
        return delegateModel.getCubeName();
    }

    /**
     * Gets the OLAP context type that this OLAP dataset is using.
     * @return the context type of the delegate dataset.
     * @throws OLAPException when a database access error occurs.
     */
    public int getContextType() throws OLAPException {
        init();
        return delegateModel.getContextType();
    }

    /**
     * Sets the context type that is used with this OLAP dataset.
     * @param contextType This parameter is the context that will be used for accessing the
     * OLAP cube.
     * @throws OLAPException when a database access error occurs.
     */
    public void setContextType(int contextType) throws OLAPException {
        init();
        int old = delegateModel.getContextType();
        if (old != contextType) {
            delegateModel.setContextType(contextType);
            firePropertyChange("contextType", new Integer(old), new Integer(contextType));
       }
    }

    /**
     * Gets the connection that is associated with this OLAP dataset.
     * @return The connection associated with the OLAP dataset.
     * @throws OLAPException when a database access error occurs.
     */
    public Object getConnection() throws OLAPException {
        init();
        return delegateModel.getConnection();
    }

    /**
     * Sets the connection to be used for this OLAP dataset.
     * @param connection This parameter is the connection object that is used when
     * querying the cube.
     * @throws OLAPException when a database access error occurs.
     */
    public void setConnection(Object connection) throws OLAPException {
        init();
        Object old = delegateModel.getConnection();
        if (old != connection) {
            delegateModel.setConnection(connection);
            firePropertyChange("connection",old,connection);
        }
    }

    /**
     * Executes the given query statement for this OLAP dataset.
     * @param queryString The query statement to execute against the OLAP cube underlying
     * this OLAP dataset.
     * @throws OLAPException when a database access error occurs.
     */
    public void executeQuery(String queryString) throws OLAPException {
        init();
        delegateModel.executeQuery(queryString);
    }

   /**
     * Executes the current query statement for this OLAP dataset.
     * @throws OLAPException when a database access error occurs.
     */
    public void executeQuery() throws OLAPException {
        init();
        delegateModel.executeQuery();
    }

    /**
     * Sets the query statement for this OLAP dataset. In order for the query to take
     * effect, a call to executeQuery must be made.
     * @param queryStatement This parameter specifies the query statement to execute.
     * @throws OLAPException when a database access error occurs.
     */
    public void setQueryStatement(String queryStatement) throws OLAPException {
        init();
        String old = delegateModel.getQueryStatement();
        // Strings are compared by reference here, so an equal but distinct string still updates
        // the delegate and fires an event.
        if (old != queryStatement) {
            delegateModel.setQueryStatement(queryStatement);
            firePropertyChange("queryStatement",old,queryStatement);
        }
    }

    /**
     * Fetches the setting that determines how data in dates, numbers, etc. is formatted
     * for the locale.
     * @return The current locale.
     * @throws OLAPException when a database access error occurs.
     */
    public Locale getLocale() throws OLAPException {
        init();
        return delegateModel.getLocale();
    }

    /**
     * Sets the setting that determines how data in dates, numbers, etc. is formatted for
     * the locale.
     * @param locale This parameter is the locale to use.
     * @throws OLAPException when a database access error occurs.
     */
    public void setLocale(Locale locale) throws OLAPException {
        init();
        delegateModel.setLocale(locale);
    }

    /**
     * Sets the read-only attribute of this OLAP dataset.
     * @param readOnly If this parameter is true, the table is read-only; otherwise it is
     * read/write.
     * @throws OLAPException when a database access error occurs.
     */
    public void setReadOnly(boolean readOnly) throws OLAPException {
        init();
        boolean old = delegateModel.isReadOnly();
        if (old != readOnly) {
            delegateModel.setReadOnly(readOnly);
            firePropertyChange("readOnly", old?Boolean.TRUE:Boolean.FALSE, readOnly?Boolean.TRUE:Boolean.FALSE);
        }
    }

    /**
     * Returns metadata about the result set that is used as the source for this OLAP
     * dataset.
     * @return ResultSetMetadata interface to the results.
     * @throws OLAPException when a database access error occurs.
     */
    public ResultSetMetadataInterface getResultSetMetadata() throws OLAPException {
        init();
        return delegateModel.getResultSetMetadata();
    }

    /**
     * Gets the query statement of this OLAP dataset.
     * @return The query statement currently associated with this OLAPDataSet.
     * @throws OLAPException when a database access error occurs.
     */
    public String getQueryStatement() throws OLAPException {
        init();
        return delegateModel.getQueryStatement();
    }

    /**
     * Returns a flag indicating whether this OLAP dataset is read-only.
     * @return A flag indicating whether this OLAP dataset is read-only.
     * @throws OLAPException when a database access error occurs.
     */
    public boolean isReadOnly() throws OLAPException {
        init();
        return delegateModel.isReadOnly();
    }

    /**
     * Gets the number of cells specified in this OLAP dataset.
     * @return The number of cells in the OLAP dataset.
     * @throws OLAPException when a database access error occurs.
     */
    public long getCellCount() throws OLAPException {
        init();
        return delegateModel.getCellCount();
    }

    /**
     * Gets the cell values from this OLAP dataset.
     * @param startCell This parameter specifies the start cell.
     * @param endCell This parameter specifies the end cell.
     * @return An object array containing the cell values.
     * @throws OLAPException when a database access error occurs.
     */
    public Object[] getCells(long startCell, long endCell) throws OLAPException {
        init();
        return delegateModel.getCells(startCell, endCell);
    }

    /**
     * Gets the formatted cell values from this OLAP data set.
     * @param startCell This parameter is the start cell
     * @param endCell This parameter is the end cell.
     * @return An object array containing formatted cell values.
     * @throws OLAPException when a database access error occurs.
     */
    public String[] getFormattedCells(long startCell, long endCell) throws OLAPException {
        init();
        return delegateModel.getFormattedCells(startCell, endCell);
    }

    /**
     * Sets the cell values in this OLAP dataset.
     * @param startCell This parameter is the start cell.
     * @param endCell This parameter is the end cell.
     * @param values This parameter is the array containing cell values.
     * @throws OLAPException when a database access error occurs.
     */
    public void setCells(long startCell, long endCell, Object[] values) throws OLAPException {
        init();
        delegateModel.setCells(startCell, endCell, values);
    }

    /**
     * Sets the formatted cell values in this OLAP dataset.
     * @param startCell This parameter is the start cell.
     * @param endCell This parameter is the end cell.
     * @param values This parameter is the array containing formatted cell values.
     * @throws OLAPException when a database access error occurs.
     */
    public void setFormattedCells(long startCell, long endCell, String[] values) throws OLAPException {
        init();
        delegateModel.setFormattedCells(startCell, endCell, values);
    }

    /**
     * Closes this OLAP dataset. This call also closes the iQuery result that belongs
     * to this adapter.
     * @throws OLAPException when a database access error occurs.
     */
    public void close() throws OLAPException {
        try {
            if (iqResultSet != null && connector instanceof QueryConnectorInterface) {
                ((QueryConnectorInterface)connector).closeResult(iqResultSet);
            }
            initialized=false;
        }
        catch (DataRetrievalException de) {
            throw new OLAPException(de);
        }
        if (delegateModel != null) {
            delegateModel.close();
        }
    }

    /**
     * Gets the performance tuning options of this OLAP dataset.
     * @return PerformanceTuning object.
     * @throws OLAPException when a database access error occurs.
     */
    public PerformanceTuning getPerformanceTuning() throws OLAPException {
        init();
        return delegateModel.getPerformanceTuning();
    }

    /**
     * Sets the performance tuning options of this OLAP dataset.
     * @param performanceTuning This parameter specifies the performance tuning.
     * @throws OLAPException when a database access error occurs.
     */
    public void setPerformanceTuning(PerformanceTuning performanceTuning) throws OLAPException {
        init();
        delegateModel.setPerformanceTuning(performanceTuning);
    }

    /**
     * Gets the object that represents the database metadata.
     * @return MetadataInterface object.
     * @throws OLAPException when a database access error occurs.
     */
    public MetadataInterface getDatabaseMetadata() throws OLAPException {
        init();
        return delegateModel.getDatabaseMetadata();
    }

// BusinessQueryProviderInterface methods

    /**
    * Gets the current BusinessQuery associated with the results from iQuery
    * @return The BusinessQuery model of this adapter, or null if there is none
    */
    public BusinessQuery getBusinessQuery() {
        init();
        return getModel();
    }

    /**
    * Refreshes the results of the business query associated with this object
    * @param businessQuery The BusinessQuery to refresh the results for
    */
    public void refreshBusinessQuery(BusinessQuery businessQuery)
     throws IntelligentQueryException {
        BusinessQueryAdapterUtil.cleanOLAPQuery(businessQuery);
        if (businessQueryModel != businessQuery) {
                setModel(businessQuery);
        }
        else {
            initialized = false;
            init();
            fireContentsChanged();
        }
    }

    /**
     * Triggers a build if needed. It is null when no query result has been retrieved, for example
     * at design time or with the default model.
     */
    public ResultSetInterface getResultSetInterface() {
        init();
        return iqResultSet;
    }

    /**
    * Checks to see if the specified DataItem is a time dimension.
    * @param businessModel The BusinessModel that contains the DataItem.
    * @param dataItem A DataItem to check.
    * @return true if the DataItem is a time dimension, false otherwise.
    * @throws OLAPException if there is a problem accessing the physical or business
    * metadata.
    */
    public static boolean isTimeDimension(BusinessModel businessModel,DataItem dataItem) throws OLAPException {
        // The metadata interface is released in finally on every path, including when an exception
        // is thrown.
        MetadataInterface metadata = null;
        try {
        metadata = BusinessQueryOLAPUtil.getMetadataInterface(businessModel);
        int dimType = getDimensionTypeForMetadata(metadata,businessModel,dataItem);
        // Dimension type 1 is a time dimension
        return (dimType == 1);
        } catch (IQueryServicesException ie) {
            throw new OLAPException(ie,ie.getMessage());
        } finally {
            if (metadata != null) {
                BusinessQueryOLAPUtil.releaseMetadataInterface(metadata);
            }
        }
    }

    /**
    * Checks to see if the specified DataItem is a time dimension.
    * @param businessQuery The BusinessQuery whose business model contains the DataItem.
    * @param dataItem A DataItem to check.
    * @return true if the DataItem is a time dimension, false otherwise.
    * @throws OLAPException if there is a problem accessing the physical or business
    * metadata.
    */
    public static boolean isTimeDimension(BusinessQuery businessQuery,DataItem dataItem) throws OLAPException {
        MetadataInterface metadata = null;
        try {
        metadata = BusinessQueryOLAPUtil.getMetadataInterface(businessQuery);
        int dimType = getDimensionTypeForMetadata(metadata,businessQuery.getBusinessModel(),dataItem);
        // Dimension type 1 is a time dimension
        return (dimType == 1);
        } catch (IQueryServicesException ie) {
            throw new OLAPException(ie,ie.getMessage());
        } finally {
            if (metadata != null) {
                BusinessQueryOLAPUtil.releaseMetadataInterface(metadata);
            }
        }
    }

    /* Internal utility method */

    private static int getDimensionTypeForMetadata(MetadataInterface metadata, BusinessModel businessModel,DataItem dataItem)
        throws OLAPException {

            // Type returned when no dimension is found
            int type = 4;

            try {
                // Only the first cube data source is used to find the cube name.
                List sources = businessModel.getObjects(1, DataSourceCube.class);

                if (sources.isEmpty() == false) {
                    DataSourceCube dataSource = (DataSourceCube)sources.get(0);
                    String cubeName = dataSource.getCube().getCubeName();
                    if (metadata != null) {
                        dataItem.getExpression();
                        String dimensionName = BusinessQueryOLAPUtil.getDimensionName(businessModel,dataItem);
                            Filter f = new Filter();
                            f.setCubeName(cubeName);
                            f.setDimensionName(dimensionName);
                            DimensionInterface dim = metadata.getDimension(f);
                            if (dim != null) {
                                type = dim.getType();
                            }
                        }

                }
            } catch (MetadataException me) {
                // Ignore
            }
            return type;
    }

    /**
    * Gets the dimension type for the specified DataItem.
    * @param businessModel The BusinessModel that contains the DataItem.
    * @param dataItem The DataItem to get the dimension type.
    * @return the type of the dimension of this DataItem.
    * @throws OLAPException if there is a problem retrieving dimension metadata.
    */
    public static int getDimensionType(BusinessModel businessModel, DataItem dataItem)
        throws OLAPException {
            MetadataInterface metadata = null;
          try {
              metadata = BusinessQueryOLAPUtil.getMetadataInterface(businessModel);
              return  getDimensionTypeForMetadata(metadata,businessModel,dataItem);
         } catch (IQueryServicesException ie) {
            throw new OLAPException(ie,ie.getMessage());
          } finally {
              if (metadata != null) {
                  BusinessQueryOLAPUtil.releaseMetadataInterface(metadata);
              }
          }
    }

    /**
     * Returns the format of a measure item shown by the tuple element, or null when the element
     * does not resolve to a measure. An empty item format falls back to the format of the
     * calculated measure in the cube, or to the format of the first business model item that the
     * expression refers to.
     */
    public static String getFormat(BusinessQuery businessModel, TupleElementInterface tupleElement) throws OLAPException {
        MetadataInterface metadata = null;
        try {
            DataItem di = findDataItem(businessModel,null,tupleElement,TUPLE_ELEMENT);
            if (di == null || !BusinessQueryOLAPUtil.isInMeasureDimension(businessModel.getBusinessModel(), di)) {
                return null;
            }
            String format = di.getFormat();
            if (format == null || format.length() ==0) {
                Object obj = di.getExpression();
                if (obj instanceof OMACalculatedMeasure) {
                    OMACalculatedMeasure om = (OMACalculatedMeasure)obj;
                    BusinessModel businessModel2 = businessModel.getBusinessModel();
                    List sources = businessModel2.getObjects(1, DataSourceCube.class);
                    if (sources.isEmpty() == false) {
                        DataSourceCube dataSource = (DataSourceCube)sources.get(0);
                        String cubeName = dataSource.getCube().getCubeName();
                        // Metadata is only fetched for this fallback. The finally block releases
                        // it only when it was obtained.
                        metadata = BusinessQueryOLAPUtil.getMetadataInterface(businessModel);
                        if (metadata != null) {
                            Filter f = new Filter();
                            f.setCubeName(cubeName);
                            f.setUniqueMeasureName(om.getMeasureUniqueName());
                            MeasureInterface m = metadata.getMeasure(f);
                            format = m.getFormat();
                        }

                    }
                } else if (obj instanceof ResourceAwareStringExpression) {
                    ResourceAwareStringExpression resourceExp = (ResourceAwareStringExpression)obj;
                    List resources = resourceExp.getResources(BusinessModelResource.class, 65535);
                    Iterator it = resources.iterator();
                    // Only the first resource that is referenced is considered.
                    if (it.hasNext()) {
                        BusinessModelResource bmaResource = (BusinessModelResource)it.next();
                        if (bmaResource instanceof DataItem) {
                            DataItem di2 = (DataItem)bmaResource;
                            format = di2.getFormat();
                        }
                    }
                }
            }
            return format;
        } catch (MetadataException me) {
                throw new OLAPException (me,me.getMessage());
        } catch (IQueryServicesException me) {
                throw new OLAPException (me,me.getMessage());
        } finally {
            if (metadata != null) {
                BusinessQueryOLAPUtil.releaseMetadataInterface(metadata);
            }
        }
    }

    /**
     * Finds the result item of the query that produced a tuple element, a member or a level,
     * depending on type. It returns null when the query is null, has no result items, or when
     * nothing matches. MEMBER_NAME and LEVEL_NAME expect uniqueIdentifier to be a unique name
     * string, and TUPLE_ELEMENT expects a TupleElementInterface.
     */
    public static DataItem
       findDataItem (BusinessQuery businessQuery,
                     OLAPDataSetInterface physicalModel,
                     Object uniqueIdentifier,
                     int type)
     throws OLAPException {
        DataItem dataItem = null;
        if (businessQuery != null) {
            int size = businessQuery.getResultItems().size();
            if (size > 0) {

                String dimensionName = null;
                String[] levelNames = null;
                String levelName = null;
                boolean foundAxis = false;
                MetadataInterface metadata = null;
                String cubeName = null;
                DimensionInterface dimension[] = null;

                switch(type) {
                 case TUPLE_ELEMENT: {
                        TupleElementInterface tupleElement = (TupleElementInterface)uniqueIdentifier;
                        // An element with a span of 0 covers no dimension, so there is nothing to
                        // match.
                        if (tupleElement.getSpan() == 0) {
                            return null;
                        }
                        int axisNumber = tupleElement.getTuple().getAxis().getAxisNumber();
                        String[] dimensionNames = tupleElement.getTuple().getAxis().getDimensionNames();
                        // Adds up the spans of the elements from index 0 up to this element's
                        // index, to turn the element's position into the index of its dimension on
                        // the axis. For example, preceding spans of 1 and 2 give dimension index
                        // 3.
                        TupleElementInterface[] tupleElements = tupleElement.getTuple().getElements(0,tupleElement.getTupleElementIndex());
                        int relativeIndex = 0;
                        for (int i = 0; i < tupleElements.length; i++) {
                            relativeIndex += tupleElements[i].getSpan();
                        }
                        dimensionName = dimensionNames[relativeIndex];
                        dataItem = findDataItemInternal(
                           businessQuery,axisNumber,dimensionName,
                           tupleElement.getName(),tupleElement.getLabel()
                        );

                   }
                    break;
                case MEMBER_NAME:
                    if (physicalModel == null) {
                        throw new IllegalArgumentException(RB.getStringResource(RB_KEY,"physicalModelNull.ex.txt"));
                    }
                    metadata = physicalModel.getDatabaseMetadata();
                    cubeName = physicalModel.getCubeName();
                    Filter f = new Filter();
                    f.setCubeName(cubeName);
                    f.setUniqueMemberName((String)uniqueIdentifier);
                    MemberInterface member2[] = null;
                    try {
                        // Only one member is fetched, just to learn its level. If the lookup
                        // fails, the case continues with no level and returns null.
                        member2 = metadata.getMembers(f,0, 1);
                        f = member2[0].getFilter();
                        levelName = f.getUniqueLevelName();
                    } catch (OLAPException ex) {
                        dimensionName = null;
                        levelName = null;
                    }
                    // If we found a relationship here, we should look to see if we
                    // are on an axis
                    dataItem = null;
                    if (levelName != null) {
                        ResultSetMetadataInterface resultSetMetadata  = physicalModel.getResultSetMetadata();
                        // Finds the axis that shows this member's level, so that the match is
                        // limited to the items in that axis's role.
                        AxisInterface axis[] = resultSetMetadata.getAxes(0,-1);
                        for (int i = 0; i < axis.length; i++) {
                            levelNames = axis[i].getUniqueLevelNames();
                            for (int j = 0; j < levelNames.length; j++) {
                                if (levelNames[j].equalsIgnoreCase(levelName)) {
                                    foundAxis = true;
                                    String[] dimensionNames = axis[i].getDimensionNames();
                                    dimensionName = dimensionNames[j];
                                    dataItem = findDataItemInternal(
                                        businessQuery,
                                        axis[i].getAxisNumber(),
                                        dimensionName,
                                        f.getUniqueMemberName(),
                                        f.getMemberLabel()
                                    );
                                    break;
                                }
                            }
                            if (dataItem != null) {
                                break;
                            }
                        }
                        // The level is not on any axis, for example when it is only filtered. The
                        // search then falls back to the member's dimension across all result
                        // items.
                        if (dataItem == null && !foundAxis) {
                            String uniqueDimensionName = f.getUniqueDimensionName();
                            String uniqueMemberName = f.getUniqueMemberName();
                            String memberLabel = f.getMemberLabel();
                            cubeName = f.getCubeName();
                            f = new Filter();
                            f.setCubeName(cubeName);
                            f.setUniqueDimensionName(uniqueDimensionName);
                            dimension = metadata.getDimensions(f);
                            if (dimension.length > 0) {
                                // -789 searches the result items of all roles
                                dataItem = findDataItemInternal(
                                    businessQuery,
                                    -789,
                                    dimension[0].getName(),
                                    uniqueMemberName,
                                    memberLabel
                                );
                            }
                        }
                    }
                    break;
                case LEVEL_NAME:
                        levelName = (String)uniqueIdentifier;

                        // Loop through axes looking for an axis that contains the level
                        // and return the data item of the matching dimension

                        levelNames = null;
                        ResultSetMetadataInterface resultSetMetadata  = physicalModel.getResultSetMetadata();
                        AxisInterface axis[] = resultSetMetadata.getAxes(0,-1);
                        dataItem = null;
                        for (int i = 0; i < axis.length; i++) {
                            levelNames = axis[i].getUniqueLevelNames();
                            for (int j = 0; j < levelNames.length; j++) {
                                if (levelNames[j].equalsIgnoreCase(levelName)) {
                                    foundAxis = true;
                                    String[] dimensionNames = axis[i].getDimensionNames();
                                    dimensionName = dimensionNames[j];
                                    dataItem = findDataItemInternal(
                                      businessQuery,
                                      axis[i].getAxisNumber(),
                                      dimensionName,
                                      null,
                                      null
                                    );
                                    break;
                                }
                            }
                            if (dataItem != null) {
                                break;
                            }
                        }
                        // This fallback applies only when no axis carries the level. It resolves
                        // the level's dimension through the cube metadata.
                        if (dataItem == null && !foundAxis && physicalModel != null) {
                            // Now see if we can match a hierarchy with no exact tuple element
                            metadata = physicalModel.getDatabaseMetadata();
                            Filter f2 = new Filter();
                            f2.setCubeName(physicalModel.getCubeName());
                            f2.setUniqueLevelName((String)uniqueIdentifier);
                            LevelInterface level2[] = null;
                            try {
                                level2 = metadata.getLevels(f2);
                                Filter f3 = level2[0].getFilter();
                                String uniqueDimensionName = f3.getUniqueDimensionName();
                                f3 = new Filter();
                                f3.setCubeName(physicalModel.getCubeName());
                                f3.setUniqueDimensionName(uniqueDimensionName);
                                dimension = metadata.getDimensions(f3);
                                if (dimension.length > 0) {
                                    dataItem = findDataItemInternal(
                                        businessQuery,
                                        -789,
                                        dimension[0].getName(),
                                        f3.getUniqueMemberName(),
                                        f3.getMemberLabel()
                                    );
                                }
                            } catch (OLAPException ex) {
                                // After a failed level lookup, dimensionName is null, so the
                                // search below is skipped.
                                dimensionName = null;
                            }

                            if (dimensionName != null) {
                                dataItem = findDataItemInternal(
                                    businessQuery,
                                    -789,
                                    dimensionName,
                                    null,
                                    null
                                );
                            }
                        }
                 break;
                }
            }
        }
        return dataItem;
     }

    /**
     * Builds the delegate OLAP data set. At design time it builds a placeholder result from the
     * item labels, and nothing is queried. At run time it retrieves the real result through the
     * connector. Any query or OLAP failure leaves the adapter uninitialized and is rethrown as
     * IllegalStateException.
     */
    protected void buildOLAPDataSet(final BusinessQuery businessQueryModel) {
        try {
            if (designTime) {
                // Axis numbers follow findDataItemInternal: 0 is columns, 1 is rows and -1 is the
                // background/slicer axis.
                Axis rowAxis = new Axis(1);
                Axis columnAxis = new Axis(0);
                Axis slicerAxis = new Axis(-1);
                AxisInterface[] axes = {columnAxis, rowAxis, slicerAxis};

                Map rowTable = new HashMap();
                Map columnTable = new HashMap();
                Map backgroundTable = new HashMap();

                // Each max ends up as the product of the item counts per dimension on that axis,
                // which is the number of tuples the axis will get. It stays 0 when the axis has no
                // items.
                int rowMax = 0;
                int colMax = 0;
                int backMax = 0;

                try {
                    java.util.List items = businessQueryModel.getResultItems();
                    int count = items.size();

                    for (int i = 0; i < count; i++) {
                        DataItem dataItem = (DataItem)items.get(i);
                        Role role = businessQueryModel.getResultItemRole(dataItem);
                        String dimensionName = BusinessQueryOLAPUtil.getDimensionName(
                            businessQueryModel.getBusinessModel(),dataItem
                        );
                        int size = 0;

                        if (role == Role.ROW) {
                            if (!rowTable.containsKey(dimensionName)) {
                                rowTable.put(dimensionName, new Vector());
                            }
                            Vector dataItems = (Vector)rowTable.get(dimensionName);
                            dataItems.add(dataItem.getLabel());
                            size = dataItems.size();
                            // The first item on the axis starts the product at 1, so the
                            // multiplications that follow work.
                            if (rowMax == 0) {
                                rowMax = 1;
                            }
                            if (size > 1) {
                                // This keeps the running product when one dimension grows from
                                // size-1 to size items. The division is exact because size-1 is
                                // still a factor. For example, with dimension A holding 2 items
                                // and B holding 3, the steps are 1, 2, 2, 4, 6, which equals 2*3.
                                rowMax = rowMax / (size - 1) * size;
                            }
                        }
                        else if (role == Role.COLUMN) {
                            if (!columnTable.containsKey(dimensionName)) {
                                columnTable.put(dimensionName, new Vector());
                            }
                            Vector dataItems = (Vector)columnTable.get(dimensionName);
                            dataItems.add(dataItem.getLabel());
                            size = dataItems.size();
                            if (colMax == 0) {
                                colMax = 1;
                            }
                            if (size > 1) {
                                colMax = colMax / (size - 1) * size;
                            }
                        }
                        else if (role == Role.BACKGROUND) {
                            if (!backgroundTable.containsKey(dimensionName)) {
                                backgroundTable.put(dimensionName, new Vector());
                            }
                            Vector dataItems = (Vector)backgroundTable.get(dimensionName);
                            dataItems.add(dataItem.getLabel());
                            size = dataItems.size();
                            if (backMax == 0) {
                                backMax = 1;
                            }
                            if (size > 1) {
                                backMax = backMax / (size - 1) * size;
                            }
                        }
                    }
                }
                catch (MetadataException ex) {
                }

                createAxis(rowAxis, rowTable.entrySet().toArray(), rowMax);
                createAxis(columnAxis, columnTable.entrySet().toArray(), colMax);
                createAxis(slicerAxis, backgroundTable.entrySet().toArray(), backMax);

                ResultSetMetadata resultSetMetadata = new ResultSetMetadata(axes);
                ResultSet resultSet = new ResultSet();

                // At design time every cell shows the background item labels, each one trimmed and
                // wrapped in angle brackets.
                Object[] entries = backgroundTable.entrySet().toArray();
                List cells = new ArrayList();
                StringBuffer cell = new StringBuffer();

                for (int i = 0; i < entries.length; i++) {
                    Vector items = (Vector)((Map.Entry)entries[i]).getValue();
                    int size = items.size();
                    for (int j = 0; j < size; j++) {
                        cell.append("<"+((String)items.get(j)).trim()+">");
                    }
                }
                int rowTupCount = rowAxis.getTupleCount();
                int colTupCount = columnAxis.getTupleCount();
                int crossProduct = rowTupCount*colTupCount;

                // Every cell in the row-by-column grid refers to the same StringBuffer instance.
                // An axis with no tuples gives no cells at all.
                for (int i = 0; i < crossProduct; i++) {
                    cells.add(cell);
                }
                resultSet.setResultSetMetadata(resultSetMetadata);
                resultSet.setCells(0, -1, cells.toArray());

                delegateModel = new OLAPDataSet(resultSet);
            }
            // Code to support retrieval of the model using the iQuery client API.
            else {
                // The result map is keyed by the query ID, so a query without an ID cannot be
                // matched to its result.
                String modelID = businessQueryModel.getID();
                if ( modelID == null ) {
                            throw new IllegalStateException(RB.getStringResource(RB_KEY,"modelIDNull.ex.txt"));
                }
                java.util.List selectionList = new ArrayList();
                selectionList.add(businessQueryModel);
                Map results = connector.retrieveQueryResultMap(selectionList);
                // The previous result is kept until the new one has been retrieved and assigned.
                // Only then is it closed, so the adapter never points at a result that has already
                // been closed.
                ResultSetInterface prevIqResultSet = iqResultSet;
                iqResultSet = (ResultSetInterface) results.get(modelID);
                Object resultSet = iqResultSet.getResultSet();
                // If the retrieved result is not an OLAP data set, the delegate keeps whatever it
                // held before.
                if (resultSet instanceof OLAPDataSetInterface) {
                    delegateModel = (OLAPDataSetInterface)resultSet;
                }
                if (prevIqResultSet != null && connector instanceof QueryConnectorInterface) {
                    // Free up resources on prior iQResultSet
                    ((QueryConnectorInterface)connector).closeResult(prevIqResultSet);
                }
                initialized = true;
            }
        }
        catch (IntelligentQueryException ex) {
            initialized = false;
            IllegalStateException ise = new IllegalStateException(ex.getMessage());
            ise.initCause(ex);
            throw ise;
        }
        catch (ExecutionException ex) {
            initialized = false;
            IllegalStateException ise = new IllegalStateException(ex.getMessage());
            ise.initCause(ex);
            throw ise;
        }
        catch (OLAPException ex) {
            initialized = false;
            IllegalStateException ise = new IllegalStateException(ex.getMessage());
            ise.initCause(ex);
            throw ise;
        }
    }

    /**
     * Looks for the result item that matches a dimension and an element on one axis. Axis numbers
     * 1, 0, 2 and -1 select the row, column, page and background roles. Any other number, such as
     * the -789 used by callers, searches all result items. Items that are not calculated are tried
     * first, and calculated items only when none of those match. It returns null when nothing
     * matches.
     */
    private static DataItem findDataItemInternal(BusinessQuery businessQuery, int axisNumber, String dimensionName, String elementName, String elementLabel) throws OLAPException {
        DataItem dataItem = null;

        try {
            List dataItems = null;
            switch (axisNumber) {
            case 1:
                dataItems = businessQuery.getResultItems(Role.ROW);
                break;
            case 0:
                dataItems = businessQuery.getResultItems(Role.COLUMN);
                break;
            case 2:
                dataItems = businessQuery.getResultItems(Role.PAGE);
                break;
            case -1:
                dataItems = businessQuery.getResultItems(Role.BACKGROUND);
                break;
            default:
                dataItems = businessQuery.getResultItems();
            }

            if (dataItems == null) {
                return dataItem;
            }

            Iterator iterator = dataItems.iterator();

            List calculatedItems = new ArrayList();
            boolean found = false;

            while (iterator.hasNext()) {
                dataItem = (DataItem)iterator.next();

                // Calculated items are held back so that a stored item in the same dimension takes
                // precedence.
                if (dataItem.isCalculatedItem()) {
                    calculatedItems.add(dataItem);
                	continue;
				}

                // A null dimension name accepts items from any dimension.
                if (dimensionName != null && !dimensionName.equalsIgnoreCase(BusinessQueryOLAPUtil.getDimensionName(businessQuery.getBusinessModel(), dataItem))) {
					continue;
				}

                ExpressionInterface expression = dataItem.getExpression();

                // Only measures are told apart by element. A non-measure item in the matching
                // dimension is taken at once.
                if (dataItem.getStructure() == StructureOfDataItem.STRUCTURE_MEASURE) {
                    // A null element name accepts the first measure found. This is how level
                    // lookups, which pass no element, resolve.
                    if (elementName == null) {
                        found = true;
                        break;
                    }

                    if (expression instanceof OlapItem) {
                        // A measure backed by an OLAP item matches on its unique name, ignoring
                        // case, or on an exact label match.
                        if ((elementName != null && elementName.equalsIgnoreCase(((OlapItem)expression).getUniqueName())) ||
                        		dataItem.getLabel().equals(elementLabel)) {
                            found = true;
                            break;
                        }
                    }
                    else {
                    	// Measures that have no OLAP item expression can only be matched by label.
                    	if (!dataItem.getLabel().equals(elementLabel))
                    		continue;
                        found = true;
                        break;
                    }
                } else {
                    found = true;
                    break;
                }
            }

            if (!found) {
                iterator = calculatedItems.iterator();

                while (iterator.hasNext()) {
                    dataItem = (DataItem) iterator.next();

                    if (dimensionName != null && !dimensionName.equalsIgnoreCase(BusinessQueryOLAPUtil.getDimensionName(businessQuery.getBusinessModel(), dataItem))) {
                    	continue;
                    }

                    ExpressionInterface expression = dataItem.getExpression();

                    if (dataItem.getStructure() == StructureOfDataItem.STRUCTURE_MEASURE) {
                        if (elementName == null) {
                            found = true;
                            break;
                        }
                        if (expression instanceof OlapItem) {
                            if (elementName == null ||
                            		(elementName != null && elementName.equalsIgnoreCase(((OlapItem) expression).getUniqueName()))) {
                                found = true;
                                break;
                            }
                        } else {
                        	if (!dataItem.getLabel().equals(elementLabel))
                        		continue;

                        	found = true;
                        	break;
                        }
                    } else {
                        found = true;
                        break;
                    }
                }
            }

            // Without this reset, the last item iterated would be returned even though nothing
            // matched.
            if (!found) {
                dataItem = null;
            }
        } catch (MetadataException ex) {
            throw new OLAPException(ex);
        }

        return dataItem;
    }

    /**
     * Lays the labels out as the cross product of the dimensions, with the first dimension varying
     * slowest. Max must be the product of the sizes of all entries. For example, sizes 2 and 3
     * give max 6. The first column repeats each label 6/2 = 3 times (a,a,a,b,b,b). The second
     * column cycles its labels with a stride of 1 (x,y,z,x,y,z).
     */
    private void createAxis(Axis axis, Object[] entries, int max) {
        int newMax = max;
        // One row per tuple and one column per dimension entry. A max of 0 gives no tuples, so the
        // axis stays empty.
        String[][] dataItems = new String[max][entries.length];
        for (int j = 0; j < entries.length; j++) {
            Vector items = (Vector)((Map.Entry)entries[j]).getValue();
            int size = items.size();
            // The number of consecutive rows that share one label of this dimension. Dimensions
            // that come later get a smaller stride because newMax shrinks after each one.
            int num = newMax / size;
            int z = 0;
            for (int i = 0; i < max; i++) {
                z = i / num;
                // Wraps the block index back into the label range, so the pattern repeats for
                // every label of the dimensions that come earlier.
                while (z >= size) {
                    z -= size;
                }
                dataItems[i][j] = (String)items.get(z);
            }
            // The next dimension divides this stride further among its own labels.
            newMax = num;
        }

        try {
            for (int i = 0; i < dataItems.length; i++) {
                Tuple tuple = new Tuple();
                for (int j = 0; j < dataItems[i].length; j++) {
                    TupleElement element = new TupleElement(dataItems[i][j]);
                    tuple.addElement(element);
                }
                axis.addTuple(tuple);
            }
        }
        catch (OLAPException ex) {
        }
    }

    /**
     * Builds the delegate on first use and after anything that clears initialized. Every
     * delegating method calls this first. It throws IllegalStateException when there is neither a
     * query nor a delegate.
     */
    protected void init() {
        if (initialized) {
            return;
        }
        // A null query with a delegate present means the default or placeholder model is in use,
        // so nothing is rebuilt.
        if (businessQueryModel == null && delegateModel == null) {
                throw new IllegalStateException(RB.getStringResource(RB_KEY,"modelNull.ex.txt"));
        }
        if (businessQueryModel != null) {
            buildOLAPDataSet(businessQueryModel);
        }
        initialized = true;
    }
}

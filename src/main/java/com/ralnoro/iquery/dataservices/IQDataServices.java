package com.ralnoro.iquery.dataservices;

import com.ralnoro.iquery.dataretrieval.QueryConnector;
import com.ralnoro.iquery.execution2.ResultSetInterface;
import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceInterface;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessQueryActionType;
import com.ralnoro.iquery.metadata.business.BusinessQueryProperty;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemReference;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.DataSelectionFactory;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.Governing;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.util.Logger;
import com.ralnoro.storage.olap.AxisInterface;
import com.ralnoro.storage.olap.OLAPDataSetInterface;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.TupleElementInterface;
import com.ralnoro.storage.olap.TupleInterface;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Data services over the business model: the distinct values of a data item (possible filter
 * values), the members of an OLAP data item, and checks that a data item, filter item or
 * expression can be run. Each runs a small query of its own through a QueryConnector.
 */
public class IQDataServices {

    private IntelligentQueryMetadataServiceInterface _service;

    public IQDataServices() {
    }

    public IntelligentQueryMetadataServiceInterface getService() {
        return _service;
    }

    public void setService(IntelligentQueryMetadataServiceInterface service) {
        _service = service;
    }

    /** @return the distinct values of the data item, as PossibleFilterValue objects */
    public List getPossibleFilterValues(DataItem dataItem) throws DataServicesException {
        // No governing, the model's filters kept, and formatted values.
        return getPossibleFilterValues(dataItem, null, true, false, 0);
    }

    /** @return the distinct values of the data item, no more than the governing allows */
    public List getPossibleFilterValues(DataItem dataItem, Governing governing) throws DataServicesException {
        return getPossibleFilterValues(dataItem, governing, true, false, 0);
    }

    /**
     * @param dataItem the item whose values are read
     * @param governing the most values read (its output observations, when above 0), or null
     * @param honorFilters true to keep the filters of the item's business model
     * @param ignoreFormattingForced true to read the raw values only
     * @param dataToReturn unused; kept for the callers' form
     * @return the distinct values of the data item, as PossibleFilterValue objects
     */
    public List getPossibleFilterValues(DataItem dataItem, Governing governing, boolean honorFilters,
            boolean ignoreFormattingForced, int dataToReturn) throws DataServicesException {
        // An unusable item fails with INVALID_EXPRESSION before any selection is made.
        checkUsable(dataItem.getReasonsUnusable());
        // A null governing or a count of 0 or less means no limit; with 50 the loop stops after 50
        // rows, however many the query returns.
        int limit = governing == null ? 0 : governing.getOutputObservations();
        DataSelection dataSelection = DataSelectionFactory.newDataSelection(dataItem.getBusinessModel());
        // A new connector per call, so the query runs under a default policy.
        QueryConnector connector = new QueryConnector();
        // Starts as null so that close() in finally skips the result when the query never returned
        // one.
        ResultSetInterface result = null;
        try {
            // Distinct values are asked for only where the selection supports it; otherwise
            // repeated values come back as separate entries.
            if (dataSelection.isActionSupported(BusinessQueryActionType.PROPERTY_RETURN_DISTINCT_VALUES)) {
                dataSelection.setQueryProperty(BusinessQueryProperty.RETURN_DISTINCT_VALUES, true);
            }
            if (!honorFilters) {
                // An empty list clears the model's filters for this selection only.
                dataSelection.setFilters(new ArrayList());
            }
            if (governing != null) {
                // The governing goes into the query as well as serving as the loop limit below.
                dataSelection.addBusinessRule(governing);
            }
            DataItemReference reference = dataSelection.newDataItemReference(dataItem);
            dataSelection.addResultItem(reference, Role.COLUMN);
            result = run(connector, dataSelection);
            // The result is cast to a JDBC ResultSet; any other kind throws ClassCastException,
            // which is not caught here, though finally still runs.
            ResultSet rows = (ResultSet) result.getResultSet();
            // Read once from column 1, the only result column.
            int jdbcType = rows.getMetaData().getColumnType(1);
            List values = new ArrayList();
            // The limit is tested before next(), so no row past it is fetched.
            while ((limit <= 0 || values.size() < limit) && rows.next()) {
                Object value = rows.getObject(1);
                // Raw values go through String.valueOf, which turns null into "null"; getString
                // leaves null as null.
                String formatted = ignoreFormattingForced ? String.valueOf(value) : rows.getString(1);
                values.add(new PossibleFilterValue(value, formatted, jdbcType));
            }
            return values;
        }
        catch (SQLException e) {
            throw new DataServicesException(e, IQDataServicesResourceBundle.getStringResource("IQDataServices.getPossibleFilterValues.SQLException.txt"), DataServicesException.QUERY_FAILED);
        }
        catch (com.ralnoro.iquery.IQueryServicesException e) {
            throw new DataServicesException(e, IQDataServicesResourceBundle.getStringResource("IQDataServices.getPossibleFilterValues.Failed.txt"), DataServicesException.QUERY_FAILED);
        }
        finally {
            // The result is closed before the selection is disposed, on success and on failure
            // alike.
            close(connector, result);
            dataSelection.dispose();
        }
    }

    /**
     * @param dataItem an OLAP data item
     * @param count the most members returned; a negative count returns all
     * @return the members of the item on a query's column axis, as TupleElementInterface objects
     */
    public List getMembers(DataItem dataItem, int count) throws DataServicesException {
        checkUsable(dataItem.getReasonsUnusable());
        DataSelection dataSelection = DataSelectionFactory.newDataSelection(dataItem.getBusinessModel());
        QueryConnector connector = new QueryConnector();
        ResultSetInterface result = null;
        try {
            DataItemReference reference = dataSelection.newDataItemReference(dataItem);
            // The reference takes the item's steps as well as the item itself.
            reference.setSteps(dataItem.getSteps());
            dataSelection.addResultItem(reference, Role.COLUMN);
            result = run(connector, dataSelection);
            OLAPDataSetInterface dataSet = (OLAPDataSetInterface) result.getResultSet();
            AxisInterface[] axes = dataSet.getResultSetMetadata().getAxes(0, 1);
            List members = new ArrayList();
            // A result with no axes gives an empty list.
            if (axes.length > 0) {
                TupleInterface[] tuples = axes[0].getTuples(0, -1);
                // Count is tested before each tuple, and every element a tuple returns is added,
                // so the list can pass count. A count of 0 gives an empty list.
                for (int i = 0; i < tuples.length && (count < 0 || members.size() < count); i++) {
                    TupleElementInterface[] elements = tuples[i].getElements(0, 1);
                    members.addAll(Arrays.asList(elements));
                }
            }
            return members;
        }
        catch (OLAPException e) {
            throw new DataServicesException(e, IQDataServicesResourceBundle.getStringResource("IQDataServices.getMembers.OLAPException.txt"), DataServicesException.QUERY_FAILED);
        }
        catch (com.ralnoro.iquery.IQueryServicesException e) {
            throw new DataServicesException(e, IQDataServicesResourceBundle.getStringResource("IQDataServices.getMembers.Failed.txt"), DataServicesException.QUERY_FAILED);
        }
        finally {
            // The members are read before the result is closed and the selection disposed.
            close(connector, result);
            dataSelection.dispose();
        }
    }

    /** Checks that a query on the data item can be generated for its server. */
    public void verify(DataItem dataItem) throws DataServicesException, MetadataException {
        // Only generates the code; nothing is run.
        checkUsable(dataItem.getReasonsUnusable());
        DataSelection dataSelection = DataSelectionFactory.newDataSelection(dataItem.getBusinessModel());
        try {
            dataSelection.addResultItem(dataSelection.newDataItemReference(dataItem), Role.COLUMN);
            generate(dataSelection);
        }
        finally {
            dataSelection.dispose();
        }
    }

    /** Checks that a query filtered by the filter item can be generated for its server. */
    public void verify(FilterItem filterItem) throws DataServicesException, MetadataException {
        checkUsable(filterItem.getReasonsUnusable());
        DataSelection dataSelection = DataSelectionFactory.newDataSelection(filterItem.getBusinessModel());
        try {
            List filters = new ArrayList();
            filters.add(filterItem);
            // The filter alone, with no result items.
            dataSelection.setFilters(filters);
            generate(dataSelection);
        }
        finally {
            dataSelection.dispose();
        }
    }

    /** Checks that a data item made of the expression can be run in the business model. */
    public void verify(BusinessModel businessModel, ExpressionInterface expression) throws DataServicesException, MetadataException {
        DataItem dataItem = businessModel.newDataItem();
        dataItem.setExpression(expression);
        // The item is added so that verify(dataItem) finds it in the model.
        businessModel.addBusinessItem(dataItem);
        try {
            verify(dataItem);
        }
        finally {
            // Removed even when the check fails, so the model is left as it was.
            businessModel.removeBusinessItem(dataItem);
        }
    }

    /**
     * A null or empty list passes.
     */
    private void checkUsable(List reasons) throws DataServicesException {
        if (reasons != null && !reasons.isEmpty()) {
            // Every unusable reason is reported as INVALID_EXPRESSION.
            throw new DataServicesException(Reason.getMessageFormatter(
                IQDataServicesResourceBundle.getStringResource("IQDataServices.verify.Unusable.txt"), reasons, true).toString(),
                DataServicesException.INVALID_EXPRESSION);
        }
    }

    private void generate(DataSelection dataSelection) throws DataServicesException {
        try {
            // The generated code is only logged; the check passes when no exception is thrown.
            String code = new QueryConnector().getPhysicalQuery(dataSelection);
            if (Logger.isDebugEnabled(this)) {
                Logger.debug("Verified: " + code, this);
            }
        }
        catch (com.ralnoro.iquery.IQueryServicesException e) {
            throw new DataServicesException(e, e.getLocalizedMessage(), DataServicesException.INVALID_EXPRESSION);
        }
    }

    /**
     * Runs the one selection and returns its result by the selection's id; null when the map has
     * none.
     */
    private static ResultSetInterface run(QueryConnector connector, DataSelection dataSelection) throws com.ralnoro.iquery.IQueryServicesException {
        List queries = new ArrayList();
        queries.add(dataSelection);
        Map results = connector.retrieveQueryResultMap(queries);
        return (ResultSetInterface) results.get(dataSelection.getID());
    }

    /**
     * A null result means nothing ran. A failed close is logged and not thrown, so it cannot
     * replace the caller's own result or exception.
     */
    private void close(QueryConnector connector, ResultSetInterface result) {
        if (result == null) {
            return;
        }
        try {
            connector.closeResult(result);
        }
        catch (com.ralnoro.iquery.IQueryServicesException e) {
            Logger.warn(e.getLocalizedMessage(), this, e);
        }
    }
}

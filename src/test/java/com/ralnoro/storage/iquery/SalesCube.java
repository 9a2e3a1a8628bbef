package com.ralnoro.storage.iquery;

import com.ralnoro.iquery.metadata.IntelligentQueryMetadataService;
import com.ralnoro.iquery.metadata.business.BusinessItem;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.DataSelectionFactory;
import com.ralnoro.iquery.metadata.business.DataSourceCube;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.impl.InformationMapImpl;
import com.ralnoro.services.user.UserContext;
import com.ralnoro.storage.olap.AxisInterface;
import com.ralnoro.storage.olap.OLAPDataSetInterface;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/** Test set-up: an information map on the example cube SALES, and a query on it. */
public class SalesCube {

    /** A query with the Geography hierarchy on rows and the measure Amount on columns. */
    public static DataSelection query() throws Exception {
        InformationMapImpl map = (InformationMapImpl) InformationMapImpl.newInformationMap(
            new IntelligentQueryMetadataService(), new UserContext("tester", Locale.US).getSessionContext());
        // Server, schema and cube name must exist on the OLAP server, or the map cannot be built.
        DataSourceCube cube = map.newDataSourceCube("ExampleApp - Logical OLAP Server", "ExampleSchema", "SALES");
        map.addDataSource(cube);
        // New items for every hierarchy and measure of the cube. Each is added to the map before
        // the query uses it.
        List items = map.newDataItems(cube);
        DataSelection query = DataSelectionFactory.newDataSelection(map);
        for (Iterator it = items.iterator(); it.hasNext();) {
            DataItem item = (DataItem) it.next();
            map.addBusinessItem((BusinessItem) item);
            // Only the item labelled exactly "Amount" goes on columns; every other item goes on
            // rows.
            query.addResultItem(item, "Amount".equals(item.getLabel()) ? Role.COLUMN : Role.ROW);
        }
        return query;
    }

    /** The labels of the first elements of the tuples of an axis (1 rows, 0 columns). */
    public static List labels(OLAPDataSetInterface dataSet, int axisNumber) throws Exception {
        AxisInterface axis = dataSet.getResultSetMetadata().getAxis(axisNumber);
        List labels = new ArrayList();
        for (int i = 0; i < axis.getTupleCount(); i++) {
            // Only element 0 is read, so deeper elements of nested tuples are left out of the
            // labels.
            labels.add(axis.getTuple(i).getElement(0).getLabel());
        }
        return labels;
    }
}

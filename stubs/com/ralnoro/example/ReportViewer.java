/*
 * Stand-in of the host (a report viewer), see README, Start: it does the host's part and no more.
 */
package com.ralnoro.example;

import com.ralnoro.iquery.metadata.IntelligentQueryMetadataService;
import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceFactory;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemReference;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.DataSelectionFactory;
import com.ralnoro.iquery.metadata.business.InformationMap;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.StructureOfDataItem;
import com.ralnoro.prompts.valueprovider.dynamic.RB;
import com.ralnoro.services.information.MetadataServer;
import com.ralnoro.services.information.metadata.PathUrl;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.services.user.UserContext;
import com.ralnoro.storage.iquery.BusinessQueryToOLAPDataSetAdapter;
import com.ralnoro.storage.iquery.BusinessQueryToTableModelAdapter;
import com.ralnoro.storage.olap.AxisInterface;
import com.ralnoro.storage.olap.TupleInterface;
import java.text.MessageFormat;
import java.util.List;
import java.util.Locale;

/** Opens an information map by path, queries the items of the labels given, prints the rows or the grid. */
public class ReportViewer {

    public static void main(String[] args) {
        if (args.length == 0) {
            args = new String[] { "/Shared Data/Shop/Shop orders", "Country", "Amount" };
        }
        try {
            SessionContextInterface session = new UserContext(System.getProperty("user.name"), Locale.US).getSessionContext();
            MetadataServer server = (MetadataServer) session.getUserContext().getAuthRepository();
            InformationMap map = ((IntelligentQueryMetadataService) IntelligentQueryMetadataServiceFactory.newService())
                .getInformationMap(session, PathUrl.newPathUrlFromAbsolutePath(server, args[0]));
            DataSelection query = DataSelectionFactory.newDataSelection(map);
            for (int i = 1; i < args.length; i++) {
                DataItem base = item(map, args[i]);
                DataItemReference item = query.newDataItemReference(base);
                query.addBusinessItem(item);
                boolean row = map.getStructure().isOLAP() && base.getStructure() != StructureOfDataItem.STRUCTURE_MEASURE;
                query.addResultItem(item, row ? Role.ROW : Role.COLUMN);
            }
            if (map.getStructure().isOLAP()) {
                printGrid(new BusinessQueryToOLAPDataSetAdapter(query));
            } else {
                printRows(new BusinessQueryToTableModelAdapter(query));
            }
        } catch (Exception e) {
            System.err.println(e.getMessage() != null ? e.getMessage() : e.toString());
            System.exit(1);
        }
    }

    /** The map's data item of this label; else the product's message for an unknown data item. */
    private static DataItem item(InformationMap map, String label) {
        List items = map.getObjects(true, DataItem.class);
        for (int i = 0; i < items.size(); i++) {
            if (label.equals(((DataItem) items.get(i)).getLabel())) {
                return (DataItem) items.get(i);
            }
        }
        throw new IllegalArgumentException(MessageFormat.format(RB.getStringResource("DataProvider.noDataItem.fmt"), new Object[] { label }));
    }

    private static void printRows(BusinessQueryToTableModelAdapter table) {
        for (int row = -1; row < table.getRowCount(); row++) {
            StringBuffer line = new StringBuffer();
            for (int col = 0; col < table.getColumnCount(); col++) {
                line.append(col == 0 ? "" : "\t").append(row < 0 ? table.getColumnName(col) : table.getValueAt(row, col));
            }
            System.out.println(line);
        }
    }

    /** Column members across, row members down, the cells between (a missing axis counts one tuple). */
    private static void printGrid(BusinessQueryToOLAPDataSetAdapter grid) throws Exception {
        AxisInterface columns = grid.getResultSetMetadata().getAxis(0);
        AxisInterface rows = grid.getResultSetMetadata().getAxis(1);
        int columnCount = columns == null ? 1 : columns.getTupleCount();
        Object[] cells = grid.getFormattedCells(0, grid.getCellCount() - 1);
        for (int row = -1; row < (rows == null ? 1 : rows.getTupleCount()); row++) {
            StringBuffer line = new StringBuffer(row < 0 || rows == null ? "" : label(rows.getTuple(row)));
            for (int col = 0; col < columnCount; col++) {
                line.append('\t').append(row >= 0 ? cells[row * columnCount + col] : columns == null ? "" : label(columns.getTuple(col)));
            }
            System.out.println(line);
        }
    }

    private static String label(TupleInterface tuple) throws Exception {
        StringBuffer label = new StringBuffer();
        for (int i = 0; i < tuple.getTupleDepth(); i++) {
            label.append(i == 0 ? "" : " / ").append(tuple.getElement(i).getLabel());
        }
        return label.toString();
    }
}

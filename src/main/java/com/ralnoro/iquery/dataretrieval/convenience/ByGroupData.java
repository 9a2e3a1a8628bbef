package com.ralnoro.iquery.dataretrieval.convenience;

import com.ralnoro.iquery.dataretrieval.DataRetrievalException;
import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemReference;
import com.ralnoro.iquery.metadata.expr.ExpressionUtil;
import com.ralnoro.iquery.util.Logger;
import com.ralnoro.storage.olap.OLAPDataSetInterface;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.ResultSetMetadataInterface;
import com.ralnoro.storage.olap.TupleElementInterface;
import com.ralnoro.storage.olap.TupleInterface;
import com.ralnoro.util.ChainedException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * This class enables looping through the rows of data that was returned from an ROLAP or MOLAP Stored Process and provides access to bygroup fields of data.
 */
public class ByGroupData implements Iterator {

    /**
     * Holds the current row of data.
     */
    private int _row = 0;

    /**
     * Holds the bygroup row data.
     */
    private ByGroupRowData[] _byGroupRowData = null;

    /**
     * Contructor for the ByGroupData class when the results are from an OLAP style query. <br>
     * 
     * @param dataItems - the data items, one per non-contextual tuple element.
     * @param olapDataSet - the OLAP data set; it is closed by this constructor.
     * @throws DataRetrievalException - data retrieval of the metadata exception class
     */
    public ByGroupData(List dataItems, OLAPDataSetInterface olapDataSet) throws DataRetrievalException {

        ResultSetMetadataInterface resultSetMeta = null;
        try {
            resultSetMeta = olapDataSet.getResultSetMetadata();
            // Every tuple from position 0 onward is read, and one row object is built per tuple,
            // so the array length equals the tuple count.
            TupleInterface tuples[] = resultSetMeta.getTuples(0, 0, -1);
            _byGroupRowData = new ByGroupRowData[tuples.length];

            // The column count comes from the data item list, not from the tuple, so contextual
            // elements add no column.
            int numberOfColumns = dataItems.size();

            for (int i = 0; i < tuples.length; i++) {

                _byGroupRowData[i] = new ByGroupRowData(numberOfColumns);

                TupleElementInterface[] tupleElement = tuples[i].getElements(0, -1);

                int column = 0;

                // Use to hold the label value
                String lastUniqueMember = "";
                // The label map lives for one tuple only and is keyed by dimension prefix, so
                // labels of elements in the same dimension build on each other within a row but
                // never across rows.
                Map getLabelMap = new HashMap();

                for (int elementNumber = 0; elementNumber < tupleElement.length; elementNumber++) {

                    String uniqueLevelName = tupleElement[elementNumber].getUniqueLevelName();

                    // End of the dimension part of the unique level name, the first "]." plus one,
                    // giving a key like "[Dim]". When "]." is absent this is 0 and the key is
                    // empty, so all such elements share one label entry.
                    int posEndOfDimension = uniqueLevelName.indexOf("].") + 1;

                    String name = tupleElement[elementNumber].getName();
                    // Start of the text inside the last ".[" pair. When ".[" is absent lastIndexOf
                    // gives -1, so the start becomes 1 and the substring begins after the first
                    // character.
                    int firstSquareBracket = name.lastIndexOf(".[") + 2;
                    int lastSquareBracket = name.lastIndexOf("]");
                    int uniqueFirstSquareBracket = uniqueLevelName.lastIndexOf(".[") + 2;
                    int uniqueLastSquareBracket = uniqueLevelName.lastIndexOf("]");

                    // Text inside the last bracket pair of the member name and of the unique level name
                    String memberName = name.substring(firstSquareBracket, lastSquareBracket);
                    String uniqueMember = uniqueLevelName.substring(uniqueFirstSquareBracket, uniqueLastSquareBracket);

                    // Store the data in a hash map.
                    String key = uniqueLevelName.substring(0, posEndOfDimension);

                    StringBuffer label = new StringBuffer();

                    Object li = getLabelMap.get(key);

                    // A second element of the same dimension extends the earlier label, so two
                    // levels yield a label such as "2004.Q1".
                    if (li != null) {
                        // Multiple bygroups detected, prepend the previous label
                        // followed by a period
                        if (!uniqueMember.equalsIgnoreCase(lastUniqueMember)) {
                            String bg = getLabelMap.get(key).toString();
                            label.append(bg);
                            label.append(".");
                        }
                    }

                    label.append(memberName);

                    // Save the last unique member string to avoid concatinating
                    // the label
                    lastUniqueMember = uniqueMember;

                    // The dotted label is stored even for contextual elements, so a contextual
                    // level still prefixes the next visible level of its dimension.
                    getLabelMap.put(key, label.toString());

                    // Only non-contextual elements take a column. Their count must not exceed
                    // dataItems.size(), or get(column) and the row setters go out of range.
                    if (tupleElement[elementNumber].isContextual() == false) {
                        // Data item for the current column
                        Object dataItem = dataItems.get(column);
                        String startLevel = null;

                        // Is the dataitem a reference?
                        if (dataItem instanceof DataItemReference) {
                            DataItemReference dataItemReference = (DataItemReference) dataItem;

                            try {
                                startLevel = dataItemReference.getStartingLevelName();
                                // The starting level of a reference may be unset, so the level of
                                // the underlying item is used instead.
                                if (startLevel == null) {
                                    // The reference does not have a level try the dataitem - not very efficient.
                                    DataItem baseDataItem = dataItemReference.getBaseDataItem();
                                    startLevel = baseDataItem.getStartingLevelName();

                                }
                            } catch (MetadataException e) {
                                throw new DataRetrievalException(e, IQDataServicesResourceBundle.getStringResource("ByGroupData.ByGroupData.OLAP.txt"));
                            }
                        }
                        // If not test the plain old dataitem.
                        else if (dataItem instanceof DataItem) {
                            DataItem dataItemObj = (DataItem) dataItem;

                            try {
                                startLevel = dataItemObj.getStartingLevelName();
                            } catch (MetadataException e) {
                                throw new DataRetrievalException(e, IQDataServicesResourceBundle.getStringResource("ByGroupData.ByGroupData.OLAP.txt"));
                            }
                        }

                        // Items with no starting level, including list entries that are neither
                        // DataItem nor DataItemReference, show the element's own label. Only items
                        // with a level get the dotted path label.
                        if (startLevel == null) {
                            String labelElement = tupleElement[elementNumber].getLabel();
                            _byGroupRowData[i].setLabel(labelElement, column);
                        }
                        else {
                            _byGroupRowData[i].setLabel(label.toString(), column);
                        }

                        String nameElement = tupleElement[elementNumber].getName();
                        // The member name is trimmed before it is stored as the value, but is
                        // stored whole, brackets included.
                        _byGroupRowData[i].setValue(nameElement.trim(), column);

                        column++;
                    }
                }
            }

        } catch (OLAPException e) {
            throw new DataRetrievalException(e, IQDataServicesResourceBundle.getStringResource("ByGroupData.ByGroupData.OLAP.txt"));
        }

        // Clean up the olap data set
        try {
            // The data set is closed only after a successful read. An OLAPException during the
            // read skips this close.
            olapDataSet.close();
        } catch (OLAPException e) {
            throw new DataRetrievalException(e, IQDataServicesResourceBundle.getStringResource("ByGroupDataExtractor.prepareOLAP.Execution.txt"));
        }
    }

    /**
     * Constructor of the ByGroupData class when the results are of type <code>ResultSet</code>. Each cell's string value is used as
     * both its value and its label.
     * 
     * @param items A list of DataSelection result items (DataItemReference, or DataItem.) Its size gives the number of columns read.
     * @param resultSet This is result set containing the row data. The result set must not be closed in order to call this constructor. This constructor will close it.
     * @throws DataRetrievalException As a wrapper for the SQL exceptions that could be thrown while traversing the result set.
     */
    public ByGroupData(List items, ResultSet resultSet) throws DataRetrievalException {
        try {
            // The cursor is rewound first, so all rows are read even if the caller already moved
            // it. This needs a scrollable result set.
            resultSet.beforeFirst();
        } catch (SQLException exe) {
            // ByGroupData: Corrupt result set.
            Throwable temp = ChainedException.getRootException(exe);
            // If there is no root cause, the SQLException itself is logged as the cause.
            if (temp == null) {
                temp = exe;
            }
            Logger.error(exe.getMessage(), this, temp);
            throw new DataRetrievalException(exe, IQDataServicesResourceBundle.getStringResource("ByGroupData.ByGroupData.SQL.txt"));
        }

        List sp2byGroupRow = new ArrayList();
        int size = items.size();
        try {
            while (resultSet.next()) {
                // Only the first items.size() columns are read. Extra result-set columns are
                // ignored, and too few columns raise SQLException.
                ByGroupRowData row = new ByGroupRowData(size);
                for (int i = 0; i < size; i++) {
                    String cellData = resultSet.getString(i + 1);
                    // A missing value becomes "" for expression type 3 and "." for any other type.
                    // Value and label always hold the same string.
                    if (cellData == null && resultSet.wasNull()) {
                        // Missing values: blank for expression type 3, "." otherwise
                        int type = resultSet.getMetaData().getColumnType(i + 1);
                        if (ExpressionUtil.getExprType(type) == 3) {
                            cellData = "";
                        }
                        else {
                            cellData = ".";
                        }
                    }
                    row.setValue(cellData, i);
                    row.setLabel(cellData, i);
                }
                sp2byGroupRow.add(row);
            }
            // The result set is closed only when every row has been read. A failure leaves it
            // open.
            resultSet.close();

        } catch (SQLException exe) {
            // ByGroupData: Failed to read a sample value.
            Throwable temp = ChainedException.getRootException(exe);
            if (temp == null) {
                temp = exe;
            }
            Logger.error(exe.getMessage(), this, temp);
            throw new DataRetrievalException(exe, IQDataServicesResourceBundle.getStringResource("ByGroupData.ByGroupData.ErrorReadingElement.txt"));
        }
        // An empty result set gives an empty array, so hasNext is false from the start.
        _byGroupRowData = (ByGroupRowData[]) sp2byGroupRow.toArray(new ByGroupRowData[0]);
    }

    /**
     * The next object in the row of data. Iterator interface implementation
     * 
     * @see java.util.Iterator#next()
     * @return Object The next bygroup row data samples.
     */
    public Object next() {
        if (_row >= _byGroupRowData.length) {
            String errMsg = IQDataServicesResourceBundle.getStringResource("ByGroupData.ByGroupData.NoMoreElements.txt");
            throw new NoSuchElementException(errMsg);
        }

        // Returns the current row and then advances the cursor. There is no way to rewind, so a
        // ByGroupData can be iterated only once.
        return _byGroupRowData[_row++];
    }

    /**
     * Determines if there is more data left.
     * 
     * @see java.util.Iterator#hasNext()
     */
    public boolean hasNext() {
        boolean hasNext = false;
        if (_row < _byGroupRowData.length) {
            hasNext = true;
        }
        return hasNext;
    }

    /**
     * Remove not supported in this implementation.
     * 
     * @see java.util.Iterator#remove()
     */
    public void remove() {
        // Ignore
    }
}

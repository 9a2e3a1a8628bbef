/*
 * Lists the distinct values of one column of a table reached through a JDBC connection, each
 * paired with the label from a second column, as ValueItems for a prompt. buildQuery writes the
 * select, joins the saved where clause and an optional search as parenthesized conditions, and
 * keeps both the text and its bind values in lastQuery and lastParameters. getValuesFromServer
 * then runs that same text, binds those values and reads a page of rows. The two calls must come
 * in that order with the same query text, which the getValues overloads do. Data types are found
 * by a select that returns no row, and the definition is saved as XML attributes and related
 * objects.
 */
package com.ralnoro.storage.valueprovider.workspace;

import com.ralnoro.datatypes.DataTypeInterface;
import com.ralnoro.datatypes.DateType;
import com.ralnoro.datatypes.DoubleType;
import com.ralnoro.datatypes.StringType;
import com.ralnoro.datatypes.TimeStampType;
import com.ralnoro.datatypes.TimeType;
import com.ralnoro.models.CacheException;
import com.ralnoro.models.MutableThresholdInterface;
import com.ralnoro.storage.simplesqlmodel.ColumnInfo;
import com.ralnoro.storage.simplesqlmodel.ColumnOperand;
import com.ralnoro.storage.simplesqlmodel.OperandInterface;
import com.ralnoro.storage.simplesqlmodel.SQLText;
import com.ralnoro.storage.simplesqlmodel.WhereClause;
import com.ralnoro.storage.valueprovider.ListSearchInterface;
import com.ralnoro.storage.valueprovider.RB;
import com.ralnoro.storage.valueprovider.SearchCriteria;
import com.ralnoro.storage.valueprovider.ValueProviderException;
import com.ralnoro.storage.valueprovider.ValueProviderInterface;
import com.ralnoro.storage.valueprovider.ValueType;
import com.ralnoro.util.ValueItem;
import com.ralnoro.util.xmlpersist.AttributesProvider;
import com.ralnoro.util.xmlpersist.PromptsWritingContext;
import com.ralnoro.util.xmlpersist.RelatedObjectListsHolder;
import com.ralnoro.util.xmlpersist.XmlUtil;
import com.ralnoro.util.xmlpersist.impl.AbstractPersistence;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.prefs.BackingStoreException;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Lists the distinct values of a column of a library table of the compute server, with the
 * labels of another column: builds the select on "libref.table" with the where clause and the
 * search, runs it as a prepared statement (the values are parameters) and returns a page of its
 * rows as ValueItems.
 */
public class ColumnValueProvider extends AbstractPersistence implements ValueProviderInterface, ListSearchInterface,
        MutableThresholdInterface {

    private static final long serialVersionUID = 1L;

    /**
     * This is the page size of the getValues overloads that take no count; a threshold of -1 lists
     * every row.
     */
    public static final int DEFAULT_THRESHOLD = 1000;

    /**
     * Transient, so it is not serialized, and clone keeps it only when isUserConnection is set.
     */
    protected transient Connection connection;
    /** True when the connection was handed in, and so is not closed here. */
    protected boolean isUserConnection;
    protected String libref;
    protected String tableName;
    protected ColumnInfo labelColumn;
    protected ColumnInfo valueColumn;
    /**
     * Caches for findDataType; the column setters clear them so the type is looked up again.
     */
    protected transient DataTypeInterface labelDataType;
    protected transient DataTypeInterface valueDataType;
    protected WhereClause whereClause;
    /**
     * Transient, so readObject and clone build a new one, and listeners are never carried over to
     * a copy.
     */
    protected transient PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);

    private int threshold = DEFAULT_THRESHOLD;
    private boolean formatLabels;
    private boolean formatValues;
    private boolean needQuoting;
    private boolean valueDisplayed;
    /**
     * The text and bind values of the last buildQuery call. getValuesFromServer uses the
     * parameters only when it is given this exact text. After deserialization lastQuery is null,
     * so no parameters are bound until buildQuery runs again.
     */
    private transient String lastQuery;
    private transient List lastParameters = Collections.EMPTY_LIST;

    public ColumnValueProvider() {
    }

    /** A provider on a connection that its caller opened and closes. */
    public ColumnValueProvider(Connection connection) {
        this.connection = connection;
        this.isUserConnection = true;
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        propertyChangeSupport.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        propertyChangeSupport.removePropertyChangeListener(listener);
    }

    public void setConnection(Connection connection) {
        this.connection = connection;
        // A non-null connection counts as the caller's own, which clone passes on; setting null
        // clears the flag.
        this.isUserConnection = connection != null;
    }

    public String getLibref() {
        return libref;
    }

    public void setLibref(String libref) {
        this.libref = libref;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public ColumnInfo getLabelColumn() {
        return labelColumn;
    }

    public void setLabelColumn(ColumnInfo labelColumn) {
        this.labelColumn = labelColumn;
        // The cached label type belongs to the old column and is dropped.
        this.labelDataType = null;
    }

    public ColumnInfo getValueColumn() {
        return valueColumn;
    }

    public void setValueColumn(ColumnInfo valueColumn) {
        this.valueColumn = valueColumn;
        // Dropped so that getDataType queries the new column's type.
        this.valueDataType = null;
    }

    /** The column searched: the label column when there is one with a name, else the value column. */
    public ColumnInfo getSearchColumn() {
        // A label column whose name is null or empty counts as no label column.
        return labelColumn != null && !isEmpty(labelColumn.getName()) ? labelColumn : valueColumn;
    }

    public WhereClause getWhereClause() {
        return whereClause;
    }

    public void setWhereClause(WhereClause whereClause) {
        WhereClause old = this.whereClause;
        this.whereClause = whereClause;
        // Listeners hear of the change under the name "where". PropertyChangeSupport sends nothing
        // when the old and new clauses are equal and not null.
        propertyChangeSupport.firePropertyChange("where", old, whereClause);
    }

    public int getThreshold() {
        return threshold;
    }

    public void setThreshold(int threshold) {
        this.threshold = threshold;
    }

    public boolean isFormatLabels() {
        return formatLabels;
    }

    public void setFormatLabels(boolean formatLabels) {
        this.formatLabels = formatLabels;
    }

    public boolean isFormatValues() {
        return formatValues;
    }

    public void setFormatValues(boolean formatValues) {
        this.formatValues = formatValues;
    }

    /** Whether the table and column names must be quoted (names with blanks or special characters). */
    public void setNeedQuoting(boolean needQuoting) {
        this.needQuoting = needQuoting;
    }

    public boolean isNeedQuoting() {
        return needQuoting;
    }

    public boolean isValueDisplayed() {
        return valueDisplayed;
    }

    public void setValueDisplayed(boolean valueDisplayed) {
        this.valueDisplayed = valueDisplayed;
    }

    protected static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /** The format of the labels, or null. */
    protected String getLabelFormat() {
        return labelColumn == null ? null : labelColumn.getFormat();
    }

    /** The format of the values, or null. */
    protected String getValueFormat() {
        return valueColumn == null ? null : valueColumn.getFormat();
    }

    public DataTypeInterface getDataType() throws ValueProviderException {
        if (valueDataType == null) {
            valueDataType = findDataType(valueColumn);
        }
        return valueDataType;
    }

    /**
     * The data type of the column, from the result of a select of it that returns no row.
     * @throws ValueProviderException when there is no connection or the table has no such column
     */
    protected DataTypeInterface findDataType(ColumnInfo column) throws ValueProviderException {
        // A missing column ends here too, with the same no-connection message.
        if (connection == null || column == null) {
            throw new ValueProviderException(RB.getStringResource("ColumnValueProvider.noConnection.txt"));
        }
        Map context = newContext();
        // WHERE 1 = 0 returns no rows, but the result set metadata still gives the column's JDBC
        // type.
        String sql = "SELECT " + ColumnOperand.toSQLName(column.getName(), context) + " FROM " + getTableReference()
                + " WHERE 1 = 0";
        try (PreparedStatement statement = connection.prepareStatement(sql); ResultSet rs = statement.executeQuery()) {
            // Character and CLOB columns map to strings, and DATE, TIME and TIMESTAMP to their own
            // types. Every other JDBC type, numbers included, maps to double.
            switch (rs.getMetaData().getColumnType(1)) {
            case Types.CHAR: case Types.VARCHAR: case Types.LONGVARCHAR: case Types.NCHAR: case Types.NVARCHAR:
            case Types.LONGNVARCHAR: case Types.CLOB:
                return StringType.DEFAULT_INSTANCE;
            case Types.DATE:
                return DateType.DEFAULT_INSTANCE;
            case Types.TIME:
                return TimeType.DEFAULT_INSTANCE;
            case Types.TIMESTAMP:
                return TimeStampType.DEFAULT_INSTANCE;
            default:
                return DoubleType.DEFAULT_INSTANCE;
            }
        } catch (SQLException e) {
            throw new ValueProviderException(e, e.getMessage());
        }
    }

    private Map newContext() {
        Map context = new HashMap();
        context.put(OperandInterface.NEED_QUOTING, Boolean.valueOf(needQuoting));
        return context;
    }

    /** "libref.table", the names quoted when needed. */
    protected String getTableReference() {
        Map context = newContext();
        String table = ColumnOperand.toSQLName(tableName, context);
        // The table name is quoted as needed, but the libref is used as it is. With no libref, the
        // reference is the table name alone.
        return isEmpty(libref) ? table : libref + "." + table;
    }

    /**
     * The select of the distinct values and labels of the table, with the where clause and the
     * search (either may be missing), ordered by the labels. The context holds what the where
     * clause needs, such as the values of its prompts. The values of the query are kept as
     * parameters for {@link #getValuesFromServer}.
     */
    protected String buildQuery(Map context, SearchCriteria searchCriteria) {
        // The caller's context is copied, so adding NEED_QUOTING here never changes the caller's
        // map; a null context starts empty.
        Map ctx = context == null ? new HashMap() : new HashMap(context);
        ctx.put(OperandInterface.NEED_QUOTING, Boolean.valueOf(needQuoting));
        String value = ColumnOperand.toSQLName(valueColumn.getName(), ctx);
        ColumnInfo label = getSearchColumn();
        String labelName = ColumnOperand.toSQLName(label.getName(), ctx);
        // When the search column is the value column itself, only one column is selected, and
        // getValuesFromServer then uses each value as its own label.
        SQLText sql = new SQLText("SELECT DISTINCT " + value + (label == valueColumn ? "" : ", " + labelName)
                + " FROM " + getTableReference());
        List conditions = new ArrayList();
        // A where clause object with no condition adds nothing to the query.
        if (whereClause != null && whereClause.getCondition() != null) {
            conditions.add(whereClause.getSQL(ctx));
        }
        // A search whose text is null is skipped. An empty text still adds a condition, which with
        // CONTAINS is LIKE '%%' and so matches every non-null label.
        if (searchCriteria != null && searchCriteria.getTextToMatch() != null) {
            conditions.add(searchCondition(labelName, searchCriteria));
        }
        for (int i = 0; i < conditions.size(); i++) {
            // Each condition is wrapped in parentheses and joined with AND, as in WHERE (where)
            // AND (search), so an OR inside the where clause cannot absorb the search.
            sql.append(i == 0 ? " WHERE (" : " AND (").append((SQLText) conditions.get(i)).append(")");
        }
        // Rows are sorted by the search column, which is the label column when there is one.
        sql.append(" ORDER BY " + labelName);
        lastQuery = sql.getText();
        lastParameters = sql.getParameters();
        return lastQuery;
    }

    private static SQLText searchCondition(String column, SearchCriteria sc) {
        boolean caseSensitive = sc.isCaseSensitiveSearch();
        // Without case sensitivity, both the column (through UPPER) and the text are upper-cased.
        String text = caseSensitive ? sc.getTextToMatch() : sc.getTextToMatch().toUpperCase();
        String col = caseSensitive ? column : "UPPER(" + column + ")";
        Object op = sc.getOperator();
        // The backslash is escaped first, so the backslashes added before % and _ are not doubled
        // again. The user's own % and _ then match literally under ESCAPE '\'. For "50%_off" the
        // escaped text is "50\%\_off".
        String escaped = text.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
        if (SearchCriteria.OPERATOR_EQUAL.equals(op)) {
            // EQUAL and NOT_EQUAL compare with the unescaped text, since no LIKE reads it.
            return new SQLText(col + " = ").append(SQLText.parameter(text));
        } else if (SearchCriteria.OPERATOR_NOT_EQUAL.equals(op)) {
            return new SQLText(col + " <> ").append(SQLText.parameter(text));
        } else if (SearchCriteria.OPERATOR_STARTS_WITH.equals(op)) {
            return new SQLText(col + " LIKE ").append(SQLText.parameter(escaped + "%")).append(" ESCAPE '\\'");
        } else if (SearchCriteria.OPERATOR_ENDS_WITH.equals(op)) {
            return new SQLText(col + " LIKE ").append(SQLText.parameter("%" + escaped)).append(" ESCAPE '\\'");
        } else if (SearchCriteria.OPERATOR_MATCH_PATTERN.equals(op)) {
            // Escaping runs before '*' and '?' become '%' and '_', so only the user's pattern
            // characters act as wildcards. With case ignored, "A*b?" becomes "A%B_".
            String pattern = escaped.replace('*', '%').replace('?', '_');
            return new SQLText(col + " LIKE ").append(SQLText.parameter(pattern)).append(" ESCAPE '\\'");
        } else if (SearchCriteria.OPERATOR_NOT_CONTAINS.equals(op)) {
            return new SQLText(col + " NOT LIKE ").append(SQLText.parameter("%" + escaped + "%")).append(" ESCAPE '\\'");
        }
        // CONTAINS, and any null or unknown operator, ends here as a LIKE on %text%.
        return new SQLText(col + " LIKE ").append(SQLText.parameter("%" + escaped + "%")).append(" ESCAPE '\\'");
    }

    /**
     * Runs the query built last by {@link #buildQuery} with its parameters and returns the rows
     * from the index (0 for the first), pageSize of them (-1 for all), as ValueItems of label
     * and value.
     * @throws CacheException when the index is negative
     */
    protected Object[] getValuesFromServer(Locale locale, String query, int index, int pageSize)
            throws SQLException, CacheException {
        if (index < 0) {
            throw new CacheException("Invalid index specified " + index);
        }
        if (connection == null) {
            throw new SQLException(RB.getStringResource("ColumnValueProvider.noConnection.txt"));
        }
        // Bind values are used only when this is the exact text that buildQuery produced last; any
        // other text runs with no parameters bound.
        List parameters = query.equals(lastQuery) ? lastParameters : Collections.EMPTY_LIST;
        List values = new ArrayList();
        try (PreparedStatement statement = connection.prepareStatement(query)) {
            for (int i = 0; i < parameters.size(); i++) {
                statement.setObject(i + 1, parameters.get(i));
            }
            if (pageSize > 0) {
                // The row limit covers the skipped rows too. With index 20 and pageSize 10 the
                // limit is 30: rows 0 to 19 are read and dropped, and rows 20 to 29 are kept. A
                // pageSize of 0 or less sets no limit.
                statement.setMaxRows(index + pageSize);
            }
            try (ResultSet rs = statement.executeQuery()) {
                boolean hasLabel = rs.getMetaData().getColumnCount() > 1;
                int row = 0;
                while (rs.next()) {
                    if (row++ < index) {
                        continue;
                    }
                    Object value = trim(rs.getObject(1));
                    Object label = hasLabel ? trim(rs.getObject(2)) : value;
                    // Labels become strings, while values keep the type the driver returns, after
                    // trimming.
                    values.add(new ValueItem(label == null ? null : label.toString(), value));
                }
            }
        }
        return values.toArray();
    }

    /** Texts of fixed-width columns come padded with blanks: the blanks at their end go. */
    private static Object trim(Object o) {
        if (o instanceof String) {
            String s = (String) o;
            int end = s.length();
            // Only trailing blanks go and leading blanks stay, so "  AB  " becomes "  AB", and a
            // string of blanks becomes empty.
            while (end > 0 && s.charAt(end - 1) == ' ') {
                end--;
            }
            return s.substring(0, end);
        }
        return o;
    }

    public Object getValues(Locale locale) throws ValueProviderException {
        return getValues(locale, ValueType.LIST, 0, threshold);
    }

    public Object getValues(Locale locale, int index, int count) throws ValueProviderException {
        return getValues(locale, ValueType.LIST, index, count);
    }

    public Object getValues(Locale locale, ValueType returnType) throws ValueProviderException {
        return getValues(locale, returnType, 0, threshold);
    }

    /** A list of the values; the values have no levels, so a tree is asked for in vain. */
    public Object getValues(Locale locale, ValueType returnType, int index, int count) throws ValueProviderException {
        // TREETHENLIST falls through to the list, as the values have no levels.
        if (returnType == ValueType.TREE) {
            throw new ValueProviderException(RB.getStringResource("ColumnValueProvider.noTree.txt"));
        }
        return getValues(locale, (SearchCriteria) null, index, count);
    }

    public Object getValues(Locale locale, SearchCriteria searchCriteria) throws ValueProviderException {
        return getValues(locale, searchCriteria, 0, threshold);
    }

    public Object getValues(Locale locale, SearchCriteria searchCriteria, int index, int count) throws ValueProviderException {
        try {
            // buildQuery runs just before getValuesFromServer, which gets its result, so the query
            // and its parameters match. Arrays.asList wraps the array, so the list returned is
            // fixed in size.
            return java.util.Arrays.asList(getValuesFromServer(locale, buildQuery(null, searchCriteria), index, count));
        } catch (SQLException e) {
            throw new ValueProviderException(e, e.getMessage());
        } catch (CacheException e) {
            throw new ValueProviderException(e, e.getMessage());
        }
    }

    public void consumeAttributes(AttributesProvider provider) {
        super.consumeAttributes(provider);
        libref = provider.consumeAttr("libref");
        tableName = provider.consumeAttr("tableName");
        // Missing attributes fall back to the same defaults that writeDefinition uses.
        threshold = provider.consumeIntAttr("threshold", DEFAULT_THRESHOLD);
        formatLabels = provider.consumeBooleanAttr("formatLabels", false);
        formatValues = provider.consumeBooleanAttr("formatValues", false);
        needQuoting = provider.consumeBooleanAttr("needQuoting", false);
        valueDisplayed = provider.consumeBooleanAttr("valueDisplayed", false);
    }

    public void consumeRelatedObjects(RelatedObjectListsHolder holder) throws SAXException {
        super.consumeRelatedObjects(holder);
        List list = holder.consumeObjects("LabelColumn");
        // Only the first object of each related list is kept. An absent list leaves the column or
        // clause null, which matches writeDefinition writing nothing for a null one.
        labelColumn = list.isEmpty() ? null : (ColumnInfo) list.get(0);
        list = holder.consumeObjects("ValueColumn");
        valueColumn = list.isEmpty() ? null : (ColumnInfo) list.get(0);
        list = holder.consumeObjects("Where");
        whereClause = list.isEmpty() ? null : (WhereClause) list.get(0);
    }

    protected void writeDefinition(Element element, PromptsWritingContext writingContext) throws BackingStoreException {
        super.writeDefinition(element, writingContext);
        XmlUtil.setAttr(element, "libref", libref);
        XmlUtil.setAttr(element, "tableName", tableName);
        XmlUtil.setIntAttr(element, "threshold", threshold, DEFAULT_THRESHOLD);
        XmlUtil.setBooleanAttr(element, "formatLabels", formatLabels, false);
        XmlUtil.setBooleanAttr(element, "formatValues", formatValues, false);
        XmlUtil.setBooleanAttr(element, "needQuoting", needQuoting, false);
        XmlUtil.setBooleanAttr(element, "valueDisplayed", valueDisplayed, false);
        if (labelColumn != null) {
            writeRelatedObjects(Collections.singletonList(labelColumn), element, writingContext, "LabelColumn");
        }
        if (valueColumn != null) {
            writeRelatedObjects(Collections.singletonList(valueColumn), element, writingContext, "ValueColumn");
        }
        if (whereClause != null) {
            writeRelatedObjects(Collections.singletonList(whereClause), element, writingContext, "Where");
        }
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // The transient PropertyChangeSupport is null after default reading, so a new one is made
        // with this object as its source.
        propertyChangeSupport = new PropertyChangeSupport(this);
    }

    public Object clone() throws CloneNotSupportedException {
        ColumnValueProvider copy = (ColumnValueProvider) super.clone();
        // The copy gets its own listener list with itself as the source, not the listeners of the
        // original.
        copy.propertyChangeSupport = new PropertyChangeSupport(copy);
        // A connection the provider did not get from its caller is not passed to the copy.
        copy.connection = isUserConnection ? connection : null;
        return copy;
    }
}

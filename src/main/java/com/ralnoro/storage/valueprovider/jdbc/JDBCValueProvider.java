package com.ralnoro.storage.valueprovider.jdbc;

import com.ralnoro.datatypes.DataTypeInterface;
import com.ralnoro.datatypes.StringType;
import com.ralnoro.storage.valueprovider.RB;
import com.ralnoro.storage.valueprovider.ValueProviderException;
import com.ralnoro.storage.valueprovider.ValueProviderInterface;
import com.ralnoro.storage.valueprovider.ValueType;
import com.ralnoro.util.ValueItem;
import com.ralnoro.util.xmlpersist.AttributesProvider;
import com.ralnoro.util.xmlpersist.PromptsWritingContext;
import com.ralnoro.util.xmlpersist.XmlUtil;
import com.ralnoro.util.xmlpersist.impl.AbstractPersistence;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.prefs.BackingStoreException;

import org.w3c.dom.Element;

/**
 * Lists the values of a query that the prompt's author wrote, run on a JDBC connection: the first
 * column gives the values and the second, when there is one, their labels.
 */
public class JDBCValueProvider extends AbstractPersistence implements ValueProviderInterface {

    private static final long serialVersionUID = 1L;

    /** The query, as its author wrote it. */
    protected String query;

    /** The query as last run, after its prompt names were replaced by their values. */
    protected String lastExpandedQuery;

    /**
     * Transient: a deserialized provider has no connection until setConnection is called, and
     * getValues throws until then.
     */
    private transient Connection connection;
    private boolean valueDisplayed;

    public JDBCValueProvider() {
    }

    public JDBCValueProvider(Connection connection, String query) {
        this.connection = connection;
        this.query = query;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public Connection getConnection() {
        return connection;
    }

    public void setConnection(Connection connection) {
        this.connection = connection;
    }

    public Object getValues(Locale locale) throws ValueProviderException {
        // A count of -1 returns every row.
        return getValues(locale, ValueType.LIST, 0, -1);
    }

    public Object getValues(Locale locale, int index, int count) throws ValueProviderException {
        return getValues(locale, ValueType.LIST, index, count);
    }

    public Object getValues(Locale locale, ValueType returnType) throws ValueProviderException {
        return getValues(locale, returnType, 0, -1);
    }

    /**
     * The rows of the query from the index, count of them (-1 for all), as ValueItems; the
     * values have no levels, so a tree is asked for in vain.
     * @throws ValueProviderException when a tree is asked for, there is no connection or the query fails
     */
    public Object getValues(Locale locale, ValueType returnType, int index, int count) throws ValueProviderException {
        // Only TREE is refused. TREETHENLIST falls through to a list, since the rows have no
        // levels.
        if (returnType == ValueType.TREE) {
            throw new ValueProviderException(RB.getStringResource("JDBCValueProvider.noTree.txt"));
        }
        if (connection == null) {
            throw new ValueProviderException(RB.getStringResource("JDBCValueProvider.noConnection.txt"));
        }
        if (index < 0) {
            throw new ValueProviderException("Invalid index specified " + index);
        }
        List values = new ArrayList();
        // Only the statement and its result set are closed here. The connection stays open and
        // belongs to whoever set it.
        try (PreparedStatement statement = connection.prepareStatement(query)) {
            // A count of 0 or less sets no row limit, so every row from the index on is returned.
            if (count > 0) {
                // The limit includes the skipped rows: index 10 with count 5 reads at most 15 rows
                // and keeps the last 5.
                statement.setMaxRows(index + count);
            }
            try (ResultSet rs = statement.executeQuery()) {
                // With a single column, each value serves as its own label. Columns after the
                // second are never read.
                boolean hasLabel = rs.getMetaData().getColumnCount() > 1;
                int row = 0;
                while (rs.next()) {
                    if (row++ < index) {
                        continue;
                    }
                    Object value = rs.getObject(1);
                    Object label = hasLabel ? rs.getObject(2) : value;
                    values.add(new ValueItem(label, value));
                }
            }
        } catch (SQLException e) {
            // The SQLException is kept as the cause.
            throw new ValueProviderException(e, e.getMessage());
        }
        return values;
    }

    public DataTypeInterface getDataType() throws ValueProviderException {
        return StringType.DEFAULT_INSTANCE;
    }

    public boolean isValueDisplayed() {
        return valueDisplayed;
    }

    public void setValueDisplayed(boolean valueDisplayed) {
        this.valueDisplayed = valueDisplayed;
    }

    public void consumeAttributes(AttributesProvider provider) {
        super.consumeAttributes(provider);
        query = provider.consumeAttr("query");
        valueDisplayed = provider.consumeBooleanAttr("valueDisplayed", false);
    }

    protected void writeDefinition(Element element, PromptsWritingContext writingContext) throws BackingStoreException {
        super.writeDefinition(element, writingContext);
        XmlUtil.setAttr(element, "query", query);
        XmlUtil.setBooleanAttr(element, "valueDisplayed", valueDisplayed, false);
    }

    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}

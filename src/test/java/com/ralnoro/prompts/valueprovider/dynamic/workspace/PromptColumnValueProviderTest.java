/*
 * Checks that PromptColumnValueProvider lists the distinct values of one column of a table. The
 * first two tests find the table by a path through the DataProvider of a
 * DynamicPromptValueContext. The third names the table by libref and table name on a JDBC
 * connection the test opens itself. The where clause can hold a PromptValueOperand, so each
 * getValues call reads the prompt values that are current in the context at that moment. The tests
 * set a prompt value, query, change the value and query again. The texts helper turns each
 * returned list of ValueItem into a bracketed string for comparison.
 */
package com.ralnoro.prompts.valueprovider.dynamic.workspace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralnoro.prompts.DynamicPromptValueContext;
import com.ralnoro.prompts.PromptValues;
import com.ralnoro.prompts.definitions.TextDefinition;
import com.ralnoro.prompts.groups.PromptGroup;
import com.ralnoro.prompts.simplesqlmodel.PromptValueOperand;
import com.ralnoro.prompts.valueprovider.dynamic.DataProvider;
import com.ralnoro.services.user.UserContext;
import com.ralnoro.storage.simplesqlmodel.ColumnInfo;
import com.ralnoro.storage.simplesqlmodel.ColumnOperand;
import com.ralnoro.storage.simplesqlmodel.Expression;
import com.ralnoro.storage.simplesqlmodel.FormattedOperator;
import com.ralnoro.storage.simplesqlmodel.WhereClause;
import com.ralnoro.storage.valueprovider.SearchCriteria;
import com.ralnoro.storage.valueprovider.ValueProviderException;
import com.ralnoro.storage.valueprovider.ValueType;
import com.ralnoro.util.ValueItem;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.List;
import java.util.Locale;
import org.junit.Test;

public class PromptColumnValueProviderTest {

    /**
     * Table path used by the first two tests; the third test names its table by libref and table
     * name instead.
     */
    private static final String CUSTOMERS = "SBIP://Foundation/Shared Data/Shop/CUSTOMERS(Table)";

    /** Distinct countries of SHOP.CUSTOMERS other than the value of a prompt, a page at a time. */
    @Test
    public void listsDistinctColumnValuesWithWhereClauseOfPrompt() throws Exception {
        // The UserContext for host in Locale.US backs the DataProvider that resolves the path. The
        // context built below joins that provider to the prompt values the where clause reads.
        DataProvider dataProvider = new DataProvider(new UserContext("host", Locale.US));
        TextDefinition country = new TextDefinition("excluded");
        PromptGroup group = new PromptGroup();
        group.addPromptDefinition(country);
        PromptValues values = new PromptValues(group);
        DynamicPromptValueContext context = new DynamicPromptValueContext(dataProvider, values);

        PromptColumnValueProvider provider = new PromptColumnValueProvider(CUSTOMERS);
        provider.setValueColumn(new ColumnInfo("COUNTRY", null));
        // The where clause compares COUNTRY with whatever value the prompt country holds at the
        // time of each getValues call.
        provider.setWhereClause(new WhereClause(new Expression(FormattedOperator.NOT_EQUAL_OPERATOR,
                new ColumnOperand("COUNTRY"), new PromptValueOperand(country))));

        // With ES as the prompt value, only US remains of the two countries the table holds.
        values.setPromptValue(country, "ES");
        assertEquals("[US]", texts(provider.getValues(Locale.US, context, ValueType.LIST, 0, 10)));
        // A value containing quotes must be compared as plain text. No country equals it, so both
        // ES and US come back, in that order.
        values.setPromptValue(country, "X' OR 'A'='A");
        assertEquals("[ES, US]", texts(provider.getValues(Locale.US, context, ValueType.LIST, 0, 10)));
        // Start 1 skips ES, so the start is a zero-based offset into the distinct values; 10 is
        // the page size.
        assertEquals("[US]", texts(provider.getValues(Locale.US, context, ValueType.LIST, 1, 10)));
        SearchCriteria search = new SearchCriteria();
        search.setTextToMatch("e");
        // The where clause still holds the quoted value, which excludes nothing. The lowercase e
        // selects ES but not US, so the text match ignores case.
        assertEquals("[ES]", texts(provider.getValues(Locale.US, context, search)));
    }

    /** A prompt of the where clause without value gives no values, one of several values an IN; a column the table lacks is refused. */
    @Test
    public void waitsForPromptsAndRefusesUnknownColumn() throws Exception {
        DataProvider dataProvider = new DataProvider(new UserContext("host", Locale.US));
        TextDefinition country = new TextDefinition("excluded");
        PromptGroup group = new PromptGroup();
        group.addPromptDefinition(country);
        DynamicPromptValueContext context = new DynamicPromptValueContext(dataProvider, new PromptValues(group));
        PromptColumnValueProvider provider = new PromptColumnValueProvider(CUSTOMERS);
        provider.setValueColumn(new ColumnInfo("COUNTRY", null));
        provider.setWhereClause(new WhereClause(new Expression(FormattedOperator.EQUAL_OPERATOR,
                new ColumnOperand("COUNTRY"), new PromptValueOperand(country))));
        // The where clause refers to a prompt that has no value yet, so the expected result is an
        // empty list.
        assertEquals("[]", texts(provider.getValues(Locale.US, context, ValueType.LIST, 0, 10)));
        // This test sets -1 as the maximum value count before storing two values in the prompt. Of
        // ES and FR, only ES is in the table, so only ES comes back.
        country.setMaximumValueCount(-1);
        context.getPromptValues().setPromptValue(country, java.util.Arrays.asList("ES", "FR"));
        assertEquals("[ES]", texts(provider.getValues(Locale.US, context, ValueType.LIST, 0, 10)));

        // A new provider on REGION, a column the test expects the table to lack. getValues must
        // throw ValueProviderException, and its message must name the column.
        provider = new PromptColumnValueProvider(CUSTOMERS);
        provider.setValueColumn(new ColumnInfo("REGION", null));
        try {
            provider.getValues(Locale.US, context, ValueType.LIST, 0, 10);
            fail("values of a missing column");
        } catch (ValueProviderException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("REGION"));
        }
    }

    /** A provider on the caller's own connection leaves it open when asked whether its column can be searched. */
    @Test
    public void leavesConnectionOfCallerOpen() throws Exception {
        // Loading the driver class lets it register with DriverManager, so the jdbc:sasiom URL
        // below can be served.
        Class.forName("com.ralnoro.rio.MVADriver");
        try (Connection connection = DriverManager.getConnection("jdbc:sasiom://localhost")) {
            // A provider built on a connection has no table path, so it needs the libref and table
            // name set before use.
            PromptColumnValueProvider provider = new PromptColumnValueProvider(connection);
            provider.setLibref("SHOP");
            provider.setTableName("CUSTOMERS");
            provider.setValueColumn(new ColumnInfo("COUNTRY", null));
            // The context passed here is null. After isSearchable the borrowed connection must
            // still be open, and a later getValues on it still returns both countries.
            assertTrue(provider.isSearchable(Locale.US, null));
            assertFalse(connection.isClosed());
            assertEquals("[ES, US]", texts(provider.getValues(Locale.US, null, ValueType.LIST, 0, 10)));
        }
    }

    /**
     * Casts the result to a raw List of ValueItem. It joins their values with a comma and a space
     * inside brackets, so an empty list gives "[]".
     */
    static String texts(Object values) {
        StringBuilder sb = new StringBuilder();
        for (Object o : (List) values) {
            sb.append(sb.length() == 0 ? "" : ", ").append(((ValueItem) o).getValue());
        }
        return "[" + sb + "]";
    }
}

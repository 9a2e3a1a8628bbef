/*
 * Tests a provider that turns the rows of a SQL query into prompt values, filling each {name}
 * placeholder in the query from the prompt values of a context. Each test builds a group holding
 * one prompt, a context over a data provider for a user, and a provider configured with a QUERY
 * setting. It then compares the returned lists as prompt values change, or as the queried table
 * appears.
 */
package com.ralnoro.prompts.valueprovider.dynamic.jdbc;

import static org.junit.Assert.assertEquals;

import com.ralnoro.prompts.DynamicPromptValueContext;
import com.ralnoro.prompts.PromptValues;
import com.ralnoro.prompts.definitions.TextDefinition;
import com.ralnoro.prompts.groups.PromptGroup;
import com.ralnoro.prompts.valueprovider.dynamic.DataProvider;
import com.ralnoro.services.user.UserContext;
import com.ralnoro.storage.valueprovider.ValueType;
import java.util.Collections;
import java.util.Locale;
import org.junit.Test;

public class JDBCDynamicValueProviderTest {

    /** The names of the customers of the country that a prompt gives, through the compute server's JDBC connection. */
    @Test
    public void fillsQueryWithValueOfPrompt() throws Exception {
        TextDefinition country = new TextDefinition("country");
        PromptValues values = valuesOf(country);
        DynamicPromptValueContext context = new DynamicPromptValueContext(new DataProvider(new UserContext("host", Locale.US)), values);
        // The braces name the prompt whose value goes into the query, and that name is what
        // getDependentPromptNames reports on the next line.
        JDBCDynamicValueProvider provider = providerOf("SELECT NAME FROM SHOP.CUSTOMERS WHERE COUNTRY = '{country}' ORDER BY NAME");
        assertEquals("[country]", provider.getDependentPromptNames(Locale.US).toString());
        // With no value set for country, the expected answer is an empty list, not an error.
        assertEquals("[]", provider.getValues(Locale.US, context, ValueType.LIST).toString());

        values.setPromptValue(country, "US");
        assertEquals("[Ann Baker, Bo Chen]", provider.getValues(Locale.US, context, ValueType.LIST).toString());
        // The asserts expect the US rows Ann Baker and Bo Chen in name order, and with the extra
        // arguments 1 and 1 only Bo Chen, the second of them, comes back.
        assertEquals("[Bo Chen]", provider.getValues(Locale.US, context, ValueType.LIST, 1, 1).toString());
        assertEquals("[Bo Chen]", provider.getValues(Locale.US, null, context, ValueType.LIST, 1, 1).toString());
        // The new value must change the answer, so the earlier result for US may not be reused for
        // ES.
        values.setPromptValue(country, "ES");
        assertEquals("[Carla Diaz]", provider.getValues(Locale.US, context, ValueType.LIST).toString());
    }

    /** A value with a quote in it is compared as the text it is. */
    @Test
    public void comparesValueWithQuoteAsText() throws Exception {
        TextDefinition name = new TextDefinition("name");
        PromptValues values = valuesOf(name);
        DynamicPromptValueContext context = new DynamicPromptValueContext(new DataProvider(new UserContext("host", Locale.US)), values);
        JDBCDynamicValueProvider provider = providerOf("SELECT NAME FROM SHOP.CUSTOMERS WHERE NAME <> '{name}' ORDER BY NAME");
        // No customer has this name, so every row passes the <> test; the three expected names
        // show that the quote stayed inside the string literal as text.
        values.setPromptValue(name, "Dan O'Neil");
        assertEquals("[Ann Baker, Bo Chen, Carla Diaz]", provider.getValues(Locale.US, context, ValueType.LIST).toString());
    }

    /** A query that failed, or was not run for a missing value, runs again for the same values. */
    @Test
    public void runsQueryAgainAfterEmptyAnswer() throws Exception {
        TextDefinition country = new TextDefinition("country");
        PromptValues values = valuesOf(country);
        DataProvider dataProvider = new DataProvider(new UserContext("host", Locale.US));
        DynamicPromptValueContext context = new DynamicPromptValueContext(dataProvider, values);
        JDBCDynamicValueProvider provider = providerOf("SELECT NAME FROM WORK.LATE_CUSTOMERS WHERE COUNTRY = '{country}'");
        values.setPromptValue(country, "ES");
        // WORK.LATE_CUSTOMERS does not exist yet, so the query cannot run and the expected answer
        // is empty.
        assertEquals("[]", provider.getValues(Locale.US, context, ValueType.LIST).toString());
        // The table is made through the connection that the data provider gives for this provider,
        // as a copy of SHOP.CUSTOMERS.
        dataProvider.getJDBCConnection(provider).createStatement().executeUpdate(
            "CREATE TABLE WORK.LATE_CUSTOMERS AS SELECT * FROM SHOP.CUSTOMERS");
        try {
            // The same values must now give Carla Diaz, so the empty answer from the failed run
            // was not kept for them.
            assertEquals("[Carla Diaz]", provider.getValues(Locale.US, context, ValueType.LIST).toString());
            // This context shares the group but has no value set, so its empty answer must not
            // replace the result of the first context, which the following assert checks.
            DynamicPromptValueContext other = new DynamicPromptValueContext(dataProvider, new PromptValues(values.getPromptGroup()));
            assertEquals("[]", provider.getValues(Locale.US, other, ValueType.LIST).toString());
            assertEquals("[Carla Diaz]", provider.getValues(Locale.US, context, ValueType.LIST).toString());
        } finally {
            // Dropping the table in finally leaves it absent for a later run, even when an assert
            // above fails.
            dataProvider.getJDBCConnection(provider).createStatement().executeUpdate("DROP TABLE WORK.LATE_CUSTOMERS");
        }
    }

    /** The values of a group that holds the prompt alone. */
    private static PromptValues valuesOf(TextDefinition prompt) {
        PromptGroup group = new PromptGroup();
        group.addPromptDefinition(prompt);
        return new PromptValues(group);
    }

    /** A provider of the first column of the query. */
    private static JDBCDynamicValueProvider providerOf(String query) throws Exception {
        JDBCDynamicValueProvider provider = new JDBCDynamicValueProvider();
        // QUERY is the only setting these tests give the provider.
        provider.configureProvider(Collections.singletonMap("QUERY", query));
        return provider;
    }
}

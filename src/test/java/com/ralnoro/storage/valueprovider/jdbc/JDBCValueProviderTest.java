/*
 * Checks that JDBCValueProvider runs a SQL query on the connection it is given and returns each
 * row as a ValueItem. The first column is the value and the second the label. The test fills an
 * in-memory H2 table with three regions, then checks paging, the full list and three refusals
 * through the refused helper.
 */
package com.ralnoro.storage.valueprovider.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.ralnoro.storage.valueprovider.ValueProviderException;
import com.ralnoro.storage.valueprovider.ValueType;
import com.ralnoro.util.ValueItem;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;
import java.util.Locale;
import org.junit.Test;

public class JDBCValueProviderTest {

    /** The rows of the author's query on an H2 database: first column values, second labels, paged. */
    @Test
    public void listsValuesAndLabelsOfQuery() throws Exception {
        // The named in-memory H2 database lasts only while this connection is open.
        try (Connection c = DriverManager.getConnection("jdbc:h2:mem:jdbcvp")) {
            try (Statement s = c.createStatement()) {
                s.execute("CREATE TABLE REGION (CODE VARCHAR(2), NAME VARCHAR(20));"
                        + "INSERT INTO REGION VALUES ('ES', 'Spain'), ('FR', 'France'), ('US', 'United States')");
            }
            JDBCValueProvider provider = new JDBCValueProvider(c, "SELECT CODE, NAME FROM REGION ORDER BY CODE");
            // Start 1 with count 2 skips ES and gives FR and US, so the start is a zero-based row
            // offset.
            List values = (List) provider.getValues(Locale.US, 1, 2);
            assertEquals(2, values.size());
            ValueItem first = (ValueItem) values.get(0);
            assertEquals("FR", first.getValue());
            assertEquals("France", first.getLabel());
            // Without paging arguments, all three rows come back.
            assertEquals(3, ((List) provider.getValues(Locale.US)).size());

            // Three cases must throw ValueProviderException: the TREE type, a query naming a
            // missing column (refused when run), and a provider with a null connection.
            refused(provider, ValueType.TREE);
            provider.setQuery("SELECT NOPE FROM REGION");
            refused(provider, ValueType.LIST);
            refused(new JDBCValueProvider(null, "SELECT 1"), ValueType.LIST);
        }
    }

    /**
     * Passes only when getValues throws ValueProviderException. Any other exception escapes and
     * fails the test, and a normal return reaches fail.
     */
    private static void refused(JDBCValueProvider provider, ValueType type) {
        try {
            provider.getValues(Locale.US, type);
            fail("values of " + provider.getQuery());
        } catch (ValueProviderException expected) {
        }
    }
}

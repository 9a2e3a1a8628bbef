/*
 * Checks that TableNamesValueProvider, given the logical name of a workspace server, lists the
 * tables of its libraries as LIBRARY.TABLE strings. Only the two SHOP tables are required, so
 * other tables may appear. Any entry starting with INFORMATION_SCHEMA followed by a dot fails the
 * test.
 */
package com.ralnoro.prompts.valueprovider.dynamic.workspace;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralnoro.prompts.DynamicPromptValueContext;
import com.ralnoro.prompts.PromptValues;
import com.ralnoro.prompts.groups.PromptGroup;
import com.ralnoro.prompts.valueprovider.dynamic.DataProvider;
import com.ralnoro.services.user.UserContext;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import org.junit.Test;

public class TableNamesValueProviderTest {

    /** The tables of the libraries of the workspace server, as library.table, the database's own catalog left out. */
    @Test
    public void listsTablesOfLibraries() throws Exception {
        DataProvider dataProvider = new DataProvider(new UserContext("host", Locale.US));
        TableNamesValueProvider provider = new TableNamesValueProvider();
        provider.setLogicalServerName("ExampleApp - Logical Workspace Server");
        // The context holds an empty prompt group; its DataProvider carries the user and locale.
        List tables = (List) provider.getValues(Locale.US, new DynamicPromptValueContext(dataProvider, new PromptValues(new PromptGroup())));
        assertTrue(tables.toString(), tables.containsAll(Arrays.asList("SHOP.CUSTOMERS", "SHOP.ORDERS")));
        // The test searches the whole string form of the list, so a match anywhere in it fails the
        // test.
        assertFalse(tables.toString(), tables.toString().contains("INFORMATION_SCHEMA."));
    }
}

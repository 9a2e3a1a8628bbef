/*
 * Tests a provider of the members of one level of an OLAP cube by listing them, narrowing them by
 * a caption search, paging them, and checking a member's unique name. Both tests build a context
 * over a data provider with no prompt values and use a helper that fixes the hierarchy and level.
 */
package com.ralnoro.prompts.valueprovider.dynamic.olap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralnoro.prompts.DynamicPromptValueContext;
import com.ralnoro.prompts.valueprovider.dynamic.DataProvider;
import com.ralnoro.services.user.UserContext;
import com.ralnoro.storage.valueprovider.SearchCriteria;
import com.ralnoro.storage.valueprovider.ValueType;
import com.ralnoro.util.ValueItem;
import java.util.List;
import java.util.Locale;
import org.junit.Test;

public class PromptMemberValueProviderTest {

    /**
     * Path naming the cube that every provider here reads.
     */
    private static final String SALES = "SBIP://Foundation/Shared Data/Shop/SALES(Cube)";

    /** The members of a level of the SALES cube, searched by caption, and the check of a member. */
    @Test
    public void listsAndSearchesMembersOfLevel() throws Exception {
        DynamicPromptValueContext context = new DynamicPromptValueContext(
                new DataProvider(new UserContext("host", Locale.US)), null);
        PromptMemberValueProvider provider = customerLevel();

        List members = (List) provider.getValues(Locale.US, context, ValueType.LIST);
        // Unfiltered, the level yields three members.
        assertEquals(3, members.size());
        SearchCriteria search = new SearchCriteria(SearchCriteria.OPERATOR_STARTS_WITH, "b", false);
        // A starts-with search for "b" keeps only one of the three captions, Bo Chen.
        members = (List) provider.getValues(Locale.US, context, search);
        assertEquals(1, members.size());
        assertEquals("Bo Chen", ((ValueItem) members.get(0)).getLabel());

        // isValid takes a member's unique name under [Geography]; ES is a member and FR is not.
        assertTrue(provider.isValid("[Geography].[All Geography].[ES]", context));
        assertFalse(provider.isValid("[Geography].[All Geography].[FR]", context));
    }

    /** A later page of the members, with or without a search. */
    @Test
    public void pagesMembersOfLevel() throws Exception {
        DynamicPromptValueContext context = new DynamicPromptValueContext(
                new DataProvider(new UserContext("host", Locale.US)), null);
        PromptMemberValueProvider provider = customerLevel();

        // With the last two arguments 1 and 1, one member comes back, Bo Chen.
        List members = (List) provider.getValues(Locale.US, null, context, ValueType.LIST, 1, 1);
        assertEquals(1, members.size());
        assertEquals("Bo Chen", ((ValueItem) members.get(0)).getLabel());
        SearchCriteria search = new SearchCriteria(SearchCriteria.OPERATOR_CONTAINS, "a", false);
        // The contains search with 1 and 5 returns only Carla Diaz, so at most one earlier match
        // is skipped and no later match follows.
        members = (List) provider.getValues(Locale.US, context, search, 1, 5);
        assertEquals(1, members.size());
        assertEquals("Carla Diaz", ((ValueItem) members.get(0)).getLabel());
    }

    /** A provider of the members of the Customer level of Geography. */
    private static PromptMemberValueProvider customerLevel() {
        PromptMemberValueProvider provider = new PromptMemberValueProvider(SALES);
        // Hierarchy and level are both given as bracketed unique names, and the level name begins
        // with the hierarchy name.
        provider.setUniqueHierarchyName("[Geography]");
        provider.setUniqueLevelName("[Geography].[Customer]");
        return provider;
    }
}

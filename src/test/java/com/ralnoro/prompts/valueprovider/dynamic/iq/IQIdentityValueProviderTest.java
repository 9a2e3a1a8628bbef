/*
 * Checks the identity-driven prompts that IQUeryUtil builds from a user's authentication server:
 * for each user, the prompt named SAS.IdentityGroups must list that user's groups.
 */
package com.ralnoro.prompts.valueprovider.dynamic.iq;

import static org.junit.Assert.assertEquals;

import com.ralnoro.prompts.definitions.TextDefinition;
import com.ralnoro.services.information.MetadataServerInterface;
import com.ralnoro.services.user.UserContext;
import com.ralnoro.storage.iquery.IQUeryUtil;
import java.util.Iterator;
import java.util.Locale;
import org.junit.Test;

public class IQIdentityValueProviderTest {

    /** The identity groups prompt lists the groups of the signed-in user: US sales for ann, none for guest. */
    @Test
    public void listsGroupsOfSignedInUser() throws Exception {
        // Each row pairs a user with the expected text of that user's group list; guest has none,
        // so the list prints as [].
        String[][] groupsSeen = { { "ann", "[US sales]" }, { "guest", "[]" } };
        for (int i = 0; i < groupsSeen.length; i++) {
            MetadataServerInterface server = (MetadataServerInterface) new UserContext(groupsSeen[i][0], Locale.US).getAuthServer();
            // Stays null when no prompt has that name, which fails the check.
            String groups = null;
            for (Iterator it = IQUeryUtil.getIdentityDrivenPrompts(server, null).iterator(); it.hasNext();) {
                TextDefinition prompt = (TextDefinition) it.next();
                if ("SAS.IdentityGroups".equals(prompt.getPromptName())) {
                    groups = prompt.getValueProvider().getValues(Locale.US).toString();
                }
            }
            // The user name is the message, telling which row failed.
            assertEquals(groupsSeen[i][0], groupsSeen[i][1], groups);
        }
    }
}

/*
 * Checks that DataProvider hands back, for the same server and user, the OLAP session or workspace
 * connection it opened first, while another user on the same server gets another session.
 */
package com.ralnoro.prompts.valueprovider.dynamic;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import com.ralnoro.iom.SASMDX.ISession;
import java.sql.Connection;
import org.junit.Test;

public class DataProviderTest {

    private static final String OLAP = "ExampleApp - Logical OLAP Server";
    private static final String WORKSPACE = "ExampleApp - Logical Workspace Server";

    /** A user's session and connection to two servers, asked for again, are the ones opened first, also after another user's. */
    @Test
    public void reusesConnectionOfEachServer() throws Exception {
        // Each connection is asked for by server name and user credentials.
        DataProvider dataProvider = new DataProvider("localhost", 8561, "host", "secret");
        ISession session = dataProvider.getNonFSOLAPConnection(OLAP, "ann", "secret", "");
        Connection connection = dataProvider.getNonFSWorkspaceConnection(WORKSPACE, "ann", "secret", "");
        assertSame(session, dataProvider.getNonFSOLAPConnection(OLAP, "ann", "secret", ""));
        assertNotSame(session, dataProvider.getNonFSOLAPConnection(OLAP, "guest", "secret", ""));
        // Ann's session is unchanged after the guest's was opened, so one user's session does not
        // replace another's.
        assertSame(session, dataProvider.getNonFSOLAPConnection(OLAP, "ann", "secret", ""));
        assertSame(connection, dataProvider.getNonFSWorkspaceConnection(WORKSPACE, "ann", "secret", ""));
    }
}

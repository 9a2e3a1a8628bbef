/*
 * Stand-in of the host platform's API: only the members that this code calls (see README, stubs/).
 */
package com.ralnoro.services.session;

import com.ralnoro.services.user.UserContextInterface;
import java.util.HashMap;
import java.util.Map;

/** The session of one signed-in user in this process. */
public class SessionContext implements SessionContextInterface, java.io.Serializable {
    private static int sessions;

    private final String entityKey;
    private final UserContextInterface userContext;
    private final Map attributes = new HashMap();

    public SessionContext(UserContextInterface userContext) {
        synchronized (SessionContext.class) {
            this.entityKey = "OMSOBJ:Session/" + (++sessions);
        }
        this.userContext = userContext;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public UserContextInterface getUserContext() {
        return userContext;
    }

    public synchronized Object getAttribute(String name) {
        return attributes.get(name);
    }

    public synchronized void setAttribute(String name, Object value) {
        attributes.put(name, value);
    }
}

/*
 * Stand-in of the host platform's API: only the members that this code calls (see README, stubs/).
 */
package com.ralnoro.services.information.metadata.prompt;

import com.ralnoro.services.information.metadata.PathUrl;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.services.user.UserContextInterface;
import com.ralnoro.util.log.LoggerFactoryInterface;

/** What prompt persistence needs of the platform's services. */
public class PersistenceFactoryWithServices {
    private PersistenceFactoryWithServices() {
    }

    public static LoggerFactoryInterface newLoggerFactory(SessionContextInterface session) {
        return new com.ralnoro.util.log.fs.ServicesLogFactory(session);
    }

    /** The path url of a location: an SBIP url, or an absolute path on the user's metadata server. */
    public static PathUrl newPathUrlFromString(UserContextInterface user, String location) throws Exception {
        return location.toUpperCase().startsWith("SBIP:") ? new PathUrl(location)
                : PathUrl.newPathUrlFromAbsolutePath(user.getAuthServer(), location);
    }
}

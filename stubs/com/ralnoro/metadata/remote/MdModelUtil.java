/*
 * Stand-in of the host platform's API: only the members that this code calls (see README, stubs/).
 */
package com.ralnoro.metadata.remote;

import com.ralnoro.services.user.UserContextInterface;
import java.rmi.RemoteException;

/**
 * Writes LIBNAME statements from a library's metadata: libref, engine, path and options. The
 * compute server stand-in makes each libref a schema of its database.
 */
public class MdModelUtil implements MdLibGenInterface {
    private MdModelUtil() {
    }

    public static MdLibGenInterface getInstance(UserContextInterface userContext) {
        return new MdModelUtil();
    }

    public String genLibname(SASLibrary library) throws RemoteException, MdException {
        StringBuffer sb = new StringBuffer("LIBNAME ").append(library.getLibref());
        String engine = library.getEngine();
        if (engine != null && engine.length() > 0) {
            sb.append(" ").append(engine);
        }
        String path = library.getAttribute("Path");
        if (path != null && path.length() > 0) {
            sb.append(" \"").append(path).append("\"");
        }
        String options = library.getAttribute("Options");
        if (options != null && options.length() > 0) {
            sb.append(" ").append(options);
        }
        return sb.append(";").toString();
    }
}

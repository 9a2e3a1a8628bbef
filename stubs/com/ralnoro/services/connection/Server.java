/*
 * Stand-in of the host platform's API: only the members that this code calls (see README, stubs/).
 */
package com.ralnoro.services.connection;

/** A server to connect to: its kind (class identifier), host and port. */
public class Server implements java.io.Serializable {
    /** The class identifiers of the servers that the in-process stand-ins play. */
    public static final String CLASSID_WORKSPACE = "440196d4-90f0-11d0-9f41-00a024bb830c";
    public static final String CLASSID_OLAP = "f3f46472-1e31-11d5-87c2-00c04f38f9f6";
    public static final String CLASSID_METADATA = "0217e202-b560-11db-ad91-001083ff6836";

    private final String classIdentifier;
    private final String host;
    private final int port;

    public Server(String classIdentifier, String host, int port) {
        this.classIdentifier = classIdentifier;
        this.host = host;
        this.port = port;
    }

    public String getClassIdentifier() {
        return classIdentifier;
    }

    public String toString() {
        return classIdentifier + "@" + host + ":" + port;
    }
}

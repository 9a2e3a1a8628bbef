package com.ralnoro.iquery.metadata.physical;

/**
 * The server and the OLAP schema through which a cube is reached.
 */
public class AccessPathToOlapData {

    private final OlapServer _server;
    private final OlapSchema _olapSchema;

    public AccessPathToOlapData(OlapServer server, OlapSchema olapSchema) {
        _server = server;
        _olapSchema = olapSchema;
    }

    public OlapServer getServer() {
        return _server;
    }

    public OlapSchema getOlapSchema() {
        return _olapSchema;
    }

    /**
     * A null server or schema shows as "null". Each part uses its own toString.
     */
    public String toString() {
        return "AccessPathToOlapData[" + _server + ", " + _olapSchema + "]";
    }
}

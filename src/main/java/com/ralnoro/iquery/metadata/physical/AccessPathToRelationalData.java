/*
 * Immutable pair of the relational server and schema through which a table is reached; toString
 * shows both for debugging.
 */
package com.ralnoro.iquery.metadata.physical;

/**
 * The server and the schema through which a table is reached.
 */
public class AccessPathToRelationalData {

    private final RelationalServer _server;
    private final RelationalSchema _relationalSchema;

    /**
     * Neither argument is checked, so either may be null, and toString then prints null for it.
     */
    public AccessPathToRelationalData(RelationalServer server, RelationalSchema relationalSchema) {
        _server = server;
        _relationalSchema = relationalSchema;
    }

    public RelationalServer getServer() {
        return _server;
    }

    public RelationalSchema getRelationalSchema() {
        return _relationalSchema;
    }

    public String toString() {
        return "AccessPathToRelationalData[" + _server + ", " + _relationalSchema + "]";
    }
}

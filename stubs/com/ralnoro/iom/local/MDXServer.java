/*
 * Stand-in of the host platform's servers (see README, stubs/): runs in this process.
 */
package com.ralnoro.iom.local;

import com.ralnoro.iom.SASIOMCommon.IServerStatus;
import com.ralnoro.iom.SASIOMDefs.BooleanSeqHolder;
import com.ralnoro.iom.SASIOMDefs.GenericError;
import com.ralnoro.iom.SASIOMDefs.LongSeqHolder;
import com.ralnoro.iom.SASIOMDefs.StringSeqHolder;
import com.ralnoro.iom.SASIOMDefs.UUID;
import com.ralnoro.iom.SASIOMDefs.UUIDSeqHolder;
import com.ralnoro.iom.SASMDX.CommandFlag;
import com.ralnoro.iom.SASMDX.EmptySet;
import com.ralnoro.iom.SASMDX.ICubeSet;
import com.ralnoro.iom.SASMDX.IMDXServer;
import com.ralnoro.iom.SASMDX.IResultSet;
import com.ralnoro.iom.SASMDX.ISession;
import com.ralnoro.iom.SASMDX.ISession_1_1;
import com.ralnoro.iom.SASMDX.InvalidMask;
import com.ralnoro.iom.SASMDX.ResultSetType;
import com.ralnoro.iom.SASMDX.ResultSetTypeSeqHolder;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The OLAP server stand-in: its sessions answer from cubes defined in the file that the system
 * property com.ralnoro.iom.olap.cubes names (by default stubs/example/cubes.txt). A line of that
 * file is "cube|NAME|SCHEMA", "dimension|CUBE|NAME|HIERARCHY|LEVEL1,LEVEL2,..." (a level may end in
 * ":TYPE", the level type the server reports),
 * "measure|CUBE|NAME|AGGREGATOR|FORMAT" (the format optional, such as COMMA12.2),
 * "member|CUBE|DIMENSION|LEVEL|UNIQUE NAME|CAPTION|PROPERTY=VALUE|..." (member properties optional) or
 * "fact|CUBE|MEMBER UNIQUE NAMES (comma separated)|MEASURE=VALUE,...". The sessions give the
 * cubes' metadata and evaluate MDX statements (MDXQuery) on the facts.
 */
public class MDXServer extends org.omg.CORBA.LocalObject implements IMDXServer, IServerStatus {
    public static final String FILE_PROPERTY = "com.ralnoro.iom.olap.cubes";
    private static final String DEFAULT_FILE = "stubs/example/cubes.txt";
    private static Map cubes;

    /** The cubes of the cube file, by upper-case name. */
    static synchronized Map cubes() throws GenericError {
        if (cubes == null) {
            Map read = new LinkedHashMap();
            String file = System.getProperty(FILE_PROPERTY, DEFAULT_FILE);
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));
                try {
                    for (String line = in.readLine(); line != null; line = in.readLine()) {
                        if (line.trim().length() == 0 || line.startsWith("#")) {
                            continue;
                        }
                        String[] f = line.split("\\|", -1);
                        String cube = f[1].toUpperCase();
                        if (!read.containsKey(cube)) {
                            read.put(cube, new ArrayList());
                        }
                        ((List) read.get(cube)).add(f);
                    }
                } finally {
                    in.close();
                }
            } catch (java.io.IOException e) {
                throw new GenericError("Cannot read the cubes of " + file + ": " + e.getMessage());
            }
            for (Iterator it = read.entrySet().iterator(); it.hasNext();) {
                Map.Entry entry = (Map.Entry) it.next();
                List rows = (List) entry.getValue();
                entry.setValue(CubeData.read(((String[]) rows.get(0))[1], rows));
            }
            cubes = read;
        }
        return cubes;
    }

    public ISession CreateSession(String locale) throws GenericError {
        cubes();
        return new Session(locale);
    }

    /** Releases the caller's reference: the server runs in this process, there is nothing to give back. */
    public void _release() {
    }

    public void ServerStatusGetInfo(StringSeqHolder info) throws GenericError {
        info.value = new String[] { "Server: OLAP (in-process)", "Cubes: " + cubes().keySet() };
    }

    /**
     * A session: it answers for the cubes, runs statements on them and keeps their results open
     * until they are closed, and keeps the filters (FILTERED_TOTAL) that its later statements apply.
     */
    public static class Session extends org.omg.CORBA.LocalObject implements ISession_1_1 {
        private final String locale;
        private final Map results = new LinkedHashMap(); // UUID -> QueryResult
        private final Map filters = new LinkedHashMap(); // "CUBE label" -> List of members
        private boolean closed;

        Session(String locale) {
            this.locale = locale;
        }

        /** @return the metadata of the cube, or of every cube (of the schema, when one is named) when none is */
        public ICubeSet CubeMetadata(String catalog, String schema, String cube, boolean[] fields)
                throws GenericError, EmptySet, InvalidMask {
            check();
            if (fields == null) {
                throw new InvalidMask("No field inclusion mask.");
            }
            List rows = new ArrayList();
            for (Iterator it = cubes().values().iterator(); it.hasNext();) {
                CubeData data = (CubeData) it.next();
                if (cube == null || cube.length() == 0 ? schema == null || schema.length() == 0 || schema.equalsIgnoreCase(data.schema)
                        : cube.equalsIgnoreCase(data.name)) {
                    rows.addAll(data.metadataRows());
                }
            }
            if (rows.isEmpty()) {
                throw new EmptySet("No cube " + cube + " on this server.");
            }
            return new CubeSet(rows);
        }

        /**
         * Runs a command: FILTERED_TOTAL ADD [CUBE] LABEL '{set}' keeps the facts that the set totals
         * (CubeData.totalled) for the session's later statements on the cube, FILTERED_TOTAL REMOVE
         * [CUBE] LABEL drops that filter.
         */
        public synchronized void MDXCommand(String command, CommandFlag flag) throws GenericError {
            check();
            if (command == null || command.trim().length() == 0) {
                throw new GenericError("An empty MDX command.");
            }
            List tokens = MDXQuery.tokenize(command);
            boolean add = tokens.size() > 3 && "ADD".equalsIgnoreCase((String) tokens.get(1));
            if (tokens.size() < 3 || !"FILTERED_TOTAL".equalsIgnoreCase((String) tokens.get(0))
                    || !add && !"REMOVE".equalsIgnoreCase((String) tokens.get(1))) {
                throw new GenericError("The MDX command is not known to this OLAP server: " + command);
            }
            CubeData cube = cube(((String) tokens.get(2)).replaceAll("^\\[|\\]$", ""));
            String label = String.join("", tokens.subList(3, add ? tokens.size() - 1 : tokens.size()));
            String key = cube.name.toUpperCase() + " " + label.toUpperCase();
            if (!add) {
                if (filters.remove(key) == null) {
                    throw new GenericError("No filter " + label + " on the cube " + cube.name);
                }
                return;
            }
            String set = (String) tokens.get(tokens.size() - 1);
            MDXQuery query = new MDXQuery(this);
            query.parse("SELECT " + set.substring(1, set.length() - 1) + " ON COLUMNS FROM [" + cube.name + "]");
            List members = new ArrayList();
            for (Iterator it = ((List) query.axes.get(0)).iterator(); it.hasNext();) {
                members.addAll((List) it.next());
            }
            filters.put(key, members);
        }

        /** Runs an MDX SELECT or DRILLTHROUGH statement; its result stays open until it is closed. */
        public synchronized IResultSet Execute(String statement) throws GenericError {
            check();
            String[] parts = locale == null ? new String[0] : locale.split("_");
            QueryResult result = QueryResult.run(this, statement,
                parts.length > 1 ? new Locale(parts[0], parts[1]) : parts.length == 1 ? new Locale(parts[0]) : Locale.getDefault());
            results.put(result.id, result);
            return result;
        }

        /** @return the cube of the name */
        CubeData cube(String name) throws GenericError {
            CubeData cube = (CubeData) cubes().get(name == null ? null : name.toUpperCase());
            if (cube == null) {
                throw new GenericError("No cube " + name + " on this server.");
            }
            return cube;
        }

        /** @return the filters of the cube: lists of members */
        synchronized List filters(String cubeName) {
            List found = new ArrayList();
            for (Iterator it = filters.entrySet().iterator(); it.hasNext();) {
                Map.Entry entry = (Map.Entry) it.next();
                if (((String) entry.getKey()).startsWith(cubeName.toUpperCase() + " ")) {
                    found.add(entry.getValue());
                }
            }
            return found;
        }

        public synchronized void ListQueries(StringSeqHolder statements, ResultSetTypeSeqHolder types, BooleanSeqHolder running,
                LongSeqHolder sizes) throws GenericError {
            check();
            List open = new ArrayList(results.values());
            statements.value = new String[open.size()];
            types.value = new ResultSetType[open.size()];
            running.value = new boolean[open.size()];
            sizes.value = new int[open.size()];
            for (int i = 0; i < open.size(); i++) {
                QueryResult result = (QueryResult) open.get(i);
                statements.value[i] = result.statement;
                types.value[i] = result.getType();
                sizes.value[i] = result.size();
            }
        }

        public synchronized void ListQueries_2(UUIDSeqHolder ids, StringSeqHolder statements, ResultSetTypeSeqHolder types,
                StringSeqHolder lastUpdateTimes, LongSeqHolder sizes, LongSeqHolder totalCells, LongSeqHolder readCells)
                throws GenericError {
            ListQueries(statements, types, new BooleanSeqHolder(), sizes);
            List open = new ArrayList(results.values());
            ids.value = new UUID[open.size()];
            lastUpdateTimes.value = new String[open.size()];
            totalCells.value = new int[open.size()];
            readCells.value = new int[open.size()];
            for (int i = 0; i < open.size(); i++) {
                QueryResult result = (QueryResult) open.get(i);
                ids.value[i] = result.id;
                lastUpdateTimes.value[i] = result.created;
                // the whole result is handed over at once: every cell is read
                totalCells.value[i] = result.size();
                readCells.value[i] = result.size();
            }
        }

        public synchronized void CloseResultSet(UUID id) throws GenericError {
            if (results.remove(id) == null) {
                throw new GenericError("No open result set " + id);
            }
        }

        synchronized void release(UUID id) {
            results.remove(id);
        }

        public synchronized void Close() {
            closed = true;
            results.clear();
        }

        private void check() throws GenericError {
            if (closed) {
                throw new GenericError("The session is closed.");
            }
        }
    }

    /** The metadata rows of the cubes found. */
    public static class CubeSet extends org.omg.CORBA.LocalObject implements ICubeSet {
        private final List rows;

        CubeSet(List rows) {
            this.rows = rows;
        }

        public List getRows() {
            return rows;
        }

        public void Close() {
        }
    }
}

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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The OLAP server stand-in: its sessions answer from cubes defined in the file that the system
 * property com.ralnoro.iom.olap.cubes names (by default stubs/example/cubes.txt). A line of that
 * file is "cube|NAME|SCHEMA", "dimension|CUBE|NAME|HIERARCHY|LEVEL1,LEVEL2,..." (a level may end in
 * ":TYPE", the level type the server reports),
 * "measure|CUBE|NAME|AGGREGATOR", "member|CUBE|DIMENSION|LEVEL|UNIQUE NAME|CAPTION" or
 * "fact|CUBE|MEMBER UNIQUE NAMES (comma separated)|MEASURE=VALUE,...".
 */
public class MDXServer extends org.omg.CORBA.LocalObject implements IMDXServer, IServerStatus {
    public static final String FILE_PROPERTY = "com.ralnoro.iom.olap.cubes";
    private static final String DEFAULT_FILE = "stubs/example/cubes.txt";
    private static Map cubes;

    /** The lines of the cube file, grouped by cube name: the rows of each cube. */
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
            cubes = read;
        }
        return cubes;
    }

    public ISession CreateSession(String locale) throws GenericError {
        cubes();
        return new Session(locale);
    }

    public void ServerStatusGetInfo(StringSeqHolder info) throws GenericError {
        info.value = new String[] { "Server: OLAP (in-process)", "Cubes: " + cubes().keySet() };
    }

    /** A session: the commands it has run and the cubes it answers for. */
    public static class Session extends org.omg.CORBA.LocalObject implements ISession_1_1 {
        private final String locale;
        private final List commands = new ArrayList();
        private boolean closed;

        Session(String locale) {
            this.locale = locale;
        }

        public ICubeSet CubeMetadata(String catalog, String schema, String cube, boolean[] fields)
                throws GenericError, EmptySet, InvalidMask {
            check();
            if (fields == null) {
                throw new InvalidMask("No field inclusion mask.");
            }
            final List rows = (List) cubes().get(cube == null ? null : cube.toUpperCase());
            if (rows == null) {
                throw new EmptySet("No cube " + cube + " on this server.");
            }
            return new CubeSet(rows);
        }

        public synchronized void MDXCommand(String command, CommandFlag flag) throws GenericError {
            check();
            if (command == null || command.trim().length() == 0) {
                throw new GenericError("An empty MDX command.");
            }
            commands.add(command);
        }

        /** The commands run on the session, in order. */
        public synchronized List getCommands() {
            return new ArrayList(commands);
        }

        public void ListQueries(StringSeqHolder statements, ResultSetTypeSeqHolder types, BooleanSeqHolder running,
                LongSeqHolder sizes) throws GenericError {
            check();
            statements.value = new String[0];
            types.value = new ResultSetType[0];
            running.value = new boolean[0];
            sizes.value = new int[0];
        }

        public void ListQueries_2(UUIDSeqHolder ids, StringSeqHolder statements, ResultSetTypeSeqHolder types,
                StringSeqHolder lastUpdateTimes, LongSeqHolder sizes, LongSeqHolder totalCells, LongSeqHolder readCells)
                throws GenericError {
            ListQueries(statements, types, new BooleanSeqHolder(), sizes);
            ids.value = new UUID[0];
            lastUpdateTimes.value = new String[0];
            totalCells.value = new int[0];
            readCells.value = new int[0];
        }

        public void CloseResultSet(UUID id) throws GenericError {
            throw new GenericError("No open result set " + id);
        }

        public void Close() {
            closed = true;
        }

        private void check() throws GenericError {
            if (closed) {
                throw new GenericError("The session is closed.");
            }
        }
    }

    /** The rows of the cube file that define one cube. */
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

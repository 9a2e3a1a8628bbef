/*
 * Wraps a session of the OLAP server and gives the last MDX answer as an in-memory result set. The
 * constructors turn the connection into a session, then run the query. executeQuery closes the
 * previous server answer before running the new statement, and build copies the answer's axes,
 * tuples and cells into a ResultSet. The accessors reach that copy through result(), which rejects
 * a closed data set or one that has run no query. close drops the copy and the server answer, and
 * closes the session only if this data set opened it.
 */
package com.ralnoro.storage.olap.sasmdx;

import com.ralnoro.iom.SASIOMDefs.GenericError;
import com.ralnoro.iom.SASMDX.IMDXServer;
import com.ralnoro.iom.SASMDX.IResultSet;
import com.ralnoro.iom.SASMDX.ISession;
import com.ralnoro.iom.SASMDX.ResultAxis;
import com.ralnoro.iom.SASMDX.TupleMember;
import com.ralnoro.storage.olap.MetadataInterface;
import com.ralnoro.storage.olap.OLAPDataSetInterface;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.PerformanceTuning;
import com.ralnoro.storage.olap.ResultSetMetadataInterface;
import com.ralnoro.storage.olap.TupleElementType;
import com.ralnoro.storage.olap.embedded.Axis;
import com.ralnoro.storage.olap.embedded.ResultSet;
import com.ralnoro.storage.olap.embedded.ResultSetMetadata;
import com.ralnoro.storage.olap.embedded.Tuple;
import com.ralnoro.storage.olap.embedded.TupleElement;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * An OLAP data set over a session of the OLAP server: it sends MDX SELECT statements to the
 * session and holds the axes and cells of the answer; the answer stays open on the session
 * until the data set runs another statement or is closed.
 * The connection is the session, or an MDX server on which a session is opened.
 */
public class OLAPDataSet implements OLAPDataSetInterface {

    /**
     * Execute on this session and Close on its answers lock on this object, so callers that lock
     * the same session do not interleave with them.
     */
    private final ISession session;
    private final Metadata metadata;
    private String queryStatement;
    private String cubeName;
    private int contextType;
    private Locale locale = Locale.getDefault();
    private boolean readOnly = true;
    private PerformanceTuning performanceTuning;
    private ResultSet result;
    /**
     * The server answer stays open until the next executeQuery or close, which is why it is kept
     * here.
     */
    private IResultSet answer;
    private boolean closed;
    /**
     * True only when the session came from an IMDXServer in a constructor; close uses it to decide
     * whether to close the session.
     */
    private boolean sessionOpened;

    public OLAPDataSet(ISession session) throws OLAPException {
        this.session = session;
        this.metadata = new Metadata(session);
    }

    /** Opens the data set on the connection and runs the query. */
    public OLAPDataSet(Object connection, String query) throws OLAPException {
        // The session must be resolved before delegating, so the static helper runs inside
        // this(...), which has to be the first statement.
        this(session(connection));
        // This is set after this(...): if session() throws, nothing has been opened and there is
        // nothing to close.
        sessionOpened = connection instanceof IMDXServer;
        try {
            executeQuery(query);
        }
        catch (OLAPException e) {
            // A failed query releases the answer and any session opened here before the exception
            // reaches the caller.
            close();
            throw e;
        }
    }

    /** Opens the data set on the connection with a context type and runs the query. */
    public OLAPDataSet(Object connection, String query, int contextType) throws OLAPException {
        this(session(connection));
        sessionOpened = connection instanceof IMDXServer;
        // This is set before executeQuery, because build reads the context type while it copies
        // the answer.
        this.contextType = contextType;
        try {
            executeQuery(query);
        }
        catch (OLAPException e) {
            close();
            throw e;
        }
    }

    /**
     * An ISession is used as is, and a Metadata gives its own session. An IMDXServer gets a new
     * session named by the default locale's string, for example "en_US". Any other object, null
     * included, is rejected.
     */
    private static ISession session(Object connection) throws OLAPException {
        if (connection instanceof ISession) {
            return (ISession) connection;
        }
        if (connection instanceof Metadata) {
            return ((Metadata) connection).getSession();
        }
        if (connection instanceof IMDXServer) {
            try {
                return ((IMDXServer) connection).CreateSession(Locale.getDefault().toString());
            }
            catch (GenericError e) {
                throw new OLAPException(e, "No session could be opened on the OLAP server: " + e.getMessage());
            }
        }
        throw new OLAPException("Not an OLAP server connection: " + connection);
    }

    public String getCubeName() throws OLAPException {
        return cubeName;
    }

    public int getContextType() throws OLAPException {
        return contextType;
    }

    public void setContextType(int contextType) throws OLAPException {
        this.contextType = contextType;
    }

    public Object getConnection() throws OLAPException {
        return session;
    }

    /** The connection is the session the data set was opened on. */
    public void setConnection(Object connection) throws OLAPException {
        // The check compares references, so only the same session object passes; the connection
        // can never be replaced.
        if (connection != session) {
            throw new OLAPException("The connection of an OLAP data set is the session it was opened on.");
        }
    }

    public void executeQuery(String queryString) throws OLAPException {
        setQueryStatement(queryString);
        executeQuery();
    }

    /** Runs the query statement on the session and keeps the axes and cells of its answer. */
    public void executeQuery() throws OLAPException {
        checkOpen();
        if (queryStatement == null) {
            throw new OLAPException("No query statement to run.");
        }
        // The earlier answer is closed first, so at most one answer from this data set is open on
        // the session.
        closeAnswer();
        try {
            synchronized (session) {
                answer = session.Execute(queryStatement);
            }
        }
        catch (GenericError e) {
            throw new OLAPException(e, "The OLAP server could not run the query: " + e.getMessage());
        }
        // The cube name comes from the server's answer, not from parsing the statement.
        cubeName = answer.getCubeName();
        result = build(answer);
    }

    /**
     * @return the answer's axes (the slicer's number -1), tuples and cells as an in-memory result
     * set; with a context type other than 0 the tuples hold their members only, not the ancestors
     * that the answer puts before them
     */
    private ResultSet build(IResultSet answer) throws OLAPException {
        // Each ResultAxis becomes an Axis with the same number, each tuple a Tuple, and each
        // member a TupleElement.
        ResultAxis[] answered = answer.getAxes();
        Axis[] axes = new Axis[answered.length];
        for (int a = 0; a < answered.length; a++) {
            axes[a] = new Axis(answered[a].number);
            for (int t = 0; t < answered[a].tuples.length; t++) {
                Tuple tuple = new Tuple();
                TupleMember[] members = answered[a].tuples[t];
                for (int i = 0; i < members.length; i++) {
                    // For example, a tuple whose first two members are drilled-down ancestors
                    // keeps only its third member when the context type is nonzero.
                    if (contextType != 0 && members[i].drilledDown) {
                        continue;
                    }
                    TupleElement element = new TupleElement(members[i].uniqueName);
                    element.setLabel(members[i].caption);
                    element.setUniqueLevelName(members[i].level);
                    element.setLevelDepth(members[i].levelDepth);
                    element.setChildCount(members[i].childCount);
                    element.setType(members[i].measure ? TupleElementType.MEASURE : TupleElementType.MEMBER);
                    // Span, drill state and the contextual flag are copied only in context 0,
                    // matching the axis names copied below.
                    if (contextType == 0) {
                        element.setSpan(members[i].span);
                        element.setDrilledDown(members[i].drilledDown);
                        element.setContextual(members[i].contextual);
                    }
                    // Names and values are paired by index, so propertyValues must be at least as
                    // long as propertyNames.
                    if (members[i].propertyNames.length > 0) {
                        Map properties = new HashMap();
                        for (int p = 0; p < members[i].propertyNames.length; p++) {
                            properties.put(members[i].propertyNames[p], members[i].propertyValues[p]);
                        }
                        element.setProperties(properties);
                    }
                    tuple.addElement(element);
                }
                axes[a].addTuple(tuple);
            }
            // With a nonzero context type, the axes get no dimension, hierarchy or level names.
            if (contextType == 0) {
                axes[a].setDimensionNames(answered[a].dimensions);
                axes[a].setHierarchyNames(answered[a].hierarchies);
                axes[a].setUniqueLevelNames(answered[a].levels);
            }
        }
        ResultSet resultSet = new ResultSet();
        resultSet.setResultSetMetadata(new ResultSetMetadata(axes));
        Object[] values = answer.getCells();
        // The range is inclusive: six cells are stored as 0 to 5. An answer without cells leaves
        // the result set with none set.
        if (values.length > 0) {
            resultSet.setCells(0, values.length - 1, values);
            resultSet.setFormattedCells(0, values.length - 1, answer.getFormattedCells());
        }
        return resultSet;
    }

    /** Closes the answer of the last statement on the session. */
    private void closeAnswer() throws OLAPException {
        // The field is cleared only after a successful Close; if Close throws, the answer is kept
        // and a later call tries again.
        if (answer != null) {
            try {
                synchronized (session) {
                    answer.Close();
                }
            }
            catch (GenericError e) {
                throw new OLAPException(e, "The OLAP server could not close a result: " + e.getMessage());
            }
            answer = null;
        }
    }

    public String getQueryStatement() throws OLAPException {
        return queryStatement;
    }

    public void setQueryStatement(String queryStatement) throws OLAPException {
        this.queryStatement = queryStatement;
    }

    public Locale getLocale() throws OLAPException {
        return locale;
    }

    public void setLocale(Locale locale) throws OLAPException {
        this.locale = locale;
    }

    public boolean isReadOnly() throws OLAPException {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly) throws OLAPException {
        this.readOnly = readOnly;
    }

    public ResultSetMetadataInterface getResultSetMetadata() throws OLAPException {
        return result().getResultSetMetadata();
    }

    public long getCellCount() throws OLAPException {
        return result().getCellCount();
    }

    public Object[] getCells(long startCell, long endCell) throws OLAPException {
        return result().getCells(startCell, endCell);
    }

    public String[] getFormattedCells(long startCell, long endCell) throws OLAPException {
        return result().getFormattedCells(startCell, endCell);
    }

    public void setCells(long startCell, long endCell, Object[] values) throws OLAPException {
        checkWritable();
        result().setCells(startCell, endCell, values);
    }

    public void setFormattedCells(long startCell, long endCell, String[] values) throws OLAPException {
        checkWritable();
        result().setFormattedCells(startCell, endCell, values);
    }

    /**
     * Drops the result and closes it on the session; a session the data set opened on an MDX
     * server is closed too, one it was given stays open for its owner.
     */
    public void close() throws OLAPException {
        // The flags are set before any server call, so the data set is unusable even if closing
        // the answer or the session throws.
        closed = true;
        result = null;
        closeAnswer();
        // A session passed in directly, or taken from a Metadata, is not closed here.
        if (sessionOpened) {
            try {
                session.Close();
            }
            catch (GenericError e) {
                throw new OLAPException(e, "The OLAP server could not close the session: " + e.getMessage());
            }
        }
    }

    public PerformanceTuning getPerformanceTuning() throws OLAPException {
        return performanceTuning;
    }

    public void setPerformanceTuning(PerformanceTuning performanceTuning) throws OLAPException {
        this.performanceTuning = performanceTuning;
    }

    public MetadataInterface getDatabaseMetadata() throws OLAPException {
        return metadata;
    }

    /**
     * The closed check runs first, so a closed data set reports that it is closed rather than that
     * no query has run.
     */
    private ResultSet result() throws OLAPException {
        checkOpen();
        if (result == null) {
            throw new OLAPException("No query has been run on the OLAP data set.");
        }
        return result;
    }

    private void checkOpen() throws OLAPException {
        if (closed) {
            throw new OLAPException("The OLAP data set is closed.");
        }
    }

    /**
     * readOnly starts as true, so setCells and setFormattedCells fail until setReadOnly(false).
     * They change only the in-memory result set; nothing is sent to the session.
     */
    private void checkWritable() throws OLAPException {
        if (readOnly) {
            throw new OLAPException("The OLAP data set is read-only.");
        }
    }

    public String toString() {
        // Before any statement is set this shows "OLAPDataSet[null]".
        return "OLAPDataSet[" + queryStatement + "]";
    }
}

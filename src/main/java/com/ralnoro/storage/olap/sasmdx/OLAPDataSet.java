package com.ralnoro.storage.olap.sasmdx;

import com.ralnoro.iom.SASIOMDefs.GenericError;
import com.ralnoro.iom.SASMDX.IMDXServer;
import com.ralnoro.iom.SASMDX.ISession;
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

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * An OLAP data set over a session of the OLAP server: it runs MDX SELECT statements on the
 * cubes that the session's metadata describes and holds the axes and cells of the result.
 * The connection is the session, or an MDX server on which a session is opened.
 */
public class OLAPDataSet implements OLAPDataSetInterface {

    private final ISession session;
    private final Metadata metadata;
    private String queryStatement;
    private String cubeName;
    private int contextType;
    private Locale locale = Locale.getDefault();
    private boolean readOnly = true;
    private PerformanceTuning performanceTuning;
    private ResultSet result;
    private boolean closed;

    public OLAPDataSet(ISession session) throws OLAPException {
        this.session = session;
        this.metadata = new Metadata(session);
    }

    /** Opens the data set on the connection and runs the query. */
    public OLAPDataSet(Object connection, String query) throws OLAPException {
        this(session(connection));
        executeQuery(query);
    }

    /** Opens the data set on the connection with a context type and runs the query. */
    public OLAPDataSet(Object connection, String query, int contextType) throws OLAPException {
        this(session(connection));
        this.contextType = contextType;
        executeQuery(query);
    }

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
        if (connection != session) {
            throw new OLAPException("The connection of an OLAP data set is the session it was opened on.");
        }
    }

    public void executeQuery(String queryString) throws OLAPException {
        setQueryStatement(queryString);
        executeQuery();
    }

    /** Runs the query statement and keeps its axes and cells. */
    public void executeQuery() throws OLAPException {
        checkOpen();
        if (queryStatement == null) {
            throw new OLAPException("No query statement to run.");
        }
        MDXQuery query = new MDXQuery(metadata);
        query.parse(queryStatement);
        cubeName = query.cubeName;
        result = build(query);
    }

    private ResultSet build(MDXQuery query) throws OLAPException {
        List tupleLists = new ArrayList(query.axes);
        // drop the empty tuples of NON EMPTY axes, against the tuples of the other axes
        for (int a = 0; a < tupleLists.size(); a++) {
            if (!((Boolean) query.nonEmpty.get(a)).booleanValue()) {
                continue;
            }
            List other = tupleLists.size() > 1 ? (List) tupleLists.get(1 - Math.min(a, 1)) : null;
            List kept = new ArrayList();
            for (Iterator it = ((List) tupleLists.get(a)).iterator(); it.hasNext();) {
                List tuple = (List) it.next();
                boolean empty = true;
                if (other == null) {
                    empty = query.cellValue(tuple, null) == null;
                } else {
                    for (Iterator o = other.iterator(); o.hasNext() && empty;) {
                        empty = query.cellValue(tuple, (List) o.next()) == null;
                    }
                }
                if (!empty) {
                    kept.add(tuple);
                }
            }
            tupleLists.set(a, kept);
        }
        List axes = new ArrayList();
        for (int a = 0; a < tupleLists.size(); a++) {
            axes.add(axis(((Integer) query.axisNumbers.get(a)).intValue(), (List) tupleLists.get(a)));
        }
        List slicerTuples = new ArrayList();
        slicerTuples.add(query.slicer);
        axes.add(axis(-1, slicerTuples));
        ResultSet resultSet = new ResultSet();
        resultSet.setResultSetMetadata(new ResultSetMetadata((Axis[]) axes.toArray(new Axis[axes.size()])));
        List columns = tupleLists.isEmpty() ? single() : (List) tupleLists.get(0);
        List rows = tupleLists.size() < 2 ? single() : (List) tupleLists.get(1);
        int cells = columns.size() * rows.size();
        Object[] values = new Object[cells];
        String[] formatted = new String[cells];
        for (int r = 0; r < rows.size(); r++) {
            for (int c = 0; c < columns.size(); c++) {
                Double value = query.cellValue((List) columns.get(c), (List) rows.get(r));
                values[r * columns.size() + c] = value;
                formatted[r * columns.size() + c] = value == null ? "" : format(value);
            }
        }
        if (cells > 0) {
            resultSet.setCells(0, cells - 1, values);
            resultSet.setFormattedCells(0, cells - 1, formatted);
        }
        return resultSet;
    }

    private static List single() {
        List list = new ArrayList();
        list.add(new ArrayList());
        return list;
    }

    private String format(Double value) {
        double v = value.doubleValue();
        return v == Math.rint(v) && Math.abs(v) < 1e15 ? String.valueOf((long) v)
            : java.text.NumberFormat.getNumberInstance(locale).format(v);
    }

    /** @return an axis of the tuples, with the names of the dimensions of its first tuple */
    private static Axis axis(int number, List tuples) throws OLAPException {
        Axis axis = new Axis(number);
        for (Iterator it = tuples.iterator(); it.hasNext();) {
            Tuple tuple = new Tuple();
            for (Iterator m = ((List) it.next()).iterator(); m.hasNext();) {
                Metadata.Member member = (Metadata.Member) m.next();
                TupleElement element = new TupleElement(member.uniqueName);
                element.setLabel(member.label);
                element.setUniqueLevelName(member.level.uniqueName);
                element.setLevelDepth(member.level.depth);
                element.setChildCount(member.children.size());
                element.setType(member.type == 3 ? TupleElementType.MEASURE : TupleElementType.MEMBER);
                tuple.addElement(element);
            }
            axis.addTuple(tuple);
        }
        if (!tuples.isEmpty()) {
            List first = (List) tuples.get(0);
            String[] dimensions = new String[first.size()];
            String[] hierarchies = new String[first.size()];
            String[] levels = new String[first.size()];
            for (int i = 0; i < dimensions.length; i++) {
                Metadata.Member member = (Metadata.Member) first.get(i);
                dimensions[i] = member.level.hierarchy.dimension.name;
                hierarchies[i] = member.level.hierarchy.uniqueName;
                levels[i] = member.level.uniqueName;
            }
            axis.setDimensionNames(dimensions);
            axis.setHierarchyNames(hierarchies);
            axis.setUniqueLevelNames(levels);
        }
        return axis;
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

    /** Drops the result; the session stays open for its owner. */
    public void close() throws OLAPException {
        closed = true;
        result = null;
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

    private void checkWritable() throws OLAPException {
        if (readOnly) {
            throw new OLAPException("The OLAP data set is read-only.");
        }
    }

    public String toString() {
        return "OLAPDataSet[" + queryStatement + "]";
    }
}

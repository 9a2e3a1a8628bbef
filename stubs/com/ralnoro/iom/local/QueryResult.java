/*
 * Stand-in of the host platform's servers (see README, stubs/): runs in this process.
 */
package com.ralnoro.iom.local;

import com.ralnoro.iom.SASIOMDefs.GenericError;
import com.ralnoro.iom.SASIOMDefs.UUID;
import com.ralnoro.iom.SASMDX.IResultSet;
import com.ralnoro.iom.SASMDX.ResultAxis;
import com.ralnoro.iom.SASMDX.ResultSetType;
import com.ralnoro.iom.SASMDX.TupleMember;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * The result of a statement that a session of the OLAP server ran: the axes and cells of an MDX
 * SELECT, or the detail rows of a DRILLTHROUGH. It is open on its session until it is closed.
 */
class QueryResult extends org.omg.CORBA.LocalObject implements IResultSet {
    private static int count;

    final UUID id;
    final String statement;
    final String created = new java.util.Date().toString();
    private final MDXServer.Session session;
    private final String cubeName;
    private final List axes = new ArrayList();
    private Object[] cells = new Object[0];
    private String[] formatted = new String[0];
    private DetailRows detail;

    private QueryResult(MDXServer.Session session, String statement, String cubeName) {
        synchronized (QueryResult.class) {
            id = new UUID("ResultSet-" + (++count));
        }
        this.session = session;
        this.statement = statement;
        this.cubeName = cubeName;
    }

    /** Runs the statement on the session's cubes. */
    static QueryResult run(MDXServer.Session session, String statement, Locale locale) throws GenericError {
        MDXQuery query = new MDXQuery(session);
        query.parse(statement);
        QueryResult result = new QueryResult(session, statement, query.cube.name);
        if (query.drillThrough) {
            result.detail = DetailRows.read(query);
        } else {
            result.build(query, locale);
        }
        return result;
    }

    private void build(MDXQuery query, Locale locale) {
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
        for (int a = 0; a < tupleLists.size(); a++) {
            axes.add(axis(((Integer) query.axisNumbers.get(a)).intValue(), (List) tupleLists.get(a), (List) query.properties.get(a)));
        }
        List slicerTuples = new ArrayList();
        slicerTuples.add(query.slicer);
        axes.add(axis(-1, slicerTuples, new ArrayList()));
        List columns = tupleLists.isEmpty() ? single() : (List) tupleLists.get(0);
        List rows = tupleLists.size() < 2 ? single() : (List) tupleLists.get(1);
        int size = columns.size() * rows.size();
        cells = new Object[size];
        formatted = new String[size];
        for (int r = 0; r < rows.size(); r++) {
            for (int c = 0; c < columns.size(); c++) {
                Double value = query.cellValue((List) columns.get(c), (List) rows.get(r));
                CubeData.Member measure = query.measure((List) columns.get(c), (List) rows.get(r));
                cells[r * columns.size() + c] = value;
                formatted[r * columns.size() + c] = value == null ? "" : format(value, measure == null ? null : measure.format, locale);
            }
        }
    }

    private static List single() {
        List list = new ArrayList();
        list.add(new ArrayList());
        return list;
    }

    /** @return the value written with the measure's format, else as a whole number or in the locale's number format */
    private static String format(Double value, String format, Locale locale) {
        double v = value.doubleValue();
        if (format != null) {
            return LanguageService.put(String.valueOf(v), format);
        }
        return v == Math.rint(v) && Math.abs(v) < 1e15 ? String.valueOf((long) v)
            : java.text.NumberFormat.getNumberInstance(locale).format(v);
    }

    /**
     * @return the axis of the tuples: its columns are the levels of the members at each place of
     * the tuples; each member comes after its ancestors at the shallower of those levels
     */
    private static ResultAxis axis(int number, List tuples, List asked) {
        List places = new ArrayList(); // per place in the tuples: the levels, by depth
        for (Iterator it = tuples.iterator(); it.hasNext();) {
            List tuple = (List) it.next();
            for (int i = 0; i < tuple.size(); i++) {
                if (places.size() <= i) {
                    places.add(new java.util.TreeMap());
                }
                CubeData.Level level = ((CubeData.Member) tuple.get(i)).level;
                ((java.util.TreeMap) places.get(i)).put(Integer.valueOf(level.depth), level);
            }
        }
        List columns = new ArrayList();
        for (Iterator it = places.iterator(); it.hasNext();) {
            columns.addAll(((java.util.TreeMap) it.next()).values());
        }
        ResultAxis axis = new ResultAxis();
        axis.number = number;
        axis.dimensions = new String[columns.size()];
        axis.hierarchies = new String[columns.size()];
        axis.levels = new String[columns.size()];
        for (int i = 0; i < columns.size(); i++) {
            CubeData.Level level = (CubeData.Level) columns.get(i);
            axis.dimensions[i] = level.hierarchy.dimension.name;
            axis.hierarchies[i] = level.hierarchy.uniqueName;
            axis.levels[i] = level.uniqueName;
        }
        axis.tuples = new TupleMember[tuples.size()][];
        for (int t = 0; t < tuples.size(); t++) {
            List tuple = (List) tuples.get(t);
            List elements = new ArrayList();
            for (int i = 0; i < tuple.size(); i++) {
                CubeData.Member member = (CubeData.Member) tuple.get(i);
                List levels = new ArrayList(((java.util.TreeMap) places.get(i)).values());
                List path = new ArrayList();
                for (CubeData.Member m = member.parent; m != null; m = m.parent) {
                    if (levels.contains(m.level)) {
                        path.add(0, element(m, 1, true, asked));
                    }
                }
                elements.addAll(path);
                elements.add(element(member, levels.size() - path.size(), false, asked));
            }
            axis.tuples[t] = (TupleMember[]) elements.toArray(new TupleMember[elements.size()]);
            // an element goes on from the tuple before while all up to it are the same there, in the same role
            boolean same = t > 0;
            for (int i = 0; i < axis.tuples[t].length; i++) {
                TupleMember before = same && i < axis.tuples[t - 1].length ? axis.tuples[t - 1][i] : null;
                same = before != null && before.uniqueName.equals(axis.tuples[t][i].uniqueName)
                    && before.drilledDown == axis.tuples[t][i].drilledDown;
                axis.tuples[t][i].contextual = same;
            }
        }
        return axis;
    }

    /** @return the element of a member, with the member properties asked for that it has */
    private static TupleMember element(CubeData.Member member, int span, boolean drilledDown, List asked) {
        TupleMember element = new TupleMember();
        element.uniqueName = member.uniqueName;
        element.caption = member.label;
        element.level = member.level.uniqueName;
        element.levelDepth = member.level.depth;
        element.childCount = member.children.size();
        element.measure = member.type == 3;
        element.span = span;
        element.drilledDown = drilledDown;
        List names = new ArrayList();
        List values = new ArrayList();
        for (Iterator it = asked.iterator(); it.hasNext();) {
            // [Dimension].[Level].[Property], [Level].[Property] or [Property]: the property of the member's level
            String path = (String) it.next();
            String name = CubeData.lastSegment(path);
            String owner = CubeData.parentName(path);
            CubeData.Level level = member.level;
            boolean ours = owner == null || owner.equalsIgnoreCase(level.uniqueName) || owner.equalsIgnoreCase(level.hierarchy.uniqueName)
                || owner.equalsIgnoreCase("[" + level.name + "]");
            for (Iterator p = member.properties.keySet().iterator(); p.hasNext() && ours;) {
                String property = (String) p.next();
                if (property.equalsIgnoreCase(name) && !names.contains(property)) {
                    names.add(property);
                    values.add(member.properties.get(property));
                }
            }
        }
        element.propertyNames = (String[]) names.toArray(new String[names.size()]);
        element.propertyValues = (String[]) values.toArray(new String[values.size()]);
        return element;
    }

    public ResultSetType getType() {
        return detail != null ? ResultSetType.ResultSetTypeFlattened : ResultSetType.ResultSetTypeMultidimensional;
    }

    public String getCubeName() {
        return cubeName;
    }

    public ResultAxis[] getAxes() {
        return (ResultAxis[]) axes.toArray(new ResultAxis[axes.size()]);
    }

    public Object[] getCells() {
        return cells.clone();
    }

    public String[] getFormattedCells() {
        return formatted.clone();
    }

    public String[] getColumnNames() {
        return detail == null ? new String[0] : detail.getColumnNames();
    }

    public int[] getColumnTypes() {
        return detail == null ? new int[0] : detail.getColumnTypes();
    }

    public List getRows() {
        return detail == null ? new ArrayList() : new ArrayList(detail.getRows());
    }

    /** @return the number of cells, or of detail rows */
    int size() {
        return detail == null ? cells.length : detail.getRows().size();
    }

    /** Closes the result on its session (nothing more to close when the session was closed). */
    public void Close() {
        session.release(id);
    }
}

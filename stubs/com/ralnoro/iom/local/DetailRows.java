/*
 * Stand-in of the host platform's servers (see README, stubs/): runs in this process.
 */
package com.ralnoro.iom.local;

import com.ralnoro.iom.SASIOMDefs.GenericError;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The detail rows of a DRILLTHROUGH statement on a session's cube: one row for each fact under
 * the members selected (the tuples of the first axis, with the slicer), with a column for each
 * level of each dimension (the member caption at that level) and one for each measure.
 */
class DetailRows {

    private final List columnNames = new ArrayList();
    private final List columnTypes = new ArrayList();
    private final List rows = new ArrayList();

    static DetailRows read(MDXQuery query) throws GenericError {
        DetailRows detail = new DetailRows();
        detail.fill(query);
        return detail;
    }

    String[] getColumnNames() {
        return (String[]) columnNames.toArray(new String[columnNames.size()]);
    }

    /** @return the java.sql.Types of the columns */
    int[] getColumnTypes() {
        int[] types = new int[columnTypes.size()];
        for (int i = 0; i < types.length; i++) {
            types[i] = ((Integer) columnTypes.get(i)).intValue();
        }
        return types;
    }

    /** @return the rows, each an Object[] of the column values */
    List getRows() {
        return rows;
    }

    private void fill(MDXQuery query) {
        CubeData cube = query.cube;
        List levels = new ArrayList();
        for (Iterator d = cube.dimensions.values().iterator(); d.hasNext();) {
            CubeData.Dimension dimension = (CubeData.Dimension) d.next();
            if (dimension.type == 2) {
                continue;
            }
            List dimensionLevels = dimension.hierarchy.levels;
            for (int i = 1; i < dimensionLevels.size(); i++) {
                CubeData.Level level = (CubeData.Level) dimensionLevels.get(i);
                levels.add(level);
                columnNames.add(level.name);
                columnTypes.add(Integer.valueOf(Types.VARCHAR));
            }
        }
        List measures = new ArrayList(cube.measures.values());
        for (Iterator it = measures.iterator(); it.hasNext();) {
            columnNames.add(((CubeData.Member) it.next()).name);
            columnTypes.add(Integer.valueOf(Types.DOUBLE));
        }
        List selections = new ArrayList();
        if (query.axes.isEmpty()) {
            selections.add(query.slicer);
        } else {
            for (Iterator it = ((List) query.axes.get(0)).iterator(); it.hasNext();) {
                List members = new ArrayList(query.slicer);
                members.addAll((List) it.next());
                selections.add(members);
            }
        }
        List facts = new ArrayList();
        for (Iterator it = selections.iterator(); it.hasNext();) {
            for (Iterator f = cube.facts((List) it.next(), query.filters).iterator(); f.hasNext();) {
                Object fact = f.next();
                if (!facts.contains(fact)) {
                    facts.add(fact);
                }
            }
        }
        for (Iterator it = facts.iterator(); it.hasNext();) {
            Object[] fact = (Object[]) it.next();
            Object[] row = new Object[columnNames.size()];
            String[] members = (String[]) fact[0];
            for (int i = 0; i < members.length; i++) {
                for (CubeData.Member m = cube.member(members[i]); m != null && m.type == 1; m = m.parent) {
                    int column = levels.indexOf(m.level);
                    if (column >= 0) {
                        row[column] = m.label;
                    }
                }
            }
            Map values = (Map) fact[1];
            for (int i = 0; i < measures.size(); i++) {
                row[levels.size() + i] = values.get(((CubeData.Member) measures.get(i)).uniqueName.toUpperCase());
            }
            rows.add(row);
        }
    }
}

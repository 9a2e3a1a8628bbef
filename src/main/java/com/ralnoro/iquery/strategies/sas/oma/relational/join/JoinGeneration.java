/*
 * Gives the join path of a selection and the aliases that tables take in the SQL. generateJoinPath
 * asks the business join path generator for the path, using the undecorated selection. When filter
 * set rules apply, it lets FilterSetQueryGeneration rewrite that path, passing this object so the
 * rewrite can read and share correlated names. Names are kept per table object, are handed out on
 * first request and last for the life of this instance.
 */
package com.ralnoro.iquery.strategies.sas.oma.relational.join;

import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.JoinPathGenerator;
import com.ralnoro.iquery.metadata.business.impl.JoinPathGeneratorImpl;
import com.ralnoro.iquery.strategies.sas.oma.relational.subqueries.FilterSetQueryGeneration;
import com.ralnoro.iquery.strategies.sas.oma.relational.subqueries.PrefilteredDataSelectionDecorator;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Join path generation for the relational code: the business model's join path
 * generator gives the path, and tables that filter set rules replace by a
 * filtered subquery are swapped in. Tables are correlated as table0, table1, ...
 */
public class JoinGeneration implements JoinGenerationInterface {

    public static final String CORRELATION_PREFIX = "table";

    private DataSelection _dataSelection;
    /**
     * Keys are compared by identity, so two distinct table objects that are equal still get
     * separate names.
     */
    private Map _correlatedNames = new IdentityHashMap();
    /**
     * The counter only goes up, so no name is handed out twice by getCorrelatedTableName.
     */
    private int _correlationCounter = 0;

    public void setDataSelection(DataSelection dataSelection) {
        _dataSelection = dataSelection;
    }

    public DataSelection getDataSelection() {
        return _dataSelection;
    }

    public List generateJoinPath() throws MetadataException, GenerationException {
        // A prefiltered decorator is unwrapped so the generator sees the underlying selection. The
        // effective data sources below are still read from the decorated selection.
        JoinPathGenerator generator = new JoinPathGeneratorImpl((_dataSelection instanceof PrefilteredDataSelectionDecorator)
            ? ((PrefilteredDataSelectionDecorator) _dataSelection).getDecorated() : _dataSelection);
        List path = generator.generateJoinPath();
        // A null path becomes an empty list. A non-null path is copied into a new list, so
        // fixupJoins changes only the copy.
        path = (path == null) ? new ArrayList() : new ArrayList(path);
        List dataSources = _dataSelection.getEffectiveDataSources();
        if (FilterSetQueryGeneration.canHandle(_dataSelection, dataSources)) {
            FilterSetQueryGeneration filtered = new FilterSetQueryGeneration();
            filtered.setDataSelection(_dataSelection);
            filtered.setEffectiveDataSources(dataSources);
            filtered.getGeneratedDataSelection();
            try {
                filtered.fixupJoins(path, this);
            }
            catch (CloneNotSupportedException e) {
                // The clone failure is reported to callers as a GenerationException, the error
                // type this method declares.
                throw new GenerationException(e, e.getLocalizedMessage());
            }
        }
        return path;
    }

    public String getCorrelatedTableName(Object table) {
        String name = (String) _correlatedNames.get(table);
        if (name == null) {
            // Post-increment numbers tables in the order they are first asked for: the first table
            // gets table0 and the next new one table1.
            name = CORRELATION_PREFIX + _correlationCounter++;
            _correlatedNames.put(table, name);
        }
        return name;
    }

    public void addDuplicateCorrelatedTable(Object table, String correlatedName) {
        // This overwrites any name the table had and leaves the counter alone, so two tables can
        // then share one correlated name.
        _correlatedNames.put(table, correlatedName);
    }
}

package com.ralnoro.iquery.metadata.resourceutil.physical;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.DataSourceTable;
import com.ralnoro.iquery.metadata.business.InformationMap;
import com.ralnoro.iquery.metadata.business.QualifiedColumn;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.business.impl.InformationMapImpl;
import com.ralnoro.iquery.metadata.physical.Column;
import com.ralnoro.iquery.metadata.physical.PhysicalResource;
import com.ralnoro.iquery.metadata.physical.Table;
import com.ralnoro.iquery.metadata.resourceutil.MediatedResourceManager;
import com.ralnoro.services.logging.LoggerInterface;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Replaces the tables (and their columns) behind a map's data sources with the replacements
 * chosen in the resource manager: it checks that each choice fits (a table for a table, a
 * column of the replacement table for a column), then has the map relink its objects.
 */
public class DataSourceReplacementMediator {

    private final InformationMap _map;
    private final List _dataSourceResources;
    private final LoggerInterface _logger;
    private final MediatedResourceManager _manager;
    private final List _reasons = new ArrayList();

    public DataSourceReplacementMediator(InformationMap map, List dataSourceResources, LoggerInterface logger, MediatedResourceManager manager) {
        _map = map;
        // A null list becomes an empty one, so validation and processing then see no data sources.
        _dataSourceResources = dataSourceResources == null ? new ArrayList() : dataSourceResources;
        _logger = logger;
        _manager = manager;
    }

    private PhysicalResource replacementOf(PhysicalResource source) {
        // The result is null when the source is null, has no mediator, or has no replacement
        // chosen.
        BasicResourceReplacementMediator med = source == null ? null : _manager.getMediator(source);
        return med == null || med.getReplacementObject() == null ? null : med.getReplacementObject().getPhysicalResource();
    }

    /**
     * The replacement chosen for a data source or qualified column (replacing a map's own
     * resources), else for the table or column behind it (replacing them globally).
     */
    private PhysicalResource replacementOf(PhysicalResource source, PhysicalResource behind) {
        // A choice made on the data source or qualified column itself wins over one made on the
        // table or column behind it.
        PhysicalResource chosen = replacementOf(source);
        return chosen != null ? chosen : replacementOf(behind);
    }

    /** Checks the chosen replacements; the reasons found are kept for getReasonsUnableToProcess. */
    public void validateDataSources() throws MetadataException {
        // The list is cleared first, so the reasons reflect only the latest run.
        _reasons.clear();
        for (int i = 0; i < _dataSourceResources.size(); i++) {
            Object obj = _dataSourceResources.get(i);
            if (obj instanceof DataSourceTable) {
                Table table = ((DataSourceTable)obj).getTable();
                PhysicalResource target = replacementOf((DataSourceTable)obj, table);
                // No choice counts as fitting. Only a choice that is not a Table adds a reason.
                if (target != null && !(target instanceof Table)) {
                    _reasons.add(new Reason(obj, 2, 16, "DataSourceReplacementMediator.NotATable.fmt.txt",
                        new String[]{String.valueOf(table), String.valueOf(target)}));
                }
            }
            else if (obj instanceof QualifiedColumn) {
                QualifiedColumn qc = (QualifiedColumn)obj;
                PhysicalResource target = replacementOf(qc, qc.getColumn());
                // This is the table the replacement column must belong to. It is null when the
                // column has no data source or no table replacement is chosen, and then the
                // ownership check below is skipped.
                PhysicalResource targetTable = qc.getDataSource() == null ? null : replacementOf(qc.getDataSource(), qc.getDataSource().getTable());
                if (target != null && !(target instanceof Column)) {
                    _reasons.add(new Reason(obj, 2, 16, "DataSourceReplacementMediator.NotAColumn.fmt.txt",
                        new String[]{String.valueOf(qc.getColumn()), String.valueOf(target)}));
                }
                else if (target != null && targetTable != null && ((Column)target).getOwningTable() != targetTable) {
                    _reasons.add(new Reason(obj, 2, 16, "DataSourceReplacementMediator.ColumnNotInReplacementTable.fmt.txt",
                        new String[]{String.valueOf(target), String.valueOf(targetTable)}));
                }
            }
        }
    }

    public List getReasonsUnableToProcess() {
        // The list is a copy, so callers cannot change the kept reasons.
        return new ArrayList(_reasons);
    }

    /**
     * Has the map put each chosen replacement in place; returns the resources replaced. A
     * choice for a data source or qualified column replaces the table or column behind it.
     */
    public List processReplacements() throws MetadataException {
        Map changes = new IdentityHashMap();
        // First pass: every choice in the manager, taken by type in the manager's order. Choices
        // on data sources and qualified columns are skipped here, because the second pass applies
        // them to the table or column behind them.
        List types = _manager.getIncreasingImportanceMediatedResourceList();
        for (int i = 0; i < types.size(); i++) {
            List meds = (List)types.get(i);
            for (int j = 0; j < meds.size(); j++) {
                PhysicalResource[] pair = ((BasicResourceReplacementMediator)meds.get(j)).getMappingValue();
                if (!(pair[0] instanceof DataSourceTable || pair[0] instanceof QualifiedColumn)) {
                    addChange(changes, pair[0], pair[1]);
                }
            }
        }
        // Second pass: this runs after the first, so a data-source choice overwrites any global
        // choice already put for the same table or column. When two data sources share a table,
        // the later one in the list wins.
        for (int i = 0; i < _dataSourceResources.size(); i++) {
            Object obj = _dataSourceResources.get(i);
            if (obj instanceof DataSourceTable) {
                addChange(changes, ((DataSourceTable)obj).getTable(), replacementOf((DataSourceTable)obj, ((DataSourceTable)obj).getTable()));
            }
            else if (obj instanceof QualifiedColumn) {
                addChange(changes, ((QualifiedColumn)obj).getColumn(), replacementOf((QualifiedColumn)obj, ((QualifiedColumn)obj).getColumn()));
            }
        }
        // The map is called only when something changes. The cast throws ClassCastException for
        // maps that are not InformationMapImpl.
        if (!changes.isEmpty()) {
            ((InformationMapImpl)_map).processResourceReplacementChanges(changes, _logger);
        }
        // These are the replaced source resources. IdentityHashMap gives no fixed order for them.
        return new ArrayList(changes.keySet());
    }

    private static void addChange(Map changes, PhysicalResource source, PhysicalResource target) {
        // A null source, no choice, or a resource chosen as its own replacement is not a change.
        if (source != null && target != null && source != target) {
            changes.put(source, target);
        }
    }
}

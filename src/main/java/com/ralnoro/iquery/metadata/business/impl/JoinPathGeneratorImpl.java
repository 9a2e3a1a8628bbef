package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessItem;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.DataSource;
import com.ralnoro.iquery.metadata.business.ExplicitJoinPathSupport;
import com.ralnoro.iquery.metadata.business.Join;
import com.ralnoro.iquery.metadata.business.JoinPathGenerator;
import com.ralnoro.iquery.metadata.business.QualifiedColumn;
import com.ralnoro.iquery.metadata.business.RequiredDataSources;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Finds the joins that connect the data sources a query needs: those of the columns its items,
 * sorts and filters use, and those of the map's last required-data-sources rule. The joins come from
 * the query's explicit join path when it has one, else from all joins of the query's models.
 * Starting from the first data source, the nearest data source not yet connected is reached
 * by the fewest joins (a breadth-first search), until all are connected.
 */
public class JoinPathGeneratorImpl implements JoinPathGenerator {

    private final DataSelection _query;
    private List _required;
    /**
     * Rule data sources that no column needs; getUniqueDataSources(false) leaves these out.
     */
    private List _requiredByRule = new ArrayList();
    private List _joinPath;
    private List _dataSources = new ArrayList();

    public JoinPathGeneratorImpl(DataSelection query) {
        _query = query;
    }

    /** The joins of the path, in the order they were found; empty when one data source suffices. */
    public List generateJoinPath() throws MetadataException {
        // Computed once per instance; later changes to the query are not seen by this generator.
        if (_joinPath == null) {
            // Only this call can throw, and it comes before _joinPath is set, so a failure caches
            // nothing.
            _required = requiredDataSources();
            _joinPath = new ArrayList();
            _dataSources = new ArrayList();
            if (!_required.isEmpty()) {
                List joins = availableJoins();
                // The first required data source is the start, so the order of requiredDataSources
                // shapes the path.
                _dataSources.add(_required.get(0));
                for (int i = 1; i < _required.size(); i++) {
                    Object target = _required.get(i);
                    if (!_dataSources.contains(target)) {
                        List path = shortestPath(joins, target);
                        if (path == null) {
                            // An unreachable data source is still listed, and later searches may
                            // start from it.
                            _dataSources.add(target);
                            continue;
                        }
                        for (int j = 0; j < path.size(); j++) {
                            Join join = (Join)path.get(j);
                            if (!_joinPath.contains(join)) {
                                _joinPath.add(join);
                            }
                            // Both ends are added, so data sources between required ones count as
                            // connected too.
                            addIfAbsent(_dataSources, join.getLeftDataSource());
                            addIfAbsent(_dataSources, join.getRightDataSource());
                        }
                    }
                }
            }
        }
        return new ArrayList(_joinPath);
    }

    public List getUniqueDataSources() {
        return getUniqueDataSources(true);
    }

    /** The data sources that the path connects; without includeRequired, those the rule alone adds are left out. */
    public List getUniqueDataSources(boolean includeRequired) {
        try {
            generateJoinPath();
        }
        catch (MetadataException e) {
            return new ArrayList();
        }
        List out = new ArrayList(_dataSources);
        if (!includeRequired) {
            out.removeAll(_requiredByRule);
        }
        return out;
    }

    private static void addIfAbsent(List list, Object obj) {
        if (obj != null && !list.contains(obj)) {
            list.add(obj);
        }
    }

    private List requiredDataSources() throws MetadataException {
        List out = new ArrayList();
        List columns = (_query instanceof DataSelectionImpl) ? new ArrayList() : _query.getResources(QualifiedColumn.class, 65531);
        if (_query instanceof DataSelectionImpl) {
            // the query's items, sorts and filters; its rules (the joins above all) need no table
            List bmos = ((DataSelectionImpl)_query).getAllEffectiveReferencedBusinessModelObjects();
            for (int i = 0; i < bmos.size(); i++) {
                if (bmos.get(i) instanceof BusinessItem) {
                    columns.addAll(((BusinessItem)bmos.get(i)).getResources(QualifiedColumn.class, 65531));
                }
            }
        }
        for (int i = 0; i < columns.size(); i++) {
            addIfAbsent(out, ((QualifiedColumn)columns.get(i)).getDataSource());
        }
        if (_query instanceof DataSelectionImpl) {
            // Only the last rule counts; earlier ones are ignored.
            List rules = ((DataSelectionImpl)_query).getEffectiveRules(RequiredDataSources.class);
            if (rules != null && !rules.isEmpty()) {
                List ruleSources = ((RequiredDataSources)rules.get(rules.size() - 1)).getDataSources();
                _requiredByRule = new ArrayList();
                for (int i = 0; i < ruleSources.size(); i++) {
                    // Checked before adding, so a source the rule lists twice is recorded once.
                    if (!out.contains(ruleSources.get(i))) {
                        _requiredByRule.add(ruleSources.get(i));
                    }
                    addIfAbsent(out, ruleSources.get(i));
                }
            }
        }
        return out;
    }

    private List availableJoins() {
        if (_query instanceof ExplicitJoinPathSupport) {
            List explicit = ((ExplicitJoinPathSupport)_query).getExplicitJoinPath();
            // An empty explicit path falls back to all joins of the models.
            if (explicit != null && !explicit.isEmpty()) {
                return explicit;
            }
        }
        return _query.getObjects(true, Join.class);
    }

    /** The fewest joins that lead from the connected data sources to the target; null if none. */
    private List shortestPath(List joins, Object target) {
        Map cameBy = new HashMap();
        // The search starts from every connected data source at once, so the path begins at the
        // one nearest the target.
        LinkedList queue = new LinkedList(_dataSources);
        List seen = new ArrayList(_dataSources);
        while (!queue.isEmpty()) {
            Object ds = queue.removeFirst();
            if (ds == target) {
                LinkedList path = new LinkedList();
                // Connected data sources have no cameBy entry, so the walk stops at one. Example:
                // A connected, joins A-B and B-C, target C: path [A-B, B-C].
                for (Object at = ds; cameBy.containsKey(at);) {
                    Join join = (Join)cameBy.get(at);
                    path.addFirst(join);
                    at = join.getLeftDataSource() == at ? join.getRightDataSource() : join.getLeftDataSource();
                }
                return path;
            }
            for (int i = 0; i < joins.size(); i++) {
                Join join = (Join)joins.get(i);
                DataSource other = join.getLeftDataSource() == ds ? join.getRightDataSource()
                    : join.getRightDataSource() == ds ? join.getLeftDataSource() : null;
                if (other != null && !seen.contains(other)) {
                    // Marked on entry to the queue, so each data source is queued once and cameBy
                    // keeps the join that first reached it, which lies on a shortest path.
                    seen.add(other);
                    cameBy.put(other, join);
                    queue.addLast(other);
                }
            }
        }
        return null;
    }
}

package com.ralnoro.iquery.strategies.sas.oma.summaryrolap;

import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.SelectedItem;
import com.ralnoro.iquery.metadata.business.step.olap.BusinessQueryDataBasedFilter;
import com.ralnoro.iquery.metadata.business.step.olap.BusinessQueryRankFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemRankFilter;
import com.ralnoro.iquery.metadata.expr.olap.DataBasedFilterExpression;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Finds the filters and ranks of a ROLAP query that apply after aggregation:
 * a rank of a category by a measure (subtotal rank, a step of the category, or
 * a relational rank, a step of the measure, of the innermost category; a
 * category's rank that names no measure ranks it by its own values), a
 * rank of the row or column tuples (a step of the axis), filters of a category
 * by its subtotals (data-based filter expressions) and filters of the axis
 * tuples (data-based filter steps of the axis).
 */
public class ROLAPFilterAndRankExaminer {

    private final DataSelection _dataSelection;
    private DataItemRankFilter _subtotalRankFilter;
    private DataItem _subtotalRankCategory;
    private DataItem _rankMeasure;
    private BusinessQueryRankFilter _rowColumnRankFilter;
    private Role _rowColumnRankRole;
    private final List _subtotalFilters = new ArrayList();
    private final List _rowColumnFilters = new ArrayList();

    /**
     * One pass over the selected items and axis steps. Each kind of rank keeps only the first
     * filter found; later ones are ignored.
     */
    public ROLAPFilterAndRankExaminer(DataSelection dataSelection) {
        _dataSelection = dataSelection;
        DataItem innermostCategory = null;
        for (Iterator it = dataSelection.getSelectedItems().iterator(); it.hasNext();) {
            SelectedItem selected = (SelectedItem) it.next();
            DataItem item = selected.getItem();
            for (Iterator steps = item.getSteps().iterator(); steps.hasNext();) {
                Object step = steps.next();
                // The first DataItemRankFilter over all items wins. The item carrying it is
                // recorded as the ranked category until the relational case below replaces it.
                if (step instanceof DataItemRankFilter && _subtotalRankFilter == null) {
                    _subtotalRankFilter = (DataItemRankFilter) step;
                    _subtotalRankCategory = item;
                }
            }
            // This ends as the last row or column category in selection order. The order of
            // selected items therefore decides which category a relational rank ranks.
            if (item.getUsage() == DataItemActionType.USAGE_CATEGORY
                    && (selected.getRole() == Role.ROW || selected.getRole() == Role.COLUMN)) {
                innermostCategory = item;
            }
        }
        // For a relational rank this keeps the measure before the category is replaced. For a
        // category's own rank it is the category, so the category ranks by its own values.
        _rankMeasure = _subtotalRankCategory;
        // With no category on rows or columns, the ranked category becomes null while the rank
        // filter stays set.
        if (_subtotalRankCategory != null && _subtotalRankCategory.getUsage() == DataItemActionType.USAGE_AGGREGATE) {
            // a relational rank is a step of its measure: it ranks the innermost category by it
            _subtotalRankCategory = innermostCategory;
        }
        Role[] axes = {Role.ROW, Role.COLUMN};
        for (int i = 0; i < axes.length; i++) {
            for (Iterator steps = dataSelection.getSteps(axes[i]).iterator(); steps.hasNext();) {
                Object step = steps.next();
                // Rows are scanned before columns, so a row rank wins when both axes have one.
                if (step instanceof BusinessQueryRankFilter && _rowColumnRankFilter == null) {
                    _rowColumnRankFilter = (BusinessQueryRankFilter) step;
                    _rowColumnRankRole = axes[i];
                }
                else if (step instanceof BusinessQueryDataBasedFilter) {
                    _rowColumnFilters.add(step);
                }
            }
        }
        for (Iterator it = dataSelection.getEffectiveFilters().iterator(); it.hasNext();) {
            FilterItem filter = (FilterItem) it.next();
            // Null filters are skipped. Only data-based expressions are admitted, which makes the
            // casts in getCategoriesFromSubtotalFilters hold.
            if (filter != null && filter.getExpression() instanceof DataBasedFilterExpression) {
                _subtotalFilters.add(filter);
            }
        }
    }

    public DataItemRankFilter getSubtotalRankFilter() {
        return _subtotalRankFilter;
    }

    /** The ranked category, when it is on the given axis (any axis for null). */
    public DataItem getSubtotalRankCategory(Role role) throws GenerationException {
        // A null role asks about any axis, so the category is returned wherever it lies.
        if (_subtotalRankCategory == null || role == null) {
            return _subtotalRankCategory;
        }
        // The role comes from the data selection and is compared by identity.
        return role == roleOf(_subtotalRankCategory) ? _subtotalRankCategory : null;
    }

    public BusinessQueryRankFilter getRowColumnRankFilter() {
        return _rowColumnRankFilter;
    }

    /** Whether a rank orders the tuples or the categories of the axis. */
    public boolean hasRank(Role axisRole) throws GenerationException {
        if (_rowColumnRankFilter != null && _rowColumnRankRole == axisRole) {
            return true;
        }
        return getSubtotalRankCategory(axisRole) != null;
    }

    /** What the rank ranks by: the first data item among its qualifiers, else its ranked item. */
    public DataItem getMeasureInRank() {
        // A subtotal rank takes precedence over a row or column rank when both exist.
        List qualifiers = _subtotalRankFilter != null ? _subtotalRankFilter.getRankQualifiers()
                : (_rowColumnRankFilter != null ? _rowColumnRankFilter.getRankQualifiers() : null);
        int index = qualifiers == null ? -1 : AxisTupleCriteria.findMeasure(qualifiers);
        // With no data item among the qualifiers, the fallback is the item carrying the subtotal
        // rank. It is null when there is only a row or column rank.
        return index < 0 ? _rankMeasure : (DataItem) qualifiers.get(index);
    }

    /** A top rank keeps the highest values: its values sort descending. */
    public boolean isSortDescending() {
        if (_subtotalRankFilter != null) {
            return _subtotalRankFilter.getRankOrder() == DataItemRankFilter.TOP;
        }
        // With no rank at all this returns true, so sorting defaults to descending.
        return _rowColumnRankFilter == null || BusinessQueryRankFilter.TOP.equals(_rowColumnRankFilter.getRankOrder());
    }

    public boolean hasPostAggregatedSubtotalFilters() {
        return !_subtotalFilters.isEmpty();
    }

    public boolean hasPostAggregatedRowColumnFilters() {
        return !_rowColumnFilters.isEmpty();
    }

    /** FilterItems whose expression filters a category by its subtotals. */
    public List getPostAggregationSubtotalFilters() {
        // The examiner's own list is returned, so changes by callers change what it reports.
        return _subtotalFilters;
    }

    /** BusinessQueryDataBasedFilters of the row and column axes. */
    public List getPostAggregationRowColumnFilters() {
        return _rowColumnFilters;
    }

    /** The categories that subtotal filters filter, each once, in filter order. */
    public List getCategoriesFromSubtotalFilters() {
        List categories = new ArrayList();
        for (Iterator it = _subtotalFilters.iterator(); it.hasNext();) {
            Object category = ((DataBasedFilterExpression) ((FilterItem) it.next()).getExpression()).getWhatToFilter();
            // Qualifiers that are not DataItems are skipped. A category filtered twice appears
            // once.
            if (category instanceof DataItem && !categories.contains(category)) {
                categories.add(category);
            }
        }
        return categories;
    }

    private Role roleOf(DataItem item) throws GenerationException {
        try {
            return _dataSelection.getResultItemRole(item);
        }
        catch (MetadataException e) {
            // MetadataException is wrapped so that callers handle only GenerationException.
            throw new GenerationException(e, null);
        }
    }
}

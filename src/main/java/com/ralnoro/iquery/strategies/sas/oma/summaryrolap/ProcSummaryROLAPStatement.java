package com.ralnoro.iquery.strategies.sas.oma.summaryrolap;

import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.strategies.sas.oma.ExpandedProcSummaryStatement;

/**
 * The summary step of a ROLAP query: it summarizes the detail table into every
 * total type of its categories (the _type_ of each row tells which categories
 * it totals over), aggregating the measures of the leaf data selection.
 */
public class ProcSummaryROLAPStatement extends ExpandedProcSummaryStatement {

    private final ROLAPFilterAndRankExaminer _filterExaminer;

    public ProcSummaryROLAPStatement(DataSelection leafDataSelection, ROLAPBuilderInformation rolapInfo,
            String detailTableName, String summaryTableName, ROLAPFilterAndRankExaminer filterExaminer)
            throws GenerationException {
        // Categories, measures and the maximum number of total types come from the builder
        // information, so the summary covers the same total types as the rest of the ROLAP steps.
        super(leafDataSelection, detailTableName, true, false, rolapInfo.getCategoryItems(),
                rolapInfo.getMeasureItems(), rolapInfo.getMaxTotalTypes(), summaryTableName, false, true, true,
                false, false);
        // The superclass is not given the examiner; it is kept only for callers of
        // getFilterExaminer.
        _filterExaminer = filterExaminer;
    }

    public ROLAPFilterAndRankExaminer getFilterExaminer() {
        return _filterExaminer;
    }
}

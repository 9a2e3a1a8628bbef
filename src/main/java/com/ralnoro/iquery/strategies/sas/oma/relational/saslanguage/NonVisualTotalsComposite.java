package com.ralnoro.iquery.strategies.sas.oma.relational.saslanguage;

import com.ralnoro.iquery.dataservices.DataRetrievalUtil;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.strategies.sas.oma.CloneDataSelectionFactory;
import com.ralnoro.iquery.strategies.sas.oma.relational.DataSelectionProcessorAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLComponentAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLFactoryInterface;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Non-visual totals: totals of items that cannot be summed from the visible
 * rows (non-additive measures), computed from the detail data instead.
 */
public class NonVisualTotalsComposite {

    /**
     * Only static methods; never instantiated.
     */
    private NonVisualTotalsComposite() {
    }

    /** Whether some selected item of the query needs its totals computed non-visually. */
    public static boolean isNonVisualTotalsCalcNeeded(DataSelection dataSelection) throws GenerationException {
        return FractionOfGrandTotalStep.needsNonVisualTotalsCalc(dataSelection);
    }

    /**
     * PROC SQL that writes the non-visual totals table (tableName_nvt) that the grand total step
     * reads: the query without its categories, so that each measure is aggregated over all the
     * detail rows the query's filters keep; "" when no item needs it or the query is detailed.
     */
    public static String generate(DataSelectionProcessorAbstract dsProcessor, DataSelection dataSelection,
            SQLFactoryInterface sqlFactory, String tableName) throws GenerationException {
        // Both checks come before the clone is made, so an early "" leaves nothing to clean up.
        if (DataRetrievalUtil.isModelDetailed(dataSelection) || !isNonVisualTotalsCalcNeeded(dataSelection)) {
            return "";
        }
        // The clone takes the edits below, leaving the caller's selection unchanged.
        DataSelection totals = CloneDataSelectionFactory.createCloneDataSelection(dataSelection);
        try {
            List categories = new ArrayList();
            for (Iterator it = totals.getResultItems().iterator(); it.hasNext();) {
                DataItem item = (DataItem) it.next();
                // Every result item that is not aggregated counts as a category and is dropped.
                // The remaining measures then aggregate over all the rows the filters keep.
                if (item.getUsage() != DataItemActionType.USAGE_AGGREGATE) {
                    categories.add(item);
                }
            }
            totals.removeResultItems(categories);
            // The totals table needs no row order, so the sort is dropped.
            totals.setSortOrderPrecedence(new ArrayList());
            SQLComponentAbstract select = sqlFactory.createSQLChildComposite(totals);
            select.setDataSelectionProcessor(dsProcessor);
            select.prepareSQL();
            // The output table is tableName plus "_nvt", e.g. result gives result_nvt.
            return "\nproc sql;\n  create table " + tableName + "_nvt as\n" + select.writeSQL() + ";\nquit;\n";
        }
        catch (MetadataException e) {
            throw new GenerationException(e, null);
        }
        finally {
            // In finally, so the clone is removed even when preparing its SQL throws.
            CloneDataSelectionFactory.removeOldClonesOfRelational(totals);
        }
    }
}

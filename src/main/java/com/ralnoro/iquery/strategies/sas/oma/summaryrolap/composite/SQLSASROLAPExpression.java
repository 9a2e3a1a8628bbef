package com.ralnoro.iquery.strategies.sas.oma.summaryrolap.composite;

import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.strategies.sas.oma.FractionOfTotalUtilImpl;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.sas.SQLSASExpression;

import java.util.Map;

/**
 * Expression generator of the ROLAP steps; the alias map that callers pass
 * replaces the leaves of calculated measures by their summary columns.
 */
public class SQLSASROLAPExpression extends SQLSASExpression {

    /**
     * A fraction-of-total item declared in the derived table is its numerator's detail value under
     * the item's own name (the summary step totals it as it totals the numerator).
     */
    public String _generateDataItem(DataItem item, int declareOrReference, Map aliasMap) throws GenerationException {
        // Only declarations are rewritten. References go to the superclass and use the item's own
        // name, the same name the declaration gives the column.
        if (declareOrReference == EXP_GEN_DECLARATION && FractionOfTotalUtilImpl.isFractionOfTotalItem(item)) {
            DataItem numerator = FractionOfTotalUtilImpl.getFractionOfTotalNumerator(item);
            // A numerator expression X declared for an item with result set id R gives "X AS "
            // plus the identifier made from R.
            return _generateExpressionSQL(numerator.getExpression(), EXP_GEN_DECLARATION, aliasMap) + " AS "
                    + getDataSelectionProcessor().generateIdentifier(item.getResultSetID());
        }
        return super._generateDataItem(item, declareOrReference, aliasMap);
    }
}

package com.ralnoro.iquery.strategies.sas.oma.relational.saslanguage;

import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.DataSelection;

/**
 * Non-visual totals: totals of items that cannot be summed from the visible
 * rows (non-additive measures), computed from the detail data instead.
 */
public class NonVisualTotalsComposite {

    private NonVisualTotalsComposite() {
    }

    /** Whether some selected item of the query needs its totals computed non-visually. */
    public static boolean isNonVisualTotalsCalcNeeded(DataSelection dataSelection) throws GenerationException {
        return FractionOfGrandTotalStep.needsNonVisualTotalsCalc(dataSelection);
    }
}

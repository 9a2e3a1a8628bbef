package com.ralnoro.storage.olap;

import java.util.ArrayList;
import java.util.List;

/** Helpers over OLAP result tuples. */
public class OLAPUtil {

    private OLAPUtil() {
    }

    /**
     * Gathers the elements at one position (level index) of the tuples.
     * @param levelIndex the element index within each tuple
     * @param tuples the tuples of an axis
     * @param includeContextual false leaves out the elements that repeat the one before them
     * @param maximum the most elements returned, negative for all
     * @return the elements found, in tuple order
     */
    public static TupleElementInterface[] getTupleElementsForLevel(int levelIndex,
            TupleInterface[] tuples, boolean includeContextual, int maximum) throws OLAPException {
        List result = new ArrayList();
        // A null tuples array gives an empty result.
        for (int i = 0; tuples != null && i < tuples.length; i++) {
            // This is checked before each tuple, so a maximum of 0 returns no elements. Elements
            // that are left out do not count toward the maximum.
            if (maximum >= 0 && result.size() >= maximum) {
                break;
            }
            // Tuples too short for the index are passed over, so a ragged axis does not fail in
            // getElement.
            if (levelIndex < 0 || levelIndex >= tuples[i].getTupleDepth()) {
                continue;
            }
            TupleElementInterface element = tuples[i].getElement(levelIndex);
            if (includeContextual || !element.isContextual()) {
                result.add(element);
            }
        }
        return (TupleElementInterface[]) result.toArray(new TupleElementInterface[result.size()]);
    }
}

package com.ralnoro.commands.olap;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.StructureOfDataItem;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.TupleElementInterface;
import com.ralnoro.storage.olap.TupleInterface;
import com.ralnoro.util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * static methods
 */

public class OLAPCommandUtil
{
 /**
     * join all measures together.
     *
     * @param businessQuery The BusinessQuery that we wish to modify.
     */
    public static void joinMeasures(BusinessQuery businessQuery) throws MetadataException
    {
    	List list = businessQuery.getResultItems();

        // already joined
        if (areMeasuresTogether(list))
	        return;

    	int size = list.size();
        ArrayList mList = new ArrayList(size);
    	ArrayList rList = new ArrayList(size);

    	int startIndex = -1;
    	for (int i = 0; i < size; i++)
    	{
    		DataItem di = (DataItem)list.get(i);
    		Role role = businessQuery.getResultItemRole(di);
            if (di.getStructure() == StructureOfDataItem.STRUCTURE_MEASURE) {
                if (startIndex == -1)
                {
                    // The first measure keeps its own position, and each later measure is inserted
                    // right after the one before it. The items these inserts shift end up behind
                    // the measure run.
                    startIndex = list.indexOf(di);

                    // save the index
                    mList.add(startIndex, di);
                    rList.add(startIndex, role);
                }
                else
                {
                    startIndex++;

                    mList.add(startIndex, di);
                    rList.add(startIndex, role);
                }
    		}
    		else {   // dim level
                // Levels are inserted at their original index. This relies on every earlier index
                // already existing in the new list, and it keeps each level's role.
                mList.add(i, di);
                rList.add(i, role);
    		}
    	}

    	// All items are removed and then re-added in the new order, each with the role it had
    	// before.
    	businessQuery.removeResultItems(list);

    	size = mList.size();
        for (int i = 0; i < size; i++)
        {
    		DataItem di = (DataItem)mList.get(i);
            businessQuery.addResultItem(di, (Role)rList.get(i));
    	}
    }

    /**
     * determine if the measures are togehter.
     *
     * @param list a list of DataItem.
     */
    private static boolean areMeasuresTogether(List list)
    {
		int consecutive = -1;
		int size = list.size();

		for (int i = 0; i < size; i++)
        {
            DataItem di = (DataItem) list.get(i);

            if (di.getStructure() == StructureOfDataItem.STRUCTURE_MEASURE)
            {
				// Returns false as soon as a measure does not directly follow the previous one.
				// For example, measures at 2 and 4 give false. Zero or one measures give true.
				if ((consecutive != -1) && (consecutive != (i-1)))
                    return false;
				else
					consecutive = i;
			}
		}
		return true;
    }

    /**
     * is this tuple expandable
     *
     * @param element the TupleElement that we are going to expand.
     */

    public static boolean hasMoreElements(TupleElementInterface element) throws OLAPException
    {
        // check to see there are elements hidden
        TupleInterface tuple = element.getTuple();
        String elementName = element.getName();
        String currentLevelName = element.getUniqueLevelName();
        int maxCoordinate = element.getMaximumCoordinate();
        int minCoordinate = element.getMinimumCoordinate();
        int currentTupleIndex = tuple.getTupleIndex();
        TupleInterface[] tuples = tuple.getAxis().getTuples(-12, -18);

        // When the element spans every tuple on the axis, from 0 to the last index, no other
        // member can be hidden.
        if ((minCoordinate==0) && (maxCoordinate==(tuples.length-1)))
            return(false);

        // Go through the Axis tuples
        for ( int i=0;i<tuples.length;i++)
        {
            TupleInterface tempTuple = tuples[i];

            // The element's own tuple is skipped, so it is never compared with itself.
            if (tempTuple.getTupleIndex() != currentTupleIndex)
            {
                // Within the Tuple, go through dimensions
                for (int j = 0; j < tempTuple.getTupleDepth(); j++)
                {
                    // Get our element
                    TupleElementInterface elem = tempTuple.getElement(j);

                    // Test for our same level
                    if (elem.getUniqueLevelName().equals(currentLevelName))
                    {
                        // The same member on another tuple ends the search of that tuple only. Any
                        // different member on the same level means more elements exist.
                        if (Util.equal(elem.getName(), elementName))
                        {
                            break;
                        }
                        else
                            // a different element on the same level
                            // so there are more elements
                            return (true);
                    }
                }
            }
        }

        return(false);

    }
}

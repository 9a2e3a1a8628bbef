package com.ralnoro.iquery.strategies.sas.oma.summaryrolap;

import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.DataItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The criteria of a tuple of an axis, as rank qualifiers, sort criteria and
 * tuple filters give them: a measure (a DataItem) and tuple elements (strings
 * naming a category by result set id between the fourth character and the first
 * ']', and its value between the last '[' and the last ']'). An element with no
 * value stands for the category's total.
 */
public class AxisTupleCriteria {

    private final ROLAPBuilderInformation _rolapInfo;
    private final List _criteria;

    public AxisTupleCriteria(ROLAPBuilderInformation rolapInfo, List criteria) {
        _rolapInfo = rolapInfo;
        // A null criteria list becomes an empty one, so the methods below never check for null. A
        // non-null list is kept as given, so later changes by the caller show here.
        _criteria = criteria == null ? new ArrayList() : criteria;
    }

    /** The index of the first data item (the measure) of the criteria, or -1. */
    public static int findMeasure(List criteria) {
        // Returns the first DataItem in list order. Any later data items are never reported.
        for (int i = 0; i < criteria.size(); i++) {
            if (criteria.get(i) instanceof DataItem) {
                return i;
            }
        }
        return -1;
    }

    public DataItem getMeasure() {
        int index = findMeasure(_criteria);
        return index < 0 ? null : (DataItem) _criteria.get(index);
    }

    private static boolean hasValue(String element) {
        // An element has a value only when a '[' follows its first ']'. An element with no ']', or
        // with no '[' after it, counts as the category's total.
        int close = element.indexOf(']');
        return close >= 0 && element.lastIndexOf('[') > close;
    }

    /** The tuple elements that name a value of their category. */
    public List getNonTotalCriteriaValues() {
        List values = new ArrayList();
        for (Iterator it = _criteria.iterator(); it.hasNext();) {
            Object element = it.next();
            if (element instanceof String && hasValue((String) element)) {
                values.add(element);
            }
        }
        return values;
    }

    /** The categories that the non-total elements name, in criteria order. */
    public List getCategoriesWithNonTotalValueCriteria() throws GenerationException {
        List categories = new ArrayList();
        for (Iterator it = getNonTotalCriteriaValues().iterator(); it.hasNext();) {
            String element = (String) it.next();
            String rsid;
            try {
                // The result set id runs from the fourth character to the first ']'. If that ']'
                // comes before index 3, substring throws, and the element is skipped rather than
                // failing generation.
                rsid = element.substring(3, element.indexOf(']'));
            }
            catch (IndexOutOfBoundsException e) {
                continue;
            }
            for (Iterator cats = _rolapInfo.getCategoryItems().iterator(); cats.hasNext();) {
                DataItem category = (DataItem) cats.next();
                // A category named by several valued elements is added once, at the place of its
                // first element.
                if (rsid.equals(category.getResultSetID()) && !categories.contains(category)) {
                    categories.add(category);
                }
            }
        }
        return categories;
    }

    /** The _type_ of the summary rows the tuple is on: the type bits of its valued categories. */
    public int makeRowColumnType() throws GenerationException {
        // Only categories with a value set type bits. Total elements add nothing to the _type_.
        return ROLAPStepGenerationUtil.getSumOfTotalTypeForCategories(getCategoriesWithNonTotalValueCriteria(),
                _rolapInfo);
    }
}

package com.ralnoro.dataselectors.filters;

import java.text.Format;
import java.util.List;

/**
 * An item that a filter can test (a data item, a column, an OLAP member, measure or level
 * ...): its label, native object and type, the conditions it offers, its possible and actual
 * values, its qualifiers and the item that replaces it once qualified.
 */
public interface FilterItemInterface {

    String getItemLabel();

    Object getItem();

    long getItemType();

    FilterConditionListInterface getConditionList();

    boolean isUserValueAllowed();

    Format getUserValueFormatter();

    /**
     * The object map tries actual values first for plain items and possible values first for OLAP
     * items. Either may be null.
     */
    FilterValuesInterface getPossibleValues();

    FilterValuesInterface getActualValues();

    FilterQualifierListInterface getQualifierList();

    boolean isQualifierRequired();

    FilterItemListInterface getSubitems();

    boolean isSubitemRequired();

    /** The item to test once the qualifiers are chosen; null when there is none. */
    FilterItemInterface getQualifiedItem(List qualifiers);
}

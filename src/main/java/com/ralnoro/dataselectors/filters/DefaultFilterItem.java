/*
 * Holds the description of one filterable item as plain mutable state, with no checks in any
 * setter. The constructors chain from the label-only form upward, adding in order the conditions
 * and user-value flag, then the possible and actual values, then qualifiers, then subitems. Values
 * may arrive as arrays, lists or ready value objects: arrays pass through asList and collections
 * through toValues before they are stored. A qualified item is stored once and returned by
 * getQualifiedItem only while a non-empty qualifier choice is passed.
 */
package com.ralnoro.dataselectors.filters;

import java.text.Format;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * An item that a filter can test: its label, native object (a data item or expression) and
 * type, the conditions it offers, its possible and actual values, its qualifiers and
 * subitems, and the item that stands for it once qualified.
 */
public class DefaultFilterItem implements FilterItemInterface {

    private String itemLabel;
    private Object item;
    private long itemType;
    /**
     * Null unless a constructor or setConditionList supplies it; no default condition list is
     * built.
     */
    private FilterConditionListInterface conditions;
    /**
     * False unless a constructor or setter sets it, so an item built from its label alone does not
     * accept typed values.
     */
    private boolean userValueAllowed;
    private Format userValueFormatter;
    /**
     * Stored as a value object; a plain collection given to a constructor or setter is wrapped by
     * toValues first.
     */
    private FilterValuesInterface possibleValues;
    private FilterValuesInterface actualValues;
    private FilterQualifierListInterface qualifiers;
    private boolean qualifierRequired;
    private FilterItemListInterface subitems;
    private boolean subitemRequired;
    /**
     * Setting this alone is not enough to see it: getQualifiedItem returns it only for a non-empty
     * qualifier list.
     */
    private FilterItemInterface qualifiedItem;

    public DefaultFilterItem() {
    }

    public DefaultFilterItem(String itemLabel) {
        this.itemLabel = itemLabel;
    }

    public DefaultFilterItem(String itemLabel, FilterConditionListInterface itemConditions, boolean allowUserValues) {
        this(itemLabel);
        this.conditions = itemConditions;
        this.userValueAllowed = allowUserValues;
    }

    public DefaultFilterItem(String itemLabel, FilterConditionListInterface itemConditions, boolean allowUserValues,
            Object[] itemPossibleValues, Object[] itemActualValues) {
        // Null arrays stay null through asList, so this form accepts missing values like the list
        // form does.
        this(itemLabel, itemConditions, allowUserValues, asList(itemPossibleValues), asList(itemActualValues));
    }

    public DefaultFilterItem(String itemLabel, FilterConditionListInterface itemConditions, boolean allowUserValues,
            Object[] itemPossibleValues, Object[] itemActualValues, FilterItemListInterface itemSubitems, boolean subitemsRequired) {
        this(itemLabel, itemConditions, allowUserValues, asList(itemPossibleValues), asList(itemActualValues), itemSubitems, subitemsRequired);
    }

    public DefaultFilterItem(String itemLabel, FilterConditionListInterface itemConditions, boolean allowUserValues,
            List itemPossibleValues, List itemActualValues) {
        // The values go through the setters so that plain lists are turned into value objects,
        // after the label, conditions and flag are in place.
        this(itemLabel, itemConditions, allowUserValues);
        setPossibleValues(itemPossibleValues);
        setActualValues(itemActualValues);
    }

    public DefaultFilterItem(String itemLabel, FilterConditionListInterface itemConditions, boolean allowUserValues,
            List itemPossibleValues, List itemActualValues, FilterItemListInterface itemSubitems, boolean subitemsRequired) {
        this(itemLabel, itemConditions, allowUserValues, itemPossibleValues, itemActualValues);
        this.subitems = itemSubitems;
        this.subitemRequired = subitemsRequired;
    }

    public DefaultFilterItem(String itemLabel, FilterConditionListInterface itemConditions, boolean allowUserValues,
            Object[] itemPossibleValues, Object[] itemActualValues, FilterQualifierListInterface itemQualifiers, boolean qualifiersRequired) {
        this(itemLabel, itemConditions, allowUserValues, asList(itemPossibleValues), asList(itemActualValues), itemQualifiers, qualifiersRequired);
    }

    public DefaultFilterItem(String itemLabel, FilterConditionListInterface itemConditions, boolean allowUserValues,
            Object[] itemPossibleValues, Object[] itemActualValues, FilterQualifierListInterface itemQualifiers, boolean qualifiersRequired,
            FilterItemListInterface itemSubitems, boolean subitemsRequired) {
        this(itemLabel, itemConditions, allowUserValues, asList(itemPossibleValues), asList(itemActualValues), itemQualifiers,
            qualifiersRequired, itemSubitems, subitemsRequired);
    }

    public DefaultFilterItem(String itemLabel, FilterConditionListInterface itemConditions, boolean allowUserValues,
            List itemPossibleValues, List itemActualValues, FilterQualifierListInterface itemQualifiers, boolean qualifiersRequired) {
        // Builds the values form first, then adds the qualifiers and whether one must be chosen.
        this(itemLabel, itemConditions, allowUserValues, itemPossibleValues, itemActualValues);
        this.qualifiers = itemQualifiers;
        this.qualifierRequired = qualifiersRequired;
    }

    public DefaultFilterItem(String itemLabel, FilterConditionListInterface itemConditions, boolean allowUserValues,
            List itemPossibleValues, List itemActualValues, FilterQualifierListInterface itemQualifiers, boolean qualifiersRequired,
            FilterItemListInterface itemSubitems, boolean subitemsRequired) {
        // Chains through the qualifier form, then adds the subitems, so all four groups are set.
        this(itemLabel, itemConditions, allowUserValues, itemPossibleValues, itemActualValues, itemQualifiers, qualifiersRequired);
        this.subitems = itemSubitems;
        this.subitemRequired = subitemsRequired;
    }

    /**
     * Keeps a null array as null so constructors can pass it straight on; Arrays.asList would
     * throw on a null array.
     */
    private static List asList(Object[] values) {
        return values == null ? null : Arrays.asList(values);
    }

    /**
     * Null and objects that already are value objects pass through unchanged, as a cast of null
     * succeeds; any other collection is wrapped in a new DefaultFilterValueList. For example, a
     * two-element ArrayList becomes a new value list, while an existing value list is kept as the
     * same object.
     */
    private static FilterValuesInterface toValues(Collection values) {
        if (values == null || values instanceof FilterValuesInterface) {
            return (FilterValuesInterface) values;
        }
        return new DefaultFilterValueList(values);
    }

    public String getItemLabel() {
        return itemLabel;
    }

    public void setItemLabel(String itemLabel) {
        this.itemLabel = itemLabel;
    }

    public Object getItem() {
        return item;
    }

    public void setItem(Object item) {
        this.item = item;
    }

    public long getItemType() {
        return itemType;
    }

    public void setItemType(long itemType) {
        this.itemType = itemType;
    }

    public FilterConditionListInterface getConditionList() {
        return conditions;
    }

    public void setConditionList(FilterConditionListInterface conditions) {
        this.conditions = conditions;
    }

    public boolean isUserValueAllowed() {
        return userValueAllowed;
    }

    public void setUserValueAllowed(boolean allowed) {
        this.userValueAllowed = allowed;
    }

    public Format getUserValueFormatter() {
        return userValueFormatter;
    }

    public void setUserValueFormatter(Format formatter) {
        this.userValueFormatter = formatter;
    }

    public FilterValuesInterface getPossibleValues() {
        return possibleValues;
    }

    public void setPossibleValues(FilterValuesInterface values) {
        this.possibleValues = values;
    }

    /**
     * A collection that is already a value object is stored as is; any other collection is
     * wrapped.
     */
    public void setPossibleValues(Collection values) {
        this.possibleValues = toValues(values);
    }

    public FilterValuesInterface getActualValues() {
        return actualValues;
    }

    public void setActualValues(FilterValuesInterface values) {
        this.actualValues = values;
    }

    /**
     * Same conversion as for the possible values.
     */
    public void setActualValues(Collection values) {
        this.actualValues = toValues(values);
    }

    public FilterQualifierListInterface getQualifierList() {
        return qualifiers;
    }

    public void setQualifierList(FilterQualifierListInterface qualifiers) {
        this.qualifiers = qualifiers;
    }

    public boolean isQualifierRequired() {
        return qualifierRequired;
    }

    public void setQualifierRequired(boolean required) {
        this.qualifierRequired = required;
    }

    /**
     * Subitems and their required flag have no setter; only the constructors that take them can
     * set them.
     */
    public FilterItemListInterface getSubitems() {
        return subitems;
    }

    public boolean isSubitemRequired() {
        return subitemRequired;
    }

    /** The qualified item when qualifiers are chosen, else null. */
    public FilterItemInterface getQualifiedItem(List qualifiers) {
        // Which qualifiers are chosen does not matter: any non-empty list yields the same stored
        // item. For example, a list of one qualifier gives qualifiedItem, while null or an empty
        // list gives null even when qualifiedItem is set.
        return qualifiers == null || qualifiers.isEmpty() ? null : qualifiedItem;
    }

    public void setQualifiedItem(FilterItemInterface item) {
        this.qualifiedItem = item;
    }

    /**
     * The label is the text of the item wherever it is turned into a string; with no label this
     * returns null.
     */
    public String toString() {
        return itemLabel;
    }
}

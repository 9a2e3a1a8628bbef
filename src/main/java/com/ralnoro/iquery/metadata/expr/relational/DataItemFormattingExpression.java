/*
 * Lets a query take a data item either as its raw values or as its values formatted into character
 * text. Each setter changes one field and fires EVENT_FORMATTING_CHANGED. Writing leaves out each
 * flag that equals its default and stores the item as the related object "Item". Reading restores
 * the flags with the same defaults in consumeAttributes and the item in consumeRelatedObjects.
 * When no item is set, the expression reports itself as not usable in a query.
 */
package com.ralnoro.iquery.metadata.expr.relational;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.business.impl.AttributesProvider;
import com.ralnoro.iquery.metadata.business.impl.RelatedObjectListsHolder;
import com.ralnoro.iquery.metadata.business.impl.WritingContext;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.impl.AbstractExpression;

import java.util.List;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * A data item taken either as its raw values or as its values formatted with the item's format
 * (character text). A character item with no format can be taken as formatted or not.
 */
public class DataItemFormattingExpression extends AbstractExpression implements ExpressionInterface {

    /** Event fired when the item or the formatting changes. */
    public static final String EVENT_FORMATTING_CHANGED = "Formatting changed";

    /**
     * Null until set or read. While it is null, getExpressionType answers 3 and
     * accumulateReasonsItemItselfIsUnusable adds a reason.
     */
    private DataItem _dataItem;

    /**
     * False means raw values. This is also the default that writeDefinition leaves out and
     * consumeAttributes assumes, so an element without "isFormatted" reads as raw.
     */
    private boolean _isFormatted = false;

    /**
     * True is the default on both the writing and the reading side, so only a false value appears
     * in the saved element.
     */
    private boolean _isCharacterFormattedWhenNoFormat = true;

    public DataItemFormattingExpression() {
    }

    public DataItem getDataItem() {
        return _dataItem;
    }

    public void setDataItem(DataItem dataItem) {
        // moveListeningTo gets the old item while the field still holds it, and the field is
        // replaced only afterwards.
        moveListeningTo(_dataItem, dataItem);
        _dataItem = dataItem;
        fireChangeEvent(EVENT_FORMATTING_CHANGED);
    }

    /** Whether the item's values are taken formatted. */
    public boolean isFormatted() {
        return _isFormatted;
    }

    public void setIsFormatted(boolean formatted) {
        _isFormatted = formatted;
        fireChangeEvent(EVENT_FORMATTING_CHANGED);
    }

    /** Whether a character item with no format is still taken through a format. */
    public boolean isCharacterFormattedWhenNoFormat() {
        return _isCharacterFormattedWhenNoFormat;
    }

    public void setIsCharacterFormattedWhenNoFormat(boolean value) {
        _isCharacterFormattedWhenNoFormat = value;
        fireChangeEvent(EVENT_FORMATTING_CHANGED);
    }

    /** Formatted values are character (3); raw values have the item's type. */
    public int getExpressionType() {
        // A missing item also gives 3. For example, a raw item whose type is 2 gives 2, and
        // turning formatting on makes it 3.
        if (_isFormatted || _dataItem == null) {
            return 3;
        }
        return _dataItem.getExpressionType();
    }

    public boolean equals(Object obj) {
        if (obj == this) return true;
        if (!(obj instanceof DataItemFormattingExpression)) return false;
        DataItemFormattingExpression other = (DataItemFormattingExpression) obj;
        // The item is compared by identity (==), not by equals, and both flags must match as well.
        return _dataItem == other._dataItem && _isFormatted == other._isFormatted
                && _isCharacterFormattedWhenNoFormat == other._isCharacterFormattedWhenNoFormat;
    }

    public int hashCode() {
        // Only the item goes into the hash. Wrappers of the same item with different flags share a
        // hash, which stays consistent with equals because equal wrappers hold the same item.
        return _dataItem == null ? 0 : _dataItem.hashCode();
    }

    public String toString() {
        // With no item this gives the text "null", through String.valueOf.
        return String.valueOf(_dataItem);
    }

    public String getIdentityString() {
        return toString();
    }

    protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List intoList) {
        super.accumulateDirectlyReferencedItemsInDownwardDefinition(intoList);
        // The item joins the directly referenced objects after the superclass's; a null item is
        // left out.
        if (_dataItem != null) intoList.add(_dataItem);
    }

    protected void replaceDirectReferences(Object oldObject, Object newObject) {
        super.replaceDirectReferences(oldObject, newObject);
        // The field keeps whatever replace returns for the old and new objects; the cast requires
        // that result to be a DataItem.
        _dataItem = (DataItem) replace(_dataItem, oldObject, newObject);
    }

    protected void accumulateReasonsItemItselfIsUnusable(List reasons) {
        super.accumulateReasonsItemItselfIsUnusable(reasons);
        // The message file takes no arguments, so an empty array is passed.
        if (_dataItem == null) {
            reasons.add(new Reason(this, Reason.REASON_NOT_USABLE_IN_QUERY, Reason.SUBREASON_EXPRESSION_REFERENCES_NULL_SUBEXPRESSION, "Expression.ReferencesNullSubexpression.txt", new String[0]));
        }
    }

    protected String getDefinitionElementName() {
        return "DataItemFormattingExpr";
    }

    protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException {
        super.writeDefinition(thisElement, writingContext);
        // Each flag is written only when it differs from its default (false for isFormatted, true
        // for charFormattedWhenNoFormat). These defaults must match those in consumeAttributes, or
        // an omitted flag would flip on reading.
        setBooleanAttr(thisElement, "isFormatted", _isFormatted, false);
        setBooleanAttr(thisElement, "charFormattedWhenNoFormat", _isCharacterFormattedWhenNoFormat, true);
        // The name "Item" must match the one consumeRelatedObjects asks for.
        writeRelatedObject(_dataItem, thisElement, writingContext, "Item");
    }

    public void consumeAttributes(AttributesProvider attrsProvider) throws SAXException {
        super.consumeAttributes(attrsProvider);
        // The defaults here mirror those in writeDefinition.
        _isFormatted = attrsProvider.consumeBooleanAttr("isFormatted", false);
        _isCharacterFormattedWhenNoFormat = attrsProvider.consumeBooleanAttr("charFormattedWhenNoFormat", true);
    }

    public void consumeRelatedObjects(RelatedObjectListsHolder riHolder) throws SAXException {
        super.consumeRelatedObjects(riHolder);
        // The item comes back under the same "Item" name that writeDefinition used.
        _dataItem = (DataItem) riHolder.consumeObject("Item");
    }
}

/*
 * Refers to a numerator data item and, when the denominator type is 0, a denominator data item;
 * its result is always numeric. The data-item setters move listening to the new data item, and
 * every setter fires EVENT_FRACTION_CHANGED. The base-class hooks expose both data items for
 * walking and replacement, and report the expression unusable when a needed data item is missing.
 * The type is persisted as an attribute and the data items under Numerator and Denominator.
 */
package com.ralnoro.iquery.metadata.expr;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.business.impl.AttributesProvider;
import com.ralnoro.iquery.metadata.business.impl.RelatedObjectListsHolder;
import com.ralnoro.iquery.metadata.business.impl.WritingContext;
import com.ralnoro.iquery.metadata.impl.AbstractExpression;

import java.util.List;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * The fraction that a measure (the numerator) is of a total. The denominator type says which
 * total: 0 the total of a given data item (the denominator), 1 the grand total, 2 and 3 the
 * totals of the row and column groups. Its text is FractionOfTotalExpression(numerator, type)
 * or, with a denominator, FractionOfTotalExpression(numerator, 0, denominator).
 */
public class FractionOfTotalExpression extends AbstractExpression implements ExpressionInterface {

    /** Event fired when the numerator, the denominator or its type changes. */
    public static final String EVENT_FRACTION_CHANGED = "Fraction changed";

    private DataItem _numerator;

    private DataItem _denominator;

    /**
     * Defaults to 1, the grand total, both here and when denominatorType is absent on reading.
     */
    private int _denominatorType = 1;

    public FractionOfTotalExpression() {
    }

    public DataItem getNumerator() {
        return _numerator;
    }

    public void setNumerator(DataItem numerator) {
        moveListeningTo(_numerator, numerator);
        _numerator = numerator;
        fireChangeEvent(EVENT_FRACTION_CHANGED);
    }

    public DataItem getDenominator() {
        return _denominator;
    }

    public void setDenominator(DataItem denominator) {
        moveListeningTo(_denominator, denominator);
        _denominator = denominator;
        fireChangeEvent(EVENT_FRACTION_CHANGED);
    }

    public int getDenominatorType() {
        return _denominatorType;
    }

    public void setDenominatorType(int denominatorType) {
        _denominatorType = denominatorType;
        fireChangeEvent(EVENT_FRACTION_CHANGED);
    }

    /** A fraction is numeric. */
    public int getExpressionType() {
        return 2;
    }

    protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List intoList) {
        super.accumulateDirectlyReferencedItemsInDownwardDefinition(intoList);
        // Only data items that are set are added, so this step never puts nulls in the list.
        if (_numerator != null) intoList.add(_numerator);
        if (_denominator != null) intoList.add(_denominator);
    }

    protected void replaceDirectReferences(Object oldObject, Object newObject) {
        super.replaceDirectReferences(oldObject, newObject);
        _numerator = (DataItem) replace(_numerator, oldObject, newObject);
        _denominator = (DataItem) replace(_denominator, oldObject, newObject);
    }

    protected void accumulateReasonsItemItselfIsUnusable(List reasons) {
        super.accumulateReasonsItemItselfIsUnusable(reasons);
        // A denominator is needed only for type 0. For types 1 to 3 a null denominator is
        // accepted, but a null numerator never is.
        if (_numerator == null || (_denominatorType == 0 && _denominator == null)) {
            reasons.add(new Reason(this, Reason.REASON_NOT_USABLE_IN_QUERY, Reason.SUBREASON_EXPRESSION_REFERENCES_NULL_SUBEXPRESSION, "Expression.ReferencesNullSubexpression.txt", new String[0]));
        }
    }

    public boolean equals(Object obj) {
        if (obj == this) return true;
        if (!(obj instanceof FractionOfTotalExpression)) return false;
        FractionOfTotalExpression other = (FractionOfTotalExpression) obj;
        // Data items are compared by identity, not by equals. Two fractions on the same data-item
        // objects with the same type are equal.
        return _numerator == other._numerator && _denominator == other._denominator
                && _denominatorType == other._denominatorType;
    }

    public int hashCode() {
        // Only the type is hashed, which stays consistent with equals because equal fractions
        // always share it.
        return _denominatorType;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer("FractionOfTotalExpression(");
        // The numerator's resource name is wrapped in the resource start and end markers, and the
        // type follows after a comma. For a numerator N and type 1 the text is the prefix, the
        // marked name of N, ", 1" and the closing parenthesis.
        sb.append(ResourceAwareStringExpression.RESOURCE_START)
          .append(ResourceAwareStringExpression.getResourceName(_numerator))
          .append(ResourceAwareStringExpression.RESOURCE_END).append(", ").append(_denominatorType);
        // The denominator is appended whenever it is set, whatever the type.
        if (_denominator != null) {
            sb.append(", ").append(ResourceAwareStringExpression.RESOURCE_START)
              .append(ResourceAwareStringExpression.getResourceName(_denominator))
              .append(ResourceAwareStringExpression.RESOURCE_END);
        }
        return sb.append(")").toString();
    }

    public String getIdentityString() {
        return toString();
    }

    protected String getDefinitionElementName() {
        return "FractionOfTotal";
    }

    protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException {
        super.writeDefinition(thisElement, writingContext);
        // Written for every type, including the default 1.
        setIntAttr(thisElement, "denominatorType", _denominatorType);
        writeRelatedObject(_numerator, thisElement, writingContext, "Numerator");
        writeRelatedObject(_denominator, thisElement, writingContext, "Denominator");
    }

    public void consumeAttributes(AttributesProvider attrsProvider) throws SAXException {
        super.consumeAttributes(attrsProvider);
        _denominatorType = attrsProvider.consumeIntAttr("denominatorType", 1);
    }

    public void consumeRelatedObjects(RelatedObjectListsHolder riHolder) throws SAXException {
        super.consumeRelatedObjects(riHolder);
        // Keys match those in writeDefinition; the type arrives separately through
        // consumeAttributes.
        _numerator = (DataItem) riHolder.consumeObject("Numerator");
        _denominator = (DataItem) riHolder.consumeObject("Denominator");
    }

}

/*
 * Models a numeric measure made from a function name, a measure data item and an optional period.
 * Its readable text, which also serves as its identity, is built from those three values. Function
 * and period are stored as plain attributes, ftn and period, while the measure is stored as a
 * related object. Reading takes the attributes in consumeAttributes and the measure in
 * consumeRelatedObjects.
 */
package com.ralnoro.iquery.metadata.expr.olap;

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
 * A measure computed over time: a time function (such as a period-to-date total or the value of
 * the previous period) applied to a measure data item, optionally at a base period.
 */
public class TimeExpressionMeasure extends AbstractExpression implements ExpressionInterface {

    /** Event fired when the measure, function or period changes. */
    public static final String EVENT_TIME_MEASURE_CHANGED = "Time measure changed";

    /**
     * The data item the function applies to; it is listened to only when set through the
     * two-argument constructor.
     */
    private DataItem _measure;

    /**
     * No setter is shown; this is set only by the constructor or by reading the ftn attribute.
     */
    private String _function;

    /**
     * Optional, and a null period is still usable; only a null measure or function makes the
     * expression unusable.
     */
    private String _period;

    public TimeExpressionMeasure() {
    }

    public TimeExpressionMeasure(DataItem measure, String function) {
        _measure = measure;
        _function = function;
        // The no-argument constructor registers no listener, so a measure given later by reading
        // is not listened to here.
        if (measure != null) listenTo(measure);
    }

    public DataItem getMeasure() {
        return _measure;
    }

    /** The name of the time function. */
    public String getFunction() {
        return _function;
    }

    /** The base period (a level name), or null. */
    public String getPeriod() {
        return _period;
    }

    public void setPeriod(String period) {
        _period = period;
        fireChangeEvent(EVENT_TIME_MEASURE_CHANGED);
    }

    /** A time measure is numeric. */
    public int getExpressionType() {
        return 2;
    }

    public String toString() {
        // With function F, a measure labelled Sales and period Year the text is F(Sales, Year). A
        // null period gives F(Sales), and a null measure gives F().
        return _function + "(" + (_measure == null ? "" : _measure.getLabel())
                + (_period == null ? "" : ", " + _period) + ")";
    }

    public String getIdentityString() {
        // Identity is the readable text, so two measures with the same function, measure label and
        // period share an identity.
        return toString();
    }

    protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List intoList) {
        super.accumulateDirectlyReferencedItemsInDownwardDefinition(intoList);
        if (_measure != null) intoList.add(_measure);
    }

    protected void replaceDirectReferences(Object oldObject, Object newObject) {
        super.replaceDirectReferences(oldObject, newObject);
        _measure = (DataItem) replace(_measure, oldObject, newObject);
    }

    protected void accumulateReasonsItemItselfIsUnusable(List reasons) {
        super.accumulateReasonsItemItselfIsUnusable(reasons);
        // Either missing part is reported with the same null-subexpression reason.
        if (_measure == null || _function == null) {
            reasons.add(new Reason(this, Reason.REASON_NOT_USABLE_IN_QUERY, Reason.SUBREASON_EXPRESSION_REFERENCES_NULL_SUBEXPRESSION, "Expression.ReferencesNullSubexpression.txt", new String[0]));
        }
    }

    protected String getDefinitionElementName() {
        return "TimeExpressionMeasure";
    }

    protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException {
        super.writeDefinition(thisElement, writingContext);
        // The attribute names ftn and period must match those read in consumeAttributes.
        setAttr(thisElement, "ftn", _function);
        setAttr(thisElement, "period", _period);
        writeRelatedObject(_measure, thisElement, writingContext, "Measure");
    }

    public void consumeAttributes(AttributesProvider attrsProvider) throws SAXException {
        super.consumeAttributes(attrsProvider);
        _function = attrsProvider.consumeAttr("ftn");
        _period = attrsProvider.consumeAttr("period");
    }

    public void consumeRelatedObjects(RelatedObjectListsHolder riHolder) throws SAXException {
        super.consumeRelatedObjects(riHolder);
        // Replaces the measure outright; a missing Measure entry leaves whatever consumeObject
        // returns.
        _measure = (DataItem) riHolder.consumeObject("Measure");
    }
}

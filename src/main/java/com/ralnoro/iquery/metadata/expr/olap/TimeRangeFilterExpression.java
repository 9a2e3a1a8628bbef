/*
 * Holds a range start member, a range end member and a level as expressions, turning plain strings
 * into text constants and unwrapping them again in the getters. A getter returns null both when
 * its field is missing and when it holds a non-constant such as a prompt. Setting either bound
 * runs fixTuple, which takes the member level root from the compared data item if none is set yet,
 * then fires a condition change. When reading, the older attributes become constants, and then any
 * related objects that are present replace them.
 */
package com.ralnoro.iquery.metadata.expr.olap;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.impl.AttributesProvider;
import com.ralnoro.iquery.metadata.business.impl.RelatedObjectListsHolder;
import com.ralnoro.iquery.metadata.business.impl.WritingContext;
import com.ralnoro.iquery.metadata.expr.ConstantExpression;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.StringExpressionUtil;

import java.util.List;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * A time filter that keeps the periods from a start date member to an end date member, at a
 * level. A missing start or end leaves the range open on that side. Each bound and the level
 * are held as expressions (constants, or prompts).
 */
public class TimeRangeFilterExpression extends TimeFilterExpression {

    /**
     * Null means the range is open at the start.
     */
    private ExpressionInterface _startDateMember;

    private ExpressionInterface _endDateMember;

    /**
     * Setting it does not recompute the member level root; only the bounds do that.
     */
    private ExpressionInterface _level;

    public TimeRangeFilterExpression() {
    }

    /**
     * Null stays null, so a missing bound leaves the range open rather than holding an empty
     * constant.
     */
    private static ExpressionInterface constant(String value) {
        if (value == null) return null;
        ConstantExpression constant = new ConstantExpression();
        constant.setExpressionType(3);
        constant.setValue(value);
        return constant;
    }

    private static String value(ExpressionInterface expression) {
        // Any non-constant, such as a prompt, reads as null here, just like a missing bound.
        return (expression instanceof ConstantExpression) ? ((ConstantExpression) expression).getValue() : null;
    }

    /** The unique name of the first member of the range, or null when the range has no start. */
    public String getStartDateMember() {
        return value(_startDateMember);
    }

    public void setStartDateMember(String member) {
        // Wraps the member in a constant, replacing any prompt held here.
        _startDateMember = constant(member);
        fixTuple();
    }

    public String getEndDateMember() {
        return value(_endDateMember);
    }

    public void setEndDateMember(String member) {
        // A null member makes the end open.
        _endDateMember = constant(member);
        fixTuple();
    }

    /** The name of the level of the periods, or null. */
    public String getLevel() {
        return value(_level);
    }

    public void setLevel(String level) {
        _level = constant(level);
        fireChangeEvent(EVENT_CONDITION_CHANGED);
    }

    private void fixTuple() {
        // Only the first bound set while the root is unset derives it; later changes keep that
        // root.
        if (getMemberLevelRoot() == null) {
            fixDateTuple(getWhatToCompare());
        }
        fireChangeEvent(EVENT_CONDITION_CHANGED);
    }

    public String toString() {
        try {
            return StringExpressionUtil.getInstance().getReadableText(this);
        } catch (MetadataException me) {
            // Fallback text; a range from [Time].[2004] with no end gives ([Time].[2004] : null).
            return "(" + getStartDateMember() + " : " + getEndDateMember() + ")";
        }
    }

    public Object clone() throws CloneNotSupportedException {
        TimeRangeFilterExpression clone = (TimeRangeFilterExpression) super.clone();
        // Each bound and the level are cloned separately, so the clone never shares them with the
        // original.
        clone._startDateMember = cloneReferencedExpression(_startDateMember);
        clone._endDateMember = cloneReferencedExpression(_endDateMember);
        clone._level = cloneReferencedExpression(_level);
        return clone;
    }

    protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List intoList) {
        super.accumulateDirectlyReferencedItemsInDownwardDefinition(intoList);
        // Null fields are passed along with the others; the start, end and level order is kept.
        addOperands(intoList, new Object[] { _startDateMember, _endDateMember, _level });
    }

    protected void replaceDirectReferences(Object oldObject, Object newObject) {
        super.replaceDirectReferences(oldObject, newObject);
        _startDateMember = (ExpressionInterface) replace(_startDateMember, oldObject, newObject);
        _endDateMember = (ExpressionInterface) replace(_endDateMember, oldObject, newObject);
        _level = (ExpressionInterface) replace(_level, oldObject, newObject);
    }

    protected String getDefinitionElementName() {
        return "TimeRangeFilterExpr";
    }

    protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException {
        super.writeDefinition(thisElement, writingContext);
        // Written as related objects, not as the timeStartDate, timeEndDate and timeLevelName
        // attributes that consumeAttributes reads.
        writeRelatedObject(_startDateMember, thisElement, writingContext, "StartDateMember");
        writeRelatedObject(_endDateMember, thisElement, writingContext, "EndDateMember");
        writeRelatedObject(_level, thisElement, writingContext, "Level");
    }

    public void consumeAttributes(AttributesProvider attrsProvider) throws SAXException {
        super.consumeAttributes(attrsProvider);
        // Older attribute form: each present attribute becomes a constant, and each missing one
        // leaves its field null.
        _startDateMember = constant(attrsProvider.consumeAttr("timeStartDate"));
        _endDateMember = constant(attrsProvider.consumeAttr("timeEndDate"));
        _level = constant(attrsProvider.consumeAttr("timeLevelName"));
    }

    public void consumeRelatedObjects(RelatedObjectListsHolder riHolder) throws SAXException {
        super.consumeRelatedObjects(riHolder);
        // A present related object replaces the constant from the attributes; a missing one keeps
        // it.
        Object start = riHolder.consumeObject("StartDateMember");
        if (start != null) _startDateMember = (ExpressionInterface) start;
        Object end = riHolder.consumeObject("EndDateMember");
        if (end != null) _endDateMember = (ExpressionInterface) end;
        Object level = riHolder.consumeObject("Level");
        if (level != null) _level = (ExpressionInterface) level;
    }
}

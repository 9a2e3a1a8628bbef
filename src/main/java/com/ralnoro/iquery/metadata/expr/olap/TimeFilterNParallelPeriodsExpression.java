/*
 * Holds the level name and the date member as expressions, wrapping plain strings in text
 * constants. The string getters unwrap constants and return an empty string for any other
 * expression, such as a prompt. Setting the date member also takes the member level root from the
 * compared data item, but only while that root is still unset. When reading, constants are first
 * built from the older attributes, and then any Level or DateMember related object that is present
 * replaces them.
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
 * A time filter that keeps the periods parallel to a date member in the n periods of a coarser
 * level before or after it, such as the same month of the last two years. The level name and the
 * date member are held as expressions (constants, or prompts).
 */
public class TimeFilterNParallelPeriodsExpression extends TimeFilterExpression {

    /**
     * Null when no level is set; otherwise a constant or another expression such as a prompt.
     */
    private ExpressionInterface _levelName;

    private ExpressionInterface _dateMember;

    public TimeFilterNParallelPeriodsExpression() {
    }

    /**
     * Null stays null, so a missing attribute leaves the field empty instead of holding a constant
     * with no value.
     */
    private static ExpressionInterface constant(String value) {
        if (value == null) return null;
        ConstantExpression constant = new ConstantExpression();
        constant.setExpressionType(3);
        constant.setValue(value);
        return constant;
    }

    private static String value(ExpressionInterface expression) {
        // A prompt or a null gives an empty string here, unlike the range filter, which gives
        // null.
        return (expression instanceof ConstantExpression) ? ((ConstantExpression) expression).getValue() : "";
    }

    /** The name of the level whose periods are counted; empty when it is not a constant. */
    public String getLevelName() {
        return value(_levelName);
    }

    public void setLevelName(String levelName) {
        // Replaces any prompt held here with a constant.
        _levelName = constant(levelName);
        fireChangeEvent(EVENT_PERIODS_CHANGED);
    }

    /** The unique name of the date member the periods are parallel to. */
    public String getDateMember() {
        return value(_dateMember);
    }

    public void setDateMember(String dateMember) {
        _dateMember = constant(dateMember);
        // The root is derived only once; later date changes keep the first value found.
        if (getMemberLevelRoot() == null) {
            fixDateTuple(getWhatToCompare());
        }
        fireChangeEvent(EVENT_PERIODS_CHANGED);
    }

    public String toString() {
        try {
            return StringExpressionUtil.getInstance().getReadableText(this);
        } catch (MetadataException me) {
            // Fallback text when no readable text can be built. For example, two periods at level
            // Year from [Time].[2004] give (2 Year [Time].[2004]).
            return "(" + getnPeriods() + " " + getLevelName() + " " + getDateMember() + ")";
        }
    }

    public Object clone() throws CloneNotSupportedException {
        TimeFilterNParallelPeriodsExpression clone = (TimeFilterNParallelPeriodsExpression) super.clone();
        // Each referenced expression is cloned on its own, so the clone does not share the level
        // or date expression with the original.
        clone._levelName = cloneReferencedExpression(_levelName);
        clone._dateMember = cloneReferencedExpression(_dateMember);
        return clone;
    }

    protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List intoList) {
        super.accumulateDirectlyReferencedItemsInDownwardDefinition(intoList);
        // Both fields are passed even when null.
        addOperands(intoList, new Object[] { _levelName, _dateMember });
    }

    protected void replaceDirectReferences(Object oldObject, Object newObject) {
        super.replaceDirectReferences(oldObject, newObject);
        _levelName = (ExpressionInterface) replace(_levelName, oldObject, newObject);
        _dateMember = (ExpressionInterface) replace(_dateMember, oldObject, newObject);
    }

    protected String getDefinitionElementName() {
        return "TimeNParallelPeriodsFilterExpr";
    }

    protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException {
        super.writeDefinition(thisElement, writingContext);
        // Both are written as related objects, not as the timeLevelName and timeDateMember
        // attributes that consumeAttributes reads.
        writeRelatedObject(_levelName, thisElement, writingContext, "Level");
        writeRelatedObject(_dateMember, thisElement, writingContext, "DateMember");
    }

    public void consumeAttributes(AttributesProvider attrsProvider) throws SAXException {
        super.consumeAttributes(attrsProvider);
        // Builds constants from the older attribute form; null attributes leave the fields null.
        _levelName = constant(attrsProvider.consumeAttr("timeLevelName"));
        _dateMember = constant(attrsProvider.consumeAttr("timeDateMember"));
    }

    public void consumeRelatedObjects(RelatedObjectListsHolder riHolder) throws SAXException {
        super.consumeRelatedObjects(riHolder);
        Object level = riHolder.consumeObject("Level");
        // Only a present object replaces the value built from the attributes, so a missing entry
        // keeps the constant.
        if (level != null) _levelName = (ExpressionInterface) level;
        Object date = riHolder.consumeObject("DateMember");
        if (date != null) _dateMember = (ExpressionInterface) date;
    }
}

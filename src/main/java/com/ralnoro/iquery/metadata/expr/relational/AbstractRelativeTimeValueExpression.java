/*
 * Stands for either the current value or a shift applied to a source expression, where the shift
 * is described by unit, direction, multiplier and alignment. Subclasses supply the current-value
 * function and the server interval for each unit; toString combines these into an INTNX call or
 * the bare function. That text also serves as the identity and the hash code. The shift attributes
 * and the source are written only when a source is present, and reading falls back to a multiplier
 * of 0 and NONE alignment when they are absent.
 */
package com.ralnoro.iquery.metadata.expr.relational;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.impl.AttributesProvider;
import com.ralnoro.iquery.metadata.business.impl.RelatedObjectListsHolder;
import com.ralnoro.iquery.metadata.business.impl.WritingContext;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.impl.AbstractExpression;

import java.util.List;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * A date or timestamp relative to the moment the query runs: either the current day (or
 * datetime) itself, or another relative value shifted by a number of units, forward or back, and
 * aligned to the beginning, the same point or the end of the period. Its text is the server's code
 * that computes it, such as INTNX('MONTH', TODAY(), -1, 'BEGINNING').
 */
public abstract class AbstractRelativeTimeValueExpression extends AbstractExpression implements ExpressionInterface {

    /**
     * Null marks the current value itself; toString then ignores every shift field.
     */
    private ExpressionInterface _shiftingFrom;

    private TimeShiftUnit _shiftUnit;

    private TimeShiftDirection _shiftDirection;

    /**
     * Multiplied by the direction's sign in toString to give the signed shift.
     */
    private int _shiftMultiplier;

    /**
     * Never null: both the constructor and reading replace a null alignment with NONE.
     */
    private TimeShiftAlignment _alignment = TimeShiftAlignment.NONE;

    /** The current day or datetime itself. */
    protected AbstractRelativeTimeValueExpression() {
    }

    protected AbstractRelativeTimeValueExpression(ExpressionInterface shiftingFrom, TimeShiftUnit unit,
            TimeShiftDirection direction, int multiplier, TimeShiftAlignment alignment) {
        _shiftingFrom = shiftingFrom;
        _shiftUnit = unit;
        _shiftDirection = direction;
        _shiftMultiplier = multiplier;
        // A null alignment becomes NONE, so toString can call getSASAlignment without a null
        // check.
        _alignment = (alignment == null) ? TimeShiftAlignment.NONE : alignment;
    }

    /** The value that is shifted; null for the current day or datetime itself. */
    public ExpressionInterface getShiftingFrom() {
        return _shiftingFrom;
    }

    public TimeShiftUnit getShiftUnit() {
        return _shiftUnit;
    }

    public TimeShiftDirection getShiftDirection() {
        return _shiftDirection;
    }

    public int getShiftMultiplier() {
        return _shiftMultiplier;
    }

    public TimeShiftAlignment getAlignment() {
        return _alignment;
    }

    /** The server's function that gives the current value: TODAY() or DATETIME(). */
    protected abstract String getCurrentValueFunction();

    /** The server's interval of a unit for this kind of value. */
    protected abstract String getInterval(TimeShiftUnit unit);

    /** The server's code that computes the value. */
    public String toString() {
        // With no source or no unit there is nothing to shift, so only the current-value function
        // is returned.
        if (_shiftingFrom == null || _shiftUnit == null) {
            return getCurrentValueFunction();
        }
        // A multiplier of 3 and a direction with sign -1 give -3; a null direction gives 0.
        int shift = _shiftMultiplier * (_shiftDirection == null ? 0 : _shiftDirection.getSign());
        // The source's own text is nested in the call, so a shifted value built on another shifted
        // value yields nested INTNX calls.
        return "INTNX('" + getInterval(_shiftUnit) + "', " + _shiftingFrom + ", " + shift + ", '"
                + _alignment.getSASAlignment() + "')";
    }

    /**
     * Identity is the generated code, so two values that produce the same code share an identity.
     */
    public String getIdentityString() {
        return toString();
    }

    public boolean equals(Object obj) {
        if (obj == this) return true;
        // Values of different subclasses are never equal, even when their fields match.
        if (obj == null || obj.getClass() != getClass()) return false;
        AbstractRelativeTimeValueExpression other = (AbstractRelativeTimeValueExpression) obj;
        return (_shiftingFrom == null ? other._shiftingFrom == null : _shiftingFrom.equals(other._shiftingFrom))
                && _shiftUnit == other._shiftUnit && _shiftDirection == other._shiftDirection
                && _shiftMultiplier == other._shiftMultiplier && _alignment == other._alignment;
    }

    public int hashCode() {
        // Computed from the generated code rather than from the fields compared in equals.
        return toString().hashCode();
    }

    public Object clone() throws CloneNotSupportedException {
        AbstractRelativeTimeValueExpression clone = (AbstractRelativeTimeValueExpression) super.clone();
        // The source is cloned too, so the copy does not share it with the original.
        if (_shiftingFrom != null) clone._shiftingFrom = (ExpressionInterface) _shiftingFrom.clone();
        return clone;
    }

    protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List intoList) {
        super.accumulateDirectlyReferencedItemsInDownwardDefinition(intoList);
        if (_shiftingFrom != null) intoList.add(_shiftingFrom);
    }

    protected void replaceDirectReferences(Object oldObject, Object newObject) {
        super.replaceDirectReferences(oldObject, newObject);
        _shiftingFrom = (ExpressionInterface) replace(_shiftingFrom, oldObject, newObject);
    }

    protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException {
        super.writeDefinition(thisElement, writingContext);
        // A current-value expression writes no shift attributes and no source.
        if (_shiftingFrom != null) {
            setAttr(thisElement, "shiftUnit", _shiftUnit.getPersistentForm());
            setAttr(thisElement, "shiftDirection", _shiftDirection.getPersistentForm());
            setIntAttr(thisElement, "shiftMultiplier", _shiftMultiplier);
            setAttr(thisElement, "shiftAlignment", _alignment.getPersistentForm());
            writeRelatedObject(_shiftingFrom, thisElement, writingContext, "ShiftingFrom");
        }
    }

    public void consumeAttributes(AttributesProvider attrsProvider) throws SAXException {
        super.consumeAttributes(attrsProvider);
        // Absent attributes reach fromPersistentForm as null; the multiplier then defaults to 0
        // and the alignment to NONE.
        _shiftUnit = TimeShiftUnit.fromPersistentForm(attrsProvider.consumeAttr("shiftUnit"));
        _shiftDirection = TimeShiftDirection.fromPersistentForm(attrsProvider.consumeAttr("shiftDirection"));
        _shiftMultiplier = attrsProvider.consumeIntAttr("shiftMultiplier", 0);
        TimeShiftAlignment alignment = TimeShiftAlignment.fromPersistentForm(attrsProvider.consumeAttr("shiftAlignment"));
        _alignment = (alignment == null) ? TimeShiftAlignment.NONE : alignment;
    }

    public void consumeRelatedObjects(RelatedObjectListsHolder riHolder) throws SAXException {
        super.consumeRelatedObjects(riHolder);
        // A missing ShiftingFrom entry leaves the source null, which toString treats as the
        // current value.
        _shiftingFrom = (ExpressionInterface) riHolder.consumeObject("ShiftingFrom");
    }
}

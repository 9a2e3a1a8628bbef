package com.ralnoro.iquery.metadata.expr.olap;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.impl.AttributesProvider;
import com.ralnoro.iquery.metadata.business.impl.ReadingContext;
import com.ralnoro.iquery.metadata.business.impl.WritingContext;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.OLAPResourceAwareStringExpression;
import com.ralnoro.iquery.metadata.physical.Hierarchy;
import com.ralnoro.iquery.metadata.physical.Level;
import com.ralnoro.iquery.util.Logger;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * A filter on the members of a time hierarchy: a number of periods counted FORWARD or BACKWARD,
 * and the unique name of the level or hierarchy (the member level root) where the members lie.
 */
public abstract class TimeFilterExpression extends BaseFilterExpression {

    /** Event fired when the number of periods or the search direction changes. */
    public static final String EVENT_PERIODS_CHANGED = "The periods attribute has changed";

    /**
     * The defaults 1 and BACKWARD are also used when a read definition lacks these attributes, so
     * a new filter and one read without them agree.
     */
    private int _nPeriods = 1;

    private String _searchDirection = "BACKWARD";

    /**
     * Null until fixDateTuple finds a level or hierarchy. Subclasses call fixDateTuple only while
     * this is still null, so the first root found is kept.
     */
    private String _memberLevelRoot = null;

    public int getnPeriods() {
        return _nPeriods;
    }

    public void setnPeriods(int nPeriods) {
        _nPeriods = nPeriods;
        fireChangeEvent(EVENT_PERIODS_CHANGED);
    }

    /** FORWARD or BACKWARD. */
    public String getSearchDirection() {
        return _searchDirection;
    }

    public void setSearchDirection(String searchDirection) {
        _searchDirection = searchDirection;
        fireChangeEvent(EVENT_PERIODS_CHANGED);
    }

    /** The unique name of the level or hierarchy of the compared item's members, or null. */
    public String getMemberLevelRoot() {
        return _memberLevelRoot;
    }

    /**
     * Takes the member level root from the compared data item: the unique name of its level or
     * of the hierarchy that its expression uses.
     */
    protected void fixDateTuple(ExpressionInterface whatToCompare) {
        // Only a DataItem has an expression to inspect. Anything else, including null, leaves the
        // root unchanged.
        if (!(whatToCompare instanceof DataItem)) {
            return;
        }
        ExpressionInterface expression = ((DataItem) whatToCompare).getExpression();
        // When the expression is none of the three kinds, the root keeps its previous value.
        try {
            if (expression instanceof Level) {
                _memberLevelRoot = ((Level) expression).getLevelUniqueName();
            } else if (expression instanceof Hierarchy) {
                _memberLevelRoot = ((Hierarchy) expression).getUniqueName();
            } else if (expression instanceof OLAPResourceAwareStringExpression
                    && ((OLAPResourceAwareStringExpression) expression).getHierarchy() != null) {
                _memberLevelRoot = ((OLAPResourceAwareStringExpression) expression).getHierarchy().getUniqueName();
            }
        } catch (Exception e) {
            // Any failure while reading a unique name is logged at debug level and not rethrown,
            // leaving the root unchanged, so the setters that call this do not fail here.
            Logger.debug("Member level root of the time filter could not be found: " + e.getLocalizedMessage(), this);
        }
    }

    protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException {
        super.writeDefinition(thisElement, writingContext);
        setIntAttr(thisElement, "nPeriods", _nPeriods);
        setAttr(thisElement, "searchDirection", _searchDirection);
        setAttr(thisElement, "memberLevelRoot", _memberLevelRoot);
    }

    public void consumeAttributes(AttributesProvider attrsProvider) throws SAXException {
        super.consumeAttributes(attrsProvider);
        _nPeriods = attrsProvider.consumeIntAttr("nPeriods", 1);
        String direction = attrsProvider.consumeAttr("searchDirection");
        // A missing direction becomes BACKWARD, not null. No check is made that a present value is
        // FORWARD or BACKWARD.
        _searchDirection = (direction == null) ? "BACKWARD" : direction;
        _memberLevelRoot = attrsProvider.consumeAttr("memberLevelRoot");
    }

    /**
     * The V1 form uses the attribute names timeNPeriods and timeSearchDir and carries no member
     * level root, so that field is left as it was.
     */
    protected void readDefinitionV1(Element thisElement, ReadingContext readingContext) throws MetadataException {
        super.readDefinitionV1(thisElement, readingContext);
        _nPeriods = getIntAttr(thisElement, "timeNPeriods", 1);
        String direction = getAttr(thisElement, "timeSearchDir");
        _searchDirection = (direction == null) ? "BACKWARD" : direction;
    }
}

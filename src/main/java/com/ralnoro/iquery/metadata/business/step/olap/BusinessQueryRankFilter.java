/*
 * Models a rank step as a rank order, a rank type, an integer value, an include-ties flag and a
 * list of qualifier expressions. The setters validate the order and type text and map it to the
 * class constants, so the getters return only those constants. Reading a stored definition instead
 * falls back to Top and Count for unknown text. Qualifier changes move listening to the new list,
 * and resource replacement, persistence and cloning all act on that list on top of BaseFilter's
 * action type.
 */
package com.ralnoro.iquery.metadata.business.step.olap;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.impl.AttributesProvider;
import com.ralnoro.iquery.metadata.business.impl.RelatedObjectListsHolder;
import com.ralnoro.iquery.metadata.business.impl.WritingContext;
import com.ralnoro.iquery.metadata.expr.ComparisonOperator;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * A query-level rank filter: the top or bottom (rank order "Top", "Bottom") n, n percent or
 * n sum (rank type "Count", "Percent", "Sum") of the rows, by the rank qualifiers.
 */
public class BusinessQueryRankFilter extends BaseFilter {

    public static final String TOP = "Top";
    public static final String BOTTOM = "Bottom";
    public static final String COUNT = "Count";
    public static final String PERCENT = "Percent";
    public static final String SUM = "Sum";

    /**
     * A new filter has Top and Count until a setter runs; the no-argument constructor leaves them
     * as they are.
     */
    private String _rankOrder = TOP;
    private String _rankType = COUNT;
    private int _value;
    private boolean _includeTies;
    private List _rankQualifiers = new ArrayList();

    public BusinessQueryRankFilter() {}

    public BusinessQueryRankFilter(String rankOrder, int value) {
        // Because this goes through the setter, a bad order throws IllegalArgumentException at
        // construction, and a change event fires from inside the constructor.
        setRankOrder(rankOrder);
        _value = value;
    }

    public BusinessQueryRankFilter(String rankOrder, int value, boolean includeTies) {
        this(rankOrder, value);
        _includeTies = includeTies;
    }

    protected String getDefinitionElementName() {
        return "BusinessQueryRankFilter";
    }

    public String getRankOrder() {
        return _rankOrder;
    }

    public void setRankOrder(String rankOrder) {
        changeableCheck();
        // The match ignores case, and null matches neither constant, so null throws too.
        if (!TOP.equalsIgnoreCase(rankOrder) && !BOTTOM.equalsIgnoreCase(rankOrder)) {
            throw new IllegalArgumentException(getMessage("DataItemRankBadRankOrder.txt"));
        }
        // Stores the constant, not the argument: "bottom" is kept as "Bottom", so getRankOrder
        // equals BOTTOM.
        _rankOrder = TOP.equalsIgnoreCase(rankOrder) ? TOP : BOTTOM;
        fireChangeEvent(EVENT_OBJECT_DEFINITION_CHANGED);
    }

    public String getRankType() {
        return _rankType;
    }

    public void setRankType(String rankType) {
        changeableCheck();
        if (COUNT.equalsIgnoreCase(rankType)) {
            _rankType = COUNT;
        }
        else if (PERCENT.equalsIgnoreCase(rankType)) {
            _rankType = PERCENT;
        }
        else if (SUM.equalsIgnoreCase(rankType)) {
            _rankType = SUM;
        }
        else {
            throw new IllegalArgumentException(getMessage("DataItemRankFilterBadRankType.txt"));
        }
        fireChangeEvent(EVENT_OBJECT_DEFINITION_CHANGED);
    }

    public int getValue() {
        return _value;
    }

    public void setValue(int value) {
        changeableCheck();
        _value = value;
        fireChangeEvent(EVENT_OBJECT_DEFINITION_CHANGED);
    }

    public boolean isIncludeTies() {
        return _includeTies;
    }

    public void setIncludeTies(boolean includeTies) {
        changeableCheck();
        _includeTies = includeTies;
        fireChangeEvent(EVENT_OBJECT_DEFINITION_CHANGED);
    }

    public List getRankQualifiers() {
        return new ArrayList(_rankQualifiers);
    }

    public void setRankQualifiers(List qualifiers) {
        changeableCheck();
        // The new list is stored only after it has been copied and its types checked. Listening
        // moves from the old list to the copy before the swap, so the filter never listens to a
        // list it no longer holds.
        qualifiers = getDefensiveCopy(qualifiers);
        ensureProperArgumentTypes(qualifiers, VALID_TYPES_ANY_EXPRESSION);
        moveListeningTo(_rankQualifiers, qualifiers);
        _rankQualifiers = qualifiers;
        fireChangeEvent(EVENT_OBJECT_DEFINITION_CHANGED);
    }

    public void replaceResource(BusinessModelResource oldResource, BusinessModelResource newResource, BusinessModel model, boolean recursive)
            throws MetadataException {
        replaceResourcesInList(_rankQualifiers, oldResource, newResource, model, recursive);
        // The change event fires even when no qualifier referred to oldResource.
        fireChangeEvent(EVENT_OBJECT_DEFINITION_CHANGED);
    }

    protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List intoList) {
        intoList.addAll(_rankQualifiers);
    }

    protected void replaceDirectReferences(Object oldObject, Object newObject) {
        replaceInList(_rankQualifiers, oldObject, newObject);
    }

    protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException {
        super.writeDefinition(thisElement, writingContext);
        setAttr(thisElement, "rankOrder", _rankOrder);
        setAttr(thisElement, "rankType", _rankType);
        setIntAttr(thisElement, "rankValue", _value);
        setBooleanAttr(thisElement, "includeTies", _includeTies, false);
        writeRelatedObjects(_rankQualifiers, thisElement, writingContext, "RankByQualifiers");
    }

    public void consumeAttributes(AttributesProvider attrsProvider) throws SAXException {
        super.consumeAttributes(attrsProvider);
        String order = attrsProvider.consumeAttr("rankOrder");
        // Unlike setRankOrder, reading never fails: anything other than "bottom" in any case,
        // including a missing attribute, becomes Top.
        _rankOrder = BOTTOM.equalsIgnoreCase(order) ? BOTTOM : TOP;
        String type = attrsProvider.consumeAttr("rankType");
        // The type uses the same lenient mapping: "percent" gives Percent, "sum" gives Sum, and
        // anything else gives Count.
        _rankType = PERCENT.equalsIgnoreCase(type) ? PERCENT : SUM.equalsIgnoreCase(type) ? SUM : COUNT;
        _value = attrsProvider.consumeIntAttr("rankValue", 0);
        _includeTies = attrsProvider.consumeBooleanAttr("includeTies", false);
    }

    public void consumeRelatedObjects(RelatedObjectListsHolder riHolder) throws SAXException {
        super.consumeRelatedObjects(riHolder);
        _rankQualifiers = riHolder.consumeObjects("RankByQualifiers", ExpressionInterface.class);
    }

    public Object clone() throws CloneNotSupportedException {
        BusinessQueryRankFilter clone = (BusinessQueryRankFilter)super.clone();
        // Deep-copies the qualifier expressions so that edits to the clone's qualifiers do not
        // reach this filter.
        clone._rankQualifiers = cloneReferencedExpressionList(_rankQualifiers);
        return clone;
    }
}

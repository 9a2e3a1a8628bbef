/*
 * Holds one navigation step of a data item: an int navigation type, the member or level name it
 * navigates to, and an optional level name. The constructor fills the type and name with no check
 * or event. Later changes go through setLevelName, which checks before assigning and fires a
 * definition-changed event after. writeDefinition and consumeAttributes mirror each other and each
 * calls super first, so the names navFilterType, navName and levelName must stay identical in both
 * for saved definitions to read back.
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
 * A data item's navigation step: a drill, expand or collapse (the navigation filter type) on
 * the member or level named.
 */
public class DataItemNavigationFilter extends BaseFilter {

    /**
     * DrillUtil in this document builds these with type 4 for a member and 7 for a level, and
     * drillToLevel looks for type 7 to find the shown level.
     */
    private int _navigationFilterType;
    private String _navigationName;
    private String _levelName;

    public DataItemNavigationFilter() {}

    public DataItemNavigationFilter(int navigationFilterType, String navigationName) {
        _navigationFilterType = navigationFilterType;
        _navigationName = navigationName;
    }

    protected String getDefinitionElementName() {
        return "DataItemNavigationFilter";
    }

    public int getNavigationFilterType() {
        return _navigationFilterType;
    }

    public String getNavigationName() {
        return _navigationName;
    }

    public String getLevelName() {
        return _levelName;
    }

    public void setLevelName(String levelName) {
        changeableCheck();
        _levelName = levelName;
        fireChangeEvent(EVENT_OBJECT_DEFINITION_CHANGED);
    }

    protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException {
        super.writeDefinition(thisElement, writingContext);
        setIntAttr(thisElement, "navFilterType", _navigationFilterType);
        setAttr(thisElement, "navName", _navigationName);
        setAttr(thisElement, "levelName", _levelName);
    }

    public void consumeAttributes(AttributesProvider attrsProvider) throws SAXException {
        super.consumeAttributes(attrsProvider);
        // 0 is passed as the default for navFilterType, the same value a no-arg instance starts
        // with.
        _navigationFilterType = attrsProvider.consumeIntAttr("navFilterType", 0);
        _navigationName = attrsProvider.consumeAttr("navName");
        _levelName = attrsProvider.consumeAttr("levelName");
    }
}

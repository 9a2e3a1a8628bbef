package com.ralnoro.dataselectors.filters;

import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.storage.olap.LevelInterface;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.PropertyInterface;

import java.text.MessageFormat;
import java.util.Locale;

/**
 * The native object of a member property qualifier: an OLAP hierarchy data item, a level of
 * it and a member property of that level.
 */
public class MemberPropertyQualifierData {

    public static final String RB_KEY = "MemberPropertyQualifierData.";

    private final DataItem hierarchyItem;
    private final LevelInterface level;
    private final PropertyInterface property;

    public MemberPropertyQualifierData(DataItem hierarchyItem, LevelInterface level, PropertyInterface property) {
        this.hierarchyItem = hierarchyItem;
        this.level = level;
        this.property = property;
    }

    /** The level is the one the property belongs to. */
    public MemberPropertyQualifierData(DataItem hierarchyItem, PropertyInterface property) throws OLAPException {
        // A null property gives a null level rather than a NullPointerException; getLevel may
        // throw OLAPException.
        this(hierarchyItem, property == null ? null : property.getLevel(), property);
    }

    public DataItem getHierarchyItem() {
        return hierarchyItem;
    }

    public LevelInterface getLevel() {
        return level;
    }

    public PropertyInterface getProperty() {
        return property;
    }

    /** "property (level)" in the locale. */
    public String createLabel(Locale locale) throws OLAPException {
        // A missing property gives an empty label; with no level, the label is the property label
        // alone.
        String propertyLabel = property == null ? "" : property.getLabel();
        if (level == null) {
            return propertyLabel;
        }
        // Label.txt takes {0} the property label and {1} the level label, for example "Name
        // (City)".
        return MessageFormat.format(RB.getStringResource(RB_KEY, "Label.txt", locale), propertyLabel, level.getLabel());
    }
}

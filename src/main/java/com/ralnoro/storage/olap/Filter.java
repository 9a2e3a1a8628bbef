/*
 * Holds the selection criteria for an OLAP metadata lookup. It consists of a cube name, plain and
 * unique names for dimension, hierarchy, level, member and measure, a member label, a property
 * name, and a tree-operator bit mask. Every field is independently settable and nullable, and the
 * class does not check how the fields fit together. reset returns the filter to its freshly
 * constructed state. clone gives an independent copy that can be changed without affecting the
 * original.
 */
package com.ralnoro.storage.olap;

/**
 * Selects OLAP metadata: a cube and, as far as set, a dimension, hierarchy, level, member,
 * measure or property, by name or unique name. The tree operator selects members relative to
 * the member named (its children, siblings, ancestors, itself), as a bit mask.
 */
public class Filter implements Cloneable {

    /**
     * Each operator is a distinct power of two so they can be combined with bitwise OR. For
     * example, SELF_TREE_OPERATOR | CHILDREN_TREE_OPERATOR gives 3, selecting the member and its
     * children.
     */
    public static final int SELF_TREE_OPERATOR = 1;
    public static final int CHILDREN_TREE_OPERATOR = 2;
    public static final int SIBLINGS_TREE_OPERATOR = 4;
    public static final int ANCESTORS_TREE_OPERATOR = 8;
    public static final int DESCENDANTS_TREE_OPERATOR = 16;
    public static final int PARENT_TREE_OPERATOR = 32;

    private String cubeName;
    private String dimensionName;
    private String uniqueDimensionName;
    private String hierarchyName;
    private String uniqueHierarchyName;
    private String levelName;
    private String uniqueLevelName;
    private String memberName;
    private String uniqueMemberName;
    private String memberLabel;
    private String propertyName;
    private String measureName;
    private String uniqueMeasureName;
    /**
     * Zero, the initial and reset value, has none of the operator bits set.
     */
    private int treeOperator;

    public String getCubeName() {
        return cubeName;
    }

    public void setCubeName(String cubeName) {
        this.cubeName = cubeName;
    }

    public String getDimensionName() {
        return dimensionName;
    }

    public void setDimensionName(String dimensionName) {
        this.dimensionName = dimensionName;
    }

    public String getUniqueDimensionName() {
        return uniqueDimensionName;
    }

    public void setUniqueDimensionName(String uniqueDimensionName) {
        this.uniqueDimensionName = uniqueDimensionName;
    }

    public String getHierarchyName() {
        return hierarchyName;
    }

    public void setHierarchyName(String hierarchyName) {
        this.hierarchyName = hierarchyName;
    }

    public String getUniqueHierarchyName() {
        return uniqueHierarchyName;
    }

    public void setUniqueHierarchyName(String uniqueHierarchyName) {
        this.uniqueHierarchyName = uniqueHierarchyName;
    }

    public String getLevelName() {
        return levelName;
    }

    public void setLevelName(String levelName) {
        this.levelName = levelName;
    }

    public String getUniqueLevelName() {
        return uniqueLevelName;
    }

    public void setUniqueLevelName(String uniqueLevelName) {
        this.uniqueLevelName = uniqueLevelName;
    }

    public String getMemberName() {
        return memberName;
    }

    public void setMemberName(String memberName) {
        this.memberName = memberName;
    }

    public String getUniqueMemberName() {
        return uniqueMemberName;
    }

    public void setUniqueMemberName(String uniqueMemberName) {
        this.uniqueMemberName = uniqueMemberName;
    }

    public String getMemberLabel() {
        return memberLabel;
    }

    public void setMemberLabel(String memberLabel) {
        this.memberLabel = memberLabel;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public void setPropertyName(String propertyName) {
        this.propertyName = propertyName;
    }

    public String getMeasureName() {
        return measureName;
    }

    public void setMeasureName(String measureName) {
        this.measureName = measureName;
    }

    public String getUniqueMeasureName() {
        return uniqueMeasureName;
    }

    public void setUniqueMeasureName(String uniqueMeasureName) {
        this.uniqueMeasureName = uniqueMeasureName;
    }

    public int getTreeOperator() {
        return treeOperator;
    }

    public void setTreeOperator(int treeOperator) {
        this.treeOperator = treeOperator;
    }

    /** Clears every selection. */
    public void reset() {
        // Every field goes back to its default: null for the names and label, and zero for the
        // tree operator.
        cubeName = null;
        dimensionName = null;
        uniqueDimensionName = null;
        hierarchyName = null;
        uniqueHierarchyName = null;
        levelName = null;
        uniqueLevelName = null;
        memberName = null;
        uniqueMemberName = null;
        memberLabel = null;
        propertyName = null;
        measureName = null;
        uniqueMeasureName = null;
        treeOperator = 0;
    }

    public Object clone() {
        try {
            // The field-by-field copy is enough for an independent filter because every field is
            // an immutable String or an int, so setters on the copy never affect the original.
            return super.clone();
        }
        catch (CloneNotSupportedException ex) {
            // The class implements Cloneable, so this branch is not reached. Wrapping the checked
            // exception in an unchecked one lets clone be declared without a throws clause.
            throw new IllegalStateException(ex.getMessage());
        }
    }

    public String toString() {
        // For each level the unique name, when set, is shown in place of the plain name. For
        // example, dimensionName "Time" with uniqueDimensionName "[Time]" prints dimension=[Time].
        // Unset values print as null, and the member label is left out.
        return "Filter[cube=" + cubeName + ", dimension=" + (uniqueDimensionName != null ? uniqueDimensionName : dimensionName)
            + ", hierarchy=" + (uniqueHierarchyName != null ? uniqueHierarchyName : hierarchyName)
            + ", level=" + (uniqueLevelName != null ? uniqueLevelName : levelName)
            + ", member=" + (uniqueMemberName != null ? uniqueMemberName : memberName)
            + ", measure=" + (uniqueMeasureName != null ? uniqueMeasureName : measureName)
            + ", property=" + propertyName + ", treeOperator=" + treeOperator + "]";
    }
}

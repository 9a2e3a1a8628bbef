package com.ralnoro.iquery.metadata.business;

import com.ralnoro.iquery.metadata.business.impl.AbstractEnumerationObject;
import com.ralnoro.iquery.metadata.business.impl.AttributesProvider;

/**
 * The structure of a data item: a relational column, or an OLAP dimension, hierarchy, level or measure.
 * The persistent form of each constant is its name, as written to and read back from the XML
 * of a saved model.
 */
public class StructureOfDataItem extends AbstractEnumerationObject {

    public static final StructureOfDataItem STRUCTURE_COLUMN = new StructureOfDataItem("STRUCTURE_COLUMN");
    public static final StructureOfDataItem STRUCTURE_DIMENSION = new StructureOfDataItem("STRUCTURE_DIMENSION");
    public static final StructureOfDataItem STRUCTURE_HIERARCHY = new StructureOfDataItem("STRUCTURE_HIERARCHY");
    public static final StructureOfDataItem STRUCTURE_LEVEL = new StructureOfDataItem("STRUCTURE_LEVEL");
    public static final StructureOfDataItem STRUCTURE_MEASURE = new StructureOfDataItem("STRUCTURE_MEASURE");

    private StructureOfDataItem(String type) {
        // Each constant uses its own string as both name and persistent form; its bundle key is,
        // for example, "StructureOfDataItem.STRUCTURE_LEVEL.txt".
        super("StructureOfDataItem." + type + ".txt", type, type);
    }

    /**
     * Gives null for a null or unknown form, so callers must handle a missing structure.
     */
    public static StructureOfDataItem fromPersistentForm(String persistentForm) {
        return (StructureOfDataItem) fromPersistentForm(StructureOfDataItem.class, persistentForm);
    }

    /**
     * Falls back to defaultValue when the attribute is absent or holds an unknown name.
     */
    public static StructureOfDataItem consumeValue(AttributesProvider attrsProvider, String attrName, StructureOfDataItem defaultValue) {
        return (StructureOfDataItem) consumeValue(StructureOfDataItem.class, attrsProvider, attrName, defaultValue);
    }

    /** True for the structures of cubes: dimensions, hierarchies, levels and measures. */
    public boolean isOLAP() {
        // Every structure except a column counts as OLAP, so a new constant is OLAP unless it is
        // excluded here.
        return this != STRUCTURE_COLUMN;
    }

    /** True for the structure of tables: columns. */
    public boolean isRelational() {
        return this == STRUCTURE_COLUMN;
    }
}

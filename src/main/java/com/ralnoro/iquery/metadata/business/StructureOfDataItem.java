package com.ralnoro.iquery.metadata.business;

import com.ralnoro.iquery.metadata.business.impl.AbstractEnumerationObject;
import com.ralnoro.iquery.metadata.business.impl.AttributesProvider;

import java.util.Enumeration;


/**
 * The structure of a data item: a relational column, or an OLAP dimension, hierarchy, level or measure.
 * The persistent form of each constant is its name, as written to and read back from the XML
 * of a saved model.
 */
public class StructureOfDataItem extends AbstractEnumerationObject {

    /**
     * Must be declared before the constants: static initializers run in textual order.
     */
    private static AbstractEnumerationObject[] ALL_DEFINED = new AbstractEnumerationObject[0];

    public static final StructureOfDataItem STRUCTURE_COLUMN = new StructureOfDataItem("STRUCTURE_COLUMN");
    public static final StructureOfDataItem STRUCTURE_DIMENSION = new StructureOfDataItem("STRUCTURE_DIMENSION");
    public static final StructureOfDataItem STRUCTURE_HIERARCHY = new StructureOfDataItem("STRUCTURE_HIERARCHY");
    public static final StructureOfDataItem STRUCTURE_LEVEL = new StructureOfDataItem("STRUCTURE_LEVEL");
    public static final StructureOfDataItem STRUCTURE_MEASURE = new StructureOfDataItem("STRUCTURE_MEASURE");

    private StructureOfDataItem(String type) {
        super("StructureOfDataItem." + type + ".txt", type, type);
    }

    protected void registerInstance() {
        AbstractEnumerationObject[] t = new AbstractEnumerationObject[ALL_DEFINED.length + 1];
        System.arraycopy(ALL_DEFINED, 0, t, 0, ALL_DEFINED.length);
        t[ALL_DEFINED.length] = this;
        ALL_DEFINED = t;
    }

    public static Enumeration enumeration() {
        return new AEOEnumerator(ALL_DEFINED);
    }

    public Enumeration enumerateSiblings() {
        return enumeration();
    }

    /**
     * The constant whose persistent form this is, or null for null or an unknown form.
     */
    public static StructureOfDataItem fromPersistentForm(String persistentForm) {
        if (persistentForm == null) {
            return null;
        }
        for (int i = 0; i < ALL_DEFINED.length; i++) {
            if (persistentForm.equals(ALL_DEFINED[i].getPersistentForm())) {
                return (StructureOfDataItem) ALL_DEFINED[i];
            }
        }
        return null;
    }

    /**
     * Reads the attribute of that name as a persistent form; the default when it is absent.
     */
    public static StructureOfDataItem consumeValue(AttributesProvider attrsProvider, String attrName, StructureOfDataItem defaultValue) {
        StructureOfDataItem value = fromPersistentForm(attrsProvider.consumeAttr(attrName));
        return value == null ? defaultValue : value;
    }

    /** True for the structures of cubes: dimensions, hierarchies, levels and measures. */
    public boolean isOLAP() {
        return this != STRUCTURE_COLUMN;
    }

    /** True for the structure of tables: columns. */
    public boolean isRelational() {
        return this == STRUCTURE_COLUMN;
    }
}

package com.ralnoro.iquery.metadata.business;

import com.ralnoro.iquery.metadata.business.impl.AbstractEnumerationObject;
import com.ralnoro.iquery.metadata.business.impl.AttributesProvider;

/**
 * The extended type of a data item beyond its data type.
 * The persistent form of each constant is its name, as written to and read back from the XML
 * of a saved model.
 */
public class DataItemExtendedType extends AbstractEnumerationObject {

    /**
     * The only constant; its persistent form is "NONE".
     */
    public static final DataItemExtendedType NONE = new DataItemExtendedType("NONE");

    private DataItemExtendedType(String type) {
        // The first argument is "DataItemExtendedType.NONE.txt".
        super("DataItemExtendedType." + type + ".txt", type, type);
    }

    /**
     * Typed form of the base lookup; only the name "NONE" matches a constant declared here.
     */
    public static DataItemExtendedType fromPersistentForm(String persistentForm) {
        return (DataItemExtendedType) fromPersistentForm(DataItemExtendedType.class, persistentForm);
    }

    public static DataItemExtendedType consumeValue(AttributesProvider attrsProvider, String attrName, DataItemExtendedType defaultValue) {
        return (DataItemExtendedType) consumeValue(DataItemExtendedType.class, attrsProvider, attrName, defaultValue);
    }
}

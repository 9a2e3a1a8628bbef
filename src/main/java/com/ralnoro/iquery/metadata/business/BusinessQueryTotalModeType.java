package com.ralnoro.iquery.metadata.business;

import com.ralnoro.iquery.metadata.business.impl.AbstractEnumerationObject;
import com.ralnoro.iquery.metadata.business.impl.AttributesProvider;

import java.util.Enumeration;


/**
 * How the totals of an OLAP query are computed: from the visible values, or as the cube holds them.
 * The persistent form of each constant is its name, as written to and read back from the XML
 * of a saved model.
 */
public class BusinessQueryTotalModeType extends AbstractEnumerationObject {

    /**
     * Must be declared before the constants: static initializers run in textual order.
     */
    private static AbstractEnumerationObject[] ALL_DEFINED = new AbstractEnumerationObject[0];

    public static final BusinessQueryTotalModeType VISUAL_VALUES = new BusinessQueryTotalModeType("VISUAL_VALUES");
    public static final BusinessQueryTotalModeType CUBE_VALUES = new BusinessQueryTotalModeType("CUBE_VALUES");

    private BusinessQueryTotalModeType(String type) {
        super("BusinessQueryTotalModeType." + type + ".txt", type, type);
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
    public static BusinessQueryTotalModeType fromPersistentForm(String persistentForm) {
        if (persistentForm == null) {
            return null;
        }
        for (int i = 0; i < ALL_DEFINED.length; i++) {
            if (persistentForm.equals(ALL_DEFINED[i].getPersistentForm())) {
                return (BusinessQueryTotalModeType) ALL_DEFINED[i];
            }
        }
        return null;
    }

    /**
     * Reads the attribute of that name as a persistent form; the default when it is absent.
     */
    public static BusinessQueryTotalModeType consumeValue(AttributesProvider attrsProvider, String attrName, BusinessQueryTotalModeType defaultValue) {
        BusinessQueryTotalModeType value = fromPersistentForm(attrsProvider.consumeAttr(attrName));
        return value == null ? defaultValue : value;
    }
}

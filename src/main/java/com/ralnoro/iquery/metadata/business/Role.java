package com.ralnoro.iquery.metadata.business;

import com.ralnoro.iquery.metadata.business.impl.AbstractEnumerationObject;

import java.util.Enumeration;

/**
 * The roles of the items selected in a business query: the axes of the result (columns, rows, pages), the background of an OLAP query, and hidden.
 * The persistent form of each constant is its name, as written to and read back from the XML
 * of a saved model.
 */
public class Role extends AbstractEnumerationObject {

    /**
     * Must be declared before the constants: static initializers run in textual order.
     */
    private static AbstractEnumerationObject[] ALL_DEFINED = new AbstractEnumerationObject[0];

    public static final Role COLUMN = new Role("COLUMN");
    public static final Role ROW = new Role("ROW");
    public static final Role PAGE = new Role("PAGE");
    public static final Role BACKGROUND = new Role("BACKGROUND");
    public static final Role HIDDEN = new Role("HIDDEN");

    private Role(String type) {
        super("Role." + type + ".txt", type, type);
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
    public static Role fromPersistentForm(String persistentForm) {
        if (persistentForm == null) {
            return null;
        }
        for (int i = 0; i < ALL_DEFINED.length; i++) {
            if (persistentForm.equals(ALL_DEFINED[i].getPersistentForm())) {
                return (Role) ALL_DEFINED[i];
            }
        }
        return null;
    }

    /**
     * True when items of the role are output in the query's result: columns, rows and pages.
     */
    public static boolean isOutputResultRole(BusinessModel query, Role role) {
        return role == COLUMN || role == ROW || role == PAGE;
    }

    /**
     * True when items of the role take no part in the query's result or its computation:
     * hidden items.
     */
    public static boolean isInactiveRole(BusinessModel query, Role role) {
        return role == HIDDEN;
    }
}

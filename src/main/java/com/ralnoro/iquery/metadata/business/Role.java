package com.ralnoro.iquery.metadata.business;

import com.ralnoro.iquery.metadata.business.impl.AbstractEnumerationObject;

/**
 * The roles of the items selected in a business query: the axes of the result (columns, rows, pages), the background of an OLAP query, and hidden.
 * The persistent form of each constant is its name, as written to and read back from the XML
 * of a saved model.
 */
public class Role extends AbstractEnumerationObject {

    public static final Role COLUMN = new Role("COLUMN");
    public static final Role ROW = new Role("ROW");
    public static final Role PAGE = new Role("PAGE");
    public static final Role BACKGROUND = new Role("BACKGROUND");
    public static final Role HIDDEN = new Role("HIDDEN");

    private Role(String type) {
        // The name is passed as both later arguments and builds a key such as Role.PAGE.txt.
        super("Role." + type + ".txt", type, type);
    }

    public static Role fromPersistentForm(String persistentForm) {
        return (Role) fromPersistentForm(Role.class, persistentForm);
    }

    /**
     * True when items of the role are output in the query's result: columns, rows and pages.
     */
    public static boolean isOutputResultRole(BusinessModel query, Role role) {
        // The query is not consulted. BACKGROUND, HIDDEN and a null role give false.
        return role == COLUMN || role == ROW || role == PAGE;
    }

    /**
     * True when items of the role take no part in the query's result or its computation:
     * hidden items.
     */
    public static boolean isInactiveRole(BusinessModel query, Role role) {
        // The query is not consulted. Only HIDDEN gives true, so BACKGROUND is neither inactive
        // nor output.
        return role == HIDDEN;
    }
}

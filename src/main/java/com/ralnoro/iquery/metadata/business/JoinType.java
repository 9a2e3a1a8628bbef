package com.ralnoro.iquery.metadata.business;

import com.ralnoro.iquery.metadata.business.impl.AbstractEnumerationObject;
import com.ralnoro.iquery.metadata.business.impl.AttributesProvider;

/**
 * The types of a join between two data sources; a type reads as its SQL keywords.
 * The persistent form of each constant is its name, as written to and read back from the XML
 * of a saved model.
 */
public class JoinType extends AbstractEnumerationObject {

    public static final JoinType INNER = new JoinType("INNER");
    public static final JoinType LEFT = new JoinType("LEFT");
    public static final JoinType RIGHT = new JoinType("RIGHT");
    public static final JoinType FULL = new JoinType("FULL");

    private JoinType(String type) {
        // The name is passed as both later arguments and builds a key such as JoinType.LEFT.txt.
        super("JoinType." + type + ".txt", type, type);
    }

    /**
     * Maps a saved name back to its constant, such as "RIGHT" to RIGHT.
     */
    public static JoinType fromPersistentForm(String persistentForm) {
        return (JoinType) fromPersistentForm(JoinType.class, persistentForm);
    }

    public static JoinType consumeValue(AttributesProvider attrsProvider, String attrName, JoinType defaultValue) {
        return (JoinType) consumeValue(JoinType.class, attrsProvider, attrName, defaultValue);
    }

    /** The SQL keywords of the join, such as "INNER JOIN". */
    public String toString() {
        // For example FULL gives "FULL JOIN".
        return getPersistentForm() + " JOIN";
    }
}

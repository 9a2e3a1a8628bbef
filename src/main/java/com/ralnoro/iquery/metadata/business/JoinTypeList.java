package com.ralnoro.iquery.metadata.business;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A set of join types, such as the types that a join is allowed to take.
 */
public class JoinTypeList {

    /** Every join type. */
    public static final JoinTypeList ALL_JOIN_TYPES =
        new JoinTypeList(new JoinType[] { JoinType.INNER, JoinType.LEFT, JoinType.RIGHT, JoinType.FULL });

    private final List _types = new ArrayList();

    /**
     * Nulls are dropped and repeats kept once, at their first place: {LEFT, null, LEFT, INNER}
     * gives LEFT, INNER.
     */
    public JoinTypeList(JoinType[] types) {
        for (int i = 0; i < types.length; i++) {
            if (types[i] != null && !_types.contains(types[i])) {
                _types.add(types[i]);
            }
        }
    }

    public boolean contains(JoinType type) {
        return _types.contains(type);
    }

    /** The join types, in order; the list cannot be changed. */
    public List getTypes() {
        return Collections.unmodifiableList(_types);
    }

    public String toString() {
        // Persistent forms joined by commas without spaces, so ALL_JOIN_TYPES gives
        // "INNER,LEFT,RIGHT,FULL".
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < _types.size(); i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append(((JoinType) _types.get(i)).getPersistentForm());
        }
        return sb.toString();
    }
}

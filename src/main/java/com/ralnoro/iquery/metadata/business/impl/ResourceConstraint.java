package com.ralnoro.iquery.metadata.business.impl;

/**
 * Notes that one repository resource constrains another through a named relationship (for
 * instance a table that contains a column).
 */
public class ResourceConstraint {

    private final AbstractModelItem _constrainer;
    private final String _relationshipName;
    private final AbstractModelItem _constrainee;

    /**
     * Held as given, with no checks, so any argument may be null; the constraint does not change
     * once built.
     */
    public ResourceConstraint(AbstractModelItem constrainer, String relationshipName, AbstractModelItem constrainee) {
        _constrainer = constrainer;
        _relationshipName = relationshipName;
        _constrainee = constrainee;
    }

    public AbstractModelItem getConstrainer() {
        return _constrainer;
    }

    public String getRelationshipName() {
        return _relationshipName;
    }

    public AbstractModelItem getConstrainee() {
        return _constrainee;
    }
}

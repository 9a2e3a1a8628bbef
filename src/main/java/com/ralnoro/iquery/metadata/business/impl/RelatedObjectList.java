/*
 * Pairs a relationship name with the objects related under it. The list is stored as given and
 * returned as is, so later changes to it show through getObjects.
 */
package com.ralnoro.iquery.metadata.business.impl;

import java.util.List;

/**
 * A relationship name with the objects related under it.
 */
public class RelatedObjectList {

    private final String _relationshipName;
    private final List _objects;

    public RelatedObjectList(String relationshipName, List objects) {
        _relationshipName = relationshipName;
        _objects = objects;
    }

    public String getRelationshipName() {
        return _relationshipName;
    }

    public List getObjects() {
        return _objects;
    }
}

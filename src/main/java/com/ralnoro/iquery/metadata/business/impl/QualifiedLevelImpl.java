/*
 * Holds a level and the hierarchy it is qualified by, both filled only from the V1 DOM form.
 * readDefinitionV1 reads each one from its own subelement, and replaceDirectReferences lets the
 * reading context swap either one later, for instance an unresolved external object for its
 * resolved one.
 */
package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.QualifiedLevel;
import com.ralnoro.iquery.metadata.physical.Hierarchy;
import com.ralnoro.iquery.metadata.physical.Level;

import java.util.List;

import org.w3c.dom.Element;

/**
 * A level qualified by the hierarchy that owns it, as the V1 form of a model keeps it; reading
 * replaces it by the hierarchy's own level.
 */
public class QualifiedLevelImpl extends AbstractBusinessModelObject implements QualifiedLevel {

    private Level _level;
    private Hierarchy _owningHierarchy;

    public QualifiedLevelImpl() {}

    protected String getDefaultIDPrefix() {
        return "QualifiedLevel";
    }

    protected String getDefinitionElementName() {
        return "QualifiedLevel";
    }

    public Level getLevel() {
        return _level;
    }

    public Hierarchy getOwningHierarchy() {
        return _owningHierarchy;
    }

    /**
     * Lists both references, level first, so a walk of the downward definition reaches the level
     * and its owning hierarchy.
     */
    protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List intoList) {
        intoList.add(_level);
        intoList.add(_owningHierarchy);
    }

    protected void replaceDirectReferences(Object oldObject, Object newObject) {
        _level = (Level)replace(_level, oldObject, newObject);
        _owningHierarchy = (Hierarchy)replace(_owningHierarchy, oldObject, newObject);
    }

    protected void readDefinitionV1(Element thisElement, ReadingContext readingContext) throws MetadataException {
        super.readDefinitionV1(thisElement, readingContext);
        // The base class reads its common part first. Each reference then comes from its own
        // subelement, "Level" and then "Hierarchy", and the expected type is passed as a
        // one-element Class array that matches the cast.
        _level = (Level)v1_readItemUnderSubelement(thisElement, readingContext, "Level", new Class[]{Level.class});
        _owningHierarchy = (Hierarchy)v1_readItemUnderSubelement(thisElement, readingContext, "Hierarchy", new Class[]{Hierarchy.class});
    }
}

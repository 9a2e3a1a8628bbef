package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.MetadataException;

import java.util.List;

import org.w3c.dom.Element;

/**
 * A reference from one model to another (a base model): the identity of the model referred
 * to. Two references to the same identity are equal, so a reference can key a map of models.
 */
public abstract class AbstractModelReference extends AbstractModelItem {

    private String _referencedContainerIdentity;

    protected AbstractModelReference() {}

    protected AbstractModelReference(String referencedContainerIdentity) {
        _referencedContainerIdentity = referencedContainerIdentity;
    }

    public String getReferencedContainerIdentity() {
        return _referencedContainerIdentity;
    }

    public String getIdentityString() {
        // String.valueOf turns a null identity into "null", so the identity string is never null.
        return String.valueOf(_referencedContainerIdentity);
    }

    public boolean equals(Object obj) {
        // The classes must match exactly, so references of two different subclasses to one
        // identity are not equal.
        return obj != null && obj.getClass() == getClass()
            && same(_referencedContainerIdentity, ((AbstractModelReference)obj)._referencedContainerIdentity);
    }

    public int hashCode() {
        // This agrees with equals: a null identity hashes to 0, like any other reference with no
        // identity.
        return _referencedContainerIdentity == null ? 0 : _referencedContainerIdentity.hashCode();
    }

    /**
     * A reference has nothing below it to collect.
     */
    protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List intoList) {}

    protected void readDefinitionV1(Element thisElement, ReadingContext readingContext) throws MetadataException {
        // Version 1 definitions carry the identity in the "bmid" attribute.
        _referencedContainerIdentity = getAttr(thisElement, "bmid");
    }
}

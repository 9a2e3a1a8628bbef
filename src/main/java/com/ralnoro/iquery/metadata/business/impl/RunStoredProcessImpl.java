/*
 * Holds one stored process reference for a business model rule. setStoredProcess changes it after
 * changeableCheck: listening moves from the old process to the new one before the field changes,
 * and the change event fires afterwards. writeDefinition and consumeRelatedObjects persist the
 * reference under the "StoredProcess" relationship.
 */
package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.RunStoredProcess;
import com.ralnoro.iquery.metadata.physical.StoredProcess;

import java.util.List;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * A rule of a business model that runs a stored process before its queries.
 */
public class RunStoredProcessImpl extends AbstractBusinessModelObject implements RunStoredProcess {

    private StoredProcess _storedProcess;

    public RunStoredProcessImpl() {}

    RunStoredProcessImpl(AbstractBusinessModel model) {
        super(model);
    }

    protected String getDefaultIDPrefix() {
        return "RunStoredProcess";
    }

    protected String getDefinitionElementName() {
        return "RunStoredProcess";
    }

    public StoredProcess getStoredProcess() {
        return _storedProcess;
    }

    public void setStoredProcess(StoredProcess storedProcess) throws MetadataException {
        changeableCheck();
        moveListeningTo(_storedProcess, storedProcess);
        _storedProcess = storedProcess;
        fireChangeEvent(EVENT_OBJECT_DEFINITION_CHANGED);
    }

    protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List intoList) {
        intoList.add(_storedProcess);
    }

    protected void replaceDirectReferences(Object oldObject, Object newObject) {
        // ReadingContext.replaceReferencesWith calls this for each object read, so an unresolved
        // external stored process can be swapped for its resolved counterpart after the read.
        _storedProcess = (StoredProcess)replace(_storedProcess, oldObject, newObject);
    }

    protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException {
        super.writeDefinition(thisElement, writingContext);
        writeRelatedObject(_storedProcess, thisElement, writingContext, "StoredProcess");
    }

    public void consumeRelatedObjects(RelatedObjectListsHolder riHolder) throws SAXException {
        super.consumeRelatedObjects(riHolder);
        // Only the first object read under "StoredProcess" is kept, and it is null when none was
        // read. A wrong type fails the cast with ClassCastException, not with the SAXException
        // that consumeObjects raises.
        _storedProcess = (StoredProcess)riHolder.consumeObject("StoredProcess");
    }
}

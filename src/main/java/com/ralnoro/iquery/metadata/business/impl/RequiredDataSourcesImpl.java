/*
 * Keeps the data sources every query of the model must use and carries that list through editing,
 * persistence and cloning. setDataSources replaces the list after checks. writeDefinition and
 * consumeRelatedObjects write and read the list under the "DataSources" relationship.
 * replaceDirectReferences lets a reading context swap entries in place.
 */
package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.DataSource;
import com.ralnoro.iquery.metadata.business.RequiredDataSources;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * The data sources that every query of the model must use, whatever items it selects.
 */
public class RequiredDataSourcesImpl extends AbstractBusinessModelObject implements RequiredDataSources {

    /**
     * getDataSources and clone hand out new ArrayLists, so changes callers make to those lists
     * never reach this one.
     */
    private List _dataSources = new ArrayList();

    public RequiredDataSourcesImpl() {}

    RequiredDataSourcesImpl(AbstractBusinessModel model) {
        super(model);
    }

    protected String getDefaultIDPrefix() {
        return "RequiredDataSources";
    }

    protected String getDefinitionElementName() {
        return "RequiredDataSources";
    }

    public List getDataSources() {
        return new ArrayList(_dataSources);
    }

    public void setDataSources(List dataSources) throws MetadataException {
        // The argument is copied and type-checked before the listening moves and the field is set.
        // The change event fires only once the new list is in place.
        changeableCheck();
        dataSources = getDefensiveCopy(dataSources);
        ensureProperArgumentTypes(dataSources, new Class[]{DataSource.class});
        moveListeningTo(_dataSources, dataSources);
        _dataSources = dataSources;
        fireChangeEvent(EVENT_OBJECT_DEFINITION_CHANGED);
    }

    protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List intoList) {
        intoList.addAll(_dataSources);
    }

    protected void replaceDirectReferences(Object oldObject, Object newObject) {
        replaceInList(_dataSources, oldObject, newObject);
    }

    protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException {
        super.writeDefinition(thisElement, writingContext);
        writeRelatedObjects(_dataSources, thisElement, writingContext, "DataSources");
    }

    public void consumeRelatedObjects(RelatedObjectListsHolder riHolder) throws SAXException {
        super.consumeRelatedObjects(riHolder);
        // Replaces the list with the one read. consumeObjects gives an empty list when no
        // "DataSources" relationship was read, and it throws SAXException for an element that is
        // not a DataSource. Null elements pass its check.
        _dataSources = riHolder.consumeObjects("DataSources", DataSource.class);
    }

    public Object clone() throws CloneNotSupportedException {
        RequiredDataSourcesImpl clone = (RequiredDataSourcesImpl)super.clone();
        // Gives the clone its own list, so edits to one copy's list do not show in the other.
        clone._dataSources = new ArrayList(_dataSources);
        return clone;
    }
}

/*
 * Models a table defined inside the model together with its InMemoryColumn children. The table and
 * its columns are saved as one element, with the columns under a "Columns" sub-element. addColumn
 * is the one place columns join the list, so each column's owner back-reference is set whenever
 * the table is built, read or given an unresolved child. Keys and schema are absent, so those
 * queries answer empty or null.
 */
package com.ralnoro.iquery.metadata.physical.inmemory;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.business.impl.AbstractModelItem;
import com.ralnoro.iquery.metadata.business.impl.AttributesProvider;
import com.ralnoro.iquery.metadata.business.impl.ReadingContext;
import com.ralnoro.iquery.metadata.business.impl.RelatedObjectListsHolder;
import com.ralnoro.iquery.metadata.business.impl.WritingContext;
import com.ralnoro.iquery.metadata.physical.Key;
import com.ralnoro.iquery.metadata.physical.PhysicalResource;
import com.ralnoro.iquery.metadata.physical.RelationalSchema;
import com.ralnoro.iquery.metadata.physical.Table;
import com.ralnoro.iquery.metadata.resourceutil.physical.ExternalResourceType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * A table defined inside the model itself, with its columns: it has no metadata server object,
 * keys or schema, and is saved with the model.
 */
public class InMemoryTable extends AbstractModelItem implements Table {

    private static final long serialVersionUID = 1L;

    /**
     * Restricts the items read from the older format's "Columns" sub-element to InMemoryColumn.
     */
    private static final Class[] ONLY_COLUMNS = new Class[] {InMemoryColumn.class};

    private String _name;
    /**
     * Ordered column list; only addColumn appends to it, and the readers replace it with a new
     * list.
     */
    private List _columns = new ArrayList();

    public InMemoryTable() {
    }

    protected String getDefinitionElementName() {
        return "InMemoryTable"; //$NON-NLS-1$
    }

    /**
     * Appends and sets the column's owner together, so the list and the back-references agree.
     */
    private void addColumn(InMemoryColumn column) {
        _columns.add(column);
        column.setOwningTable(this);
    }

    public String getLabel() {
        return _name;
    }

    public String getSasName() throws MetadataException {
        return _name;
    }

    public String getDbmsName() throws MetadataException {
        return _name;
    }

    public List getColumns() throws MetadataException {
        // A copy, so callers cannot change the table's own list.
        return new ArrayList(_columns);
    }

    /** An in-memory table has no keys. */
    public List getKeys(Class c) throws MetadataException {
        // Same check as InMemoryColumn.getKeys: null or a non-Key class throws
        // IllegalArgumentException.
        if (c == null || !Key.class.isAssignableFrom(c)) {
            throw new IllegalArgumentException(String.valueOf(c));
        }
        return new ArrayList();
    }

    public RelationalSchema getOwningSchema() throws MetadataException {
        // Not part of any relational schema.
        return null;
    }

    public String getIdentityString() {
        return getClass().getName() + "[" + _name + "]"; //$NON-NLS-1$ //$NON-NLS-2$
    }

    public String toString() {
        return getIdentityString();
    }

    public String getType() {
        return getMessage("Type.Table.txt"); //$NON-NLS-1$
    }

    public ExternalResourceType getResourceType() {
        return ExternalResourceType.Table;
    }

    public boolean isPhysicallyEquivalent(PhysicalResource res) throws MetadataException {
        // Compares this name with the other table's label; for an InMemoryTable the label is its
        // name, so this is a case-insensitive name match.
        return this == res || (res instanceof InMemoryTable && sameIgnoreCase(_name, res.getLabel()));
    }

    public List getChildResources(ExternalResourceType type) throws MetadataException {
        // Only the Column type has children here; any other type gets a new empty list.
        return type == ExternalResourceType.Column ? getColumns() : new ArrayList();
    }

    public PhysicalResource getParentResource() throws MetadataException {
        return null;
    }

    public void addUnresolvedChildResource(PhysicalResource childResource) throws MetadataException {
        // Only InMemoryColumn children are taken, and a column already in the list is skipped so
        // it is not added twice.
        if (childResource instanceof InMemoryColumn && !_columns.contains(childResource)) {
            addColumn((InMemoryColumn)childResource);
        }
    }

    public void setUnresolvedParentResource(PhysicalResource parentResource) throws MetadataException {
    }

    public void setUnresolvedProperties(PhysicalResource sourceResource) throws MetadataException {
        if (sourceResource != null) {
            // The name is taken from the source's label; a null source leaves the name unchanged.
            _name = sourceResource.getLabel();
        }
    }

    //------------------------------------------
    // Persistence: the table is saved with its columns
    //------------------------------------------

    protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException {
        super.writeDefinition(thisElement, writingContext);
        setAttr(thisElement, "name", _name); //$NON-NLS-1$
        // Columns are written as related objects under "Columns", the name consumeRelatedObjects
        // reads back.
        writeRelatedObjects(_columns, thisElement, writingContext, "Columns"); //$NON-NLS-1$
    }

    public void consumeAttributes(AttributesProvider attrsProvider) throws SAXException {
        super.consumeAttributes(attrsProvider);
        _name = attrsProvider.consumeAttr("name"); //$NON-NLS-1$
    }

    public void consumeRelatedObjects(RelatedObjectListsHolder rilsHolder) throws SAXException {
        super.consumeRelatedObjects(rilsHolder);
        // A new list is started so reading replaces any earlier columns instead of appending to
        // them.
        _columns = new ArrayList();
        for (Iterator it = rilsHolder.consumeObjects("Columns", InMemoryColumn.class).iterator(); it.hasNext();) { //$NON-NLS-1$
            addColumn((InMemoryColumn)it.next());
        }
    }

    protected void readDefinitionV1(Element thisElement, ReadingContext readingContext) throws MetadataException {
        _name = getAttr(thisElement, "name"); //$NON-NLS-1$
        // As in consumeRelatedObjects, a fresh list is filled through addColumn so each read
        // column gets this table as owner.
        _columns = new ArrayList();
        for (Iterator it = v1_readItemListUnderSubelement(thisElement, readingContext, "Columns", ONLY_COLUMNS).iterator(); it.hasNext();) { //$NON-NLS-1$
            addColumn((InMemoryColumn)it.next());
        }
    }

    protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List intoList) {
        // Columns are the only items this table's definition refers to directly.
        intoList.addAll(_columns);
    }

    protected void replaceDirectReferences(Object oldObject, Object newObject) {
        // Swaps a replaced column object for its new one in the list.
        replaceInList(_columns, oldObject, newObject);
    }

    /** Defined in the model itself, it is always usable. */
    public List getReasonsUnusable() {
        return new ArrayList();
    }
}

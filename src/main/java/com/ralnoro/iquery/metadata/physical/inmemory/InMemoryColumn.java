/*
 * Models one column of a table that lives only inside the model, and persists its name, label,
 * type, length and format as attributes of an "InMemoryColumn" element. The owning InMemoryTable
 * sets the back-reference when it adds the column, and the unresolved-resource methods can also
 * set it. The column never belongs to a key, so all key queries answer empty or false. Equivalence
 * with another column compares the name and the type, ignoring case; label, length and format play
 * no part.
 */
package com.ralnoro.iquery.metadata.physical.inmemory;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.business.impl.AbstractModelItem;
import com.ralnoro.iquery.metadata.business.impl.AttributesProvider;
import com.ralnoro.iquery.metadata.business.impl.ReadingContext;
import com.ralnoro.iquery.metadata.business.impl.WritingContext;
import com.ralnoro.iquery.metadata.physical.Column;
import com.ralnoro.iquery.metadata.physical.Key;
import com.ralnoro.iquery.metadata.physical.PhysicalResource;
import com.ralnoro.iquery.metadata.physical.Table;
import com.ralnoro.iquery.metadata.resourceutil.physical.ExternalResourceType;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * A column of an in-memory table: its name, label, type ("C" or "N"), length and format are
 * saved with the model.
 */
public class InMemoryColumn extends AbstractModelItem implements Column {

    private static final long serialVersionUID = 1L;

    /**
     * Both the SAS name and the DBMS name; also the label fallback.
     */
    private String _name;
    private String _label;
    /**
     * Character is the default until a constructor, copy or read sets another type.
     */
    private String _sasType = "C"; //$NON-NLS-1$
    private int _length;
    private String _format;
    /**
     * Back-reference to the table; null until a table adds this column or an InMemoryTable is set
     * as the unresolved parent.
     */
    private InMemoryTable _owningTable;

    /**
     * Used by the persistence layer, which then fills the fields from the saved element.
     */
    public InMemoryColumn() {
    }

    /** A column of this name, label, type ("C" or "N") and format. */
    public InMemoryColumn(String name, String label, String sasType, String format) {
        _name = name;
        _label = label;
        _sasType = sasType;
        _format = format;
    }

    protected String getDefinitionElementName() {
        return "InMemoryColumn"; //$NON-NLS-1$
    }

    /**
     * Package-private so that only InMemoryTable.addColumn keeps the table's column list and this
     * back-reference in step.
     */
    void setOwningTable(InMemoryTable table) {
        _owningTable = table;
    }

    public Table getOwningTable() throws MetadataException {
        return _owningTable;
    }

    public String getLabel() {
        // An empty or null label falls back to the name, e.g. label "" and name "AMT" give "AMT".
        return (_label == null || _label.length() == 0) ? _name : _label;
    }

    /** 3 for character columns, 2 for numeric ones, as for repository columns. */
    public int getExpressionType() {
        // Any value other than exactly "N" gives 3, including null, "C" and lowercase "n".
        return "N".equals(_sasType) ? 2 : 3; //$NON-NLS-1$
    }

    public String getDbmsName() throws MetadataException {
        return _name;
    }

    public int getDbmsType() throws MetadataException {
        // No DBMS type is kept for in-memory columns.
        return 0;
    }

    public int getDbmsLength() throws MetadataException {
        // The same stored length serves as DBMS and SAS length.
        return _length;
    }

    public String getSasName() throws MetadataException {
        return _name;
    }

    public String getSasType() throws MetadataException {
        return _sasType;
    }

    public int getSasLength() throws MetadataException {
        return _length;
    }

    public String getSasFormat() throws MetadataException {
        return _format;
    }

    /** In-memory columns belong to no key. */
    public List getKeys() throws MetadataException {
        return new ArrayList();
    }

    public List getKeys(Class c) throws MetadataException {
        // Rejects null or a class that is not a Key type, with the class text (or "null") as the
        // message, before answering.
        if (c == null || !Key.class.isAssignableFrom(c)) {
            throw new IllegalArgumentException(String.valueOf(c));
        }
        // A new empty list on each call.
        return new ArrayList();
    }

    public boolean isUniqueKey() throws MetadataException {
        return false;
    }

    public boolean isPrimaryKey() throws MetadataException {
        return false;
    }

    public boolean isForeignKey() throws MetadataException {
        return false;
    }

    public boolean isIndex() throws MetadataException {
        return false;
    }

    public String getIdentityString() {
        // With an owning table "SALES" and name "AMT" this gives the class name followed by
        // "[SALES.AMT]"; without a table, just "[AMT]".
        return getClass().getName() + "[" + (_owningTable == null ? "" : _owningTable.getLabel() + ".") + _name + "]"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
    }

    public String toString() {
        return getIdentityString();
    }

    public String getType() {
        return getMessage("Type.Column.txt"); //$NON-NLS-1$
    }

    public ExternalResourceType getResourceType() {
        return ExternalResourceType.Column;
    }

    public boolean isPhysicallyEquivalent(PhysicalResource res) throws MetadataException {
        // Only another InMemoryColumn can match; the cast is reached only after the instanceof
        // check succeeds.
        return this == res || (res instanceof InMemoryColumn && sameIgnoreCase(_name, ((InMemoryColumn)res).getSasName())
            && sameIgnoreCase(_sasType, ((InMemoryColumn)res).getSasType()));
    }

    public List getChildResources(ExternalResourceType type) throws MetadataException {
        return null;
    }

    public PhysicalResource getParentResource() throws MetadataException {
        return _owningTable;
    }

    public void addUnresolvedChildResource(PhysicalResource childResource) throws MetadataException {
    }

    public void setUnresolvedParentResource(PhysicalResource parentResource) throws MetadataException {
        // A parent of any other type is ignored and the current owner is kept; this does not add
        // the column to the table's list.
        if (parentResource instanceof InMemoryTable) {
            _owningTable = (InMemoryTable)parentResource;
        }
    }

    public void setUnresolvedProperties(PhysicalResource sourceResource) throws MetadataException {
        // Copies the name, type and label from any Column; length and format keep their current
        // values, and a source that is not a Column changes nothing.
        if (sourceResource instanceof Column) {
            Column source = (Column)sourceResource;
            _name = source.getSasName();
            _sasType = source.getSasType();
            _label = source.getLabel();
        }
    }

    //------------------------------------------
    // Persistence
    //------------------------------------------

    protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException {
        // The base definition is written first, then the attributes that consumeAttributes and
        // readDefinitionV1 read back by the same names.
        super.writeDefinition(thisElement, writingContext);
        setAttr(thisElement, "name", _name); //$NON-NLS-1$
        setAttr(thisElement, "label", _label); //$NON-NLS-1$
        setAttr(thisElement, "sasType", _sasType); //$NON-NLS-1$
        // The int is saved as decimal text, e.g. 8 becomes "8".
        setAttr(thisElement, "length", String.valueOf(_length)); //$NON-NLS-1$
        setAttr(thisElement, "format", _format); //$NON-NLS-1$
    }

    public void consumeAttributes(AttributesProvider attrsProvider) throws SAXException {
        super.consumeAttributes(attrsProvider);
        _name = attrsProvider.consumeAttr("name"); //$NON-NLS-1$
        _label = attrsProvider.consumeAttr("label"); //$NON-NLS-1$
        _sasType = attrsProvider.consumeAttr("sasType"); //$NON-NLS-1$
        // A missing length reads as 0.
        _length = attrsProvider.consumeIntAttr("length", 0); //$NON-NLS-1$
        _format = attrsProvider.consumeAttr("format"); //$NON-NLS-1$
    }

    /**
     * Reads the older element format, which uses the same attribute names as writeDefinition.
     */
    protected void readDefinitionV1(Element thisElement, ReadingContext readingContext) throws MetadataException {
        _name = getAttr(thisElement, "name"); //$NON-NLS-1$
        _label = getAttr(thisElement, "label"); //$NON-NLS-1$
        _sasType = getAttr(thisElement, "sasType"); //$NON-NLS-1$
        _length = getIntAttr(thisElement, "length", 0); //$NON-NLS-1$
        _format = getAttr(thisElement, "format"); //$NON-NLS-1$
    }

    /** Defined in the model itself, it is always usable. */
    public List getReasonsUnusable() {
        return new ArrayList();
    }

    /** As an expression, the resource refers to itself only. */
    public List getResources(Class resourceClass, int flags) {
        List resources = new ArrayList();
        // A null class matches any resource; e.g. Column.class yields this column and Table.class
        // yields an empty list.
        if (resourceClass == null || resourceClass.isInstance(this)) {
            resources.add(this);
        }
        return resources;
    }
}

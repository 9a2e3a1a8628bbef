/*
 * Represents a metadata server table and its names, columns, keys and owning schema. While the
 * table is unresolved, it falls back to local state: its label serves as the SAS name, and the
 * columns and schema are those attached through addUnresolvedChildResource and
 * setUnresolvedParentResource. The DBMS name and the keys call unresolvedCheck first and have no
 * such fallback. Tables are matched by SAS name ignoring case, and writeExternalReference records
 * that name so the reference can carry it.
 */
package com.ralnoro.iquery.metadata.physical.oma;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.impl.WritingContext;
import com.ralnoro.iquery.metadata.physical.Column;
import com.ralnoro.iquery.metadata.physical.ForeignKey;
import com.ralnoro.iquery.metadata.physical.Index;
import com.ralnoro.iquery.metadata.physical.IndexKey;
import com.ralnoro.iquery.metadata.physical.PhysicalResource;
import com.ralnoro.iquery.metadata.physical.RelationalSchema;
import com.ralnoro.iquery.metadata.physical.Table;
import com.ralnoro.iquery.metadata.physical.UniqueKey;
import com.ralnoro.iquery.metadata.resourceutil.physical.ExternalResourceType;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.PhysicalTable;
import com.ralnoro.services.information.MetadataServerInterface;
import com.ralnoro.services.session.SessionContextInterface;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Table backed by a metadata server table. While unresolved it holds the columns and the schema
 * that were attached to it.
 */
public class OMATable extends OMAResourceImpl implements Table {

    private static final long serialVersionUID = 1L;

    /**
     * The wrapped metadata server table; it stays null when the no-argument constructor is used.
     */
    private PhysicalTable _omrTable;

    private RelationalSchema _owningSchemaWhenUnresolved;
    private List _columnsWhenUnresolved = new ArrayList();

    public OMATable() {
    }

    public OMATable(PhysicalTable omrTable, SessionContextInterface session, MetadataServerInterface metadataServer)
        throws MetadataException {
        super(omrTable, session, metadataServer);
        _omrTable = omrTable;
    }

    protected String getDefinitionElementName() {
        return "ReposTable"; //$NON-NLS-1$
    }

    public String getSasName() throws MetadataException {
        // The label is the SAS name while unresolved, and it stays the result if the remote call
        // fails and error returns.
        String name = getLabel();
        if (!isUnresolved()) {
            try {
                name = _omrTable.getSASTableName();
            } catch (RemoteException e) {
                error(e);
            }
        }
        return name;
    }

    public String getDbmsName() throws MetadataException {
        // Unlike getSasName, this has no unresolved fallback.
        unresolvedCheck();
        String name = null;
        try {
            name = _omrTable.getTableName();
        } catch (RemoteException e) {
            error(e);
        }
        return name;
    }

    public List getColumns() throws MetadataException {
        // A copy of the attached columns, so callers cannot change _columnsWhenUnresolved; it is
        // replaced by the remote columns once resolved.
        List columns = new ArrayList(_columnsWhenUnresolved);
        if (!isUnresolved()) {
            try {
                columns = getReposObjects(_omrTable.getColumns(), Column.class);
            } catch (MdException e) {
                error(e);
            } catch (RemoteException e) {
                error(e);
            }
        }
        return columns;
    }

    /**
     * Keys of the table that are of the given Key type: unique (and primary) keys, foreign keys,
     * and the keys of the table's indexes.
     */
    public List getKeys(Class c) throws MetadataException {
        unresolvedCheck();
        List all = new ArrayList();
        try {
            // Unique keys are gathered when c is a supertype of UniqueKey or a subtype of it; for
            // a subtype, the isInstance filter below keeps only the matching ones. For example, c
            // = Object.class passes all three tests and returns every key.
            if (c.isAssignableFrom(UniqueKey.class) || UniqueKey.class.isAssignableFrom(c)) {
                all.addAll(getReposObjects(_omrTable.getUniqueKeys()));
            }
            // Foreign keys and index keys are gathered only when c is ForeignKey or IndexKey or
            // one of their supertypes.
            if (c.isAssignableFrom(ForeignKey.class)) {
                all.addAll(getReposObjects(_omrTable.getForeignKeys()));
            }
            if (c.isAssignableFrom(IndexKey.class)) {
                List indexes = getReposObjects(_omrTable.getIndexes(), Index.class);
                for (Iterator it = indexes.iterator(); it.hasNext();) {
                    // Each index contributes the single key its getKey returns.
                    all.add(((Index)it.next()).getKey());
                }
            }
        } catch (MdException e) {
            error(e);
        } catch (RemoteException e) {
            error(e);
        }
        List keys = new ArrayList();
        // The branches above can gather broader kinds than c, so only instances of c are kept.
        // Keys gathered before a failure still pass through this filter.
        for (Iterator it = all.iterator(); it.hasNext();) {
            Object key = it.next();
            if (c.isInstance(key)) {
                keys.add(key);
            }
        }
        return keys;
    }

    public RelationalSchema getOwningSchema() throws MetadataException {
        RelationalSchema schema = _owningSchemaWhenUnresolved;
        if (!isUnresolved()) {
            try {
                // The table package of the remote table is read as the owning schema.
                schema = (RelationalSchema)getReposObject(_omrTable.getTablePackage());
            } catch (MdException e) {
                error(e);
            } catch (RemoteException e) {
                error(e);
            }
        }
        return schema;
    }

    public OMAResourceImpl getResourceContainer() throws MetadataException {
        // The container is the owning schema; it is null while unresolved if no schema was
        // attached.
        return (OMAResourceImpl)getOwningSchema();
    }

    public String getRelationshipNameFromKnownConstrainer() {
        return "Tables"; //$NON-NLS-1$
    }

    public String getUsedBySearchString(ExternalResourceType childType) throws MetadataException {
        return new StringBuffer("Table/*[@Id='").append(getId()).append("']").toString(); //$NON-NLS-1$
    }

    public String getType() {
        return getMessage("Type.Table.txt"); //$NON-NLS-1$
    }

    public ExternalResourceType getResourceType() {
        return ExternalResourceType.Table;
    }

    public boolean isPhysicallyEquivalent(PhysicalResource res) throws MetadataException {
        // The same object is always equivalent. Two distinct tables are equivalent when their SAS
        // names match ignoring case, for example SALES and sales; while unresolved, those names
        // are labels.
        boolean same = (this == res);
        if (!same && res instanceof OMATable) {
            same = sameIgnoreCase(getSasName(), ((OMATable)res).getSasName());
        }
        return same;
    }

    public List getChildResources(ExternalResourceType type) throws MetadataException {
        List children = new ArrayList();
        if (type == ExternalResourceType.Column) {
            children = getColumns();
        }
        return children;
    }

    public void addUnresolvedChildResource(PhysicalResource childResource) throws MetadataException {
        // Only OMAColumn children are kept, each once (by equals); any other child is ignored. The
        // column gets this table as its owning table.
        if (childResource instanceof OMAColumn && !_columnsWhenUnresolved.contains(childResource)) {
            _columnsWhenUnresolved.add(childResource);
            ((OMAColumn)childResource).setOwningTable(this);
        }
    }

    public void setUnresolvedParentResource(PhysicalResource parentResource) throws MetadataException {
        // Only a RelationalSchema parent is recorded; other parent kinds are ignored.
        if (parentResource instanceof RelationalSchema) {
            _owningSchemaWhenUnresolved = (RelationalSchema)parentResource;
        }
    }

    public void writeExternalReference(Element thisElement, WritingContext writingContext) throws MetadataException {
        // The base attributes are written first, then sasName, which comes from getSasName and so
        // is the label while unresolved.
        super.writeExternalReference(thisElement, writingContext);
        setAttr(thisElement, "sasName", getSasName()); //$NON-NLS-1$
    }
}

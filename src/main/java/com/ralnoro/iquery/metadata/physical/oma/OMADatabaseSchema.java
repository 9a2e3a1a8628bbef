/*
 * Presents a metadata server database schema as a relational schema whose only child resources are
 * its tables. While the schema is resolved, getTables asks the server for its tables and wraps
 * them through getReposObjects. While it is unresolved, getTables returns the OMATable objects
 * registered through addUnresolvedChildResource instead, and each of those tables is given this
 * schema as its parent.
 */
package com.ralnoro.iquery.metadata.physical.oma;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.physical.PhysicalResource;
import com.ralnoro.iquery.metadata.physical.RelationalSchema;
import com.ralnoro.iquery.metadata.physical.Table;
import com.ralnoro.iquery.metadata.resourceutil.physical.ExternalResourceType;
import com.ralnoro.metadata.remote.DatabaseSchema;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.services.information.MetadataServerInterface;
import com.ralnoro.services.session.SessionContextInterface;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

/**
 * Database schema backed by a metadata server schema: the tables of a database that libraries
 * reach.
 */
public class OMADatabaseSchema extends OMAResourceImpl implements RelationalSchema {

    private static final long serialVersionUID = 1L;

    private DatabaseSchema _omrSchema;

    /**
     * Tables registered while this schema is unresolved; the list holds no duplicates, because
     * addUnresolvedChildResource checks contains before adding.
     */
    private List _tablesWhenUnresolved = new ArrayList();

    public OMADatabaseSchema() {
    }

    public OMADatabaseSchema(DatabaseSchema omrSchema, SessionContextInterface session,
        MetadataServerInterface metadataServer) throws MetadataException {
        super(omrSchema, session, metadataServer);
        _omrSchema = omrSchema;
    }

    protected String getDefinitionElementName() {
        return "ReposDatabaseSchema"; //$NON-NLS-1$
    }

    public List getTables() throws MetadataException {
        // Starts from a copy of the unresolved tables, so a caller cannot change the field through
        // the returned list. The copy stays the answer while the schema is unresolved, and also
        // when a server failure is passed to error and error returns.
        List tables = new ArrayList(_tablesWhenUnresolved);
        if (!isUnresolved()) {
            try {
                tables = getReposObjects(_omrSchema.getTables(), Table.class);
            } catch (MdException e) {
                error(e);
            } catch (RemoteException e) {
                error(e);
            }
        }
        return tables;
    }

    public String getRelationshipNameFromKnownConstrainer() {
        return "UsingPackages"; //$NON-NLS-1$
    }

    public String getType() {
        return getMessage("Type.Schema.txt"); //$NON-NLS-1$
    }

    public ExternalResourceType getResourceType() {
        return ExternalResourceType.Library;
    }

    public List getChildResources(ExternalResourceType type) throws MetadataException {
        List children = new ArrayList();
        // Only a Table request has children; any other type, including null, gets a new empty
        // list.
        if (type == ExternalResourceType.Table) {
            children = getTables();
        }
        return children;
    }

    public void addUnresolvedChildResource(PhysicalResource childResource) throws MetadataException {
        if (childResource instanceof OMATable && !_tablesWhenUnresolved.contains(childResource)) {
            _tablesWhenUnresolved.add(childResource);
            ((OMATable)childResource).setUnresolvedParentResource(this);
        }
    }
}

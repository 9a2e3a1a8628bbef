/*
 * Holds the session that a data security implementation serves, and forwards the public access and
 * filter checks to abstract hooks that subclasses implement. Subclasses also get helpers: one
 * reads a table's HonorTableSecurity extension from its metadata object, others build the
 * schema-qualified table name and fetch the user's login and repository, and the rest write debug
 * output through Logger. Failures from remote or metadata calls are wrapped in MetadataException
 * with a formatted message.
 */
package com.ralnoro.iquery.metadata.business.impl.security;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.DataSourceTable;
import com.ralnoro.iquery.metadata.business.impl.DataSecurityInterface;
import com.ralnoro.iquery.metadata.business.QualifiedColumn;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;
import com.ralnoro.iquery.metadata.physical.OMAResource;
import com.ralnoro.iquery.metadata.physical.RelationalSchema;
import com.ralnoro.iquery.metadata.physical.Table;
import com.ralnoro.iquery.util.Logger;
import com.ralnoro.metadata.remote.Extension;
import com.ralnoro.metadata.remote.Root;
import com.ralnoro.services.information.RepositoryInterface;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.services.user.UserContextInterface;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

/**
 * Common part of the data security implementations: the session they serve, its user's login,
 * the names by which a table is known to the security service, and debug logging. Subclasses
 * decide access and filters.
 */
public abstract class AbstractSecurityImpl extends IQModelImplUtilities implements DataSecurityInterface {

    private final SessionContextInterface _sessionContext;

    protected AbstractSecurityImpl(SessionContextInterface sessionContext) throws MetadataException {
        // A null session is refused here, so getSessionContext never returns null.
        if (sessionContext == null) {
            throw new MetadataException(getMessageFormatter("AbstractSecurityImpl.NullSession.txt"));
        }
        _sessionContext = sessionContext;
    }

    public SessionContextInterface getSessionContext() {
        return _sessionContext;
    }

    /**
     * isAccessible and getFilter only forward to these hooks, so every access and filter decision
     * is made in the subclass.
     */
    protected abstract boolean isDataAccessible(QualifiedColumn qualifiedColumn) throws MetadataException;

    protected abstract boolean isDataAccessible(DataSourceTable dataSourceTable) throws MetadataException;

    protected abstract String getDataFilter(DataSourceTable dataSourceTable) throws MetadataException;

    public boolean isAccessible(DataSourceTable dataSourceTable) throws MetadataException {
        return isDataAccessible(dataSourceTable);
    }

    public boolean isAccessible(QualifiedColumn qualifiedColumn) throws MetadataException {
        return isDataAccessible(qualifiedColumn);
    }

    public String getFilter(DataSourceTable dataSourceTable) throws MetadataException {
        return getDataFilter(dataSourceTable);
    }

    /**
     * Whether the table's metadata object asks that its security be honoured: its extension
     * HonorTableSecurity (or "Honor Table Security") has the value Y.
     */
    public boolean isHonorTableSecurityEnabled(DataSourceTable dataSourceTable) throws MetadataException {
        Table table = dataSourceTable.getTable();
        // Only a table that is an OMAResource yields a metadata object. For any other table, or
        // for an object that is not a Root, the extension list is empty and the result is false.
        Object object = table instanceof OMAResource ? ((OMAResource)table).getOMAObject() : null;
        try {
            // Any exception thrown while reading the extensions is wrapped in a MetadataException
            // that names the table and its intra-model ID.
            List extensions = object instanceof Root ? ((Root)object).getExtensions(true) : new ArrayList();
            for (int i = 0; i < extensions.size(); i++) {
                Extension extension = (Extension)extensions.get(i);
                String name = extension.getName();
                // The first extension whose name matches either spelling, ignoring case, decides
                // the result. A value of " y " counts as Y after trimming; a null or any other
                // value gives false, even if a later extension also matches.
                if ("HonorTableSecurity".equalsIgnoreCase(name) || "Honor Table Security".equalsIgnoreCase(name)) {
                    return extension.getValue() != null && "Y".equalsIgnoreCase(extension.getValue().trim());
                }
            }
        }
        catch (Exception e) {
            throw new MetadataException(getMessageFormatter("SolutionsSecurityImpl.ErrorGettingTableInfo.txt",
                new Object[]{dataSourceTable, dataSourceTable.getIntraModelID()}), e);
        }
        return false;
    }

    /** The table's name qualified by its schema (library): "SCHEMA.TABLE". */
    protected String getFullyQualifiedTableName(DataSourceTable dataSourceTable) throws MetadataException {
        // Example: a SAS name ORDERS with schema label SALES gives SALES.ORDERS. Without an access
        // path, schema or label, the bare name is returned.
        String table = dataSourceTable.getSasName();
        RelationalSchema schema = dataSourceTable.getAccessPath() == null ? null : dataSourceTable.getAccessPath().getRelationalSchema();
        String schemaName = schema == null ? null : schema.getLabel();
        return schemaName == null ? table : schemaName + "." + table;
    }

    /**
     * The login of the user: name, password, domain, host and port; the parts the user context
     * does not know are empty.
     */
    protected String[] getLoginInformation(UserContextInterface userContext) throws MetadataException {
        try {
            String name = userContext.getName();
            // Only the name is filled, and a null name becomes empty. The array always has five
            // entries, so callers can pick each part by its position.
            return new String[]{name == null ? "" : name, "", "", "", ""};
        }
        catch (RemoteException e) {
            throw new MetadataException(getMessageFormatter("AbstractSecurityImpl.CannotGetLogin.txt"), e);
        }
    }

    /** The name of the repository that holds the table's metadata: the user's default one. */
    protected String getRepositoryName(SessionContextInterface sessionContext, DataSourceTable dataSourceTable) throws MetadataException {
        try {
            UserContextInterface user = sessionContext.getUserContext();
            // Returns null when the session has no user context or the user has no auth
            // repository, and the repository's base otherwise. Any exception, checked or
            // unchecked, becomes a MetadataException.
            RepositoryInterface repository = user == null ? null : user.getAuthRepository();
            return repository == null ? null : repository.getBase();
        }
        catch (Exception e) {
            throw new MetadataException(getMessageFormatter("AbstractSecurityImpl.CannotGetRepository.txt"), e);
        }
    }

    protected boolean debugEnabled() {
        return Logger.isDebugEnabled(this);
    }

    protected void debug(String message) {
        Logger.debug(message, this);
    }

    protected void debug(String message, Throwable t) {
        Logger.debug(message, this, t);
    }
}

/*
 * A contract for a business model. A model gathers items, data sources and rules through the add
 * methods and creates its objects, such as joins, data items, filters and prompts, through the new
 * methods. Lookups such as contains and getObjects can also search base models, as their
 * parameters show. Models form a tree, reached through getBaseModel, getParentBusinessModel,
 * getChildren and removeChild. All that the interface shows is signatures, so what each call does
 * depends on the implementing class.
 */
package com.ralnoro.iquery.metadata.business;

import com.ralnoro.iquery.metadata.NamedObjectInterface;
import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceInterface;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.StructureOfData;
import com.ralnoro.iquery.metadata.physical.AccessPathToRelationalData;
import com.ralnoro.iquery.metadata.physical.Table;
import com.ralnoro.iquery.metadata.serverprop.ServerProperties;
import com.ralnoro.services.session.SessionContextInterface;
import java.util.List;
import java.util.Locale;

/**
 * A business model: an information map or a query, holding business items (data items, filters, prompts), rules and data sources.
 */
public interface BusinessModel extends Model, NamedObjectInterface {

    void addBusinessItem(BusinessItem businessItem) throws MetadataException;

    void addDataSource(DataSource dataSource) throws MetadataException;

    void addBusinessRule(BusinessRule rule) throws MetadataException;

    Join newJoin() throws MetadataException;

    /**
     * The new table is built from an access path to relational data and a physical table.
     */
    DataSourceTable newDataSourceTable(AccessPathToRelationalData accessPath, Table table) throws MetadataException;

    boolean contains(BusinessModelObject businessModelObject);

    /**
     * The first flag selects whether the search also covers base models; the one-argument form
     * does not state which it does.
     */
    boolean contains(boolean includeBaseModels, BusinessModelObject businessModelObject);

    void dispose();

    /**
     * Takes a proposed ID and returns the ID to use within the model.
     */
    String generateIntraModelID(String proposedID);

    BusinessModel getBaseModel();

    BusinessItem getBusinessItemByID(String id) throws MetadataException;

    List getChildren();

    Locale getDataLocale();

    String getDescription();

    String getID();

    String getLabel();

    void setLabel(String label) throws MetadataException;

    void setDescription(String description);

    IntelligentQueryMetadataServiceInterface getMetadataService();

    List getObjects(boolean includeBaseModels, Class objectType);

    /**
     * Unlike the boolean overload, this one takes int flags to select which objects are included.
     */
    List getObjects(int flags, Class objectType);

    BusinessModel getParentBusinessModel();

    BusinessModelReferenceInfo getReferenceInfo();

    List getResources(Class resourceClass);

    ServerProperties getServerProperties() throws MetadataException;

    SessionContextInterface getSession();

    StructureOfData getStructure();

    List getUnresolvedResources();

    CompoundFilter newCompoundFilter() throws MetadataException;

    RootDataItem newDataItem() throws MetadataException;

    DataItemReference newDataItemReference(DataItem baseDataItem) throws MetadataException;

    DataSourceRelationalQuery newDataSourceRelationalQuery(BusinessQuery businessQuery) throws MetadataException;

    FilterItem newFilterItem() throws MetadataException;

    Governing newGoverning() throws MetadataException;

    Prompt newPrompt() throws MetadataException;

    /**
     * Returns a List, where removal could otherwise give nothing back.
     */
    List removeBusinessItem(BusinessItem businessItem) throws MetadataException;

    void removeChild(BusinessModel child);
}

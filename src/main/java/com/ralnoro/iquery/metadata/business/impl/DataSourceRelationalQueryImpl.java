/*
 * Exposes a business query's result as a table data source, so that other queries can read it like
 * a table. The constructor builds one column per result item of the query. The server is taken
 * from the first of the query's effective data sources that has one. The query is saved and read
 * back as the related object "Query", alongside the table definition written by the superclass.
 */
package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSource;
import com.ralnoro.iquery.metadata.business.DataSourceRelationalQuery;
import com.ralnoro.iquery.metadata.physical.SoftwareServer;
import com.ralnoro.iquery.metadata.physical.inmemory.InMemoryColumn;
import com.ralnoro.iquery.util.Logger;

import java.util.List;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * A data source that is a relational query: other queries read the query's result as a table.
 * Only column output roles are acceptable in such a query. It has a column per result item,
 * named by the item's result set ID.
 */
public class DataSourceRelationalQueryImpl extends DataSourceTableImpl implements DataSourceRelationalQuery {

    private BusinessQuery _query;

    public DataSourceRelationalQueryImpl() {}

    /**
     * Passes null access path and table to the superclass, so the columns come only from the
     * query's result items and not from a physical table.
     */
    DataSourceRelationalQueryImpl(AbstractBusinessModel model, BusinessQuery query) throws MetadataException {
        super(model, null, null);
        _query = query;
        List items = query.getResultItems();
        for (int i = 0; i < items.size(); i++) {
            DataItem item = (DataItem)items.get(i);
            // Each column is named by the item's result set ID and labelled by its label; an item
            // whose expression type is 2 gets "N", any other gets "C".
            addColumn(new InMemoryColumn(item.getResultSetID(), item.getLabel(), item.getExpressionType() == 2 ? "N" : "C", item.getFormat()));
        }
    }

    protected String getDefaultIDPrefix() {
        return "DataSourceRelationalQuery";
    }

    public BusinessQuery getBusinessQuery() {
        return _query;
    }

    /** The query reads its data through the server of its own data sources. */
    public SoftwareServer getServer() {
        try {
            // With no query, the list is empty and the method returns null.
            List sources = _query == null ? new java.util.ArrayList() : _query.getEffectiveDataSources();
            for (int i = 0; i < sources.size(); i++) {
                // Sources without a server are skipped; if none of them has a server, the result
                // is null.
                SoftwareServer server = ((DataSource)sources.get(i)).getServer();
                if (server != null) {
                    return server;
                }
            }
        }
        catch (MetadataException e) {
            // A failure to get the query's data sources is logged at debug level and yields null,
            // not an exception.
            Logger.debug("No data sources of " + _query, this, e);
        }
        return null;
    }

    protected void accumulateDirectlyReferencedModelsInDownwardDefinition(List intoList) {
        intoList.add(_query);
    }

    protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException {
        super.writeDefinition(thisElement, writingContext);
        // The query is written only when it is an AbstractBase, because writeRelatedObject takes a
        // Base.
        if (_query instanceof AbstractBase) {
            writeRelatedObject((com.ralnoro.iquery.metadata.business.Base)_query, thisElement, writingContext, "Query");
        }
    }

    public void consumeRelatedObjects(RelatedObjectListsHolder riHolder) throws SAXException {
        super.consumeRelatedObjects(riHolder);
        _query = (BusinessQuery)riHolder.consumeObject("Query");
    }
}

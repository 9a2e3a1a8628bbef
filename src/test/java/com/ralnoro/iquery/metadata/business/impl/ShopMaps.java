/*
 * Builds, for tests, an information map over the example repository's SHOP tables: CUSTOMERS and
 * ORDERS on the first workspace server, joined on the ORDERS foreign key, with a data item for
 * each column and a filter comparing Country with US. Other tests rely on looking items up by
 * label through item, such as Name, Country and Amount, and on that filter being the map's first
 * filter item. A session comes from newSession, and shopFolder returns the repository folder in
 * which maps are saved.
 */
package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceFactory;
import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceInterface;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSourceTable;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.Join;
import com.ralnoro.iquery.metadata.business.QualifiedColumn;
import com.ralnoro.iquery.metadata.expr.ComparisonOperator;
import com.ralnoro.iquery.metadata.expr.ConstantExpression;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_Comparison;
import com.ralnoro.iquery.metadata.physical.AccessPathToRelationalData;
import com.ralnoro.iquery.metadata.physical.SASWorkspaceServer;
import com.ralnoro.services.information.MetadataServer;
import com.ralnoro.services.information.metadata.FolderInterface;
import com.ralnoro.services.information.metadata.PathUrl;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.services.user.UserContext;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** Builds, as a host does, an information map on the example repository's SHOP tables. */
public class ShopMaps {

    /**
     * Each call makes a new user context for the user "tester" in the US locale.
     */
    public static SessionContextInterface newSession() throws Exception {
        return new UserContext("tester", Locale.US).getSessionContext();
    }

    /** The map "label": CUSTOMERS and ORDERS joined on the foreign key, a data item per column, a filter on COUNTRY. */
    public static InformationMapImpl newShopMap(SessionContextInterface session, String label) throws Exception {
        // Both tables are placed on the server by default.
        return newShopMap(session, label, true);
    }

    /** The same map; unless ordersOnServer, ORDERS is reached through its library alone, naming no server. */
    public static InformationMapImpl newShopMap(SessionContextInterface session, String label, boolean ordersOnServer) throws Exception {
        IntelligentQueryMetadataServiceInterface service = IntelligentQueryMetadataServiceFactory.newService();
        InformationMapImpl map = (InformationMapImpl) InformationMapImpl.newInformationMap(service, session);
        map.setLabel(label);
        // The first workspace server the service lists supplies the server label for both tables.
        SASWorkspaceServer server = (SASWorkspaceServer) service.getSoftwareServers(session,
            Collections.singletonList(SASWorkspaceServer.class)).get(0);
        DataSourceTable customers = map.newDataSourceTable(server.getLabel(), "Example Shop", "CUSTOMERS");
        DataSourceTable orders = map.newDataSourceTable(server.getLabel(), "Example Shop", "ORDERS");
        if (!ordersOnServer) {
            // ORDERS is rebuilt with an access path whose server is null, keeping its schema and
            // table, so only its library locates it.
            orders = map.newDataSourceTable(new AccessPathToRelationalData(null, orders.getAccessPath().getRelationalSchema()), orders.getTable());
        }
        map.addDataSource(customers);
        map.addDataSource(orders);

        KeyRelationshipsImpl keys = (KeyRelationshipsImpl) map.getKeyRelationships();
        // The first foreign key of ORDERS and its first column pair give the join columns; the
        // condition compares the pair's second column with its first.
        ForeignKeyImpl fk = (ForeignKeyImpl) keys.getForeignKeys(orders).get(0);
        QualifiedColumn[] pair = (QualifiedColumn[]) fk.getColumnPairs().get(0);
        SimpleConditionalExpression_Comparison on = new SimpleConditionalExpression_Comparison();
        on.setLeftExpression(pair[1]);
        on.setRightExpression(pair[0]);
        on.setComparisonOperator(ComparisonOperator.COMPARE_EQ);
        // ORDERS is the join's left source and CUSTOMERS its right.
        Join join = map.newJoin();
        join.setLeftDataSource(orders);
        join.setRightDataSource(customers);
        join.setJoinCondition(on);
        map.addBusinessRule(join);

        // CUSTOMERS items are added before ORDERS items, so item finds a label on CUSTOMERS first
        // if both tables have it.
        addItems(map, map.newDataItems(customers));
        addItems(map, map.newDataItems(orders));
        ConstantExpression us = new ConstantExpression("US", 3);
        SimpleConditionalExpression_Comparison isUs = new SimpleConditionalExpression_Comparison();
        isUs.setLeftExpression(item(map, "Country"));
        isUs.setRightExpression(us);
        isUs.setComparisonOperator(ComparisonOperator.COMPARE_EQ);
        // Added last, this is the map's only filter item, which tests read as its first.
        FilterItem filter = map.newFilterItem();
        filter.setLabel("US customers");
        filter.setExpression(isUs);
        map.addBusinessItem(filter);
        return map;
    }

    /**
     * Each entry must be a DataItem; any other type fails the cast.
     */
    private static void addItems(InformationMapImpl map, List items) throws Exception {
        for (int i = 0; i < items.size(); i++) {
            map.addBusinessItem((DataItem) items.get(i));
        }
    }

    /** The folder "Shared Data/Shop" of the example repository. */
    public static FolderInterface shopFolder(SessionContextInterface session) throws Exception {
        // The session's authentication repository must be a MetadataServer for the folder to be
        // found by absolute path.
        MetadataServer server = (MetadataServer) session.getUserContext().getAuthRepository();
        return (FolderInterface) server.getObjectByPath(PathUrl.newPathUrlFromAbsolutePath(server, "/Shared Data/Shop"));
    }

    /** The map's data item of this label. */
    public static DataItem item(BusinessModel model, String label) {
        // Returns the first data item whose label equals the given one, so of duplicate labels the
        // earliest wins.
        List items = model.getObjects(true, DataItem.class);
        for (int i = 0; i < items.size(); i++) {
            if (label.equals(((DataItem) items.get(i)).getLabel())) {
                return (DataItem) items.get(i);
            }
        }
        // A missing label fails at once with the list of items present, rather than passing a null
        // on.
        throw new IllegalArgumentException(label + " not in " + items);
    }
}

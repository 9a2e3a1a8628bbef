package com.ralnoro.iquery.metadata.business.impl;
import com.ralnoro.iquery.IQueryServicesException;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.generation2.MetadataDataSource;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.MetadataUnresolvedException;
import com.ralnoro.iquery.metadata.StructureOfData;
import com.ralnoro.iquery.metadata.business.BusinessModelObject;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.CancelQuerySupport;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.DataItemReference;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.DataSource;
import com.ralnoro.iquery.metadata.business.ExplicitJoinPathSupport;
import com.ralnoro.iquery.metadata.business.Join;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.SelectedItem;
import com.ralnoro.iquery.metadata.business.step.StepInterface;
import com.ralnoro.iquery.metadata.business.step.olap.BaseFilter;
import com.ralnoro.iquery.metadata.business.step.olap.BusinessQueryDataBasedFilter;
import com.ralnoro.iquery.metadata.business.step.olap.BusinessQueryRankFilter;
import com.ralnoro.iquery.metadata.expr.ConstantExpression;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.FractionOfTotalExpression;
import com.ralnoro.iquery.metadata.expr.StringExpressionUtil;
import com.ralnoro.iquery.metadata.physical.Connection;
import com.ralnoro.iquery.metadata.physical.Credentials;
import com.ralnoro.iquery.metadata.physical.Cube;
import com.ralnoro.iquery.metadata.physical.Dimension;
import com.ralnoro.iquery.metadata.physical.Hierarchy;
import com.ralnoro.iquery.metadata.physical.OlapItem;
import com.ralnoro.iquery.metadata.physical.OlapSchema;
import com.ralnoro.iquery.metadata.physical.SoftwareServer;
import com.ralnoro.iquery.metadata.serverprop.Function;
import com.ralnoro.iquery.metadata.serverprop.FunctionNameID;
import com.ralnoro.iquery.strategies.sas.oma.FractionOfTotalUtilImpl;
import com.ralnoro.iquery.util.Logger;
import com.ralnoro.iquery.util.impl.ListUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DataSelectionImpl extends AbstractBusinessModel implements
                                                            DataSelection,
                                                            CancelQuerySupport.CancellableQuery,
                                                            ExplicitJoinPathSupport {

    private List selectedItems = ListUtils.newList();
    private boolean coalescedIndicator= true;



    private void getReasonsFractionOfTotalsNotValid(List reasons, StructureOfData inputStructure) {

        List resultItemsList = getResultItems();
        List selectedItemsList = this.getSelectedItems();
        Iterator iterator = selectedItemsList.iterator();

        if (inputStructure.isRelational()) {

            boolean isRolap = false;
            Map fractionOfTotalItems = null;

            while (iterator.hasNext()) {

                SelectedItem selectedItem = (SelectedItem) iterator.next();
                Role role = selectedItem.getRole();

                // A ROW role on any selected item makes the relational query ROLAP. This decides
                // which fraction-of-total rules are applied below.
                if (role == Role.ROW && !isRolap) {
                    isRolap = true;
                }

                // collect the fraction of total expressions of the active items
                if (role != Role.BACKGROUND && !Role.isInactiveRole(this, role)) {
                    DataItem dataItem = selectedItem.getItem();
                    List foteList = getFractionOfTotalItems(dataItem);
                    if (foteList != null) {
                        if (fractionOfTotalItems == null) {
                            fractionOfTotalItems = new HashMap();
                        }
                        // Keyed by the SelectedItem, so a data item selected twice is checked once
                        // for each selection. A HashMap does not keep order, so reasons for
                        // different items can come out in any order.
                        fractionOfTotalItems.put(selectedItem, foteList);
                    }
                }

            }  // while (iterator.hasNext())


            if (fractionOfTotalItems != null) {

                Iterator iter = fractionOfTotalItems.entrySet().iterator();

                while (iter.hasNext()) {

                    Map.Entry entry = (Map.Entry) iter.next();
                    SelectedItem foteSelectedItem = (SelectedItem) entry.getKey();
                    DataItem foteDataItem = foteSelectedItem.getItem();
                    List foteList = (List) entry.getValue();

                    String dataitemText = foteDataItem.getIdentityString();

                    String expressionText = null;
                    try {
                        expressionText = StringExpressionUtil.getInstance().getReadableText(foteDataItem.getExpression());
                    }catch(MetadataException msee) {
                        // If no readable text can be built, the expression's own string form goes
                        // into the message, so the check goes on instead of failing.
                        expressionText = ""+foteDataItem.getExpression();
                    }

                    Iterator iter2 = foteList.iterator();
                    while (iter2.hasNext()) {

                        FractionOfTotalExpression fote = (FractionOfTotalExpression) iter2.next();
                        DataItem denominator = fote.getDenominator();
                        int denominatorType = fote.getDenominatorType();

                        if (isRolap) {
                            // Denominator type 0 with a named denominator needs that denominator
                            // in the result items and with a role. Other denominator types are not
                            // checked under ROLAP.
                            if (denominatorType == 0 && denominator != null) {
                                // the denominator must be returned by the query
                                if (!resultItemsList.contains(denominator)) {
                                    String offendingFoTText = denominator.getIdentityString();
                                    String msgKey = "DataSelectionImpl.FractionOfTotal.MissingDependency.fmt.txt";
                                    String[] args = {dataitemText, expressionText, offendingFoTText};
                                    Reason reason = new Reason(foteDataItem, 8, 111, msgKey, args);
                                    reasons.add(reason);
                                    // A missing denominator gets a single reason. The role check
                                    // is skipped, since an item that is not returned cannot have a
                                    // role.
                                    continue;
                                }
                                // ... and have a role assigned
                                Role denRole = getSelectedItemRole(selectedItems, denominator);
                                if (denRole == null) {
                                    String offendingFoTText = denominator.getIdentityString();
                                    String msgKey = "DataSelectionImpl.FractionOfTotal.NoRoleAssigned.fmt.txt";
                                    String[] args = {dataitemText, expressionText, offendingFoTText};
                                    Reason reason = new Reason(foteDataItem, 3, 111, msgKey, args);
                                    reasons.add(reason);
                                }
                            }
                        }
                        // non-ROLAP queries only allow fractions of grand totals
                        else if (denominatorType != 1) {
                            String msgKey = "DataSelectionImpl.FractionOfTotal.OnlyFractionOfGrandTotalsAllowed.fmt.txt";
                            String[] args = {dataitemText, expressionText};
                            Reason reason = new Reason(foteDataItem, 3, 111, msgKey, args);
                            reasons.add(reason);
                        }

                    }  // while (iter2.hasNext())

                }  // while (iter.hasNext())

            }  // if (fractionOfTotalItems != null)

        }  // if (inputStructure.isRelational())

    } // getReasonsFractionOfTotalsNotValid

    /**
     * Items are compared by identity, not equals. The first matching selection wins, and the
     * result is null when the item is not selected.
     */
    private Role getSelectedItemRole(List selectedItems, DataItem item) {
        Role result = null;
        Iterator iterator = selectedItems.iterator();
        while (iterator.hasNext() && result == null) {
            SelectedItem selectedItem = (SelectedItem) iterator.next();
            DataItem dataItem = selectedItem.getItem();
            if (dataItem == item) {
                result = selectedItem.getRole();
            }
        }
        return result;
    } // getSelectedItemRole

	protected List getFractionOfTotalItems(DataItem dataItem)
	{
	    DataItem test = dataItem;
	    // resolve reference if that's what we have
	    while( test instanceof DataItemReference )
		{
	        test = ((DataItemReference)test).getBaseDataItem();
	    }
	    // Walks down any chain of references to the base data item, because fraction-of-total
	    // expressions are resources of the base item, not of its references.
	    return test.getResources(FractionOfTotalExpression.class, 65535);
	} // getFractionOfTotalItems


	/**
	 * Always returns four entries in the order hostname, port, userID, password. Any entry is null
	 * when a link in the chain from dimension to credentials is missing, so callers must check
	 * each entry for null and not the list size.
	 */
	public ArrayList getCubeConnectionProperties( final OlapItem olapItem )
														throws MetadataException
	{
	    final ArrayList connectionProps = new ArrayList(4);
	    String hostname = null;
	    String port = null;
	    String userID = null;
	    String password = null;
	    Connection conn = null;

	    //get the parent dimension
		final Dimension dim = olapItem.getOwningDimension();
		if (dim!=null) {

		    //get the parent cube
			final Cube cube = dim.getOwningCube();
			if (cube!=null) {

			    //get the parent OlapSchema object
				final OlapSchema olapSchema = cube.getOwningOlapSchema();
				if (olapSchema!=null) {

				    //get the list of parent SoftwareServers
					final java.util.List servers = olapSchema.getSoftwareServers();
					if (servers.size()>0) {

					    //get 1st server
						final SoftwareServer server = (SoftwareServer) servers.get(0);

					    //get list of connections
						final java.util.List connections = server.getConnections();
						if (connections.size()>0) {

						    //get 1st connection
							conn = (Connection) connections.get(0);

						    //get hostname and port
							hostname = conn.getHostname();
							port     = conn.getPort();

							final java.util.List listCredentials = conn.getCredentialsList();
							if (listCredentials != null && listCredentials.size() != 0)
							{
							    final Credentials credentials = (Credentials) listCredentials.get(0);
							    if (credentials != null)
								{
							        userID   = credentials.getUserid();
							        password = credentials.getPassword();
								} // if (credentials != null)
							} // if (listCredentials != null && listCredentials.size() != 0)
						} // if (connections.size()>0)
					} // if (servers.size()>0)
				} // if (olapSchema!=null)
			} // if (cube!=null)
		} // if (dim!=null)

		//load list of connection properties
		connectionProps.add( hostname );
		connectionProps.add( port );
		connectionProps.add( userID );
		connectionProps.add( password );

		return connectionProps;

	} // getCubeConnectionProperties

    public boolean isValid() {
        // Runs the full check every time, so it costs as much as getReasonsNotValid.
        return getReasonsNotValid().size() == 0;
    }


    public boolean isAxisValuesCoalesced() {
        return coalescedIndicator ;
    }


    public List getReasonsNotValid() {
        List reasons = ListUtils.newList();
         StructureOfData structureOfData = getStructure();


        // check data selection
        try {

            // Each check adds to the same list, and the order of the checks is the order of the
            // reasons. The constant check has to run just before the join path check, since it
            // decides whether join path reasons are added.
            getReasonsResultItemsNotValid(reasons, structureOfData);
            getReasonsRoleAssignmentsNotValid(reasons, structureOfData);
            getReasonsFractionOfTotalsNotValid(reasons, structureOfData);

			boolean onlyConstants = false;
			int preConstantSize = reasons.size();
			getConstantOnlyReasons(reasons, structureOfData);
			// onlyConstants is true when getConstantOnlyReasons added no reason, which happens
			// when the query is not relational, has no result items or has at least one
			// non-constant result item. Only then does a bad join path give a reason of its own,
			// so a constants-only query gets the "no data sources" reason and no join path reason.
			if (preConstantSize == reasons.size()) {
				onlyConstants = true;
			}

            List joinPath = getJoinPathAddingReasons(reasons, onlyConstants);
            getReasonsBusinessModelObjectUsesNotValid(reasons, joinPath);
            getReasonsResultIDsNotValid(reasons);
            getReasonsFilterAssignmentsNotValid(reasons, structureOfData);
            getReasonsBusinessQueryRankFilterNotValid(reasons, structureOfData);
            getReasonsStepFilterNotValid(reasons, structureOfData);
            getReasonsRelationalDataSourcesNotValid(reasons, structureOfData);

       } catch (MetadataUnresolvedException e) {

       		BusinessModelResource unres = e.getUnresolvedResource();
       		String msgkey = null;

       		// OMR object
       		if (unres instanceof AbstractModelRepositoryResource) {
       			msgkey = "DataSelectionImpl.QueryNotRunnableBecauseOfUnresolvedOMRObject.fmt.txt";
       		}

       		// IQ object
       		else {
       			msgkey = "DataSelectionImpl.QueryNotRunnableBecauseOfUnresolvedIQObject.fmt.txt";
       		}

       		Reason reason = new Reason(this, 2, 22,
       					    msgkey, new String[] {unres.getIdentityString()} );
       		reasons.add(reason);
       }
        if (reasons.size() > 0) {
            if (Logger.isDebugEnabled(this))
			{
                Logger.debug("DataSelectionImpl.getReasons() is returning a non-empty list for this data selection: "+getIdentityString(),this);
                Logger.debug(" ... reasons are: "+reasons.toString(),this);
                Logger.debug("State of business model family:",this);
                // The family state string is built only when debug logging is on, since it may
                // cost a lot to build.
                String logthis = getFamilyStateDebugString();
                Logger.debug(logthis,this);
            }
        }

        return reasons;
    }

    /**
     * Check to see if any of the underlying datasources contained in the data
     * selection are not valid.  This is done using the MetadataDataSource
     * object.  If any data sources are marked unusable, their reasons are added
     * for the selection.  The data sources are accessible
     * via {@link com.ralnoro.iquery.generation2.MetadataDataSource#getUniqueDataSources(boolean)}
     * and reasons unusable are accessible via
     * {@link com.ralnoro.iquery.metadata.business.DataSource#getReasonsUnusable()}
     *
     * @param reasonsOut
     *                        what to add reasons to
     * @param inputStructure
     *                        what structure our query is using
     */
    private void getReasonsRelationalDataSourcesNotValid(List reasonsOut, StructureOfData inputStructure)
    {
    	// if this is a relational query we'll have some data sources to worry about
		if( ! inputStructure.isOLAP() )
		{
			// instantiate a MetadataDataSource object
			MetadataDataSource mds = new MetadataDataSource();
			// hand it our query
			try
			{
				mds.initializeDataForModel(this);
				List dataSources = mds.getUniqueDataSources(true);
				Iterator it = dataSources.iterator();
				while(it.hasNext())
				{
					DataSource ds = (DataSource)it.next();
					List reasons = ds.getReasonsUnusable();
					// if we came up with any reasons why one of the data
					// sources isn't usable, add them to our reason set
					if (reasons.size() > 0)	reasonsOut.addAll(reasons);
				}
			}catch(IQueryServicesException iqse)
			{
				// If the data sources cannot be worked out, no reason is added here, so the
				// selection can still pass validation and fail only when it runs.
				Logger.debug("Could not determine data sources for query.  Query will fail when executed.",this,iqse);
			}
		}
    } // getReasonsRelationalDataSourcesNotValid(List, StructureOfData)


    /**
     * Checks that at least one item is visible, that starting levels are only used on hierarchies,
     * and the category limits: 31 for relational and ROLAP queries, plus usage and aggregation
     * rules for ROLAP.
     */
    private void getReasonsResultItemsNotValid(List reasons, StructureOfData inputStructure) {

        boolean atleastOneVisibleItem = false;
        boolean hasRow = false;

        int selectedCategoriesCount = 0;

        // check the roles and count the category items
        Iterator iter = selectedItems.iterator();
        while (iter.hasNext()) {
            SelectedItem selectedItem = (SelectedItem) iter.next();

            Role role = selectedItem.getRole();

            if (role == Role.ROW && !hasRow)
			{
                hasRow = true;
            }

            // if this isn't a hidden item then we have an item to be displayed
            // in the result set from a user perspective
            boolean isOutputResultItem = Role.isOutputResultRole(this,role);
            if(! atleastOneVisibleItem && isOutputResultItem)
			{
                atleastOneVisibleItem = true;
            }
            if(selectedItem.getItem().getUsage() == DataItemActionType.USAGE_CATEGORY) {
            	selectedCategoriesCount++;
            }
        }

		// check the use of starting levels
		iter = selectedItems.iterator();
		while (iter.hasNext())
		{
			SelectedItem selectedItem = (SelectedItem) iter.next();
			DataItem baseItem = selectedItem.getItem();
			ExpressionInterface expression = baseItem.getExpression();
			String startingLevelName = null;


			try
			{
				startingLevelName = baseItem.getStartingLevelName();
			}
			catch (MetadataException metadataException)
			{
				// An error reading the starting level gives a reason, but the loop keeps going.
				// startingLevelName stays null, so the hierarchy check below is skipped for that
				// item.
				Reason reason =
						      new Reason(this, 2, 227,
										 metadataException);
				reasons.add(reason);

			} // Catch

			if (startingLevelName != null && !(expression instanceof Hierarchy))
			{
				// a starting level is only valid on a hierarchy
				Reason reason =
						      new Reason(this, 2, 228,
										 "DataSelectionImplInvalidUseOfStartingLevel.txt", null);
				reasons.add(reason);

			}	// if (startingLevelName != null && !(expression instanceof Hierarchy))
		}	// while (iter.hasNext())

        // ROLAP here means a ROW item in a relational query, the same test used for fractions of
        // totals.
        boolean isRolap = hasRow && inputStructure.isRelational();

        // check technology-specific rules
        // make sure there is at least one resulting column
        if (atleastOneVisibleItem)
		{
			// relative time measures are checked for OLAP queries
			boolean isValid = true;
			if( inputStructure.isOLAP() ) {
				isValid = checkRelativeTimeMeasure();
			}

			if( ! isValid )
			{
				Reason reason = new Reason(this, 2, 203, "DataSelectionImplBadTimeMeasure.txt", null);
				reasons.add(reason);
			}

            // check relational table limitations:
            // more than 31 categories are invalid when totals are needed
            if (inputStructure.isRelational() && !hasRow)
			{

                boolean tooManyCats = false;
                // With 32 or more categories, a plain relational query is rejected only when
                // totals are needed, either column totals or totals required by fraction-of-total
                // items. For example, 40 categories with TOTAL_NONE and no such items stays valid.
                if (selectedCategoriesCount > 31)
				{
                	String totalType = getTotalType(Role.COLUMN);
                	// The totals type is compared with != as a reference, not with equals, so only
                	// the exact "TOTAL_NONE" instance counts as having no totals.
                	boolean hasTotals = totalType != null && totalType != "TOTAL_NONE";
                	if (hasTotals) {
                		tooManyCats = true;
                	} else {
                		// need to check totals associated with the fraction of totals
                		try {
                			List fotItems = new ArrayList();
                			fotItems = FractionOfTotalUtilImpl.getFractionOfTotalItems(this);
                			tooManyCats = fotItems != null && fotItems.size() > 0;
                		} catch (GenerationException ge) {
                			Logger.debug("Exception occurred when trying to get fraction of total items ", this, ge);
                		}

                	}
                }
                if (tooManyCats) {
                    Reason reason = new Reason(this, 2, 239,
                    							"DataSelectionImpl.RelationalTooManyCategories.txt", null);
                    reasons.add(reason);
                }
			}
            // if this is a ROLAP query with too many category items
            else if (isRolap)
			{
                // check limitation - down to 31
                if (selectedCategoriesCount > 31)
				{
                    Reason reason = new Reason(this, 2, 238,
                    							"DataSelectionImpl.RolapTooManyCategories.txt", null);
                    reasons.add(reason);
                }

				// now check each item for an OMR usage types that aren't
				// allowed in ROLAP queries
				iter = selectedItems.iterator();

				while (iter.hasNext())
				{
					SelectedItem selectedItem = (SelectedItem) iter.next();
					DataItem dataItem = selectedItem.getItem();
					Role role = selectedItem.getRole();

					// if this is a "result role"
					if( Role.isOutputResultRole(this,role) )
					{
						// ... does the item have a usage type that's not
						// supported for output result items in ROLAP?
						DataItemActionType usage = dataItem.getUsage();
						// Output items in ROLAP may only be aggregates or categories.
						boolean usageIsNotSupport = ! (usage.equals(DataItemActionType.USAGE_AGGREGATE)
													   || usage.equals(DataItemActionType.USAGE_CATEGORY) );
						if( usageIsNotSupport )
						{
							// add an error
							String msgKey="DataSelectionImpl.UsageType.NotSupportedInROLAP.fmt.txt";
							String itemText = dataItem.getLabel();
							String[] args = {itemText, usage.toString(), role+""};
							Reason reason= new Reason(dataItem, 2, 205, msgKey, args);

							reasons.add(reason);
						}
						else // usage is supported but we need to check other factors
						{
							// is the usage type aggregate?
							if( usage.equals(DataItemActionType.USAGE_AGGREGATE) )
							{
								// get the aggregation operation
								Function itemFunction = dataItem.getAggregationType();

								// An aggregate with no aggregation function is not checked for
								// distinct counting.
								if (itemFunction != null) {
									// get the id so we can do function/check identification
									// based on our own static final FunctionNameID object
									FunctionNameID itemFunctionID = itemFunction.getFunctionNameID();

									// if it's either COUNT_DISTINCT or NDISTINCT we'll need to add a reason
									// that count distinct is not allowed in ROLAP queries
									if (FunctionNameID.COUNT_DISTINCT.equals(itemFunctionID) || FunctionNameID.N_DISTINCT.equals(itemFunctionID)) {
										// add an error
										String msgKey="DataSelectionImpl.CountDistinct.NotSupportedInROLAP.fmt.txt";
										String itemText = dataItem.getLabel();
										String[] args = {itemText, usage.toString()};
										Reason reason= new Reason(dataItem, 2, 206, msgKey, args);
										reasons.add(reason);
									} // if (FunctionNameID.COUNT_DISTINCT.equals(itemFunctionID) || FunctionNameID.N_DISTINCT.equals(itemFunctionID)) {
								} // if (itemFunction != null) {
							} // if( usage.equals(DataItemActionType.USAGE_AGGREGATE) ) {
						} // if (usage is supported) else {...}
					} // if( Role.isOutputResultRole(this,role) ) {
				} // while (iter.hasNext())
            } // else if (isRolap) {
        }

		else
		{
			// there are no output result items
            Reason reason = new Reason(this, 2, 72,
            							"DataSelectionImplNoReturnedResultItem.txt", null);
            reasons.add(reason);
		}
	} // getReasonsResultItemsNotValid

    private void getReasonsBusinessModelObjectUsesNotValid(List reasons, List joinPath) {
        // Collect the possibly referenced business model objects
        List bmos = this.getAllEffectiveReferencedBusinessModelObjects();

		// Joins outside the effective join path are removed, so unusable joins that the query
		// never uses give no reasons. With a null path every join is kept.
		if(joinPath!=null)
		{
			// ignore joins that are not in the join path
			Iterator iterator = bmos.iterator();
			while (iterator.hasNext()) {
				Object object = iterator.next();
				if( object instanceof Join && !joinPath.contains(object) ) {
					iterator.remove();
				}
			}
		}

        // Turn them into reasons if they are not valid.
        Iterator it = bmos.iterator();
        while(it.hasNext()) {
            BusinessModelObject bmo = (BusinessModelObject) it.next();
            List thisObjectsReasons = bmo.getReasonsUnusable();

            // union returned list
            reasons.addAll(thisObjectsReasons);
        }

    } // getReasonsBusinessModelObjectUsesNotValid

    private void getReasonsResultIDsNotValid(List reasons) {

        Map resultItemMap = new HashMap();

        Iterator it = selectedItems.iterator();
        while (it.hasNext()) {

            SelectedItem selectedItem = (SelectedItem) it.next();
            DataItem resultItem = selectedItem.getItem();
            String resultSetID = resultItem.getResultSetID();
            // Null IDs are also tracked under a null key, so two items with no result set ID are
            // also counted as duplicates.
            String upperResultSetID = null; // result set IDs are compared case-insensitively
            if (resultSetID != null)
			{
                upperResultSetID = resultSetID.toUpperCase();
            }

            // if it's a dup
            DataItem di = (DataItem) resultItemMap.get(upperResultSetID);
            if (di != null) {

                Reason reason = null;
                // The same data item selected twice and two different items with the same ID get
                // different reasons. For example, "Sales" and "SALES" clash as duplicate IDs.
                if (di == resultItem) {

                    reason = new Reason(resultItem, 2, 24,
                    					"BusinessQueryImplSameDataItemMultiple.txt", null);
					reasons.add(reason);
                } else {

                    reason = new Reason(resultItem, 2, 23,
            						"BusinessQueryImplMultipleDataItemInQuery.txt", null);
					reasons.add(reason);
                }

            } else {
                resultItemMap.put(upperResultSetID, resultItem);
            }
        }
    } // getReasonsResultIDsNotValid


    private void getConstantOnlyReasons(List reasons, StructureOfData inputStructure) {

        boolean constantsOnly = false;

		// get the result items
		List effectResults = this.getEffectiveResultItems();

		// this "no data sources" restriction only
		// applies to relational queries
		if( inputStructure.isRelational() )
		{
			// A relational query whose result items are all constant expressions has no data
			// source to read from. An empty result list never gives this reason.
			constantsOnly = true;

			Iterator it = effectResults.iterator();
			while (it.hasNext() && constantsOnly) {

				DataItem resultItem = (DataItem)it.next();

				// if we find one that is not a constant expression then we know
				// it's a data item
				if (!(resultItem.getExpression() instanceof ConstantExpression)) {
					constantsOnly = false;
				}
			}
		}

		// if all observed items were constants, add a reason
		if (effectResults.size() > 0 && constantsOnly) {

			Reason reason = new Reason(this, 2, 26,
            					"DataSelectionImpl.NoDataSources.txt", null);
			reasons.add(reason);
		}

    } // getConstantOnlyReasons

    private List getJoinPathAddingReasons(List reasons, boolean addReasons) {

        List joinPath = null;

        try {
            joinPath = getEffectiveJoinPath();
            if(addReasons && joinPath == null) {
                Reason reason = new Reason(this, 2, 93,
                							"DataSelectionImplJoinPathInvalid.txt", null);
				reasons.add(reason);
            }

        } catch (UnsupportedOperationException usoe) {
            // Some selections do not support effective join paths. The path is then null and no
            // reason is added, so later join filtering is skipped.
            if(Logger.isDebugEnabled(this)) Logger.debug("UnsupportedOperationException is expected in some cases, do not worry.  Selection class= ",this,usoe);

        } catch (MetadataException me) {

            // Join path errors are reported only when the query was not constants-only. The
            // reasons carried by the exception are used if it has any, and otherwise one general
            // join path reason is added.
            if (addReasons) {

				List exceptionReasons = me.getReasons();
				if (exceptionReasons != null && exceptionReasons.size() > 0) {
					reasons.addAll(exceptionReasons);
				} else {
					Reason reason = new Reason(this, 2, 93, me);
					reasons.add(reason);
				}
			}
        }

        return joinPath;
    } // getJoinPathAddingReasons

    private void getReasonsBusinessQueryRankFilterNotValid(List reasons, StructureOfData inputStructure) {

        if(!inputStructure.isOLAP())
		{

            List steps = this.getSteps(Role.ROW);
            // getSteps is taken to return a list the caller may change. Row and column steps are
            // checked together because only the number of filters matters and not their axis.
            steps.addAll(this.getSteps(Role.COLUMN)); // adds are OK, order does NOT matter.
            boolean foundOneAlready = false;
            // Here ROLAP means any ROW result item, with no test that the query is relational
            // beyond the non-OLAP check above.
            boolean isROLAP = !this.getResultItems(Role.ROW).isEmpty();
            for (int i=0; i < steps.size(); i++) {
                StepInterface step = (StepInterface) steps.get(i);

                // only rank filters and data based filters are checked here
                if( !(step instanceof BusinessQueryRankFilter)  && !(step instanceof BusinessQueryDataBasedFilter)) {
                    continue;
                }

                // describe the filter in the messages
                BaseFilter baseFilter = (BaseFilter)step;
                String filterText = baseFilter.getIdentityString();
                String filterExpressionText = baseFilter.toString();

                // these filters need a ROLAP query
                if(!isROLAP) {
                    String msgKey="DataSelectionImpl.RankFilter.NonROLAPQuery.fmt.txt";
                    String[] args = {filterText, filterExpressionText};
                    Reason reason = new Reason(step, 4, 0, msgKey, args);
                    reasons.add(reason);

                }

                else {

                    // Only one rank or data-based filter is allowed. Each filter after the first
                    // gets a reason, and the first one does not.
                    if(foundOneAlready) {

                        String msgKey="DataSelectionImpl.RankFilter.MultipleRankFilters.fmt.txt";
                        String[] args = {filterText, filterExpressionText};
                        Reason reason = new Reason(step, 4, 0, msgKey, args);
                        reasons.add(reason);
                    }
                    foundOneAlready = true;

                    // Check for FractionOfTotal measures used by the Rank Filter
                    List fotExprs = baseFilter.getResources(FractionOfTotalExpression.class,
							 65535);
                    if (fotExprs != null && !fotExprs.isEmpty()) {
                    	Iterator iter = fotExprs.iterator();
                    	while (iter.hasNext()) {

                    		FractionOfTotalExpression fote = (FractionOfTotalExpression)iter.next();
                    		// Falls back to the expression's string form when readable text cannot
                    		// be built, so a reason is always added for each fraction of total.
                    		String offendingFoTText = ""+fote;

                    		try
							{
                    			offendingFoTText = StringExpressionUtil.getInstance()
														.getReadableText(fote);
                    		} // try
                    		catch (MetadataException me)
							{
                    			Logger.warn("MetadataException encountered getting StringExpression for FOT.",this);
                    		} // catch

                    		String msgKey="DataSelectionImpl.RankFilter.FractionOfTotal.fmt.txt";
                    		String[] args ={filterText,filterExpressionText,offendingFoTText};

                    		Reason reason=new Reason(step,4,112,msgKey,args);
                    		reasons.add(reason);
                    	} // (while)
                    } // if (fotExprs != null && !fotExprs.isEmpty()) {
                } // else {...
            } // for (int i=0; i < steps.size(); i++) {
        } // if(!inputStructure.isOLAP()) {
    } // getReasonsBusinessQueryRankFilterNotValid

} // DataSelectionImpl

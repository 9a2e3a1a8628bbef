package com.ralnoro.iquery.util.impl;

import com.ralnoro.iquery.dataservices.DataServicesException;
import com.ralnoro.iquery.dataservices.IQDataServices;
import com.ralnoro.iquery.dataservices.IQDataServicesFactory;
import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.intelligentquery.BusinessQueryProviderInterface;
import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.StructureOfDataItem;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.FractionOfTotalExpression;
import com.ralnoro.iquery.metadata.expr.OLAPResourceAwareStringExpression;
import com.ralnoro.iquery.metadata.expr.ResourceAwareStringExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeExpressionMeasure;
import com.ralnoro.iquery.metadata.physical.Dimension;
import com.ralnoro.iquery.metadata.physical.Hierarchy;
import com.ralnoro.iquery.metadata.physical.Level;
import com.ralnoro.iquery.metadata.physical.Measure;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.MDXGenerationUtil;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.OLAPConnectionInfoUtil;
import com.ralnoro.iquery.util.BusinessQueryOLAPUtil;
import com.ralnoro.iquery.util.Logger;
import com.ralnoro.storage.olap.AxisInterface;
import com.ralnoro.storage.olap.DimensionInterface;
import com.ralnoro.storage.olap.Filter;
import com.ralnoro.storage.olap.MemberInterface;
import com.ralnoro.storage.olap.MetadataInterface;
import com.ralnoro.storage.olap.OLAPDataSetInterface;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.OLAPUtil;
import com.ralnoro.storage.olap.ResultSetMetadataInterface;
import com.ralnoro.storage.olap.TupleElementInterface;
import com.ralnoro.storage.olap.TupleElementType;
import com.ralnoro.storage.olap.TupleInterface;
import com.ralnoro.storage.olap.sasmdx.Metadata;
import com.ralnoro.storage.olap.sasmdx.OLAPDataSet;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.WeakHashMap;

/**
 * Utilities that are useful in Model before OLAP data is retrieved.
 *
 */
public class OLAPUtilities {


	/**
	 * 
	 * Gets the axes definitions
	 * 
	 * @param model assumed to be an OLADataSetInterface need to dependency.
	 */
	public static AxisInterface[] getAxisDefinition(OLAPDataSetInterface model) {
		
		AxisInterface[] axes = null;
		
		try {
			ResultSetMetadataInterface rsm = model.getResultSetMetadata();
			// result axes + query axes, measure + levels  
			axes = rsm.getAxes(0, -1);
		} catch (OLAPException e) {
			Logger.error(e.getLocalizedMessage(), OLAPUtilities.class);
		} 
			
		return axes;
	}
	

	/**
	 * Based on axes and tuple elements, get tuple elements.
	 * 
	 * @param axes
	 * @param tupleElements
	 * @param cubeName
	 * @param olapMeta
	 * @param businessQuery
	 *  
	 * @return the collected tuple elements, or null on error
	 */
	public static TupleElementInterface[] getTupleElements(AxisInterface[] axes, TupleElementInterface[] tupleElements, 
			String cubeName, MetadataInterface olapMeta, BusinessQuery businessQuery) {
		
		List tupleElementMembers = new ArrayList(10);
		TupleElementInterface[] tupleElems = null;
		Filter filter = new Filter(); // reusing this object
		filter.setCubeName(cubeName);
		
		try {
		
			/* res[0] is COLUMNS, and rows and cols in res[1] and res[2] 
			 * notice that axes[n].getUniqueLevelNames() returns only the levels for
			 * those dimensions that have items in the business query.
			 */
			for (int axisIndex = 0; axisIndex < axes.length; axisIndex++) {
				
				int axisNum = axes[axisIndex].getAxisNumber();
				String dimNames[] = axes[axisIndex].getDimensionNames();
				
				// -1 is the slicer axis
				if (axisNum != -1) {
					
					int counter = 0;
					// Counts every element on this axis, including contextual and measure ones, so
					// a measure-only axis still takes the else branch below rather than the level
					// walk.
					for (int i = 0; i < tupleElements.length; i++) {
						if (tupleElements[i].getTuple().getAxis().getAxisNumber() == axisNum) {
					  		if (!tupleElements[i].isContextual() && tupleElements[i].getType() != TupleElementType.MEASURE) {
					  			tupleElementMembers.add(tupleElements[i]);
					  		}
					  		counter++;
					  	}
					}
					
					//though query axes rows, has no result elements
					if ( counter == 0) {
						String[] uniqueLevelNames = axes[axisIndex].getUniqueLevelNames();
						
						for (int i = 0; i < uniqueLevelNames.length; i++) {
							// The tuples are fetched again on each pass over the levels; only the
							// level index i changes.
							TupleInterface[] tuples = axes[axisIndex].getTuples(-12, -18);
							TupleElementInterface[] elements = OLAPUtil.getTupleElementsForLevel(i, tuples, false, -1);
															
							for (int j = 0; j < elements.length; j++) {              					
								if (!elements[j].isContextual() && elements[j].getType() != TupleElementType.MEASURE) {
							  		tupleElementMembers.add(elements[j]);
							  	}
							}
						}
					} else {
						           					
						//then this is for dimension that has a measure!
						// deal with last tuple element
						int lastElementIndex = tupleElements.length - 1;
						// This line indexes tupleElements.length - 1, so it relies on counter
						// being non-zero, which proves the array is not empty.
						Logger.debug("Last element " +  tupleElements[lastElementIndex], OLAPUtilities.class);
						
						if ( tupleElements[lastElementIndex].getTuple().getAxis().getAxisNumber() == axisNum) {
							
							int minCoord = tupleElements[lastElementIndex].getMinimumCoordinate();
							int maxCoord = tupleElements[lastElementIndex].getMaximumCoordinate();
							
							// Covers the coordinates from minCoord to maxCoord inclusive; for
							// example, 3 to 5 asks for 5 - 3 + 1 = 3 tuples.
							TupleInterface[] tuplesA = axes[axisIndex].getTuples(minCoord, maxCoord - minCoord + 1);
							for (int i = 0; i < tuplesA.length; i++) {
								
								// Takes only the elements after the last passed element's index in
								// each tuple, so members already added for that element are not
								// added twice.
								TupleElementInterface[] elements = tuplesA[i].getElements(tupleElements[lastElementIndex].getTupleElementIndex() + 1, -1);
								for (int j = 0; j < elements.length; j++) {              					
									if (!elements[j].isContextual() && elements[j].getType() != TupleElementType.MEASURE) {
										tupleElementMembers.add(elements[j]);
										Logger.debug("Adding " + elements[j], OLAPUtilities.class);
									}
								}
							}   		
						}
					}
				}
				else {
					//the tuples here are combination of all items specified for the axis Slicers 
					TupleInterface[] tuples = axes[axisIndex].getTuples(-12, -18);
					// only the first tuple of the slicer is used
					if (tuples.length > 0) {
						TupleElementInterface te[]  = tuples[0].getElements(0,-1);
						for (int m = 0; m < te.length; m++) {
							// The shared filter is reset for each element, and the cached metadata
							// is cleared, so the member lookup does not reuse the previous
							// element's member or dimension settings.
							filter.reset();
	  						Metadata.clearCache(olapMeta.getConnection(), 0);
							// reset() clears the cube name as well, so it has to be set again
							// here.
							filter.setCubeName(cubeName);
							filter.setUniqueMemberName(te[m].getName());
							MemberInterface[] members = null;
							
							try {
	  							// Asks for at most one member; the result only decides whether the
	  							// name is a real member.
	  							members = olapMeta.getMembers(filter, 0, 1);
	  						} catch (OLAPException oe) { 
	  							
	  							Object[] msgArgs = null;
	  							msgArgs = new Object[] {
	  								IQDataServicesResourceBundle.getStringResource("OLAPUtilitiesOLAPExceptionGetMember.txt"),
	  								oe.getLocalizedMessage()
	  							};
	  							
	  	                       // A failed lookup is logged and treated as no member, so the loop
	  	                       // goes on to the dimension check instead of giving up.
	  	                       ArrayMessageFormatter msF = new ArrayMessageFormatter(2, msgArgs);
	  	                       members = null;
	  	                       // log the filter that failed
	  	                       MDXGenerationUtil.applyDebugStatement(filter.toString(), OLAPUtilities.class);
	  	                       Logger.error(msF.getMessage(businessQuery.getBusinessModel().getDataLocale()), OLAPUtilities.class, oe);
	  						}
							
							if (members != null && members.length > 0) {
								tupleElementMembers.add(te[m]);
							} else {
								
								// If this member does not represent a member on the dimension axis
								// then it represents a member on a measure.  If it is a measure
								// then it does not need to be on the By List.	
								
								// Get the dimension for this tuple element and see if it is a measure
								
								filter.setDimensionName(dimNames[m]);
								DimensionInterface[] dimensions = olapMeta.getDimensions(filter);
								
								// dimension type 2 is the measure dimension
								if (dimensions.length > 0 && dimensions[0].getType() == 2) {
	                  				// This skips only the current element, so any later slicer
	                  				// elements are still processed.
	                  				continue;
	                  			}
	
								// get the result in Background list and hidden list as they are not part of result set
								List resultItemsInBusinessQuery = new ArrayList();
								resultItemsInBusinessQuery.addAll(businessQuery.getResultItems(Role.BACKGROUND));
								resultItemsInBusinessQuery.addAll(businessQuery.getResultItems(Role.HIDDEN));
								
								// From all the data items in iQuery specification, which have the dimension expected.
								Iterator iterItems = resultItemsInBusinessQuery.iterator();
								String dimNameString = dimNames[m];
								DataItem dataItem = null;
								boolean matched = false;
								// After this loop, dataItem is the first match, or null when
								// nothing matches.
								while (iterItems.hasNext())
								{
								    dataItem = (DataItem)iterItems.next();
								    ExpressionInterface expressionOfDataItem = dataItem.getExpression();
								    String memberLabel = null;
								    // Now check for hierarchy.
								    if (expressionOfDataItem instanceof Hierarchy)
								    {
								        Hierarchy hierarchyOfDataItem = (Hierarchy)expressionOfDataItem;
								        memberLabel = hierarchyOfDataItem.getDimensionName();
								    }
								    else if (expressionOfDataItem instanceof OLAPResourceAwareStringExpression)
								    {
								        OLAPResourceAwareStringExpression olapRase = (OLAPResourceAwareStringExpression)expressionOfDataItem;
								        memberLabel = olapRase.getDimName();
								    }
								    else if ( expressionOfDataItem instanceof ResourceAwareStringExpression)
									{
										ResourceAwareStringExpression resourceExp = (ResourceAwareStringExpression)expressionOfDataItem;
										
										// The same resource depth is used in getExpressionName.
										List resources = resourceExp.getResources(BusinessModelResource.class, 65535);
										for (int i = 0; i < resources.size(); i++) {
											BusinessModelResource bmaResource = (BusinessModelResource)resources.get(i);
											if (bmaResource instanceof Dimension)
											{
												Dimension physDimension = (Dimension)bmaResource;
												memberLabel = BusinessQueryOLAPUtil.getPhysDimensionName(physDimension);
											}
											else if (bmaResource instanceof Hierarchy)
											{
												Hierarchy physHierarchy = (Hierarchy)bmaResource;
												memberLabel = BusinessQueryOLAPUtil.getPhysHierarchyName(physHierarchy);
											}
											else if (bmaResource instanceof Level)
											{
												Level physLevel = (Level)bmaResource;
												memberLabel = BusinessQueryOLAPUtil.getPhysLevelName(physLevel);
											}
											else
											{
												memberLabel = BusinessQueryOLAPUtil.getDimensionName(dataItem.getBusinessModel(),dataItem);

											}
											// This break only leaves the resource loop; the check
											// below ends the item search.
											if (memberLabel != null && memberLabel.equalsIgnoreCase(dimNameString))
												break;
										}
									}
								    if (memberLabel != null && memberLabel.equalsIgnoreCase(dimNameString)) {
								    	matched = true;
								    	break;
								    }
								}
								if (!matched)
									dataItem = null;
								// Skip data items that are measures
								if (dataItem != null && !dataItem.getStructure().equals(StructureOfDataItem.STRUCTURE_MEASURE)) {
								
									// Add all members of the matching data item
									IQDataServices iqDataServices = IQDataServicesFactory.newService();
								  	// Every member returned for the matching data item is cast to
								  	// TupleElementInterface and added.
								  	List membersOfDataItem = iqDataServices.getMembers(dataItem, -999);
								  	int len = membersOfDataItem.size();
								  	for (int j=0;j<len;j++) {
								  		tupleElementMembers.add((TupleElementInterface)membersOfDataItem.get(j));
								  	}
								}
							}
							
						}
					}
				}
			}
			
			// The elements are kept in the order they were found, and duplicates are not removed.
			tupleElems = (TupleElementInterface[]) 
			  tupleElementMembers.toArray(new TupleElementInterface[tupleElementMembers.size()]);
			  
			for (int index = 0; index < tupleElems.length; index++) {
				Logger.debug("  before Adding to dimlist: " + tupleElems[index], OLAPUtilities.class);
			}
			
		} catch (OLAPException e) {
			Logger.error(e.getLocalizedMessage() + " " +cubeName, OLAPUtilities.class);
		} catch (DataServicesException ee) {
			Logger.error(ee.getLocalizedMessage() + " " +cubeName, OLAPUtilities.class);
		} catch (MetadataException eee) {
			Logger.error(eee.getLocalizedMessage() + " " +cubeName, OLAPUtilities.class);
		}
			
		return tupleElems;
	}
	
	/** 
	 * 
	 * Gets the cube name from a BusinessQuery
	 * 
	 * @param model as an instance of BusinessQueryProviderInterface or OLAPDataSet
	 * 
	 * @return cube name
	 * 
	 * @throws OLAPException
	 * @throws MetadataException
	 */
	public static String getCubeNameFromOLAPModel(Object model) 
		throws MetadataException, OLAPException {
			
			String cubeName = null;
			if (model instanceof BusinessQueryProviderInterface){
				BusinessQuery bq = ((BusinessQueryProviderInterface)model).getBusinessQuery();
				// A query with no result items has no cube to resolve, so this is reported as an
				// illegal state instead of returning null.
				if (bq.getResultItems().size() == 0) {
					
					Logger.error(bq.getID(), OLAPUtilities.class);
					IllegalStateException ise = new IllegalStateException(IQDataServicesResourceBundle.getStringResource("ShowDetail.ShowDetailNullException.Message.txt"));
					throw ise;
					
				}
				
				// A GenerationException is rethrown as an unchecked IllegalStateException that
				// keeps only the localized message.
				try{
					cubeName = OLAPConnectionInfoUtil.getCubeName(bq.getBusinessModel());
				} catch (GenerationException ge) {
					
					Logger.error(model.toString() + ge.getLocalizedMessage(), OLAPUtilities.class);
					IllegalStateException ise = new IllegalStateException(ge.getLocalizedMessage());
					throw ise;
					
				}
			}else if (model instanceof OLAPDataSet){
				// hard-coded dependency on the sasmdx OLAPDataSet
				cubeName = ((OLAPDataSet)model).getCubeName();
			}
			else
			{
				// Any other model type, including one that is neither a query provider nor a
				// sasmdx OLAPDataSet, is rejected. A null model throws a NullPointerException here
				// instead.
				Logger.error(model.toString(), OLAPUtilities.class);
				IllegalStateException ise = new IllegalStateException(IQDataServicesResourceBundle.getStringResource("ShowDetail.ShowDetailBadModelException.Message.txt"));
				throw ise;
			}
			return cubeName;
		}
	
	private static MessageFormatter getMessageFormatter(String key,
			Object[] args) 
    {
        return IQMetadataResourceBundle.getMessageFormatter(key, args);
    }
	
	/* 
	 * Get the expression name of a data item
	 * 	 
	 * @return the expression name of dataitem
	 *  
	 */
	private static String getExpressionName(DataItem dataItem) throws GenerationException, MetadataException {
		ExpressionInterface expression = dataItem.getExpression();
	    	
		if (expression instanceof Dimension)
		{
			return BusinessQueryOLAPUtil.getDimensionName(dataItem.getBusinessModel(), dataItem);
		}
		else if (expression instanceof FractionOfTotalExpression) {
			FractionOfTotalExpression tm = (FractionOfTotalExpression)expression;
			// Fraction-of-total expressions are named by their toString() text.
			return tm.toString();
		} 
		else if (expression instanceof TimeExpressionMeasure) {
			TimeExpressionMeasure tm = (TimeExpressionMeasure)expression;
			return tm.getFunction();
		} 
		else if (expression instanceof Hierarchy)
		{
			String hierarchy = 
				BusinessQueryOLAPUtil.getHierarchyName(dataItem.getBusinessModel(),dataItem);
			return hierarchy;

		}
		else if (expression instanceof Level)
		{
			return MDXGenerationUtil.getLevelExpression((Level)expression);
		}
		else if (expression instanceof Measure)
		{
			return MDXGenerationUtil.getMeasureExpression((Measure)expression);
		}
		else if (expression instanceof ResourceAwareStringExpression)
		{
			ResourceAwareStringExpression resourceExp = (ResourceAwareStringExpression)expression;
			
			
			// Maps each referenced resource to its MDX text so that getText can substitute the
			// text into the expression.
			WeakHashMap resourceToMDXMap = new WeakHashMap();

			Iterator i = resourceExp.getResources(BusinessModelResource.class, 
					65535).iterator();
			
			while (i.hasNext()) {
				BusinessModelResource bmaResource = (BusinessModelResource)i.next();
				if (bmaResource instanceof DataItem)
				{
					DataItem di = (DataItem)bmaResource;
					// A nested data item is resolved recursively, so a data item that refers back
					// to itself would recurse without end.
					resourceToMDXMap.put(di, getExpressionName(di));
				} 
				else if (bmaResource instanceof Dimension)
				{
					Dimension physDimension = (Dimension)bmaResource;
					String dimName = BusinessQueryOLAPUtil.getPhysDimensionName(physDimension);
					resourceToMDXMap.put(physDimension,dimName);
				}
				else if (bmaResource instanceof Hierarchy)
				{
					Hierarchy physHierarchy = (Hierarchy)bmaResource;
					String hierName = BusinessQueryOLAPUtil.getPhysHierarchyName(physHierarchy);
					resourceToMDXMap.put(physHierarchy,hierName);
				}
				else if (bmaResource instanceof Level)
				{
					Level physLevel = (Level)bmaResource;
					String levelName = BusinessQueryOLAPUtil.getPhysLevelName(physLevel);
					resourceToMDXMap.put(physLevel,levelName);
				}

				else if (bmaResource instanceof Measure)
				{
					Measure physMeasure = (Measure)bmaResource;
					String measureName = BusinessQueryOLAPUtil.getPhysMeasureName(  physMeasure );

					resourceToMDXMap.put(physMeasure,measureName);
				}
			}
			
			String resourceMDX = resourceExp.getText(resourceToMDXMap);

			// The text is wrapped in parentheses so the expression stays grouped when it is placed
			// inside larger MDX. For example, "a + b" becomes "( a + b )".
			return "( " + resourceMDX + " )";
			
		} 
		
		return "";
		
	}	
	
}

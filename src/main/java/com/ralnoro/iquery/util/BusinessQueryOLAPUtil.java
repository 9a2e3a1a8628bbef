package com.ralnoro.iquery.util;

import com.ralnoro.entities.EntityInterface;
import com.ralnoro.iquery.IQueryServicesException;
import com.ralnoro.iquery.dataretrieval.RetrievalPolicy;
import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution.OLAPConnectionResource;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.DataSelectionFactory;
import com.ralnoro.iquery.metadata.business.DataSourceCube;
import com.ralnoro.iquery.metadata.business.LookThroughDataSelection;
import com.ralnoro.iquery.metadata.business.QualifiedLevel;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.StructureOfDataItem;
import com.ralnoro.iquery.metadata.business.impl.AbstractModel;
import com.ralnoro.iquery.metadata.business.impl.AbstractModelItem;
import com.ralnoro.iquery.metadata.expr.ConstantExpression;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.FractionOfTotalExpression;
import com.ralnoro.iquery.metadata.expr.OLAPResourceAwareStringExpression;
import com.ralnoro.iquery.metadata.expr.ResourceAwareStringExpression;
import com.ralnoro.iquery.metadata.expr.ResourceScope;
import com.ralnoro.iquery.metadata.expr.StringExpression;
import com.ralnoro.iquery.metadata.expr.StringExpressionUtil;
import com.ralnoro.iquery.metadata.expr.olap.TimeExpressionMeasure;
import com.ralnoro.iquery.metadata.impl.AbstractExpression;
import com.ralnoro.iquery.metadata.physical.Dimension;
import com.ralnoro.iquery.metadata.physical.Hierarchy;
import com.ralnoro.iquery.metadata.physical.Level;
import com.ralnoro.iquery.metadata.physical.Measure;
import com.ralnoro.iquery.metadata.physical.OlapItem;
import com.ralnoro.iquery.metadata.physical.olap.AllLevel;
import com.ralnoro.iquery.metadata.physical.oma.OMADimension;
import com.ralnoro.iquery.metadata.physical.oma.OMAHierarchy;
import com.ralnoro.iquery.metadata.serverprop.ServerProperties;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.IQMetadataInterface;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.IQOLAPDataSetInterface;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.MDXGenerationUtil;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.OLAPConnectionInfoUtil;
import com.ralnoro.iquery.util.impl.ArrayMessageFormatter;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.iquery.util.impl.OLAPServerUtilities;
import com.ralnoro.services.connection.ConnectionInterface;
import com.ralnoro.services.information.metadata.LogicalServerInterface;
import com.ralnoro.storage.olap.Filter;
import com.ralnoro.storage.olap.HierarchyInterface;
import com.ralnoro.storage.olap.MetadataInterface;
import com.ralnoro.storage.olap.OLAPDataSetInterface;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.sasmdx.OLAPDataSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.WeakHashMap;

/**
* This is a OLAP specific class that should only become necessary for OLAP specific use cases.
*/
public class BusinessQueryOLAPUtil {//Do not modify these values.  They are used to retrieve DataItem Extended Attribute information.
   /**
    * Keys read from a data item's extended attributes. IS_MEASURE is parsed with Boolean.valueOf
    * and DIMENSION_TYPE with Integer.parseInt, so stored values must keep those forms.
    */
   protected static final String EXTENDED_ATTRIBUTE_IS_MEASURE = "SAS.IQ.IS_MEASURE";
   protected static final String EXTENDED_ATTRIBUTE_DIMENSION_NAME = "SAS.IQ.DIMENSION_NAME";
   protected static final String EXTENDED_ATTRIBUTE_DIMENSION_TYPE = "SAS.IQ.DIMENSION_TYPE";
   protected static final String EXTENDED_ATTRIBUTE_HIERARCHY_NAME = "SAS.IQ.HIERARCHY_NAME";
   
   /** Marker text for resources of a string expression that could not be resolved. */
   public static final String ISRESOLVED = "[UNRESOLVED]";

   /*
   * Creates a cube expression for an OLAP data cube.
   * @param dataItem The businessModel element to be converted to a MDX string
   * @param metaI The metadata interface used to build hierarchy expressions
   * @return A MDX expression for the DataItem passed in
   */
   public static String buildOLAPExpression(DataItem dataItem, MetadataInterface metaI) throws GenerationException{
      String returnValue = "";
   	try {
         
         Object obj = dataItem.getExpression();

   	if (obj instanceof Dimension) {
   	    returnValue = getDimensionExpression((Dimension)obj);

   	}
   	else if (obj instanceof Hierarchy) {
   	    String startingLevelName = getStartingLevel(dataItem);
   	    returnValue=getHierarchyExpression((Hierarchy)obj, startingLevelName, metaI);
   	}
   	else if (obj instanceof Level) {
   	    returnValue = getLevelExpression((Level)obj);
   	}
   	else if (obj instanceof Measure) {
   	    returnValue = getMeasureExpression((Measure)obj);
   	}
   	else if (obj instanceof FractionOfTotalExpression) {
   	      String message = IQDataServicesResourceBundle.getStringResource("MDXGenerationFractionOfTotalExpression.txt");
   	      Logger.error(message, com.ralnoro.iquery.strategies.sas.oma.olap.MDXGeneration.class);
            //this expression cannot be converted to an MDX expression
   	}
   	else if (obj instanceof ResourceAwareStringExpression) {
		    	ResourceAwareStringExpression resourceExp = (ResourceAwareStringExpression) obj;
   	    // Keyed by resource object identity for this single getText call. Resources of other types
   	    // get no entry.
   	    WeakHashMap resourceToMDXMap = new WeakHashMap();
   	    
   	    List resources = resourceExp.getResources(BusinessModelResource.class, 65535);
   	    for (int i=0; i<resources.size(); i++) {
   	       BusinessModelResource bmaResource = (BusinessModelResource)resources.get(i);
   	       if (bmaResource instanceof DataItem) {
   	          DataItem di = (DataItem)bmaResource;
   	          resourceToMDXMap.put(di, buildOLAPExpression(di, metaI));
   	       }
   	       else if (bmaResource instanceof Dimension) {
   	          Dimension physDimension = (Dimension)bmaResource;
   	          String dimName = getPhysDimensionName(physDimension);
   	          resourceToMDXMap.put(physDimension, dimName);
   	       }
   	       else if (bmaResource instanceof Hierarchy) {
   	          Hierarchy physHierarchy = (Hierarchy)bmaResource;
   	          String hierName = getPhysHierarchyName(physHierarchy);
   	          resourceToMDXMap.put(physHierarchy, hierName);
   	       }
   	       else if (bmaResource instanceof Level) {
   	          Level physLevel = (Level)bmaResource;
   	          String levelName = getPhysLevelName(physLevel);
   	          resourceToMDXMap.put(physLevel, levelName);
   	       }
   	       else if (bmaResource instanceof Measure) {
   	          Measure physMeasure = (Measure)bmaResource;
   	          String measureName = getPhysMeasureName(physMeasure);
   	          resourceToMDXMap.put(physMeasure, measureName);
   	       }
   	    }
   	    returnValue = resourceExp.getText(resourceToMDXMap);
   	}
         
      }
       catch (MetadataException e) {
          // The label and the cause's message are passed to the formatter together with the
          // message template.
          Object[] msgArgs = {dataItem.getLabel(), e.getLocalizedMessage(), getMessageFormatter("BusinessqueryMetaExcepExpress.txt")};
          ArrayMessageFormatter msF = new ArrayMessageFormatter(2,
    	                                                                  msgArgs);
          GenerationException ee = new GenerationException(e, msF.toString());
          throw ee;
       }
      
      return returnValue;
    }
    
  /**
   * Assigns a role to every result item of the query that has none, placing the items
   * on columns, rows, pages or background in the manner of a 2 dimensional table.
   * @param model the query whose result items are checked
   * @throws com.ralnoro.iquery.metadata.MetadataException
   */
   public static void cleanUpNullRolesInQuery(BusinessQuery model) throws MetadataException{
      List resultItems = model.getResultItems();
   	Iterator iterator = resultItems.iterator();
   	List unassigned = new ArrayList();
   	List columns = new ArrayList();
   	List rows = new ArrayList();
   	List pages = new ArrayList();
   	List backgrounds = new ArrayList();
   	
   	//This hashMap holds how many items are associated to a given hierarchy. 
   	Map dimensionCount = new HashMap();
   	//This hashMap holds what ROLE is associated to a given hierarchy. 
   	Map dimensionLocation = new HashMap();

   	//Count the items per hierarchy and collect the items without a role. 
      while (iterator.hasNext()) {
         // getHierarchyName may return null. HashMap accepts a null key, so such items share one
         // group.
         DataItem resultItem = (DataItem)iterator.next();
         String dimensionName = getHierarchyName(model.getBusinessModel(), resultItem);
         Integer count = (Integer)dimensionCount.get(dimensionName);
         if(count==null){
            dimensionCount.put(dimensionName, new Integer(1));
         }else{
            int increment = count.intValue()+1;
            dimensionCount.put(dimensionName, new Integer(increment));
         }
         Role resultRole = model.getResultItemRole(resultItem);
         if(resultRole==null){
         unassigned.add(resultItem);
         }
      }
      
      if(unassigned.size()==0){
         //There are no items with unassigned roles
         MDXGenerationUtil.applyDebugStatement("All dataItems contain a valid role...  no action taken", BusinessQueryOLAPUtil.class);
         return;
      }
      
      iterator = unassigned.iterator();
      while (iterator.hasNext()) {
         DataItem resultItem = (DataItem)iterator.next();
         // The second loop must derive the name the same way as the first loop. The unboxing below
         // relies on every unassigned item having a count.
         String dimensionName = getHierarchyName(model.getBusinessModel(), resultItem);
         StructureOfDataItem structure = resultItem.getStructure();
         
         int dimensionItemCount = ((Integer)dimensionCount.get(dimensionName)).intValue();
         
         //check if the resultItem is a measure and treat accordingly by placing it as a background item after the respective dimension items. 
         if (structure == StructureOfDataItem.STRUCTURE_MEASURE) {
            if(dimensionItemCount>1){
               Role role = (Role)dimensionLocation.get(dimensionName);
               if(role==null||role==Role.COLUMN){
                  columns.add(resultItem);
                  dimensionLocation.put(dimensionName, Role.COLUMN);
                  model.setResultItemRole(resultItem, Role.COLUMN);
               }else if(role == Role.ROW){
                  rows.add(resultItem);
                  dimensionLocation.put(dimensionName, Role.ROW);
                  model.setResultItemRole(resultItem, Role.ROW);
               }else if(role == Role.PAGE){
                  pages.add(resultItem);
                  dimensionLocation.put(dimensionName, Role.PAGE);
                  model.setResultItemRole(resultItem, Role.PAGE);
               }
               
            }else{
               dimensionLocation.put(dimensionName, Role.BACKGROUND);
               backgrounds.add(resultItem);
               model.setResultItemRole(resultItem, Role.BACKGROUND);              
            }
         }else{
            Role role = (Role)dimensionLocation.get(dimensionName);
            if(role==Role.COLUMN || (role!=Role.ROW && columns.size()<=rows.size())){
               columns.add(resultItem);
               dimensionLocation.put(dimensionName, Role.COLUMN);
               model.setResultItemRole(resultItem, Role.COLUMN);
            }else{
               rows.add(resultItem);
               dimensionLocation.put(dimensionName, Role.ROW);
               model.setResultItemRole(resultItem, Role.ROW);
            }
         }
         
      }
   
   }

   
   /**
    * Does not throw. It returns the formatter so that the caller can wrap it in its own exception.
    */
   private static MessageFormatter detectROLAPUsageProblem(Object obj){
      // Logs the unexpected non-OLAP usage and returns the message for the caller to throw with
      Object[] msgArgs = {obj.toString(), "This is an unusual use of BusinessQueryOLAPUtil."};
      ArrayMessageFormatter msF = new ArrayMessageFormatter(2,
                                                                  msgArgs);
      
      Logger.error(msF.toString(),  BusinessQueryOLAPUtil.class);
      return msF;
   }
   

  /**
   * This is typically used to weed out dataItems that are not on the proper level of the expected result level and can cause exceptions if the query was to be executed.
   * @param List of DataItems
   * @return List stripped of any ragged DataItems if a non-multi dimensional hierarchy is found
   */
   public static List filterOutRaggedDataItems(List dataItems) throws MetadataException {
   	List returnList = new ArrayList();
   	BusinessModel businessModel = null;
   	DataSourceCube dsCube = null;
   	MetadataInterface olapMeta = null;
   	String cubeName = null;
   
   	// An empty list is rejected, not returned as empty.
   	if(dataItems.size()==0){
   		throw new MetadataException(getMessageFormatter("BusinessQueryOLAPNoConnection.txt"));
   	}
   	DataItem di = (DataItem)dataItems.get(0);
   	try{
   		try{
   			if(di==null){
   				throw new MetadataException(getMessageFormatter("BusinessQueryOLAPNoConnection.txt"));
   			}
   			businessModel = di.getBusinessModel();
   			dsCube = OLAPConnectionInfoUtil.getCube(businessModel);
   			cubeName = dsCube.getCubeName();
   			olapMeta = getMetadataInterface(businessModel);
   		}
   		catch(GenerationException ge){
   			Logger.error(di.toString(), BusinessQueryOLAPUtil.class);
   			// rethrowAsMetadataException always throws, so execution never continues past it.
   			rethrowAsMetadataException(ge, getMessageFormatter("BusinessQueryOLAPNoConnection.txt"));
   		}
   		catch(IQueryServicesException e){
   			Logger.error(di.toString(), BusinessQueryOLAPUtil.class);
   			MetadataException ee = new MetadataException(e, IQDataServicesResourceBundle.getStringResource("OLAPStrategyNoMetadataI.txt"));
   			throw ee;
   		}
   
   		String cubeType = dsCube.getCubeType();
   		//We only get here if we successfully created a metadataInterface.
   		Iterator it = dataItems.iterator();
   
   		while(it.hasNext()){
   
   			di = (DataItem)it.next();
   			if(di.isCalculatedItem()){
   				//calculatedItems are never excluded
   				returnList.add(di);
   			}
   			else{
   				Object obj = di.getExpression();
   				if(obj instanceof Hierarchy){
   					Hierarchy hierarchyObj = (Hierarchy)obj;
   					String hierName = BusinessQueryOLAPUtil.getPhysHierarchyName(hierarchyObj);
   					try{
   						Filter filter = new Filter();
   						filter.setCubeName(cubeName);
   						filter.setUniqueHierarchyName(hierName);
   						// Only the first match is used, so an empty result throws
   						// ArrayIndexOutOfBoundsException.
   						HierarchyInterface[] hierarchies = olapMeta.getHierarchies(filter); //We expect only one of these to exist
   						HierarchyInterface hierarchy = hierarchies[0];
   						int hierStruct = hierarchy.getStructure();
   						if(hierStruct==2){
   							//Throw the item away
   						}
   						else if((hierStruct==3)){
                     //this structure is only accepted for ODCS cubes
   							boolean acceptableStructure = cubeType.equalsIgnoreCase("ODCS");
   							if(acceptableStructure){
                        returnList.add(di);
   							}
   						}
   						else{
   							returnList.add(di);
   						}
   
   					}
   					catch(OLAPException oe){
                  Logger.error(di.toString(),  BusinessQueryOLAPUtil.class);
   						rethrowAsMetadataException(oe, getMessageFormatter("BusinessQueryOLAPNoConnection.txt"));
   					}
   				}
   				else{
   					returnList.add(di);
                  }
               }
            }
         }finally{
   		if(olapMeta!=null){
            releaseMetadataInterface(olapMeta);
   		}
      }
   
   	return returnList;
   }


   /**
    * A ROLAP string expression gets the localized text for "BusinessqueryOLAPMeasure.txt" in the
    * data locale as its dimension name. A non-ROLAP one gets the DIMENSION_NAME attribute, which
    * may be null. Any other expression throws MetadataException.
    */
   private static String gatherDimensionName(BusinessModel businessModel, DataItem dataItem, ConnectionInterface connection) throws MetadataException {
   	Object obj = dataItem.getExpression();
   	String returnValue = null;
   	if (obj instanceof OLAPResourceAwareStringExpression){
   		OLAPResourceAwareStringExpression olapRASE = (OLAPResourceAwareStringExpression)obj;
   		returnValue = olapRASE.getDimName();
   	}
   	//The proper extended attributes may not be available.  We must check to see if it possible that the given expresions are ROLAP or OLAP and deal accordingly.
   	else if (obj instanceof ResourceAwareStringExpression){
   		if(isROLAPElement(businessModel, obj)){
   			Logger.debug("This is a non-OLAP data element being present into a OLAP type class for IQ." + obj.toString(), BusinessQueryOLAPUtil.class);
            returnValue = getMessage("BusinessqueryOLAPMeasure.txt", businessModel.getDataLocale());
   		}
   		else{
   	      //The cube should not be a ROLAPE but should be a regular OLAP cube
   	      returnValue = getExtendedAtributeValue(dataItem, EXTENDED_ATTRIBUTE_DIMENSION_NAME);
   		}
   	}
   	else{	
   		Object[] msgArgs = {getMessageFormatter("BusinessQueryOLAPNoExpressionSet.txt")};
   		ArrayMessageFormatter msF = new ArrayMessageFormatter(2,
   																		  msgArgs);
   		Logger.error(obj.toString(), BusinessQueryOLAPUtil.class);
   		throw new MetadataException(msF);
   	}
   	
   	return returnValue;
   }
   
   /**
    * Returns null, with a warning, when a string expression has no HIERARCHY_NAME attribute.
    * Returns null without a warning for every other expression type.
    */
   private static String gatherHierarchyName(BusinessModel businessModel, DataItem dataItem) throws MetadataException {
      String returnValue = null;
      Object obj = dataItem.getExpression();
      
      if (obj instanceof OLAPResourceAwareStringExpression){
   		OLAPResourceAwareStringExpression OLAPRASE = (OLAPResourceAwareStringExpression)obj;
            return OLAPRASE.getHierName(businessModel.getDataLocale(),businessModel);
   	}
      else if(obj instanceof ResourceAwareStringExpression){
         returnValue = getExtendedAtributeValue(dataItem, EXTENDED_ATTRIBUTE_HIERARCHY_NAME);
         if(returnValue==null){
            Object[] msgArgs = {obj, getMessage("BusinessQueryOLAPInvalidROLAPItem.txt")};
            ArrayMessageFormatter msF = new ArrayMessageFormatter(2,
                        msgArgs);
            Logger.warn(msF.toString(), BusinessQueryOLAPUtil.class);
         }
         return returnValue;
      }
      
   	return returnValue;
   }
    
  /**
   * Returns the cube name
   * @param BusinessModel
   * @param DataItem
   * @return String the name of the cube
   */
   public static String getCubeName(BusinessModel businessModel, DataItem dataItem) throws MetadataException {
      OlapItem olapItem = getOlapItem(dataItem);
   
      if (olapItem == null) {
         try {
            return OLAPConnectionInfoUtil.getCube(businessModel).getCubeName();
         } catch(GenerationException ge){
            rethrowAsMetadataException(ge, getMessageFormatter("BusinessQueryOLAPNoConnection.txt"));
         }
      }
      return olapItem.getCubeName();
   }


   /** 
   * This is used to generate a MDX expression string for building a dimension expression. 
   * @param dimension
   * @return String  this Dimension expression string. 
   */
   private static String getDimensionExpression(Dimension dimension) {
   	
      StringBuilder buildExpression = new StringBuilder();

   	
   	String defaultHierarchyName=null;
       	try{
       		//get the designated default hierarchy
           	defaultHierarchyName = dimension.getDefaultHierarchy();
   
       		//Ok, now we need to get and iterate over the hierarchies in the dimension
           	List hierarchies = dimension.getHierarchies();
           	Iterator iterator = hierarchies.iterator();
   
       		Hierarchy hierarchy=null;
           	
           	while(iterator.hasNext()){
       		hierarchy = (Hierarchy)iterator.next();
       	 	String uniqueName = hierarchy.getHierarchyUniqueName();
       	 	if(defaultHierarchyName == null || defaultHierarchyName.equalsIgnoreCase(uniqueName)){break;}
       		}
   
   
       	//And on that hierarchy we get the levels
       	List levels = null;
       	
       	levels = hierarchy.getLevels();
   
       	//Then we get the top level in that list
       	Level topLevel = (Level)levels.get(0);     	
   
       	// Assumes a hierarchy whose first level is an AllLevel has at least one more level.
       	if(topLevel instanceof AllLevel)
           	topLevel = (Level)levels.get(1);
   
       	//And finally we get the unique name from that level	    
       	String levelUniqueName = null;
       	levelUniqueName = topLevel.getUniqueName();	 
   
       	//Putting it all together we get something like [customer].members
   
      buildExpression.append(levelUniqueName)
                     .append(".MEMBERS");    		
       	}catch(MetadataException e){
       	Logger.error(IQDataServicesResourceBundle.getStringResource("MDXGenerationHierException.txt"), 
   	             BusinessQueryOLAPUtil.class, e);
       		return null;
       	}

      return buildExpression.toString();
   }


  /**
   * Obtains the dimension in which a data item belongs to.
   * @param BusinessModel The model that will look at its physical treee in order to determine which physicalTree the olap operates on.
   * @param DataItem The dataItem containing the objet to be searched.
   * @return String The dimension's unique name
   */
   public static String getDimensionName(BusinessModel businessModel, DataItem dataItem) throws MetadataException {
   	return getDimensionName(businessModel,dataItem,(ConnectionInterface)null);
   }


  /**
   * Obtains the dimension in which a data item belongs to.
   * @param BusinessModel The model that will look at its physical treee in order to determine which physicalTree the olap operates on.
   * @param DataItem The dataItem containing the objet to be searched.
   * @return String The dimension's unique name
   */
   public static String getDimensionName(BusinessModel businessModel, DataItem dataItem, ConnectionInterface connection) throws MetadataException{
      String returnValue = null;
      Object obj = dataItem.getExpression();
      if(obj instanceof OlapItem){
         OlapItem olapItem = (OlapItem) obj;
         returnValue = olapItem.getDimensionName();
      }
      else if(obj instanceof FractionOfTotalExpression||obj instanceof TimeExpressionMeasure){
      	returnValue = MDXGenerationUtil.getLocalMeasure(businessModel,null);
      	//The getLocalMeasure() method puts extra sqare brackets around the measure so we have to
      	//strip the extras out
      	if(returnValue.substring(0,1).equals("[")) returnValue = returnValue.substring(1);
   		if(returnValue.substring(returnValue.length()-1).equals("]")) returnValue = returnValue.substring(0,(returnValue.length()-1));
      }
      else{
         returnValue = gatherDimensionName(businessModel, dataItem, connection);
      }
      return returnValue;
    }


   /**
   * This is used to acquire the Dimension TYPE.
   * @param businessModel the model that will look at its phyiscalTree in order to determine which PhysicalTree the olap operates on.
   * @param obj the object to test 
   * @return int The dimension's type; Dimensions, Hierarchies and Levels give 3, Measures give 2.
   * @throws MetadataException 
   */
   public static int getDimensionType(BusinessModel businessModel, Object obj) throws MetadataException{
      int returnValue = 4;
   	
   	if(obj instanceof Dimension||obj instanceof Hierarchy||obj instanceof Level){
   		returnValue = 3;
   	}else if(obj instanceof Measure){
   		returnValue = 2;
   	}else if(obj instanceof OLAPResourceAwareStringExpression){
   		OLAPResourceAwareStringExpression olapRASE = (OLAPResourceAwareStringExpression) obj;
           returnValue = olapRASE.getDimType();
   	}
   	else if (obj instanceof ResourceAwareStringExpression){
   		if(isROLAPElement(businessModel, obj)){
   			Logger.debug("This is a non-OLAP data element being present into a OLAP type class for IQ." + obj.toString(), BusinessQueryOLAPUtil.class);
               returnValue = 2;
   		}
   	}
   	
   	return returnValue;
   }


   /**
   * This is used to acquire the Dimension TYPE, preferring the data item's extended attribute when present.
   * @param dataItem the data item whose extended attributes and model are used
   * @param obj the object to test 
   * @return int The dimension's type
   * @throws MetadataException 
   */
   public static int getDimensionType(DataItem dataItem, Object obj) throws MetadataException{
      if(obj instanceof OLAPResourceAwareStringExpression){
      	// don't use the extended attributes...  we know right now that the data representation is OLAPResourceAwareStringExpression
   	}
      else if (obj instanceof ResourceAwareStringExpression)
      {
         if(!isROLAPElement(dataItem.getBusinessModel(), obj)) 
         {
            //The cube should not be a ROLAPE but should be a regular OLAP cube
           String attributeValue = BusinessQueryOLAPUtil.getExtendedAtributeValue(dataItem, BusinessQueryOLAPUtil.EXTENDED_ATTRIBUTE_DIMENSION_TYPE);
           if (attributeValue != null) return Integer.parseInt(attributeValue);
        }
      }
      
      return getDimensionType(dataItem.getBusinessModel(), obj);
   }


   /**
   * This simplifies the obtaining of a MDX expression string for building a hierarchy expression
   * @param passedHierarchy
   * @param startingLevelName
   * @param metaI
   * @return String  this Hierarchy expression string 
   */
   private static String getHierarchyExpression(Hierarchy passedHierarchy, String startingLevelName, MetadataInterface metaI) throws MetadataException{
   	
   	StringBuilder buildExpression = new StringBuilder();
   	
   	// The metadata interface is stored on a shared singleton before the call that reads it.
   	// Reversing these two steps would resolve the hierarchy against a previous interface.
   	OLAPServerUtilities olapServerUtil = OLAPServerUtilities.getInstance();
   	//now pass the metaI to this
   	olapServerUtil.setMetadataInterace(metaI);
   	String hierName = null;
   	hierName = olapServerUtil.getHierarchyExpression(passedHierarchy, startingLevelName);
   	// A null name from the utility is turned into a MetadataException instead of producing
   	// "null.MEMBERS".
   	if(hierName==null){
   	    Logger.error( passedHierarchy.toString(), BusinessQueryOLAPUtil.class);
   	    throw new MetadataException(getMessageFormatter("BusinessqueryOLAPNullHier.txt"));
   	}
   	buildExpression.append(hierName)
   	                             .append(".MEMBERS");
   	
   	
   	return buildExpression.toString();
   }


  /**
   * Obtains the first hierarchy in which a data item belongs to.
   * @param BusinessModel The model that will describe the object graph from which we can acquire the desired attribute from.
   * @param DataItem The dataItem containing the object to search.
   * @return String The hierarchy's unique name
   */
   public static String getHierarchyName(BusinessModel businessModel, DataItem dataItem) throws MetadataException{
      String returnValue = null;
   	Object obj = dataItem.getExpression();
   	
   	if(obj instanceof OlapItem){
   		OlapItem olapItem = (OlapItem) obj;
   		if(olapItem instanceof Dimension){
   			Dimension dimension = (Dimension)olapItem;
   			//If this is a dimension then just take the first hierarchy
   			returnValue = dimension.getDimensionName();
   			
   			List hierarchies = dimension.getHierarchies();
   			if(hierarchies!=null&&hierarchies.size()>0){
   				Hierarchy defaultHierarchy = (Hierarchy)hierarchies.get(0);
   				returnValue = defaultHierarchy.getUniqueName();
   			}
   		}else if(olapItem instanceof Hierarchy){
   			returnValue = olapItem.getUniqueName();
   		}else if(olapItem instanceof QualifiedLevel){
   			QualifiedLevel qLevel = (QualifiedLevel)olapItem;
   			Hierarchy hierarchy = qLevel.getOwningHierarchy();
   			returnValue = hierarchy.getUniqueName();
   		}else if(olapItem instanceof Measure){
   			Measure measure = (Measure)olapItem;
   			returnValue = measure.getUniqueName();
   		}
   		
   	}
   	else if(obj instanceof FractionOfTotalExpression||obj instanceof TimeExpressionMeasure){
   		returnValue = MDXGenerationUtil.getLocalMeasure(dataItem.getBusinessModel(),null);
   	}
   	else if (obj instanceof OLAPResourceAwareStringExpression){
   		OLAPResourceAwareStringExpression olapRASE = (OLAPResourceAwareStringExpression)obj;
   		return olapRASE.getHierName(businessModel.getDataLocale(),businessModel);
   	}
   	else { //ROLAP.   Hopefully, a md:HierarchyAccess wrapper!
      	returnValue = gatherHierarchyName(businessModel, dataItem);
   	}
      return returnValue;
    }


   /**
   * These methods simplify the obtaining of a MDX expression string for building a level expression
   * @param level
   * @return String  this Level expression string 
   */
   private static String getLevelExpression(Level level) {
      StringBuilder buildExpression = new StringBuilder();
   	
   	String levelUniqueName  = null;
	    try{
   	    levelUniqueName = level.getLevelUniqueName();
	    }catch(MetadataException e){
   	    Logger.error(IQDataServicesResourceBundle.getStringResource("MDXGenerationLevelNameException.txt"), 
   	                 BusinessQueryOLAPUtil.class, e);
   	    return null;
	    }
   	
	    buildExpression.append(levelUniqueName)
       	             .append(".MEMBERS");	
   	
   	return buildExpression.toString();
   			
   }


   /**
   * These methods simplify the obtaining of a MDX expression string for building a measure expression
   * @param measure
   * @return String  this Measure expression string 
   */
   private static String getMeasureExpression(Measure measure) {
      String measureuniqueName = null;
   	try{
           measureuniqueName = measure.getUniqueName();
   	}catch(MetadataException e){
           Logger.error(IQDataServicesResourceBundle.getStringResource("MDXGenerationMeasureLevelNameException.txt"), 
   	                 BusinessQueryOLAPUtil.class, e);
           return null;
   	}
      
      return measureuniqueName;
   }


  /**
   * Obtains the first group measures in which a data item belongs to.
   * @param BusinessModel The model
   * @param DataItem The dataItem that will contain the measure from which the attribute will be acquired.
   * @return String the measure group's unique name
   */
	public static String getMeasureName(BusinessModel businessModel, DataItem dataItem) throws MetadataException{
		Object obj = dataItem.getExpression();
   	if(obj instanceof OlapItem){
   		if(obj instanceof Measure){
   			Measure measure = (Measure) obj;
   			return measure.getMeasureUniqueName();
   		}
   	}
   	else if (obj instanceof ResourceAwareStringExpression){
   		StringBuilder label = new StringBuilder();

   		label.append(MDXGenerationUtil.getLocalMeasure(businessModel, null))
   				.append(".[").append("&_").append(dataItem.getLabel()).append("] ");

   		return label.toString();
   	}

   	return null;
	}
   
   

   protected static String getMessage(String key) {
      return IQMetadataResourceBundle.getStringResource(key);
   }
   
   protected static String getMessage(String key, Locale locale) {
      return IQMetadataResourceBundle.getStringResource(key, locale);
   }
   
   protected static String getMessage(String key, Object[] args) {
      return IQMetadataResourceBundle.getMessageString(key, args);
   }
   
   protected static MessageFormatter getMessageFormatter(String key) {

      return IQMetadataResourceBundle.getMessageFormatter(key);
      
   }
   
   protected static MessageFormatter getMessageFormatter(String key, Object[] args) {
      return IQMetadataResourceBundle.getMessageFormatter(key, args);
   }


   /**
   * @param model The model that contains a dataSelection or physicalTree from which we can get the metadata profider required.
   * @return Object The MetadataInterface 
   */
   private static Object getMetadata(BusinessModel model) throws IQueryServicesException {
    Object metadata = null;
   	DataSelection dataSelection = null;
  
   	if (model != null) {
        List dataSelections = model.getObjects(65535, DataSelection.class);
        
        if (dataSelections.size() > 0) {
        	return getMetadata((DataSelection)dataSelections.get(0));
        } else {
        	dataSelection = DataSelectionFactory.newDataSelection(model);
      }
      if(dataSelection != null) {
   
        try {
           //Make sure we have been previously validated and this is infact OLAP
           if (model.getStructure().isOLAP()) {
   	       OLAPConnectionResource olapConnection = OLAPConnectionResource(model, dataSelection);

   	       metadata = olapConnection.createMetadataInterface(model);
   	    } else {
              Logger.error(model.toString(), BusinessQueryOLAPUtil.class);
              throw new IQueryServicesException(IQDataServicesResourceBundle.getStringResource("MetadataProviderNoValidModel.txt"));
           }
        } catch (GenerationException e) {
           Logger.error(model.toString(), BusinessQueryOLAPUtil.class);
           throw new IQueryServicesException(IQDataServicesResourceBundle.getStringResource("MetadataProviderNoMetadata.txt"), e);
        }
      
        if (metadata == null) {
           throw new IQueryServicesException(IQDataServicesResourceBundle.getStringResource("MetadataProviderNoMetadata.txt"));
        }
      }
      else{
         Logger.error(model.toString(),  BusinessQueryOLAPUtil.class);
        throw new IQueryServicesException(IQDataServicesResourceBundle.getStringResource("MetadataProviderNullModel.txt"));
      }
   	  }
   	 else {
   		  throw new IQueryServicesException(IQDataServicesResourceBundle.getStringResource("MetadataProviderNullModel.txt"));
      }
   
   	return metadata;
   }

   /**
   * @param model The dataSelection from which we can get the metadata profider required.
   * @return Object The MetadataInterface 
   */
   private static Object getMetadata(DataSelection model) throws IQueryServicesException {
   	 MetadataInterface metadata = null;
   
   	if (model != null) {
        try {
           //Make sure we have been previously validated and this is infact OLAP
           if (model.getStructure().isOLAP()) {
           OLAPConnectionResource olapConnection = OLAPConnectionResource(model.getBusinessModel(), model);
   	       metadata = olapConnection.createMetadataInterface(model.getBusinessModel());
           } else {
              Logger.error(model.toString(), BusinessQueryOLAPUtil.class);
              throw new IQueryServicesException(IQDataServicesResourceBundle.getStringResource("MetadataProviderNoValidModel.txt"));
           }
        } catch (GenerationException e) {
           Logger.error(model.toString(), BusinessQueryOLAPUtil.class);
           throw new IQueryServicesException(IQDataServicesResourceBundle.getStringResource("MetadataProviderNoMetadata.txt"), e);
        }
      
        if (metadata == null) {
           throw new IQueryServicesException(IQDataServicesResourceBundle.getStringResource("MetadataProviderNoMetadata.txt"));
        }
      }
      else{
   		throw new IQueryServicesException(IQDataServicesResourceBundle.getStringResource("MetadataProviderNullModel.txt"));
   	 }
   
   	return metadata;
   }

   /**
   * @param iqObject The businessQuery, businessModel, or dataSelection business metadata artifact from which we can get the metadata profider required.
   * @return Object The MetadataInterface 
   */
   public static MetadataInterface getMetadataInterface(Object iqObject) throws IQueryServicesException {
    MetadataInterface metadata = null;
   
   	if (iqObject instanceof DataSelection) {
    	    metadata = (MetadataInterface)getMetadata((DataSelection)iqObject);
    	} else if (iqObject instanceof BusinessQuery) {
    	metadata = (MetadataInterface)getMetadata(((BusinessQuery)iqObject).getBusinessModel());
    	} else if (iqObject instanceof BusinessModel) {
    	metadata = (MetadataInterface)getMetadata((BusinessModel)iqObject);
   	} else {
           String[] msgArgs = {IQDataServicesResourceBundle.getStringResource("MetadataProviderNoValidiqObject.txt")};
   
           Logger.error(iqObject.toString(), BusinessQueryOLAPUtil.class);
           ArrayMessageFormatter msF = new ArrayMessageFormatter(2, msgArgs);
           throw new IQueryServicesException(msF.toString());
   	}
   	if (metadata == null) {
   	       Logger.warn(iqObject.toString(), BusinessQueryOLAPUtil.class);
   	       throw new IQueryServicesException(IQDataServicesResourceBundle.getStringResource("MetadataProviderNoMetadata.txt"));
   	}
   
   	return metadata;
   }

   /**
   * @param model The model that contains a dataSelection or physicalTree from which we can get the data set required.
   * @return Object The OLAPDataSetInterface 
   */
   private static Object getOLAPDataSet(BusinessModel model) throws IQueryServicesException {
    Object olapSet = null;
   	DataSelection dataSelection = null;
  
   	if (model != null) {
       List dataSelections = model.getObjects(65535, DataSelection.class);
     
       if (dataSelections.size() > 0) {
           return getOLAPDataSet((DataSelection)dataSelections.get(0));
     } else {
          dataSelection = DataSelectionFactory.newDataSelection(model);
   	}
   
   	olapSet = getOLAPDataSet(dataSelection);
   	 }
   
   	return olapSet;
   }

   /**
   * @param model The dataSelection from which we can get the data set required.
   * @return Object The OLAPDataSetInterface 
   */
   private static Object getOLAPDataSet(DataSelection model) throws IQueryServicesException {
    OLAPDataSetInterface olapDataSet = null;
   
   	if (model != null) {
        try {
        //Make sure we have been previously validated and this is infact OLAP
        if (model.getStructure().isOLAP()) {
           OLAPConnectionResource olapConnection = OLAPConnectionResource(model.getBusinessModel(), model);
   
           // The data set and the cache key must use the same behaviour string. The filter state
           // is looked up under that key.
           olapDataSet = olapConnection.createOLAPDataSet(model, "DEFAULT_CONSTRUCTOR_BEHAVIOR");
           String cacheKey = MDXGenerationUtil.buildCacheKey(model, "DEFAULT_CONSTRUCTOR_BEHAVIOR");
   
           // Stored filter state is applied only to look-through selections, and only when the
           // connection reports a filter for this key.
           if (model instanceof LookThroughDataSelection&& olapConnection.isFilterToBeApplied(cacheKey)) {
       	   olapConnection.applyFilterStateOnCube(model, cacheKey, olapDataSet, null);
           }
         } else {
       Logger.error(model.toString(), BusinessQueryOLAPUtil.class);
       throw new IQueryServicesException(IQDataServicesResourceBundle.getStringResource("MetadataProviderNoValidModel.txt"));
   	}
       } catch (GenerationException e) {
       Logger.error(model.toString(), BusinessQueryOLAPUtil.class);
       throw new IQueryServicesException(IQDataServicesResourceBundle.getStringResource("MetadataProviderNoMetadata.txt"), e);
   	} catch (OLAPException e) {
       Logger.error(model.toString(), BusinessQueryOLAPUtil.class);
       throw new IQueryServicesException(IQDataServicesResourceBundle.getStringResource("MetadataProviderNoMetadata.txt"), e);
   	}
   	} else {
       throw new IQueryServicesException(IQDataServicesResourceBundle.getStringResource("MetadataProviderNullModel.txt"));
   	}
   	return olapDataSet;
   }

   /**
   * @param iqObject The businessQuery, businessModel, or dataSelection business metadata artifact from which we can get the data set required.
   * @return OLAPDataSetInterface The data set 
   */
   public static OLAPDataSetInterface getOLAPDataSet(Object iqObject) throws IQueryServicesException {
    OLAPDataSetInterface olapDataSet = null;
	try{
   	if (iqObject instanceof DataSelection) {
       olapDataSet = (OLAPDataSet)getOLAPDataSet((DataSelection)iqObject);
   	} else if (iqObject instanceof BusinessQuery) {
    	olapDataSet = (OLAPDataSet)getOLAPDataSet(((BusinessQuery)iqObject).getBusinessModel());
   	} else if (iqObject instanceof BusinessModel) {
    	olapDataSet = (OLAPDataSet)getOLAPDataSet((BusinessModel)iqObject);
   	} else {
       Logger.error(iqObject.toString(), BusinessQueryOLAPUtil.class);
       throw new IQueryServicesException(getMessage("MetadataProviderNoValidiqObject.txt"));
   	}
   	if (olapDataSet == null) {
           Logger.error(iqObject.toString(), BusinessQueryOLAPUtil.class);
           throw new IQueryServicesException(getMessage("MetadataProviderNoMetadata.txt"));
   	}
	}catch(MetadataException e){
   	   Logger.error(iqObject.toString(), BusinessQueryOLAPUtil.class);
           throw new IQueryServicesException(getMessage("MetadataProviderNoMetadata.txt"), e);
	}
   	return olapDataSet;
    }

   /**
   * Returns the OLAP Item in which a data item belongs to.
   * @param DataItem
   * @return OlapItem
   */
   public static OlapItem getOlapItem(DataItem dataItem) throws MetadataException{
    OlapItem returnValue = null;
   
   	Object obj = dataItem.getExpression();
   	if (obj instanceof OlapItem)
       returnValue=(OlapItem)obj;
   	else if (obj instanceof ResourceAwareStringExpression) {
   		ResourceAwareStringExpression resourceExp = (ResourceAwareStringExpression)obj;

   		List resources = resourceExp.getResources(BusinessModelResource.class, 65535);
   		if((resources.size()==0)||(resources.size()>1))
   			return null;

   		BusinessModelResource bmaResource = null;
   		Iterator it = resources.iterator();

   		while(it.hasNext()) {
   			bmaResource = (BusinessModelResource)it.next();

   			if ((bmaResource instanceof DataItem)||(bmaResource instanceof Dimension)||
   					(bmaResource instanceof Hierarchy)||(bmaResource instanceof Level)||
   					(bmaResource instanceof Measure))
   				break;
   		}

   		if (bmaResource != null) {
   			if (bmaResource instanceof DataItem) {
   				DataItem da = (DataItem)bmaResource;
   				returnValue = getOlapItem(da);
   			} else if (bmaResource instanceof Dimension) {

   				returnValue = (OlapItem)bmaResource;
   			} else if (bmaResource instanceof Hierarchy) {

   				returnValue = (OlapItem)bmaResource;
   			} else if (bmaResource instanceof Level) {

   				returnValue = (OlapItem)bmaResource;
   			} else if (bmaResource instanceof Measure) {

   				returnValue = (OlapItem)bmaResource;
   			}
   		} else {
   			throw new MetadataException(getMessageFormatter("BusinessQueryOLAPUtilNoOLAPResourcesFound.txt"));
   		}
   	}

   	return returnValue;
    }

   /** Reterive the dimension name string from the Dimension Object. if not it logs the message */
   public static String getPhysDimensionName(Dimension dimension) {
   	try {
       return dimension.getUniqueName();
   	} catch (MetadataException e) {
       Logger.error(getMessage("BusinessQueryOLAPNoDimensionName.txt"), BusinessQueryOLAPUtil.class, e);
       return null;
   	}
    }


   /** Reterive the hierarchy name string from the Hierarchy Object. if not it logs the message */
   public static String getPhysHierarchyName(Hierarchy hierarchy) {
   	try {
       return hierarchy.getUniqueName();
   	} catch (MetadataException e) {
       Logger.error(getMessage("BusinessQueryOLAPUtilGetUniqueHierarchyNameFailure.txt"), BusinessQueryOLAPUtil.class, e);
   	return null;
   	}
    }


   /** Reterive the level name string from the Level Object. if not it logs the message */
   public static String getPhysLevelName(Level level) {
    try {
        return level.getLevelUniqueName();
    } catch (MetadataException e) {
            Logger.error(getMessage("BusinessQueryOLAPUtilGetHierarchyLevelNameFailure.txt"), BusinessQueryOLAPUtil.class, e);
            return null;
    }
   }

   /** Reterive the measure name string from the Measure Object. if not it logs the message */
   public static String getPhysMeasureName(Measure measure) {
    try {
        return measure.getUniqueName();
    } catch (MetadataException e) {
            Logger.error(getMessage("BusinessQueryOLAPUtilGetMeasureLevelNameFailure.txt"), BusinessQueryOLAPUtil.class, e);
            return null;
    }
   }

  /**
   * This returns the starting level for generation purposes
   * @param DataItem
   * @return Unique level name representation in a string
   */
   private static String getStartingLevel(DataItem dataItem) {
     try {
       return dataItem.getStartingLevelName();
     } catch (MetadataException e) {
             Logger.error(getMessage("BusinessqueryOLAPMetadataExcStarting.txt"), BusinessQueryOLAPUtil.class, e );
             return null;
     }
   }
   
  /**
   * Obtains the all member of the hierarchy of the data item, provided all of the data item's resources are usable.
   * @param DataItem The data item whose uniqueMemberName is needed	
   * @return String The unique all member name, or null
   */
   public static String getUniqueNameWithHierarchyAllMember(DataItem dataItem) throws MetadataException {
   	String returnValue = null;
   	boolean isUsable = true;
   	
   	List resources = dataItem.getResources(BusinessModelResource.class, 65535);
   	
   	Iterator it = resources.iterator(); 
   	
   	//ensure we can use the hierarchy
   	while(it.hasNext()&& isUsable){
   		BusinessModelResource bmr = (BusinessModelResource)it.next();
   		List reasons = bmr.getReasonsUnusable();
   		if(reasons.size() >0) {
   			isUsable = false;
           StringBuilder buffer = new StringBuilder();
           buffer.append(IQDataServicesResourceBundle.getStringResource("MDXGenerationNotValidReasons.txt")).append(MDXGenerationUtil.NEWLINE);
   		Logger.warn(buffer.toString(),BusinessQueryOLAPUtil.class);
   		Iterator iterator = reasons.iterator();
   		Logger.error(buffer.toString(), BusinessQueryOLAPUtil.class);
   		while(iterator.hasNext()){
   			Reason reason = (Reason)iterator.next();
   			Logger.error(reason.getReasonString(), BusinessQueryOLAPUtil.class);
   			buffer.append(reason.getReasonString());
   			if(iterator.hasNext()){buffer.append(MDXGenerationUtil.NEWLINE);}
   			}
   		}
   	}
   	if(isUsable){
   	ExpressionInterface expression = dataItem.getExpression();
   		if(!(expression instanceof Measure) && (expression instanceof OLAPResourceAwareStringExpression)){
   			OLAPResourceAwareStringExpression olapRASE = (OLAPResourceAwareStringExpression)expression;
   			return olapRASE.getAllMember();
   		}
   		else if (expression instanceof ResourceAwareStringExpression && !(expression instanceof OLAPResourceAwareStringExpression)) {
   			if(isROLAPElement(dataItem.getBusinessModel(), expression)) {
   				Object[] msgArgs = {expression, getMessageFormatter("BusinessQueryOLAPInvalidROLAPItem.txt")};
   				ArrayMessageFormatter msF = new ArrayMessageFormatter(2,
   																				  msgArgs);
   				Logger.error( msF.toString(), BusinessQueryOLAPUtil.class);
   			}
   		}
   	}
   	
   	return returnValue;
   }



   	/**
   	 * Returns null when the attribute is absent, blank or whitespace only, or when reading it
   	 * fails; failures are logged only at debug level. A value that is not blank is returned
   	 * untrimmed.
   	 */
   	private static String getExtendedAtributeValue(DataItem item, String attributeName) {
   		String returnValue = null;
		MDXGenerationUtil.applyDebugStatement(new StringBuffer().append("Looking for attribute - ").append(attributeName).toString(), BusinessQueryOLAPUtil.class);
		MDXGenerationUtil.applyDebugStatement(new StringBuffer().append("    item = ").append(item.getIdentityString()).toString(), BusinessQueryOLAPUtil.class);
   		try {

   			EntityInterface entity = item.getExtendedAttributes();

   			if (entity != null) {
                Object attributeValue = null;
                try {
                    attributeValue = entity.getAttribute(attributeName);
                }
                catch (NoSuchElementException e) {
                    // It is in this case that we wish to change the value to null
                    attributeValue = null;
                }

   				if (attributeValue != null && attributeValue.toString().trim().length() > 0) {
   					returnValue = attributeValue.toString();
                	MDXGenerationUtil.applyDebugStatement(new StringBuffer().append("Found attribute - ").append(attributeName).append(", value = ").append(returnValue).toString(), BusinessQueryOLAPUtil.class);
   				}
   			}
   		} catch(Exception e) {
   			Logger.debug("Error getting extended attribute.", BusinessQueryOLAPUtil.class, e);
   		}
   		return returnValue;
   	}

   /**
   *    This will return true if the dataItem Object that is passed in to this method is 
   *    or within a measure dimension, or is a measure in a regular dimension, and 
   *    returns false otherwise.
   */
   public static boolean isInMeasureDimension(BusinessModel businessModel, DataItem dataItem) throws MetadataException{
    boolean returnValue = false;
   	// Resolved before the type checks, so a MetadataException from getOlapItem is thrown even when
   	// the OlapItem is not needed.
   	OlapItem olapItem = getOlapItem(dataItem);
   	Object obj = dataItem.getExpression();
   	if(obj instanceof FractionOfTotalExpression || obj instanceof TimeExpressionMeasure){
    		returnValue = true;
   	}
   	else if (obj instanceof OLAPResourceAwareStringExpression) {
   		OLAPResourceAwareStringExpression olapRASE = (OLAPResourceAwareStringExpression) obj;
   		returnValue = olapRASE.isMeasure();
   	}
   	//The proper extended attributes may not be available.  We must check to see if it possible that the given expresions are ROLAP or OLAP and deal accordingly.
   	else if (obj instanceof ResourceAwareStringExpression){
   		if(isROLAPElement(businessModel, obj)){
   			Logger.debug("This is a non-OLAP data element being present into a OLAP type class for IQ." + obj.toString(), BusinessQueryOLAPUtil.class);
   			returnValue = true;
   		}
   		else{ //The cube should not be a ROLAPE but should be a regular OLAP cube
   			 String attributeValue = getExtendedAtributeValue(dataItem, EXTENDED_ATTRIBUTE_IS_MEASURE);
   			if (attributeValue != null) {
        	     returnValue = Boolean.valueOf(attributeValue).booleanValue();
        	      
        	   }
   		}
   	}
   	else{
      if(olapItem!=null){
         returnValue =olapItem.isInMeasureDimension();
   		}
   		else{
   			Logger.warn("This is object type could not be identified" + obj.toString(), BusinessQueryOLAPUtil.class);
   		}
   	}
   	return returnValue;
   
   }


   /**
    * obj must be a ResourceAwareStringExpression or the cast fails. Returns true at the first
    * Measure, or the first DataItem with aggregate usage or a typed aggregation. Other resource
    * types are logged and skipped.
    */
   private static boolean isResourceAMeasure(Object obj) throws MetadataException{
   	ResourceAwareStringExpression resourceExp = (ResourceAwareStringExpression)obj;

   	boolean returnValue = false;
   	List resources = resourceExp.getResources(BusinessModelResource.class, 65535);
   	for (int i=0; i<resources.size();i++) {
   		BusinessModelResource bmaResource = (BusinessModelResource)resources.get(i);
   		if (bmaResource instanceof DataItem) {
   			DataItem da = (DataItem)bmaResource;
   			if (da.getUsage().equals(DataItemActionType.USAGE_AGGREGATE)||da.containsUserTypedAggregation()) {
   				// this is a measure
   	            returnValue = true;
   	            return returnValue;
   	         }
   	    } else if (bmaResource instanceof Measure) {
               returnValue = true;
               return returnValue;
            } else {
   	      Object[] msgArgs = {bmaResource.toString(), "This is an unusual use of BusinessQueryOLAPUtil."};
   	      ArrayMessageFormatter msF = new ArrayMessageFormatter(2,
   	                                                               msgArgs);
   	      Logger.warn(msF.toString(), BusinessQueryOLAPUtil.class);
   	   }
   	}
    return returnValue;
   }

   /**Determines if the dataitem is a non-cube related expression that merely represents the use as an lookThrough datasource of the cube*/
   private static boolean isROLAPElement(BusinessModel businessModel, Object obj) throws MetadataException{
    List sourceData = businessModel.getObjects(true,DataSourceCube.class);
    boolean returnValue = false;
   
    //This if condition will only execute when a cube has not be referenced. This will be used as a last ditch effort to guess if the objected is measure
    //or not.
   	if(sourceData.isEmpty()){
   		if(obj instanceof DataItem){
   			DataItemActionType usage = ((DataItem)obj).getUsage();
   			if(usage!= DataItemActionType.USAGE_AGGREGATE){
   				throw new MetadataException(detectROLAPUsageProblem(obj));
   			}
   			returnValue = true;
   		}
   		else if (obj instanceof ExpressionInterface){
   			ExpressionInterface expr = (ExpressionInterface)obj;
   			ServerProperties sp = businessModel.getServerProperties();
   			//This is a last ditch attempt to determine if the method in fact aggregates data
   			//serverProperties must be available to us here.
   			if(sp==null){
   				Logger.error(obj.toString(), BusinessQueryOLAPUtil.class);
   				throw new MetadataException(detectROLAPUsageProblem(obj));
   			}
   			// The text is resolved in business and physical scope, so aggregate functions written
   			// inside referenced items are found.
   			String text = StringExpressionUtil.getInstance().getText(expr, ResourceScope.BUSINESS_AND_PHYSICAL_SCOPE, businessModel);
   			if(sp.containsAggregateFunction(text)){returnValue = true;}
   		}
   		
   		if(!returnValue){
   			if(obj instanceof ResourceAwareStringExpression){
   				returnValue =isResourceAMeasure(obj);
   			}
   		}
   	}
   	else{
   		returnValue = isResourceAMeasure(obj);
   	}
   	return returnValue;
   }

   //looks for the OLAP cubes,  to see if we have one to create or return.
    private static OLAPConnectionResource OLAPConnectionResource(BusinessModel model, DataSelection dataSelection) throws GenerationException
   	{
   		RetrievalPolicy policy = new RetrievalPolicy();
   		policy.setPolicyValue(0);
   		policy.getConnectionConfiguration().setConnectionLifetime(1);
       	//Get the cube from the element and then the server name and within the connection source get the serverList
       	DataSourceCube dataCube = OLAPConnectionInfoUtil.getCube(model);
       	LogicalServerInterface server =  OLAPConnectionInfoUtil.getLogicalServer(dataCube);
   
       	OLAPConnectionResource olapConnection = 
   		OLAPConnectionInfoUtil.getOLAPConnectionResource(dataSelection, server, policy);
   		return olapConnection;
   	}

  /**
   * Released the IQMetadataInterface from the underlying connection from which it came. The connection will either be shared or controlled by the dataSelection
   * @param MetadataInterface The metadata Interface that will be disassociated from the given connection
   */
   public static void releaseMetadataInterface(MetadataInterface metadataInterface) {
   	//check to ensure we are getting an IQ Metadata interface
   	if(metadataInterface instanceof IQMetadataInterface){
   		//now get the connection that owns it
   		IQMetadataInterface iqMetadataInterface = (IQMetadataInterface)metadataInterface;
   		OLAPConnectionResource olapConnection = iqMetadataInterface.getRelatedConnection();
   
   		//this need to be released from the connection thread
   		if(olapConnection!= null)
   		{
   			olapConnection.releaseMetadataInterfaceFromISession(iqMetadataInterface);
   		}
   	}
   	else{
   		Logger.warn(getMessage("BusinessqueryOLAPBadIQMetdataInterface.txt"), BusinessQueryOLAPUtil.class);
   	}
    }
    
  /**
   * Releases the IQOLAPDataSetInterface from the underlying connection the connection the OLAPDataSet uses will either be shared or controlled by the dataSelection
   * @param OLAPDataSetInterface the olapDataSetInterface that will disassociated from the given connection
   */
    public static void releaseOLAPDataSet(OLAPDataSetInterface olapDataSet) {
    	// The data set is released through the connection that owns it. Other implementations are
    	// only logged.
    	if(olapDataSet instanceof IQOLAPDataSetInterface){
    		//now get the connection that owns it
    		IQMetadataInterface iqOLAPDataSet = (IQMetadataInterface)olapDataSet;
    		OLAPConnectionResource olapConnection = iqOLAPDataSet.getRelatedConnection();
    
    		//this need to be released from the connection thread
    		olapConnection.releaseMetadataInterfaceFromISession(iqOLAPDataSet);
    	}
    	else{
    		Logger.warn(getMessage("BusinessqueryOLAPBadIQOLAPDataInterface.txt"), BusinessQueryOLAPUtil.class);
    	}
    }
   
  /**
   * <p>Converts input exceptions to meta data exceptions for re-throwing.</p>
   *
   * @param e       exception of type {@link java.lang.Throwable Throwable} which
   *                need to be converted.
   * @param message text of the exception.
   * @throws MetadataException thrown as a proxy for the input {@link java.lang.Throwable Throwable}
   */
   private static void rethrowAsMetadataException(Throwable e, MessageFormatter message) throws MetadataException {
      Logger.error(message.toString(), AbstractModel.class, e);
   
      MetadataException me = new MetadataException(message, e);
      throw me;
   }
   
   /**
    * Takes the name in the last bracketed part, after the last dot. "[Time].[Cal].[Year]" gives
    * "Year". Input with no "[" or "]" after the last dot throws StringIndexOutOfBoundsException.
    */
   private static String getLevelStringFromString(String inString) {
   	String part = inString.substring(inString.lastIndexOf(".")+1);
   	return part.substring(1,part.indexOf("]"));
   }
   
   /**
    * Takes the first bracketed name, so "[Time].[Cal].[Year]" gives "Time". Input with no "["
    * throws StringIndexOutOfBoundsException.
    */
   private static String getDimensionStringFromString(String inString) {
   	String part = inString.substring(inString.indexOf("["));   
   	return part.substring(1,part.indexOf("]"));
   }
   
   
   /**
    * Takes the hierarchy name out of an MDX-style name. With three parts, "[Time].[Cal].[Year]"
    * gives "Cal", taken from the text after the first dot. With one dot, "[Time].[Year]" gives
    * "Time", because the first and last dot are the same and the first bracketed part is used.
    * Input without brackets throws StringIndexOutOfBoundsException.
    */
   private static String getHiearchyStringFromString(String inString) {
   	int start = inString.indexOf(".");
   	int secondStart = inString.lastIndexOf(".");
   	String part = inString.substring(inString.indexOf("["));
   	if(start != secondStart) {
   		// this means that we have three parts, so we can substring off the
   		// dimension
   		part = inString.substring(start+1);
   		
   	}
   	return part.substring(1,part.indexOf("]"));
   }
   
   /**
    * Only data items whose expression is an OMAHierarchy, and Hierarchy objects, are checked. Any
    * other input leaves reasons unchanged.
    */
   public static void determineUnresolvedStateInHierarchyString(String inString, List reasons, ExpressionInterface whatToCompare, AbstractModelItem caller) {
   	if(whatToCompare instanceof DataItem) {
   		DataItem daWhat = (DataItem)whatToCompare;
   		ExpressionInterface expression = daWhat.getExpression();
   		if(expression instanceof OMAHierarchy) {
   			determineUnresolvedStateInHierarchyString(inString, reasons, (OMAHierarchy)expression, caller);
   		}
   	} else if (whatToCompare instanceof Hierarchy) {
   		determineUnresolvedStateInHierarchyString(inString, reasons, (OMAHierarchy)whatToCompare, caller);
   	}
   }
   
   
   /**
    * Adds a Reason to reasons, which is changed in place, when inString names a hierarchy or level
    * that hier cannot resolve. Nothing is thrown. A MetadataException becomes a Reason carrying
    * its message.
    */
   private static void  determineUnresolvedStateInHierarchyString(String inString, List reasons, OMAHierarchy hier, AbstractModelItem caller) {
   	if(hier==null) 
   		return;
   	if(hier instanceof Hierarchy) {
   		try {
   			String checkString = getHiearchyStringFromString(inString);
   				if(hier.isUnresolved()) {
   					reasons.add(new Reason(caller, Reason.REASON_NOT_USABLE_IN_QUERY, Reason.SUBREASON_OBJECT_IS_INCOMPLETELY_DEFINED,
   							"Filter expression has an unresolved hierarchy.", new String[] {}));
   				}
   				else if(!hier.getHierarchyName().equalsIgnoreCase(checkString)) {
                                     boolean found = false;
                                   	Iterator it = hier.getOwningDimension().getHierarchies().iterator();
                                   	while(it.hasNext()) {
                                   		Hierarchy hierInList = (Hierarchy)it.next();
                                   		if(hierInList.getHierarchyName().equalsIgnoreCase(checkString)) {
                                   			found = true;
                                   			break;
                                   		}
                                   			
                                   		
                                   	}
                                   	if(!found) {	
                                   		reasons.add(new Reason(caller, Reason.REASON_NOT_USABLE_IN_QUERY, Reason.SUBREASON_OBJECT_IS_INCOMPLETELY_DEFINED,
                                   				"Filter expression has an unresolved hierarchy or level.", new String[] {}));
   				}
   			} else {
                           String levelName = getLevelStringFromString(inString);
                           // The "All" level is accepted without a lookup, ignoring case, so the
                           // all level need not appear in getLevels(false).
                           if(!levelName.equalsIgnoreCase("All")) {
                              boolean found = false;
                              Iterator it = hier.getLevels(false).iterator();
                              while(it.hasNext()) {
                                 if(levelName.equalsIgnoreCase(((Level)it.next()).getLevelName())) {
                                    found = true;
                                    break;
                                 }
                              }
                              if(!found) {
                                 reasons.add(new Reason(caller, Reason.REASON_NOT_USABLE_IN_QUERY, Reason.SUBREASON_OBJECT_IS_INCOMPLETELY_DEFINED,
                                       "Expression has an unresolved hierarchy or level.", new String[] {}));
                              }
                           }
                        }
   		} catch (MetadataException me) {
                   reasons.add(new Reason(caller, Reason.REASON_NOT_USABLE_IN_QUERY, Reason.SUBREASON_OBJECT_IS_INCOMPLETELY_DEFINED,me.getLocalizedMessage(), new String[] {}));
                }
   	}
   }
   
   
   
   /**
    * Returns true only when the hierarchy or dimension behind whatToCompare has, ignoring case,
    * the same name as newObject. Any MetadataException is logged and gives false, so callers never
    * see it.
    */
   public static boolean shouldReplaceStringInFilter(Object whatToCompare, Object newObject) {
   	boolean contineOn = false;
   	try {
        if (whatToCompare instanceof DataItem && newObject instanceof OMAHierarchy) {
            ExpressionInterface hierarchyOfDataItem = ((DataItem) whatToCompare).getExpression();
            if (hierarchyOfDataItem instanceof OMAHierarchy) {
                OMAHierarchy omah = (OMAHierarchy) hierarchyOfDataItem;
                String hierName = omah.getHierarchyName();
                if (hierName.equalsIgnoreCase(((OMAHierarchy) newObject).getHierarchyName())) {
                    contineOn = true;
                }
            }
            else if (hierarchyOfDataItem instanceof OLAPResourceAwareStringExpression) {
                OLAPResourceAwareStringExpression olapE = (OLAPResourceAwareStringExpression) hierarchyOfDataItem;
                Hierarchy omah = olapE.getHierarchy();
                // A customized data item can have no hierarchy. That case is logged and gives
                // false, not an exception.
                if(omah!=null) {
                    String hierName = omah.getHierarchyName();
                    if (hierName.equalsIgnoreCase(((OMAHierarchy) newObject).getHierarchyName())) {
                        contineOn = true;
                    }
                }else{
                    Logger.error("Could not replace the hierarchy associated to this customized dataItem because the hierarchy was null. ", BusinessQueryOLAPUtil.class);
                }
            }
        } else if (whatToCompare instanceof OMAHierarchy && newObject instanceof OMAHierarchy) {
            if (((OMAHierarchy) whatToCompare).getHierarchyName().equalsIgnoreCase(((OMAHierarchy) newObject).getHierarchyName())) {
                contineOn = true;
            }
        } else if (whatToCompare instanceof DataItem && newObject instanceof OMADimension) {
            ExpressionInterface hierarchyOfDataItem = ((DataItem) whatToCompare).getExpression();
            if (hierarchyOfDataItem instanceof OMAHierarchy) {
                OMAHierarchy omah = (OMAHierarchy) hierarchyOfDataItem;
                String dimName = omah.getOwningDimension().getDimensionName();
                if (dimName.equalsIgnoreCase(((OMADimension) newObject).getDimensionName())) {
                    contineOn = true;
                }
            }
            else if (hierarchyOfDataItem instanceof OLAPResourceAwareStringExpression) {
                OLAPResourceAwareStringExpression olapE = (OLAPResourceAwareStringExpression) hierarchyOfDataItem;
                String dimName = olapE.getDimName();
                if (dimName.equalsIgnoreCase(((OMADimension) newObject).getDimensionName())) {
                    contineOn = true;
                }
            }
        } else if (whatToCompare instanceof OMAHierarchy && newObject instanceof OMADimension) {
            OMAHierarchy omah = (OMAHierarchy) whatToCompare;
            String dimName = omah.getOwningDimension().getDimensionName();
            if (dimName.equalsIgnoreCase(((OMADimension) newObject).getDimensionName())) {
                contineOn = true;
            }
        }
   	} catch (MetadataException me) {
   		Logger.error("Could not determine if a string replace should accompany this resource replacement. ", BusinessQueryOLAPUtil.class);
   	}
      	return contineOn;
   }
           
   /**
    * Compares only the first bracketed name in inString with the dimension, ignoring case. A
    * mismatch or a MetadataException is recorded as a Reason rather than thrown.
    */
   public static void determineUnresolvedStateInDimensionString(String inString, List reasons, Dimension dim, AbstractModelItem caller) {
   	if(dim instanceof Dimension) {
   		try {
   			if(!dim.getDimensionName().equalsIgnoreCase(getDimensionStringFromString(inString))) {
   				reasons.add(new Reason(caller, Reason.REASON_NOT_USABLE_IN_QUERY, Reason.SUBREASON_OBJECT_HAS_UNRESOLVED_REFERENCES,
   						"Expression has an unresolved dimension.", new String[] {}));
   			}
   		} catch (MetadataException me) {
   			reasons.add(new Reason(caller, Reason.REASON_NOT_USABLE_IN_QUERY, Reason.SUBREASON_OBJECT_HAS_UNRESOLVED_REFERENCES,me.getLocalizedMessage(), new String[] {}));
   		}
   		
   	}
   }
   
   /**
    * Rewrites only when the compared data item's expression is an OMAHierarchy. Data items based
    * on string expressions are left as they are.
    */
   public static void replaceHierarchyInFilter(Object whatToReplace, ExpressionInterface whatToCompare, Object replacementObject) {
   	if(whatToCompare instanceof DataItem) {
   		ExpressionInterface hierarchyOfDataItem = ((DataItem) whatToCompare).getExpression();
   		if(hierarchyOfDataItem instanceof OMAHierarchy) {
   			replaceHierarchyInString(whatToReplace, replacementObject);
   		}
   	} 	
   }
   
   public static ConstantExpression convertStringIntoExpression(String string) {
   	ConstantExpression exp = new ConstantExpression();
   	exp.setValue(string);
   	exp.setExpressionType(3);
   	return exp;
   	
   }
   /**
    * Rewrites the hierarchy named in a constant or string expression in place. It counts dots to
    * decide between level text and hierarchy member text. Both results are built only by
    * substring, so dots inside bracketed names throw the count off.
    */
   public static void replaceHierarchyInString(Object itemToReplace, Object replacementObject) {
   	if (itemToReplace instanceof AbstractExpression && replacementObject instanceof OMAHierarchy) {
   		String conStr = null;
   		OMAHierarchy replacmentHier = (OMAHierarchy)replacementObject;
   		try {
                        if (itemToReplace instanceof ConstantExpression) {
                            conStr = ((ConstantExpression) itemToReplace).getValue();
                        } else if (itemToReplace instanceof StringExpression) {
                            conStr = ((StringExpression) itemToReplace).getText();
                        }
                        if (conStr == null)
                            return;
                        String hierString = replacmentHier.getHierarchyName();
                        // Worked cases. "[Time].[Year]" has one dot, so part is "[Year]",
                        // thirdIndex stays 0 and the level branch runs. "[Time].[Cal].[Year]" has
                        // secondIndex 12 and thirdIndex -1, so part is "[Year]" and the level
                        // branch runs. A fourth part makes thirdIndex positive, and the text after
                        // the third dot is kept behind the replacement's all member.
                        String part = conStr;
                        int firstIndex = conStr.indexOf(".");
                        int thirdIndex = 0;
                        int secondIndex = 0;
                        if (firstIndex > 0) {
                            part = conStr.substring(firstIndex + 1);
                            secondIndex = conStr.indexOf(".", firstIndex + 1);
                        }
                        if (secondIndex > 0) {
                            thirdIndex = conStr.indexOf(".", secondIndex + 1);
                            part = conStr.substring(secondIndex + 1);
                        }

                        // Level branch. Only the first bracketed name in part is compared, without
                        // regard to case, with each level name of the replacement hierarchy. The
                        // first match rebuilds the text as "[dimension].[hierarchy]." plus the
                        // original level text. When no level matches, the expression is left
                        // unchanged and an error is logged.
                        if (thirdIndex <= 0) {
                            boolean modified = false;
                            // levels need to be replaced
                            Iterator it = replacmentHier.getLevels(false).iterator();
                            while (it.hasNext()) {
                                Level level = (Level) it.next();
                                String levelName = level.getLevelName();
                                // part.indexOf("]") is -1 when part has no closing bracket, and
                                // substring then throws. That exception is not a
                                // MetadataException, so the catch below does not handle it.
                                if (part.substring(part.indexOf("[") + 1, part.indexOf("]")).equalsIgnoreCase(levelName)) {
                                    StringBuilder replacement = new StringBuilder();
                                    replacement.append("[").append(replacmentHier.getOwningDimension().toString()).append("].[").append(hierString).append("].").append(part);
                                    if (itemToReplace instanceof ConstantExpression) {
                                        ((ConstantExpression) itemToReplace).setValue(replacement.toString());
                                    } else if (itemToReplace instanceof StringExpression) {
                                        ((StringExpression) itemToReplace).setText(replacement.toString());
                                    }
                                    MDXGenerationUtil.applyDebugStatement(new StringBuffer().append("Resource replacement has changed the hierarchy that is defined in this filter to ").append(replacement.toString()).toString(), MDXGenerationUtil.class);
                                    modified = true;
                                    break;
                                }
                            }
                            if (!modified)
                            {
                                Logger.error("Level could not be replaced because a matching hierarchy levels could not be found.", MDXGenerationUtil.class);
                            }
                        } else {
                            // hierarchy needs to be replaced        	
                            part = conStr.substring(thirdIndex + 1);
                            // Hierarchy branch. All text up to the third dot is replaced by the
                            // replacement hierarchy's all member.
                            StringBuilder replacement = new StringBuilder();
                            replacement.append(replacmentHier.getAllMember()).append(".").append(part);
                            if (itemToReplace instanceof ConstantExpression) {
                                ((ConstantExpression) itemToReplace).setValue(replacement.toString());
                            } else //String Expression
                            {
                                ((StringExpression) itemToReplace).setText(replacement.toString());
                            }
                            MDXGenerationUtil.applyDebugStatement(new StringBuffer().append("Resource replacement has changed the hierarchy that is defined in this filter from ").append(part).append(" to ").append(replacement.toString()).toString(), MDXGenerationUtil.class);
                        }
                    } catch (MetadataException me) {
                        Logger.error(new StringBuffer().append("String could not be replaced because hierarchy levels could not be aquired. ").append(me.getLocalizedMessage()).toString(), MDXGenerationUtil.class);
                    }

   	}

   	
   }
   
   /**
    * Unlike the other name comparisons in this class, these use case-sensitive equals. "Time" and
    * "TIME" count as different here, while they match in shouldReplaceStringInFilter.
    */
   public static boolean isPersistencePath(Object oldObject, Object newObject) {
   	boolean persistence = false;
   	try{
   		if(oldObject instanceof OMADimension && newObject instanceof OMADimension) {	
   			if( ((OMADimension)oldObject).getDimensionName().equals(((OMADimension)newObject).getDimensionName())){
   				persistence = true;	
   				MDXGenerationUtil.applyDebugStatement("This is a pass through replace using persistence not replacement",OLAPResourceAwareStringExpression.class);
   			}
   		}else if(oldObject instanceof OMAHierarchy && newObject instanceof OMAHierarchy) {
   			if(((OMAHierarchy)oldObject).getHierarchyName().equals(((OMAHierarchy)newObject).getHierarchyName())) {			
   					persistence = true;
   					MDXGenerationUtil.applyDebugStatement("This is a pass through replace using persistence not replacement",OLAPResourceAwareStringExpression.class);
   				}		
   			}
   	}catch(MetadataException me) {
   		Logger.error(new StringBuffer()
   	                                    .append("Could not check if this replacement of direct resources were passing through persistence. ")
   	                                    .append(me.getLocalizedMessage())
   	                                    .toString(),
   	                   MDXGenerationUtil.class);   		
   	}
   	return persistence;
   }
   
  /**
   * Replaces everything before the first dot with "[newDimension]". "[Old].[H].[L]" becomes
   * "[New].[H].[L]". With no dot, or a dot at index 0, the whole original text follows "[New].".
   * The expression is changed in place and nothing happens when its text is null.
   */
  public static void replaceDimensionInString(Object itemToReplace, Object replacementObject) {
     if (itemToReplace instanceof AbstractExpression && replacementObject instanceof OMADimension) {
        String conStr = null;
        OMADimension replaceDim = (OMADimension) replacementObject;
        try{
           if (itemToReplace instanceof ConstantExpression) {
              conStr = ((ConstantExpression) itemToReplace).getValue();
           } else if (itemToReplace instanceof StringExpression) {
              conStr = ((StringExpression) itemToReplace).getText();
           }
           if (conStr != null) {
              String dimString = replaceDim.getDimensionName();
              String part = conStr;
              int firstIndex = conStr.indexOf(".");
              if (firstIndex > 0) {
                 part = conStr.substring(firstIndex + 1);
              }
              StringBuilder replacement = new StringBuilder();
              replacement.append("[").append(dimString).append("].").append(part);
              if (itemToReplace instanceof ConstantExpression) {
                 ((ConstantExpression) itemToReplace).setValue(replacement.toString());
              } else //String Expression
              {
                 ((StringExpression) itemToReplace).setText(replacement.toString());
              }
              MDXGenerationUtil.applyDebugStatement(new StringBuffer()
                                           .append("Resource replacement has changed the dimension that is defined in this filter to ")
                                           .append(replacement.toString())
                                           .toString(),
                                  MDXGenerationUtil.class);
           }
        } catch (MetadataException me) {
            Logger.error(new StringBuffer()
                                 .append("String could not be replaced because expression value could not be aquired.")
                                 .append(me.getLocalizedMessage())
                                 .toString(),
                MDXGenerationUtil.class);		
        }
     }
  }
}

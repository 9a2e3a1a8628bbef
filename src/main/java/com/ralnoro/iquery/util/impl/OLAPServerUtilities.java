/*
 * Resolves OLAP level names and members through a MetadataInterface connection, and turns a result
 * set of member tuples into MemberTuple entries that mark filter parents, orphaned ancestors and
 * whether descendants are included. A connection must be set first, either directly, from a data
 * selection, or from a dimension's cube schema; the level and member lookups throw
 * MetadataException while it is null. getHierarchyExpression picks a starting level and resolves
 * its unique name from the server, falling back to the hierarchy's own level list.
 * getFilterTupleList scans the tuples twice to find the shallowest level and the relevant level
 * names, then builds one MemberTuple per non-empty tuple while counting parent names in a shared
 * map. The highest ancestor, the orphan flag and the parent counts stay on the instance after that
 * call and are read through the getters.
 */
package com.ralnoro.iquery.util.impl;

import com.ralnoro.iquery.IQueryServicesException;
import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution.OLAPConnectionResource;
import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.expr.olap.MemberTuple;
import com.ralnoro.iquery.metadata.impl.olap.olapserver.OlapServerMember;
import com.ralnoro.iquery.metadata.physical.Connection;
import com.ralnoro.iquery.metadata.physical.Cube;
import com.ralnoro.iquery.metadata.physical.Dimension;
import com.ralnoro.iquery.metadata.physical.Hierarchy;
import com.ralnoro.iquery.metadata.physical.Level;
import com.ralnoro.iquery.metadata.physical.OlapSchema;
import com.ralnoro.iquery.metadata.physical.olap.AllLevel;
import com.ralnoro.iquery.metadata.physical.oma.OMAHierarchy;
import com.ralnoro.iquery.metadata.physical.oma.OMAOlapSchema;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.MDXGenerationUtil;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.OLAPConnectionInfoUtil;
import com.ralnoro.iquery.util.Logger;
import com.ralnoro.storage.olap.Filter;
import com.ralnoro.storage.olap.HierarchyInterface;
import com.ralnoro.storage.olap.LevelInterface;
import com.ralnoro.storage.olap.MemberInterface;
import com.ralnoro.storage.olap.MetadataInterface;
import com.ralnoro.storage.olap.OLAPDataSetInterface;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.ResultSetMetadataInterface;
import com.ralnoro.storage.olap.TupleElementInterface;
import com.ralnoro.storage.olap.TupleInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Utility class which handles connection to the OLAP server.
 */
public class OLAPServerUtilities
{
   /**
    * Shared by every instance, so calls to the server's getLevels in getLevelNameFromOlapServer
    * are serialized across instances, not only within one.
    */
   private static final Object _lock = new Object();
   /**
    * Holds whichever instance getInstance created most recently; nothing else in this class reads
    * it.
    */
   private static OLAPServerUtilities _olapServerUtil = null;
   /**
    * Connection to the OLAP server's metadata; lookups fail with MetadataException while it is
    * null.
    */
   private MetadataInterface _olapMetadata = null;
   /**
    * Unique level name of the shallowest tuple seen by the last getFilterTupleList call; it keeps
    * its old value if that call had no tuples.
    */
   private String _highestAncestor = null;
   /**
    * Set to true once any orphaned ancestor is found and never reset to false, so it stays true
    * for later calls on the same instance.
    */
   private boolean _isMemberNamesOrphaned = false;
   /**
    * Maps a parent member name to how many times it was counted, with the count stored as a
    * decimal string; entries carry over between getFilterTupleList calls on one instance.
    */
   private Map _parentList = new HashMap();
   
   /**
   * The getInstance method returns a new instance of the OLAPServerUtilities class.
   */
  public static synchronized OLAPServerUtilities getInstance()
  {
       // Each call builds a fresh instance, so state such as the parent counts is not shared
       // between callers that each call getInstance.
       _olapServerUtil = new OLAPServerUtilities();
       return _olapServerUtil;
  }
  /**
   * Private so instances come only from getInstance.
   */
  private OLAPServerUtilities()
  {
  }
  /**
   * Prevents cloning this instance
   */
  public Object clone() throws CloneNotSupportedException
  {
      // Always throws, so an instance and its parent counts cannot be duplicated by cloning.
      throw new CloneNotSupportedException();
  }
  /**
   * Replaces any existing connection without checks; a null argument makes later lookups throw.
   */
  public void setMetadataInterace(MetadataInterface olapMetadata)
  {
      _olapMetadata = olapMetadata;
  }
  /**
   * Only meaningful after getFilterTupleList has run on this instance.
   */
  public String getFilterTupleAncestor()
  {
      return _highestAncestor;
  }
  public boolean isFilterMemberNamesOrphaned()
  {
      return _isMemberNamesOrphaned;
  }
  /**
   * Returns the live map, not a copy, so callers see and can change the counts getFilterTupleList
   * and later calls rely on.
   */
  public Map getFilterTupleParentList()
  {
      return _parentList;
  }
  /**
   * Builds one MemberTuple per tuple of the data set's result set, in result order, deciding for
   * each whether it is a filter parent, whether it continues the previous tuple's path, which
   * ancestors are missing from memberStrings, and whether its descendants are included. isPrompt
   * switches orphan detection from exact name membership to a containment test against the first
   * member string. Counts in _parentList drive the final includeAllDescendents decision. An
   * OLAPException from the data set is logged with the query statement and rethrown as
   * MetadataException.
   */
  public List getFilterTupleList(OLAPDataSetInterface olapDataSet, List memberStrings, boolean isPrompt) throws MetadataException
  {
     // Order matters: each new entry looks back at the last entry added here to possibly promote
     // it to a filter parent.
     ArrayList returnList = new ArrayList();
		 String mdxInstruction = null;
		 try
      {
		    // Captured before the other calls so the statement can be logged if a later call
		    // throws.
		    mdxInstruction = olapDataSet.getQueryStatement(); 

          ResultSetMetadataInterface resultSetMeta = olapDataSet.getResultSetMetadata();
          TupleInterface [] tuples = resultSetMeta.getTuples(0, 0, -1);
          List levelNamesInResultSet = new ArrayList();
      // Sentinel larger than any expected depth, so the first tuple always sets both the depth and
      // _highestAncestor.
      int highLevelOfAncestor = 999999;
      // Get the level name of the highest ancestor level
      for (int ii = 0; ii < tuples.length; ii++) {
        // Example: tuples of depth 3, 2, 2 and 4 leave highLevelOfAncestor at 2 and
        // _highestAncestor at the leaf level of the first depth-2 tuple, because the strict
        // less-than keeps the first of tied tuples.
        int depthi = tuples[ii].getTupleDepth();
        TupleElementInterface[] tupleElementi = tuples[ii].getElements(depthi-1, 1);

        String uniqueLevelName = tupleElementi[0].getUniqueLevelName().trim();
       if(depthi < highLevelOfAncestor){
		      _highestAncestor = uniqueLevelName;
		      highLevelOfAncestor = depthi;
       }
      }
     // get all distinct level names for each tuple
          for(int i=0; i<tuples.length; i++){
                 int depthOfThisTuple = tuples[i].getTupleDepth();
                 TupleElementInterface[] tupleElement = tuples[i].getElements(depthOfThisTuple - 1, 1); // The leaf of the tuple
                  String uniqueLevelName = tupleElement[0].getUniqueLevelName().trim();

                  if(!levelNamesInResultSet.contains(uniqueLevelName)){ // add the distinct level name
                  	levelNamesInResultSet.add(uniqueLevelName);

                  	// Walks back from the leaf element to its whole tuple so the ancestor levels
                  	// on that path can be added.
                  	for(int x = 0; x < tupleElement.length; x++){ // loop through elements if the set of tuples
                  		TupleInterface tup = tupleElement[x].getTuple(); // find the elemnt's tuple
                  		int tupdep = tup.getTupleDepth();
                  		for(int elementIndex = 0; elementIndex < tupdep; elementIndex++){  // loop through tuples elements
                  			TupleElementInterface tupe = tup.getElement(elementIndex);
                  			String parentLevelOfThisTuple = tupe.getUniqueLevelName();
                  			int depthPar = tupe.getLevelDepth();
                  			if(!levelNamesInResultSet.contains(parentLevelOfThisTuple)){
                  			  // Compares an element's level depth with the smallest tuple depth,
                  			  // so ancestor levels above the filter parent's level never enter the
                  			  // set and never count as orphans.
                  			  if(depthPar >= highLevelOfAncestor){	// check on level depth
                          // only add Ancestor levels that are below the Filter Parents level
                  				levelNamesInResultSet.add(parentLevelOfThisTuple);
                  			  }
                  			}
                  		}
                  	}
                  }
          }
      // These carry the previous tuple's name, its parent name and its leaf level into the next
      // iteration; they start empty, so the first tuple can match a previous value only through an
      // empty name.
      String parentTestNamePrevious = "";
      String parentName = "";
      String previousName = "";
      String parentLevelName = "";
      String previousLevelName = "";
      // Go through the member name list
          for(int i=0; i<tuples.length; i++){
                 // Requests every element; the code treats the last one as the member itself and
                 // the earlier ones as its ancestors.
                 TupleElementInterface[] tupleElement = tuples[i].getElements(0, -1);
                 // Fresh per tuple, so lost ancestors never leak from one tuple into the next.
                 List lostAncestors = new ArrayList();

                 if(tupleElement.length > 0){
                    MemberTuple emTupleElement = new MemberTuple();
                    MemberTuple emTupleElementPrevious;
                    // The previous entry is the last one added, which skips tuples that had no
                    // elements.
                    if(returnList.size() > 0){  // get the MemberTuple for the immediate ancestor
                    	emTupleElementPrevious = (MemberTuple) returnList.get(returnList.size()-1);
                    } else {
                    	emTupleElementPrevious = null;
                    }

                    int locationOfTuple = tupleElement.length - 1;
                    // The last member name is the name of the tuple
                    String tupleName = tupleElement[locationOfTuple].getName();
                    String uniqueLevelName = tupleElement[locationOfTuple].getUniqueLevelName().trim();
                    // Defaults to the member's own name so an orphan with no differently named
                    // orphaned ancestor reports itself as its parent.
                    String lastOrphanedParentString = tupleName;

                    // A member at the shallowest level is its own filter parent and is counted
                    // once; its ancestors are not checked for orphans.
                    if(uniqueLevelName.equalsIgnoreCase(_highestAncestor)){  // top level
                    	  // set this node as a Filter Parent, and child node
                        emTupleElement.setFilterParent(true);
                        updateParentList(tupleName.trim());
                        emTupleElement.setParentName(tupleName.trim());
                    } else {
                    	 // Only indices before the leaf are checked, so the member itself is never
                    	 // its own lost ancestor.
                    	 for(int x = 0; x<locationOfTuple; x++){  // loop through ancestor members and look for Orphaned parts
                    		  String uLN = tupleElement[x].getUniqueLevelName().trim();
                    		  String name = tupleElement[x].getName().trim();
                      	  // Is parent not in the member Name list
                    		  boolean isOrphan = false;
                    		  // Outside a prompt, an ancestor is orphaned when its level is in the
                    		  // accepted set but its trimmed name is missing from memberStrings.
                    		  // Example: memberStrings holds East and Boston; tuple [West, Denver]
                    		  // with West's level accepted makes West a lost ancestor, while tuple
                    		  // [East, Boston] has none.
                    		  if(levelNamesInResultSet.contains(uLN) && !memberStrings.contains(name) && !isPrompt){
                    			  	isOrphan = true; 
                    		  } else if(isPrompt && memberStrings.size() > 0 ){
                    			  // look for a multiple level prompt 
                                  String valueInMemberString = memberStrings.get(0).toString();
                                  if(levelNamesInResultSet.contains(uLN) &&
                                	 !MDXGenerationUtil.containsValue(valueInMemberString, name))
                                     isOrphan = true;
                    		  }

                    		  if(isOrphan){ // lost Ancestor found
                    		    // Because the loop runs from the top ancestor down, the deepest
                    		    // orphaned ancestor whose name differs from the member wins.
                    		    if(!name.equalsIgnoreCase(tupleName)){
                    			  lastOrphanedParentString = name;
                    		    }
                    		  	lostAncestors.add(name);
                           _isMemberNamesOrphaned = true;
                    		  } else if (levelNamesInResultSet.contains(uLN)){ // add all Filter Ancestors 
                    			  updateParentList(name);
                    		  }
                    	  }
                    	  // isOrphaned is read only after this assignment, both in the parent-name
                    	  // choice below and in the later flag handling.
                    	  emTupleElement.setLostAncestors(lostAncestors);
                    	  // set defaults
                    	  parentName = tupleName;
                        parentLevelName = uniqueLevelName;
                        // parentName becomes the immediate ancestor's untrimmed name, or the
                        // member's own name for a one-element tuple; parentLevelName keeps the
                        // member's own level.
                        if(locationOfTuple > 0){ // use the name of the element just above the tuple
                        	parentName = tupleElement[locationOfTuple-1].getName();
                        } 
                        // Priority: a parent listed in memberStrings, then the deepest orphaned
                        // ancestor, then the member itself.
                        if(memberStrings.contains(parentName)) {
                           emTupleElement.setParentName(parentName);
                        } else if(emTupleElement.isOrphaned()) {
                           emTupleElement.setParentName(lastOrphanedParentString);
                    	  } else {
                           emTupleElement.setParentName(tupleName);
                        }

                    	  // Same parent as the previous tuple means a sibling on the same path.
                    	  // Example: [East, Boston] then [East, Albany] gives Albany a continued
                    	  // flag, and East is counted a second time.
                    	  if(parentName.equalsIgnoreCase(parentTestNamePrevious) && levelNamesInResultSet.contains(parentLevelName)){  
                    		  // duplicated parent names - we're on a deep path
                    		  emTupleElement.setContinued(true);
                    	    // only set this node to a Filter Parent if this is a true parent
                    		  if(parentName.equalsIgnoreCase(tupleName)){
                    		    emTupleElement.setFilterParent(true);
                    	      } else {
                    	        emTupleElement.setFilterParent(false);
                    	      }
                    		  updateParentList(parentName);
                    		  emTupleElement.setParentName(parentName);
                    	  } else if(parentName.equalsIgnoreCase(previousName) && 
                    			     levelNamesInResultSet.contains(previousLevelName)){
                    		  // We have skipped disctinct branches which belong within the filter expression
                    		  // reset the previous Parent member to generate filter member expression
                    		  emTupleElement.setContinued(true);
                    		  updateParentList(previousName);
                    		  if(emTupleElementPrevious != null){
                    		     // mark the previous member as a true Filter Parent
                    		     emTupleElementPrevious.setFilterParent(true);
                    		     emTupleElementPrevious.setChildren(true);
                    		     emTupleElementPrevious.setParentName(previousName);
                    		  }
                        emTupleElement.setParentName(parentName);
                    	  } else if(tupleElement[locationOfTuple].getChildCount() > 0) {
                        // Last element with children
                    		  updateParentList(tupleName);
                    	  } else if(!tupleName.equalsIgnoreCase(parentName)){
                    		  // Otherwise the immediate ancestor is counted, but only when the
                    		  // member's level is in the accepted set.
                    		  if(levelNamesInResultSet.contains(parentLevelName)){
                    		    updateParentList(parentName);
                    	    }
                    	  }
                    	}
                      if(emTupleElement.isFilterParent()){ // see if Filter Parent has children
                        if(tupleElement[locationOfTuple].getChildCount() > 0){
   		                     emTupleElement.setChildren(true);
                        }
                      } else if(emTupleElement.isOrphaned()){
                    	 // handle orphaned members
                         emTupleElement.setContinued(false);
                         emTupleElement.setParentName(lastOrphanedParentString);
                         if (tupleElement[locationOfTuple].getChildCount() > 0){
   		                    emTupleElement.setChildren(true);
                         }
                      } else if (getParentCount(tupleName) > 1 && !emTupleElement.isFilterParent()){
                    	 // This tuple bears evidence of being a Filter Parent.
                    	 if(tupleElement[locationOfTuple].getChildCount() > 0){
                    		emTupleElement.setChildren(true);
                    		emTupleElement.setFilterParent(true); // reset it as a Filter Parent
                    	 }
                      }
                    	// Runs last, so the children flag always ends up matching the leaf's child
                    	// count, whatever the branches above set.
                    	if(tupleElement[locationOfTuple].getChildCount() == 0) { // no children - end of the line
                        emTupleElement.setChildren(false);
                    	} else {
                   		emTupleElement.setChildren(true);
                    	}
                    	// Carried forward for the sibling and parent comparisons of the next
                    	// tuple.
                    	previousName = tupleName;
                    	parentTestNamePrevious = parentName;
                    	previousLevelName = uniqueLevelName;
                    	emTupleElement.setName(tupleName);
                    	returnList.add(emTupleElement);
              }  else
                 {
		      	   // Tuples without elements are logged and left out of the result.
		      	   Logger.error(IQMetadataResourceBundle.getStringResource("MemberFitlerExpressionNoTuples.txt"), getClass());
                 }
             }
          } catch (OLAPException oe) 
          {
      		// Wraps the server error in a MetadataException and records the cause, after logging
      		// the query statement when one was obtained.
      		Object[] msgArgs2 = {IQMetadataResourceBundle.getStringResource("DataServices.OLAPExceptionm.Message.txt")};

    		if (mdxInstruction != null)
    		{
    			Logger.error(mdxInstruction, OLAPServerUtilities.class);
    		}
    		ArrayMessageFormatter msF = new ArrayMessageFormatter(2, msgArgs2);
    		MetadataException ee = new MetadataException(oe, msF.toString());
    		ee.initCause(oe);
    		throw ee;
    	      
          }
          // Final pass over all entries: a filter parent whose trimmed parent name was counted
          // more than once, or any entry without children, gets includeAllDescendents set to
          // false.
          for(int i = 0; i < returnList.size(); i++){ // See if counts in the parent list warrant a setting of being a Filter Parent
          	Object objectT = returnList.get(i);
          	MemberTuple element = (MemberTuple)objectT;
            String name = element.getParentName().trim();
          	if(_parentList.containsKey(name)){
              // Counts are stored as strings and parsed back here.
              String parentCount = _parentList.get(name).toString();
          		int counter = Integer.parseInt(parentCount);
          		if(counter > 1 && element.isFilterParent()){
           			element.setIncludeAllDescendents(false);
          		}
          	} 
          	// Do not add members with no children to the filter
          	if(!element.hasChildren()){
          		element.setIncludeAllDescendents(false);
      		    }
          }
   	  return returnList;
   }
   /**
    * Update the parent Member list
    * Increments the count kept for the given parent name
    */
    private void updateParentList(String parentName){

        // Example: first call for East stores 1; the second finds 1, removes it and stores 2.
        if(!_parentList.containsKey(parentName)){
        	_parentList.put(parentName, Integer.toString(1));
        } else {
        	String countera = _parentList.get(parentName).toString();
        	_parentList.remove(parentName);
        	int counter = Integer.parseInt(countera);
        	counter = counter + 1;
        	String value = Integer.toString(counter);
        	_parentList.put(parentName, value);
        }  	
    }
    // Returns the count kept for the given parent name and removes it from the parent list
    private int getParentCount(String parentName){

        // Returns 0 for an unknown name; for a known one it returns the count and deletes the
        // entry, so a second call for the same name returns 0.
        if(!_parentList.containsKey(parentName)){
        	return 0;
        } 
    	String countera = _parentList.get(parentName).toString();
    	_parentList.remove(parentName);
    	int counter = Integer.parseInt(countera);
    	return counter;
    }  	

   /**
    * This method should find a hierarchy level name required for beginning the Member expression
    *
    * @param hierarchy The hierarchy of the member - for finding the starting level
    * @param startingLevelName The level prescribed by a filter or calculation
    */
   public synchronized String getHierarchyExpression(Hierarchy hierarchy, String startingLevelName) throws MetadataException 
   {
 
		// Builds the unique level name where a member expression starts: the second level when the
		// first is an All level, else the first; a caller's level name overrides that choice, and
		// the default-member marker yields a DefaultMember level expression instead. The name is
		// resolved on the server, then in the hierarchy's level list, and MetadataException is
		// thrown if neither gives one.
		if (_olapMetadata == null)
		{
		   Object[] msgArgs = {IQMetadataResourceBundle.getStringResource("OLAPServerUtilitiesNoConnect.txt")};
		   Logger.error(hierarchy.toString(), OLAPServerUtilities.class);
		   ArrayMessageFormatter msF = new ArrayMessageFormatter(2, msgArgs);
		   MetadataException e = new MetadataException(msF);
		   throw e;
		}

		String uniqueLevelName = null;
		List levels = null;

		// get the list of levels for this hierarchy

		levels = hierarchy.getLevels();
		if (null == levels || 0 == levels.size())
		{
	        Object[] msgArgs = {IQMetadataResourceBundle.getStringResource("OLAPServerUtilitiesNoLevels.txt")};
	        Logger.error(hierarchy.toString(), OLAPServerUtilities.class);
	        ArrayMessageFormatter msF = new ArrayMessageFormatter(2, msgArgs);
	        MetadataException ee = new MetadataException(msF);
	        throw ee;
		}
		
		// The first listed level is treated as the top; its dimension's cube supplies the cube
		// name, which stays null if either is missing.
		Level topLevel = (Level) levels.get(0);
			
		String cubeName = null;
		
		Dimension dim = null;
		
		dim = topLevel.getOwningDimension();
		if (dim != null)
		{
		    Cube owningCube = dim.getOwningCube();
			if (owningCube != null)
			{
				cubeName = owningCube.getCubeName();
			}
		}	

		String levelNameToUse = null;
		Level levelToUse = topLevel;

		// Gives the top level a reference back to this instance when it is an All level.
		setOLAPServerUtil(topLevel);

		// Skip the All level when choosing the starting level
		if(topLevel instanceof AllLevel) 
		{
		   // Example: levels All, Year, Quarter give Year; a hierarchy with only an All level
		   // leaves the name null.
		   if(levels.size() > 1){
				  levelToUse = (Level) levels.get(1);
		          levelNameToUse = levelToUse.getLevelName();
   		   }
		}
		else  
		{
		    levelNameToUse = levelToUse.getLevelName();
		}

		if (startingLevelName != null)
		{
			// The marker string skips the server lookup completely by setting the unique name
			// directly.
			if (startingLevelName.equals("SAS_BIQ_DefaultMemberLevelName")){
			   // Use the level of the hierarchy's default member
			   uniqueLevelName = new StringBuffer().append(hierarchy.getUniqueName()).append(".DefaultMember.Level").toString();
			} else {
				levelNameToUse = startingLevelName;
			}
		}

		if (uniqueLevelName == null) 
		{
			try 
			{
				// Asks the server for the level by cube, hierarchy unique name and level name; a
				// server failure is logged and rethrown as MetadataException.
				uniqueLevelName = getLevelNameFromOlapServer(hierarchy, cubeName, levelNameToUse);
			} 
			catch (OLAPException oe)
			{
				Object[] msgArgs = {hierarchy.toString(), cubeName, levelNameToUse};
				ArrayMessageFormatter msF = new ArrayMessageFormatter(2, msgArgs);
				MetadataException ee = new MetadataException(oe, IQMetadataResourceBundle.getStringResource("OLAPServerUtilitiesNoLevels.txt"));
				Logger.error(msF.toString(), OLAPServerUtilities.class);
				ee.initCause(oe);
				throw ee;
			}
		}
		if (uniqueLevelName == null) 
		{	
			// Searches the hierarchy's own level list for an exact, case-sensitive level name
			// match.
			uniqueLevelName = getLevelNameFromOMR(levels, levelNameToUse);		
		}
		if (uniqueLevelName == null)
		{
			Object[] msgArgs = {IQMetadataResourceBundle.getStringResource("OLAPServerUtilitiesNoLevels.txt")};
			Logger.error(hierarchy.toString(), OLAPServerUtilities.class);
			ArrayMessageFormatter msF = new ArrayMessageFormatter(2, msgArgs);
			MetadataException ee = new MetadataException(msF);
			throw ee;
		}
    
		return uniqueLevelName;
   }
   /**
    * Retrieves the LevelInterface set needed for Hierarchy Level testing and exception handling
    *
    * @param cubeName The name of the cube for accessing a cube-specific set of dimensions
    * @param dimensionName The name of the dimension for accessing of a specific hierarchy's levels
    * @param uniqueHierarchyName The unique name of the hierarchy from which to retrieve the LevelInterface set
    * @param levelName Level Name for which to retrieve the LevelInterface
    * @see #setMetadataInterace
    * @exception MetadataException Throws MetadataException
    */
    public synchronized LevelInterface getLevelFromOlapServer(
		String cubeName,
		String dimensionName,
		String uniqueHierarchyName,
		String levelName)
		throws MetadataException 
		{
	
		// Resolves a LevelInterface from the server by cube and dimension, narrowed to one
		// hierarchy when uniqueHierarchyName is given. Checks run in order: cube and dimension
		// present, then a connection, then at least one of hierarchy and level name.
		if ((cubeName == null) || (dimensionName == null))
		{
			throw new MetadataException(IQMetadataResourceBundle.getMessageString("OLAPServerUtilitiesNullParams.fmt.txt", new Object[] {_olapMetadata, cubeName, dimensionName}));
		}
		if (_olapMetadata == null)
		{
			Object[] msgArgs = {cubeName, IQMetadataResourceBundle.getStringResource("OLAPServerUtilitiesNoConnect.txt")};
			ArrayMessageFormatter msF = new ArrayMessageFormatter(2, msgArgs);
			MetadataException ee = new MetadataException(msF);;
			throw ee;
		}

		if (uniqueHierarchyName == null && levelName == null)
		{
			Logger.error(dimensionName, getClass());
			throw new MetadataException(IQMetadataResourceBundle.getStringResource("OLAPServerUtilitiesNullHierLevel.txt"));
		}

		LevelInterface level = null;
		Filter filter = new Filter();
		filter.setCubeName(cubeName);
		filter.setDimensionName(dimensionName);
		
		// Without a hierarchy name the filter covers every hierarchy of the dimension, and
		// getLevel takes the first match across them.
		if (uniqueHierarchyName != null)
			filter.setUniqueHierarchyName(uniqueHierarchyName);
	    HierarchyInterface[] hierarchies = null;
	
		try 
		{
			hierarchies = _olapMetadata.getHierarchies(filter);
			// Both a null and an empty hierarchy array end in the same MetadataException.
			if (hierarchies == null)
			{
			 Object[] msgArgs = {IQMetadataResourceBundle.getStringResource("OLAPServerUtilitiesNoHierarchies.txt")};
			 Logger.error(filter.toString(), OLAPServerUtilities.class);
			 ArrayMessageFormatter msF = new ArrayMessageFormatter(2, msgArgs);
			 MetadataException ee = new MetadataException(msF);
			 throw ee;
			}
			if (hierarchies.length == 0)
			{
			 Object[] msgArgs = {IQMetadataResourceBundle.getStringResource("OLAPServerUtilitiesNoHierarchies.txt")};
			 Logger.error(filter.toString(), OLAPServerUtilities.class);
			 ArrayMessageFormatter msF = new ArrayMessageFormatter(2, msgArgs);
			 MetadataException ee = new MetadataException(msF);
			 throw ee;
			}

			// Passing a null seed makes getLevel search every hierarchy.
			level = getLevel(hierarchies, levelName, level);
		} 
		catch (OLAPException oE) 
		{
		     Object[] msgArgs = {IQMetadataResourceBundle.getStringResource("OLAPServerUtilitiesServerError.txt")};
		     Logger.error(filter.toString(), OLAPServerUtilities.class);
		     ArrayMessageFormatter msF = new ArrayMessageFormatter(2, msgArgs);
		     MetadataException ee = new MetadataException(oE, msF.toString());
		     ee.initCause(oE);
		     throw ee;
		}
			
	// A missing level is reported with all four lookup values in the message.
	if (level == null)
		{
			 String msg = IQMetadataResourceBundle.getMessageString("OLAPServerUtilitiesNoLevel.fmt.txt", new Object[] {cubeName, dimensionName, uniqueHierarchyName, levelName});
		     throw new MetadataException(msg);
		}

		return level;
	}
	
	/**
	 * Returns the first level the server reports for the cube, hierarchy and level name; when the
	 * server reports none the result is the literal All, so the returned value is never null.
	 */
	private String getLevelNameFromOlapServer(Hierarchy hierarchy, String cubeName, String levelNameToUse) throws MetadataException, OLAPException
	{
		String uniqueLevelName = "All";
		
		if (_olapMetadata == null)
		{
			throw new MetadataException(IQMetadataResourceBundle.getStringResource("OLAPServerUtilitiesNoConnect.txt"));
		}

		Filter filter = new Filter();
		filter.setCubeName(cubeName);
		filter.setUniqueHierarchyName(hierarchy.getHierarchyUniqueName());
		filter.setLevelName(levelNameToUse);
		
		LevelInterface [] levelI = null;
		synchronized(_lock)
		{
		    // The server call is serialized on the shared lock across all instances.
		    levelI = _olapMetadata.getLevels(filter);
		}
		if ( (levelI != null) && (levelI.length > 0) && (levelI[0] != null))
		{
			uniqueLevelName = levelI[0].getUniqueName();
		}
		// Reached only when the server's first level has a null unique name.
		if (uniqueLevelName == null)
		{
		     Object[] msgArgs = {IQMetadataResourceBundle.getStringResource("OLAPServerUtilitiesUniqueNull.txt")};
		     Logger.error(filter.toString(), OLAPServerUtilities.class);
		     ArrayMessageFormatter msF = new ArrayMessageFormatter(2, msgArgs);
		     MetadataException ee = new MetadataException(msF);
		     throw ee;
		}
					
		return uniqueLevelName;
	}
	
	/**
	 * Returns the unique name of the first level whose name equals levelNameToUse exactly, or null
	 * when none matches or the name is null; All levels passed over before the match get a
	 * reference to this instance.
	 */
	private String getLevelNameFromOMR(List levels, String levelNameToUse)  throws MetadataException
	{
		String uniqueName = null;		
		Level levelToUse = null;

		Iterator it = levels.iterator();
		while (it.hasNext())
		{
		  Level level = (Level) it.next();
		  setOLAPServerUtil(level);
		  if (level.getLevelName().equals(levelNameToUse))
		  {
			  levelToUse = level;
			  break;
		  }
		}

		if (levelToUse != null)
		{
			uniqueName = levelToUse.getUniqueName();
		}

		return uniqueName;
	}
	
	/**
	 * Accesses a LevelInterface and returns the members of that level. 
	 * @param 	olapMetadata 		Not used
	 * @param 	cubeName 			The cube from which the members are to be retrieved
	 * @param 	dimension 			The dimension for which members should be retrieved
	 * @param 	hierarchy 			Specific hierarchy from which members should be retrieved
	 * @param 	levelName 			The name of the level that should be used when retrieving member names
	 * @return 	List 				A List of the members obtained from the OLAP server for this level.
	*/
	public List getMembers(MetadataInterface olapMetadata,
		String cubeName,
		Dimension dimension,
		OMAHierarchy hierarchy,
		String levelName )
		throws MetadataException 
		{
		// Cube and dimension must be present, and a hierarchy or a level name must be given before
		// the server is queried.
		if (cubeName == null || dimension == null) 
		{
			throw new MetadataException(IQMetadataResourceBundle.getMessageString("OLAPServerUtilitiesNullParams.fmt.txt", new Object[] {_olapMetadata, cubeName, dimension}));
		}
	
	    if (hierarchy == null && levelName == null)
	    {
	        Logger.error(dimension.toString(), getClass());
		    throw new MetadataException(IQMetadataResourceBundle.getStringResource("OLAPServerUtilitiesNullHierLevel.txt"));
	    }
	
		String hierarchyUniqueName = (hierarchy != null) ? hierarchy.getUniqueName() : null;

		List members = ListUtils.newList();

		// Throws MetadataException on its own when no level matches.
		LevelInterface level = getLevelFromOlapServer(cubeName, dimension.getDimensionName(), hierarchyUniqueName, levelName);
	
		if (level == null)
		{
		   Object[] msgArgs = {dimension.toString(), cubeName, hierarchyUniqueName, levelName};
		   ArrayMessageFormatter msF = new ArrayMessageFormatter(2, msgArgs);
		   MetadataException ee = new MetadataException(IQMetadataResourceBundle.getStringResource("OLAPServerUtilitiesNoLevel.txt"));
		   Logger.error(msF.toString(), OLAPServerUtilities.class);
		   throw ee;
		}
	
	    MemberInterface[] olapMembers = null;
		try 
		{
		      olapMembers = level.getMembers();
		} 
		catch (OLAPException e)
		{
		   Object[] msgArgs = {IQMetadataResourceBundle.getStringResource("OLAPServerUtilitiesOELevel.txt")};
		   ArrayMessageFormatter msF = new ArrayMessageFormatter(2, msgArgs);
		   Logger.error(level.toString(), OLAPServerUtilities.class);
		   MetadataException ee = new MetadataException(e, msF.toString());
		   throw ee;
		}
			
		if (olapMembers == null)
		{
		   Object[] msgArgs = {IQMetadataResourceBundle.getStringResource("OLAPServerUtilitiesHierarchyImplNoMembers.txt")};
		   Logger.error(level.toString(), OLAPServerUtilities.class);
		   ArrayMessageFormatter msF = new ArrayMessageFormatter(2, msgArgs);
		   MetadataException ee = new MetadataException(msF);
		   throw ee;
		}

		// Keeps the server's member order, one OlapServerMember per returned member.
		for (int i = 0; i < olapMembers.length; i++)
		{
			OlapServerMember member = new OlapServerMember(olapMembers[i]);
			members.add(member);
		}
		return members;
	}
	public MetadataInterface getOlapMetadata()
	{
	   return _olapMetadata;
	}

    /**
     * Returns levelIn unchanged if it is not null. Otherwise, without a level name, it takes the
     * first level whose type code equals 2; with a name, the first level whose name matches
     * ignoring case. Hierarchies are searched in array order and the loops stop at the first hit.
     */
    private synchronized LevelInterface getLevel(HierarchyInterface[] hierarchies,
        String levelName, LevelInterface levelIn) throws OLAPException
    {
        LevelInterface level = levelIn;

        if (levelName == null){
            for (int i = 0; i < hierarchies.length && level == null; i++) {
    			    LevelInterface[] levels = hierarchies[i].getLevels();
    		      for (int j = 0; j < levels.length && level == null; j++) {
       		  		   if (levels[j].getType() == 2)
     					   level = levels[j];
            }
        }
        } else {
    	      for (int i = 0; i < hierarchies.length && level == null; i++) {
 			        LevelInterface[] levels = hierarchies[i].getLevels();
 				      for (int j = 0; j < levels.length && level == null; j++) {
          		     if (levelName.equalsIgnoreCase(levels[j].getName()))
    					        level = levels[j];
      		     }
        }
        }
        return level;
   }

	/**
	 * Only All levels are changed; any other level passes through untouched.
	 */
	private void setOLAPServerUtil(Level level)
	{
		if (level instanceof AllLevel)
		{
			 AllLevel allLevel = (AllLevel) level;
			 allLevel.setOLAPServerUtilities(this);
	    	}
	 }
	 
	 /**
	     * Sets the MetadataInterface connection for connecting to the OLAPServer.
	     *
	     * @param metaI the MetadataInterface for connection to the OLAP server.
	    */
	  public void setOLAPConnection(MetadataInterface metaI)
	  {
	     // Same effect as setMetadataInterace.
	     _olapMetadata = metaI;
	  }
	
	  /**
	     * Obtains the required MetadataInterface for connecting to the OLAP server from the cube's OLAP schema
	     *
	     * @param cube the Cube from whose OLAP schema the MetadataInterface is obtained.
	     * @param dimension the dimension being accessed.
	    */

	  private synchronized void setOLAPConnection(Cube cube, Dimension dimension)
		throws MetadataException
	        {
	    	 // Gets the connection metadata from the cube's OLAP schema, keeping an existing
	    	 // connection if one is already set. A schema with no connection, or one that is not
	    	 // an OMAOlapSchema, ends in MetadataException; a cube with no schema leaves the
	    	 // connection as it was, and the final check throws if it is still null.
	    	 try {
			OlapSchema olapSchema = cube.getOwningOlapSchema();
		        if (olapSchema != null){
		           Connection conn = ((OMAOlapSchema)olapSchema).getConnection();
		           if (conn == null){
		              Object[] msgArgs = {cube.getCubeName(), IQMetadataResourceBundle.getStringResource("OLAPServerUtilitiesNoCredentials.txt")};
		              ArrayMessageFormatter msF = new ArrayMessageFormatter(2, msgArgs);
		              throw new MetadataException(msF.toString());
		           }
		           if (olapSchema instanceof OMAOlapSchema)
			{
				if (_olapMetadata == null)
			{
				_olapMetadata = ((OMAOlapSchema)olapSchema).getMetadata();
			}
			}
		        else {
		           Object[] msgArgs = {cube.getCubeName(), IQMetadataResourceBundle.getStringResource("OLAPServerUtilitiesNoCredentials.txt")};
		           ArrayMessageFormatter msF = new ArrayMessageFormatter(2, msgArgs);
		           throw new MetadataException(msF.toString());
		        }
		        }
		    } 
		catch (IQueryServicesException se) {
		        // A service error while reading the schema is logged with the cube and rethrown as
		        // MetadataException.
		        Object[] msgArgs = {IQMetadataResourceBundle.getStringResource("OLAPServerUtilitiesUnableToConnect.txt")};
			ArrayMessageFormatter msF = new ArrayMessageFormatter(2, msgArgs);
			Logger.error(cube.toString(), OLAPServerUtilities.class);
			MetadataException ee = new MetadataException(se, msF.toString());
		        throw ee;
		    }
		    if (_olapMetadata == null){
	            	Object[] msgArgs = {cube.getCubeName(), IQMetadataResourceBundle.getStringResource("OLAPServerUtilitiesNoConnection.tx")};
			ArrayMessageFormatter msF = new ArrayMessageFormatter(2, msgArgs);
		        throw new MetadataException(msF.toString());
	           }
           
		}
	 
    /**
     * Shorthand method for obtaining a message in the current locale.
     */
    protected static String getMessage(String key)
    {
    	// Reads the message from the data services bundle, not the metadata bundle used elsewhere
    	// in this class.
    	return IQDataServicesResourceBundle.getStringResource(key);
    }

    
	/**
	 * Instantiates a MetadataInterface based on the OLAPConnection information.
	*/
    public void setOlapMetadata(DataSelection dataSelection, String cubeName) throws MetadataException
	{
		// Does nothing when a connection already exists; otherwise builds one from the data
		// selection's connection resource, and throws if that fails or yields null.
		Logger.debug(">> getOlapMetadataStatement",  getClass());
		if (_olapMetadata == null){
		   try {
		      OLAPConnectionResource olapConnectionResource = OLAPConnectionInfoUtil.getConnection(dataSelection);
		      _olapMetadata = olapConnectionResource.createMetadataInterface(dataSelection, "IGNOREISESSION");
		   } catch (IQueryServicesException e) {
               Object[] msgArgs = {IQMetadataResourceBundle.getStringResource("OLAPServerUtilitiesUnableToConnect.txt")};
      		  ArrayMessageFormatter msF = new ArrayMessageFormatter(2, msgArgs);
               MetadataException ee = new MetadataException(e, msF.toString());
               Logger.error(cubeName, OLAPServerUtilities.class);
               ee.initCause(e);
               throw ee;
           }
		
		   if (_olapMetadata == null)
		   {
			  Object[] msgArgs = {IQMetadataResourceBundle.getStringResource("OLAPServerUtilitiesUnableToConnect.txt")};
               Logger.error(cubeName, OLAPServerUtilities.class);
               ArrayMessageFormatter msF = new ArrayMessageFormatter(2, msgArgs);
			   MetadataException ee = new MetadataException(msF);
		       throw ee;		
		   }
		}
	}
	
/**
 * Obtains the MetadataInterface from the OLAP schema of the dimension's cube.
*/
public void setOlapMetadata(Dimension dimension) throws MetadataException
{
	// A null dimension skips the schema lookup, so the call succeeds only if a connection was set
	// earlier.
	Logger.debug(">> getOlapMetadataStatement",  getClass());
	if (dimension != null){
       setOLAPConnection(dimension.getOwningCube(), dimension);
	}
	if (_olapMetadata == null){
	    throw new MetadataException(IQMetadataResourceBundle.getStringResource("OLAPServerUtilitiesNoConnect.txt"));
	}
}
}

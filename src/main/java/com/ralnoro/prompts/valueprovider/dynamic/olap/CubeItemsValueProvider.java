/*
 * Lists the hierarchies, dimensions or levels of one OLAP cube for a dynamic prompt, either as
 * label/value items or as a tree model. Every public getValues overload funnels into a private
 * dispatcher, which takes the tree path for TREE and TREETHENLIST and the list path for any other
 * type. Both paths take the data provider from the prompt context and open an MDX session, either
 * through the physical cube named by sbipUrl or through the logical server name. They then query
 * metadata filtered by cubeName and branch on itemType. When sbipUrl is set and names a cube, each
 * call overwrites cubeName with that cube's name, so the setter value counts only when no URL is
 * set or no cube is found.
 */
package com.ralnoro.prompts.valueprovider.dynamic.olap;

import com.ralnoro.iom.SASMDX.ISession;
import com.ralnoro.prompts.DataProviderInterface;
import com.ralnoro.prompts.DynamicPromptValueContextInterface;
import com.ralnoro.prompts.valueprovider.dynamic.BasePromptDynamicValueProvider;
import com.ralnoro.prompts.valueprovider.dynamic.DataProvider;
import com.ralnoro.prompts.valueprovider.dynamic.PromptDataProviderInterface;
import com.ralnoro.services.information.metadata.LogicalServerInterface;
import com.ralnoro.services.information.metadata.MetadataInterface;
import com.ralnoro.storage.exception.ServerConnectionException;
import com.ralnoro.storage.olap.DimensionInterface;
import com.ralnoro.storage.olap.Filter;
import com.ralnoro.storage.olap.HierarchyInterface;
import com.ralnoro.storage.olap.LevelInterface;
import com.ralnoro.storage.olap.MetadataEntityInterface;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.sasmdx.Metadata;
import com.ralnoro.storage.olap.tree.MetadataEntityTreeNode;
import com.ralnoro.storage.olap.tree.MetadataTreeModel;
import com.ralnoro.storage.valueprovider.SearchCriteria;
import com.ralnoro.storage.valueprovider.ValueProviderException;
import com.ralnoro.storage.valueprovider.ValueType;
import com.ralnoro.util.ValidateArg;
import com.ralnoro.util.ValueItem;

import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Locale;
import java.util.Vector;

import javax.swing.tree.TreeModel;

/**
 * Provides a value provider that returns the hierarchies, dimensions
 * or levels of a cube.
 *
 */
public class CubeItemsValueProvider extends BasePromptDynamicValueProvider {

  /**
   * The name of the cube for which this provider provides values.
   */
  protected transient String cubeName;
   
  /**
   * A int indicating the type of item that is provided
   * For example
   * HIERARCHIES - 0
   * DIMENSIONS - 1
   * LEVELS - 2
   */
  public static final int HIERARCHIES = 0;
  /**
   * Any itemType other than DIMENSIONS or LEVELS falls to the final else branch of both query
   * methods, so it is handled like HIERARCHIES.
   */
  public static final int DIMENSIONS = 1;
  public static final int LEVELS = 2;
  
  /**
   * An int indicating the type of item that is provided
   */
   private int itemType =  HIERARCHIES;
   
   /**
  * The transient hierarchyName for which this provider provides values.
  */
 private transient String hierarchyName;  
 
  /**
  * The transient URL of the physical cube used to get the metadata.
  */
private transient  String sbipUrl = null;
 
 public boolean isSearchable(Locale locale,
      DynamicPromptValueContextInterface dynamicPromptValueContext) throws ValueProviderException {
    // Always false; search criteria passed to getValues do not change the items returned.
    return false;
}


  
  /**
   * The value set here is used as the filter only when sbipUrl is null or names no physical cube;
   * otherwise the next query overwrites it.
   */
  public void setCubeName(String cubeName){
    this.cubeName = cubeName;  
  }
  
   public String getCubeName(){
    return cubeName;  
  }
  
   
  /**
   * When non-null, the URL takes precedence over the logical server name, both for the connection
   * and for the cube name.
   */
  public void setSbipUrl(String sbipUrl) {
	this.sbipUrl = sbipUrl;
}
  
  public String getSbipUrl() {
	return sbipUrl;
}

	public int getItemType(){
    return itemType; 
  }
  
  /**
   * Expects HIERARCHIES, DIMENSIONS or LEVELS; the value is not checked here.
   */
  public void setItemType(int itemType){
     this.itemType =itemType;
  }
  
   public Collection getDependentPrompts(Locale locale, DynamicPromptValueContextInterface dynamicPromptValueContext)
  { 
    // Returns the shared immutable empty list, so callers cannot add to it.
    return Collections.EMPTY_LIST;
  }                                    

      
   /**
   * Returns the values identified by the return types
   * passed in.
   */
  public Object getValues(Locale locale, 
                                    DynamicPromptValueContextInterface dynamicPromptValueContext)
                                    throws ValueProviderException {
    // Defaults to a LIST with no search criteria, index 0 and count -1; the private dispatcher
    // does not read index or count.
    return getValues(locale, dynamicPromptValueContext, ValueType.LIST, null, 0, -1);
  }
  

  
   /**
   * Returns the values identified by the return types
   * passed in.
   */
  public Object getValues(Locale locale, 
                                  ValueType returnType, int index, int count)
                                  throws ValueProviderException {
    // Passes a null context: a TREE or TREETHENLIST request then yields the empty tree model,
    // while a list request hands null to the argument check in getValuesAndLabels.
    return getValues(locale, null, returnType, index, count);  
  }
                               
  /**
   * Returns the values identified by the searchCriteria
   * passed in.
   */
  public Object getValues(Locale locale, 
                                    SearchCriteria searchCriteria, int index, int count)
                                    throws ValueProviderException {                            
    return getValues(locale, null, searchCriteria, index, count);                                                                  
  }                                  
  
  /**
   * Returns the values identified by the return types
   * passed in.
   */
  public Object getValues(Locale locale, 
                                  DynamicPromptValueContextInterface dynamicPromptValueContext,
                                  ValueType returnType, int index, int count)
                                  throws ValueProviderException {
    return getValues(locale, dynamicPromptValueContext, returnType, null, index, count);  
  }
                               
  /**
   * Returns the values identified by the searchCriteria
   * passed in.
   */
  public Object getValues(Locale locale, 
                                    DynamicPromptValueContextInterface dynamicPromptValueContext,
                                    SearchCriteria searchCriteria, int index, int count)
                                    throws ValueProviderException {                            
    // Search requests are always served as a LIST; the criteria are forwarded but not applied when
    // the items are built.
    return getValues(locale, dynamicPromptValueContext, ValueType.LIST, searchCriteria, index, count);                                                                  
  }
  
  /**
    * Returns the cube items as a tree model or as a list, depending on the return type.
    */
  private Object getValues(Locale locale,
                                    DynamicPromptValueContextInterface dynamicPromptValueContext,
                                    ValueType returnType, SearchCriteria searchCriteria, int index, int count)
                                    throws ValueProviderException { 
   
   
    Object returnObject = null;
    // Example: TREETHENLIST returns the tree model at once and never falls back to the list.
    if ((returnType == ValueType.TREE) || (returnType == ValueType.TREETHENLIST)) {
  return getTreeModel(dynamicPromptValueContext);
   } else {
    if ((returnObject != null) && (returnType != ValueType.LIST)) {
      return returnObject;
    } else {
      // Every non-tree return type, LIST included, ends here and yields the Vector of items.
      returnObject = getValuesAndLabels(dynamicPromptValueContext);
    }
    return returnObject;
    }
  
  }

 /**
   * Returns the cube items as label/value items.
   */
  protected Collection getValuesAndLabels(DynamicPromptValueContextInterface dynamicPromptValueContext)
                                           throws ValueProviderException {

   // A null context is rejected here before any connection is made, whereas getTreeModel returns
   // an empty model for it.
   ValidateArg.notNull(dynamicPromptValueContext,"DynamicPromptValueContext");

    Collection dynamicValues = new Vector();   
   try
    {
        DataProviderInterface dp = dynamicPromptValueContext.getDataProvider();
        if (dp == null) {
            // A context without a data provider gives the immutable empty list rather than an
            // error.
            return Collections.EMPTY_LIST;
        }

        ISession isession = null;
        if (sbipUrl != null) {
            // The data provider must implement PromptDataProviderInterface and be a DataProvider;
            // these casts throw ClassCastException otherwise.
            MetadataInterface m = ((PromptDataProviderInterface) dp).getPhysicalCube(sbipUrl);
            if (m != null) {
                // Overwrites the cubeName field, so the name stays on this provider for later
                // calls and is copied by clone.
                cubeName = m.getName();
                LogicalServerInterface logicalServer = 
                    ((DataProvider) dp).getOLAPServer(sbipUrl);
                isession = (ISession)((DataProvider) (dp)).getConnection(logicalServer);
            }
        } else
        {
            // Without a URL the session comes from the logical server name, and cubeName keeps
            // whatever was set on it.
            isession = (ISession)((DataProvider) (dp)).getConnection(getLogicalServerName());
        }
        
        com.ralnoro.storage.olap.MetadataInterface metadata =  new Metadata(isession);
        
        Filter f =  new Filter();
        // Restricts every metadata query below to the cube named by cubeName.
        f.setCubeName(cubeName);
      
        
        // check return type
        if (itemType == DIMENSIONS)
        {
          DimensionInterface[] me = metadata.getDimensions(f);      
          for (int i = 0; ((me!=null) && (i<me.length)); i++) {
               // Dimensions whose type is 2 are left out; the levels and hierarchies branches
               // apply the same test to their owning dimension.
               if((me[i].getType()) != 2){
                // The name becomes the label and the unique name the value.
                dynamicValues.add(new ValueItem(me[i].getName(), me[i].getUniqueName()));
               }
            }  
        } 
        
        else if (itemType == LEVELS)
        {
          LevelInterface[] me = metadata.getLevels(f);      
          for (int i = 0; ((me!=null) && (i<me.length)); i++) {
               if((me[i].getHierarchy().getDimension().getType()) != 2){
                dynamicValues.add(new ValueItem(me[i].getName(), me[i].getUniqueName()));
               }
            }  
        } else
        {
            HierarchyInterface[] me = metadata.getHierarchies(f);      
            for (int i = 0; ((me!=null) && (i<me.length)); i++) {
                 if((me[i].getDimension().getType()) != 2){
                  // Hierarchy labels append the dimension name, e.g. hierarchy Time in dimension
                  // Date gives the label "Time [Date]", while the value is still the unique name.
                  String label = new StringBuffer().append(me[i].getName()).append(" [").append(me[i].getDimension().getName()).append("]").toString();
                  dynamicValues.add(new ValueItem(label, me[i].getUniqueName()));
                 }
            }  
        } 
    } catch (OLAPException oe)
    {
      // Each of the three checked failures is wrapped in ValueProviderException with its own
      // message, so callers need to handle only that type.
      throw new ValueProviderException(oe, oe.getMessage());  
    } catch (ServerConnectionException oe)
    {
      throw new ValueProviderException(oe, oe.getMessage());  
    } catch (RemoteException oe)
    {
      throw new ValueProviderException(oe, oe.getMessage());  
    }
    
     return dynamicValues;     
  }
    
  

  /**
   * Returns the cube items as a tree model.
   * 
   * @throws ValueProviderException
   * 
   */

  protected TreeModel getTreeModel(DynamicPromptValueContextInterface dynamicPromptValueContext)
      throws ValueProviderException 
  {
    // The model is built before any checks, so a missing context or data provider still returns an
    // empty, non-null tree.
    MetadataEntityTreeNode rootNode = new MetadataEntityTreeNode();
    MetadataTreeModel model = new MetadataTreeModel(rootNode);
     try
    {
        DataProviderInterface dp = (dynamicPromptValueContext == null) ? null : dynamicPromptValueContext.getDataProvider();
        if (dp == null) {
            return model;
        }

        ISession isession = null;
        if (sbipUrl != null) {
            MetadataInterface m = ((PromptDataProviderInterface) dp).getPhysicalCube(sbipUrl);
            if (m != null) {
                cubeName = m.getName();
                LogicalServerInterface logicalServer = 
                    ((DataProvider) dp).getOLAPServer(sbipUrl);
                isession = (ISession)((DataProvider) dp).getConnection(logicalServer);
            }
        } else {
            isession = (ISession)((DataProvider) (dp)).getConnection(getLogicalServerName());
        }

        com.ralnoro.storage.olap.MetadataInterface metadata =  new Metadata(isession);
        
        Filter f =  new Filter();
        f.setCubeName(cubeName);
        
        // check return type
        if (itemType == DIMENSIONS)
        {
          // Unlike the list path, no type filter is applied here, so every entity returned becomes
          // a node; the same holds for levels and hierarchies.
          MetadataEntityInterface[] me = metadata.getDimensions(f);
          model.setDimensionNodes(Arrays.asList(me));
        } 
        
        else if (itemType == LEVELS)
        {
          MetadataEntityInterface[] me = metadata.getLevels(f);
          model.setLevelNodes(Arrays.asList(me));
        } else
        {
          MetadataEntityInterface[] me = metadata.getHierarchies(f);     
          model.setHierarchyNodes(Arrays.asList(me));
        }
    } catch (OLAPException oe)
    {
      throw new ValueProviderException(oe, oe.getMessage());  
    } catch (ServerConnectionException oe)
    {
      throw new ValueProviderException(oe, oe.getMessage());  
    } catch (RemoteException oe)
    {
      throw new ValueProviderException(oe, oe.getMessage());  
    }
    
    return model;
  }


  public Object clone() throws CloneNotSupportedException {
    CubeItemsValueProvider clone = (CubeItemsValueProvider) super.clone();
    //OK if these return the same object.
    clone.cubeName = cubeName;
    clone.hierarchyName = hierarchyName;
    clone.itemType = itemType;
    return clone;
  }  
   
   /* (non-Javadoc)
   * @see com.ralnoro.prompts.DynamicValueProviderInterface#getDefinitionElementName()
   */
  
  public String getDefinitionElementName() {
    // Fixed definition element name, matching the class name.
    return "CubeItemsValueProvider";
  }
  
  
}

/*
 * Lists the cubes visible through the prompt's logical server as label/value items, each pairing a
 * cube's name with its unique name. All public getValues overloads reach a private dispatcher:
 * LIST goes straight to the item list, TREE returns getTreeModel's result, and any other type
 * tries the tree first and falls back to the list. getTreeModel returns null on every path, so a
 * TREE request yields null and the fallback always builds the list. The class declares no fields
 * of its own.
 */
package com.ralnoro.prompts.valueprovider.dynamic.olap;

import com.ralnoro.iom.SASMDX.ISession;
import com.ralnoro.prompts.DataProviderInterface;
import com.ralnoro.prompts.DynamicPromptValueContextInterface;
import com.ralnoro.prompts.valueprovider.dynamic.BasePromptDynamicValueProvider;
import com.ralnoro.prompts.valueprovider.dynamic.DataProvider;
import com.ralnoro.storage.exception.ServerConnectionException;
import com.ralnoro.storage.olap.CubeInterface;
import com.ralnoro.storage.olap.Filter;
import com.ralnoro.storage.olap.MetadataInterface;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.sasmdx.Metadata;
import com.ralnoro.storage.olap.tree.MetadataEntityTreeNode;
import com.ralnoro.storage.olap.tree.MetadataTreeModel;
import com.ralnoro.storage.valueprovider.SearchCriteria;
import com.ralnoro.storage.valueprovider.ValueProviderException;
import com.ralnoro.storage.valueprovider.ValueType;
import com.ralnoro.util.ValueItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import javax.swing.tree.TreeModel;

/**
 * A CubeNamesValueProvider provides dynamic prompt values
 * for cube prompts.
 *
 */
public class CubeNamesValueProvider extends BasePromptDynamicValueProvider{
 
 
 public boolean isSearchable(Locale locale,
      DynamicPromptValueContextInterface dynamicPromptValueContext) throws ValueProviderException {
    // Always false; search criteria do not change the result.
    return false;
}

  

  public Collection getDependentPrompts(Locale locale, DynamicPromptValueContextInterface dynamicPromptValueContext)
  {
    // A new empty mutable list on each call, so this provider reports no dependent prompts.
    List dependentPrompts = new ArrayList();
    return dependentPrompts;
  }                                    

        
   /**
   * Returns the values identified by the return types
   * passed in.
   */
  public Object getValues(Locale locale, 
                                    DynamicPromptValueContextInterface dynamicPromptValueContext)
                                    throws ValueProviderException {
    // Defaults to a LIST with no search criteria, index 0 and count -1; index and count are not
    // read when the items are built.
    return getValues(locale, dynamicPromptValueContext, ValueType.LIST, null, 0, -1);
  }
  

  
   /**
   * Returns the values identified by the return types
   * passed in.
   */
  public Object getValues(Locale locale, 
                                  ValueType returnType, int index, int count)
                                  throws ValueProviderException {
    // Passes a null context: a LIST request then returns an empty Vector, and a TREE request
    // returns null.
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
    // Search requests are always served as a LIST; the criteria do not filter the cubes.
    return getValues(locale, dynamicPromptValueContext, ValueType.LIST, searchCriteria, index, count);                                                                  
  }
  
  /**
    * Returns the cube names as a tree model or as a list, depending on the return type.
    */
  private Object getValues(Locale locale, 
                                    DynamicPromptValueContextInterface dynamicPromptValueContext,
                                    ValueType returnType, SearchCriteria searchCriteria, int index, int count)
                                    throws ValueProviderException {
  
   
    Object returnObject = null;
   try 
   {
    
      // Example: LIST skips getTreeModel entirely, so the metadata session is opened only once.
      if (returnType == ValueType.LIST)
      { 
           returnObject = getValuesAndLabels(dynamicPromptValueContext);
           return returnObject;
      } else if (returnType == ValueType.TREE)
      {
           returnObject = getTreeModel(dynamicPromptValueContext);
          return (returnObject);              
      } else
      {
        // Example: TREETHENLIST calls getTreeModel, which returns null, so execution falls through
        // to the list below; any exception thrown during the tree attempt,
        // ServerConnectionException included, is dropped here and the list path opens its own
        // connection.
        try
        {
          // try returning as a tree model
          returnObject = getTreeModel(dynamicPromptValueContext);  
        } catch (Exception e)
        {
          
        }
        if (returnObject !=null)
        {
          return returnObject;
        }
        // Must be a collection
        returnObject = getValuesAndLabels(dynamicPromptValueContext);
        return returnObject;
      }
     
    } catch (ServerConnectionException se)
    {
      // Only a connection failure from the LIST or TREE branch reaches here, and it is wrapped
      // without a message.
      throw new ValueProviderException(se, null);
    } 
  
  }

 /**
   * Returns the cube names as label/value items.
   */
  protected Object getValuesAndLabels(DynamicPromptValueContextInterface dynamicPromptValueContext)
                                           throws ServerConnectionException 
  {
    Collection dynamicValues = new Vector();
    
     try
    {
      DataProviderInterface dataprovider = null; 
      // A null context or a missing data provider gives an empty Vector rather than an error.
      if (dynamicPromptValueContext != null)
      {
        dataprovider = dynamicPromptValueContext.getDataProvider();
      }
      if (dataprovider == null)
      {
        return dynamicValues;
      }
      // The data provider must be a DataProvider, or the cast throws ClassCastException; the
      // session comes from the logical server name.
      ISession isession = (ISession)((DataProvider)(dataprovider)).getConnection(getLogicalServerName()); 
      MetadataInterface metadata =  new Metadata(isession);
       
      // No cube name is set on this filter, so the query is not narrowed to one cube as it is in
      // CubeItemsValueProvider.
      Filter f =  new Filter();
      CubeInterface[] me = metadata.getCubes(f);
      for (int i = 0; ((me!=null) && (i<me.length)); i++) {
         // The cube name becomes the label and its unique name the value.
         dynamicValues.add(new ValueItem(me[i].getName(), me[i].getUniqueName()));
      }  
    } catch (OLAPException oe)
    {
      
    }
     
    
    // If the query throws OLAPException, any items added before the failure are still returned,
    // and with none the result is an empty Vector.
    return dynamicValues;
    
  }

  /**
   * Queries the cubes but provides no tree model; always returns null.
   * 
   * @throws ServerConnectionException
   * 
   */

  protected TreeModel getTreeModel(DynamicPromptValueContextInterface dynamicPromptValueContext)
      throws ServerConnectionException 
  {
    MetadataEntityTreeNode rootNode = new MetadataEntityTreeNode();
    new MetadataTreeModel(rootNode);
     try
    {
      if (dynamicPromptValueContext == null)
      {
        // A null context returns before any connection is opened.
        return (null);
      }
      DataProviderInterface dataprovider = dynamicPromptValueContext.getDataProvider();
      // A ServerConnectionException from here propagates: the TREE branch of the dispatcher wraps
      // it, while the fallback branch drops it.
      ISession isession = (ISession)((DataProvider)(dataprovider)).getConnection(getLogicalServerName()); 
      MetadataInterface metadata =  new Metadata(isession);
       
      Filter f =  new Filter();
      metadata.getCubes(f);
      
    } catch (OLAPException oe)
    {
     // ignore error
    }
    return (null);
  }

  public Object clone() throws CloneNotSupportedException {
    CubeNamesValueProvider clone = (CubeNamesValueProvider) super.clone();
    // No fields are declared here, so the base clone is returned as is.
    return clone;
  }

  
   /* (non-Javadoc)
   * @see com.ralnoro.prompts.DynamicValueProviderInterface#getDefinitionElementName()
   */
  
  public String getDefinitionElementName() {
    // Fixed definition element name, matching the class name.
    return "CubeNamesValueProvider";
  }
}

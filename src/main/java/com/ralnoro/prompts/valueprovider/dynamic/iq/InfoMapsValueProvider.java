/*
 * Lists the information maps the user can reach as ValueItems that pair each map's name with its
 * path URL. It keeps either only the OLAP maps or only the other maps, according to the isOLAP
 * flag. Every public getValues overload leads into one private getValues, which serves LIST and
 * TREETHENLIST through getValuesAndLabels and sends TREE to a method that throws.
 * getValuesAndLabels walks each repository of the user context taken from the prompt context's
 * data provider, and listItems recurses through the folders to sort the maps into two name-keyed
 * tables.
 */
package com.ralnoro.prompts.valueprovider.dynamic.iq;

import com.ralnoro.iquery.metadata.business.BriefInformationMap;
import com.ralnoro.prompts.DataProviderInterface;
import com.ralnoro.prompts.DynamicPromptValueContextInterface;
import com.ralnoro.prompts.valueprovider.dynamic.BasePromptDynamicValueProvider;
import com.ralnoro.prompts.valueprovider.dynamic.DataProvider;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.RepositoryInterface;
import com.ralnoro.services.information.metadata.FolderInterface;
import com.ralnoro.services.information.metadata.MetadataInterface;
import com.ralnoro.services.user.UserContextInterface;
import com.ralnoro.storage.valueprovider.SearchCriteria;
import com.ralnoro.storage.valueprovider.ValueProviderException;
import com.ralnoro.storage.valueprovider.ValueType;
import com.ralnoro.util.ValueItem;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.swing.tree.TreeModel;

/**
 * Returns the list of available Information Maps
 */
public class InfoMapsValueProvider
   extends BasePromptDynamicValueProvider
{

    /**
     * Selects which maps are returned: true keeps the OLAP maps, and false keeps all the others.
     */
    protected boolean isOLAP = false;


   public boolean isSearchable( Locale locale,
                                DynamicPromptValueContextInterface dynamicPromptValueContext )
      throws ValueProviderException
   {
      // Searching is not offered, and getValuesAndLabels never reads the search criteria.
      return false;
    }


   /**
    * Determines if this is an OLAP provider.
    */
   public void setIsOLAP( boolean isOLAP )
   {
       this.isOLAP = isOLAP;
   }

   public boolean isOLAP()
   {
       return this.isOLAP;
   }


   public Collection getDependentPromptNames( Locale locale )
   {
      // This is always an empty list, because the set of maps does not depend on other prompts.
      List dependentPrompts = new ArrayList();
      return dependentPrompts;
   }


   /**
    * {@inheritDoc}
    *
    * Returns the available information maps as a list of value items.
    */
   public Object getValues( Locale locale,
                            DynamicPromptValueContextInterface dynamicPromptValueContext )
      throws ValueProviderException
   {
      return getValues( locale, dynamicPromptValueContext, ValueType.LIST,
                 null, 0, -1 );
   }

   /**
    * {@inheritDoc}
    *
    */
   public Object getValues( Locale locale,
                            DynamicPromptValueContextInterface dynamicPromptValueContext,
                            SearchCriteria searchCriteria,
                            int index,
                            int count )
      throws ValueProviderException
   {
      // Index and count are replaced by 0 and -1, so the whole list is returned whatever page was
      // asked for.
      return getValues( locale, dynamicPromptValueContext, ValueType.LIST,
                 searchCriteria, 0, -1 );
   }

   public Object getValues( Locale locale,
                           DynamicPromptValueContextInterface dynamicPromptValueContext,
                           ValueType returnType,
                           int index,
                           int count )
      throws ValueProviderException
   {
      return getValues( locale, dynamicPromptValueContext, returnType,
				 null, 0, -1 );
   }

   public Object getValues( Locale locale,
                           ValueType returnType,
                           int index,
                           int count )
      throws ValueProviderException
   {
      // With no context there is no data provider, so a LIST request returns an empty collection.
      return getValues( locale, null, returnType,
				 index, count );
   }

   public Object getValues( Locale locale,
                            SearchCriteria searchCriteria,
                            int index,
                            int count )
      throws ValueProviderException
   {
      return getValues( locale, null, searchCriteria, index, count );
   }

   /**
    * Shared method to access all of the getValues methods
    *
    */
   private Object getValues( Locale locale,
                             DynamicPromptValueContextInterface dynamicPromptValueContext,
                             ValueType returnType,
				             SearchCriteria searchCriteria,
                             int index,
                             int count )
      throws ValueProviderException
   {
      Object returnObject = null;
      if( returnType == ValueType.LIST ||
          returnType == ValueType.TREETHENLIST ){
          // The paging arguments are passed on, but getValuesAndLabels does not read them.
          returnObject = getValuesAndLabels( locale, dynamicPromptValueContext,
                                       searchCriteria, index, count );
      } else if( returnType == ValueType.TREE ){
	  	  // A TREE request ends in UnsupportedOperationException. Any return type other than the
	  	  // three checked gives null.
	  	  returnObject = getValuesAsTree( locale, dynamicPromptValueContext,
							      searchCriteria, index, count );
      }
      return returnObject;
   }




   public TreeModel getValuesAsTree( Locale locale,
                                DynamicPromptValueContextInterface dynamicPromptValueContext,
                                SearchCriteria searchCriteria,
							       int index,
                                int count )
      throws ValueProviderException
   {
      throw new UnsupportedOperationException( "This method is not supported for Info Maps");
   }


   /**
    * This method will create a single collection of labels and values in
    * which the label is the information map name and the value is its path url
    */
   protected Collection getValuesAndLabels( Locale locale,
                                            DynamicPromptValueContextInterface dynamicPromptValueContext,
                                            SearchCriteria searchCriteria,
                                            int index,
                                            int count )
      throws ValueProviderException
   {
      Collection valueAndLabels = new Vector();
      try {
        // LinkedHashMap keeps the order in which names are first met during the walk. A later map
        // with the same name replaces the URL but keeps the first position.
        Map mapList = new LinkedHashMap();
        Map olapMapList = new LinkedHashMap();

		// Collect the maps from every repository available to the user.
		DataProviderInterface dataProivder = null;

		// Without a context, or without a data provider, no repository is read and the empty
		// collection is returned.
		if( dynamicPromptValueContext != null ){
		    dataProivder = dynamicPromptValueContext.getDataProvider();
		}

		if( dataProivder != null ){
            UserContextInterface userContext = ((DataProvider)dataProivder).getUserContext();
            // Maps from every repository are gathered into the same two maps. Because of that, the
            // output is rebuilt after each repository from all maps found so far.
            List repositories = userContext.getRepositories();
            Iterator iter = repositories.iterator();
            while( iter.hasNext() ){
               RepositoryInterface repository = (RepositoryInterface)iter.next();
	   	    if( repository != null ){
                  // Each root folder of the repository is walked recursively, and maps accumulate
                  // in the same two tables across all repositories.
                  List folders = repository.getRootFolders();
                  int cnt = folders.size();
                  for(int j=0; j< cnt; j++){
                     listItems((MetadataInterface)folders.get(j),olapMapList, mapList );
                  }

                  valueAndLabels.clear();
                  Set keyset = mapList.keySet();
                  // The key set and the lookup table are switched together, so each label and its
                  // URL always come from the same table.
                  if( isOLAP ){
                      keyset = olapMapList.keySet();
                  }
                  Iterator iter2 = keyset.iterator();
                  while( iter2.hasNext() ){
                    String mapLabel = (String)iter2.next();
                    String mapName = (String)mapList.get(mapLabel);
                    if( isOLAP ){
                        mapName = (String)olapMapList.get(mapLabel);
                    }
                    valueAndLabels.add(new ValueItem(mapLabel, mapName));
                  }
	   	    }
            }
		}

      } catch( ServiceException e ){
        // Service and remote failures are rethrown with a null message. A null repository is
        // simply skipped.
        throw new ValueProviderException(e , null);
      } catch( RemoteException e ){
        throw new ValueProviderException(e , null);
      }
      return valueAndLabels;
    }


   /**
    * Recursively collects the information maps below the given item, keyed by
    * name, putting OLAP maps into olapMapList and all others into mapList.
    */
    private static void listItems(MetadataInterface item, Map olapMapList, Map mapList){
      // Each call catches its own exceptions. A failure on one item drops that item and everything
      // below it, while the caller's loop still visits its siblings.
      try {
        // Only an item whose type string is "Folder" is recursed into, and its subfolders are
        // visited before its other items.
        if(item.getType().equals("Folder")) {
          List items = new ArrayList(((FolderInterface)item).getSubfolders());
          // The items of a folder are read together with its subfolders.
          items.addAll(((FolderInterface)item).getItems());
          int cnt2 = items.size();
          for( int k=0; k< cnt2; k++ ){
            listItems((MetadataInterface)items.get(k), olapMapList, mapList );
          }
        } else {
		    // Items that are neither folders nor BriefInformationMaps are ignored.
		    if(item instanceof BriefInformationMap) {
               // Entries are keyed by map name, so when two maps share a name, the URL of the one
               // met later is the one kept.
               String pathUrl = item.getPathUrl().toString();
              if (((BriefInformationMap)item).getStructure().isOLAP()) {
               olapMapList.put(item.getName(), pathUrl);
              } else if (!((BriefInformationMap)item).getStructure().isOLAP()) {
               mapList.put(item.getName(), pathUrl);
              }
		    }
	   }
      } catch (Exception ignore){}
     }


   /**
    * Clone this object, copying the OLAP setting.
    */
   public Object clone()
      throws CloneNotSupportedException
   {
      InfoMapsValueProvider clone = (InfoMapsValueProvider) super.clone();
      // The OLAP flag is set explicitly on the clone after super.clone returns.
      clone.isOLAP = this.isOLAP;
      return clone;
   }


    public String getDefinitionElementName() {
        return "InfoMapsValueProvider";
    }
}

/*
 * Supplies the usable, non-measure data items, or the filter items, of one information map as
 * prompt values, either as a paged list of value items or as a Swing tree model whose nodes are
 * filled on demand. The map is either set directly or named by a metadata URL. With a URL, each
 * call to the shared getValues reloads the map through the data provider, taking the provider from
 * the prompt context when none is held yet. The cached item lists are dropped when a different map
 * object comes back. getValuesAsList builds its item list once per map and then copies the
 * requested page out of that cache. The tree path wraps the map's root folder in a FolderNode,
 * which reads each folder's contents the first time its children are asked for.
 */
package com.ralnoro.prompts.valueprovider.dynamic.iq;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BriefInformationMap;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.InformationMap;
import com.ralnoro.iquery.metadata.business.MapFolder;
import com.ralnoro.iquery.metadata.business.StructureOfDataItem;
import com.ralnoro.models.datasources.BaseDataSource;
import com.ralnoro.prompts.DynamicPromptValueContextInterface;
import com.ralnoro.prompts.valueprovider.dynamic.BasePromptDynamicValueProvider;
import com.ralnoro.prompts.valueprovider.dynamic.DataProvider;
import com.ralnoro.prompts.valueprovider.dynamic.workspace.DataSourceColumnWithFormat;
import com.ralnoro.storage.exception.ServerConnectionException;
import com.ralnoro.storage.simplesqlmodel.ColumnInfo;
import com.ralnoro.storage.valueprovider.SearchCriteria;
import com.ralnoro.storage.valueprovider.ValueProviderException;
import com.ralnoro.storage.valueprovider.ValueType;
import com.ralnoro.util.ListFactory;
import com.ralnoro.util.SimpleTemplate;
import com.ralnoro.util.ValueItem;
import com.ralnoro.util.xmlpersist.AttributesProvider;
import com.ralnoro.util.xmlpersist.PromptsWritingContext;
import com.ralnoro.util.xmlpersist.XmlUtil;
import com.ralnoro.util.xmlpersist.impl.PersistHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.prefs.BackingStoreException;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;

import org.w3c.dom.Element;

/**
 * This dynamic provider will return the columns of an information map as either
 * a list, tree or tree model. If the infomap name is a prompt template, is can
 * be resolved from the context passed into the run time. If this hard coded, it
 * must be set as a property of this value provider.
 */
public class InfoMapItemsValueProvider
   extends BasePromptDynamicValueProvider
{


	private static final long serialVersionUID = 4036874564615874304L;

	/**
    *  The information map whose items are returned.
    */
   protected transient InformationMap infoMap;

   /**
    *  Metadata URL of the information map.
    */
   protected String infoMapUrl;

   /**
    * Set by setIsOLAP, or by setInformationMap when the map's structure reports OLAP. The list
    * building reads the map structure itself and does not consult this flag.
    */
   protected boolean isOLAP;

   /**
    * When true, getValuesAsList pages over the filter items instead of the data items. It is set
    * by the boolean constructor and copied by clone.
    */
   protected boolean isFilterItems;

   /**
    * Cache of ValueItems built from the map's filter items, where null means not built yet.
    * setInformationMap, setInfoMapUrl and the loading of a different map object reset it to null.
    */
   private List filterList;

   /**
    * Cache of ValueItems built from the map's usable non-measure data items, reset under the same
    * conditions as filterList.
    */
   private List dataItemList;


   /**
    * Constructor for <code>InfoMapItemsValueProvider</code> which returns the
    * Dataitems of an Informationmap.
    *
    */
   public InfoMapItemsValueProvider()
   {
      // isFilterItems keeps its default of false here, so this provider lists data items.
      filterList = null;
      dataItemList = null;
   }

   /**
    * Constructor for <code>InfoMapItemsValueProvider</code>.
    * @param isFilterItems determines whether FilterItems are being passed along.
    */
   public InfoMapItemsValueProvider( boolean isFilterItems ){
      this.isFilterItems = isFilterItems;
      filterList = null;
      dataItemList = null;
   }

   public boolean isSearchable( Locale locale,
                                DynamicPromptValueContextInterface dynamicPromptValueContext )
      throws ValueProviderException
   {
      // Searching is not offered, and the search criteria handed to getValues are never read.
      return false;
   }

   /**
    * Determines if this map is a ROLAP version.
    * @param isOLAP true if this map is OLAP, otherwise false.
    */
   public void setIsOLAP( boolean isOLAP )
   {
       this.isOLAP = isOLAP;
   }

   /**
    * Determines whether or not this is an OLAP information map.
    * @return true if this is a ROLAP map, otherwise false.
    */
   public boolean isOLAP()
   {
       return  this.isOLAP;
   }

   /**
    * The information map whose items populate the list.
    * @param infoMap Information map.
    */
   public void setInformationMap( InformationMap infoMap )
   {
       this.infoMap = infoMap;
       // The URL is cleared so that getValues uses this map as given instead of reloading one by
       // URL.
       this.infoMapUrl = null;
       this.filterList = null;
       this.dataItemList = null;
       try {
           // The cast expects a BriefInformationMap. Any exception, including a failed cast or a
           // null map, is swallowed and isOLAP keeps its previous value. A non-OLAP map does not
           // clear a flag that is already true.
           if( ((BriefInformationMap)infoMap).getStructure().isOLAP() ){
               this.isOLAP = true;
           }
       } catch( Exception ignore ){
           // ignore
       }
   }

   /**
    * Returns the information map currently associated with this provider.
    * @return informationMap.
    */
   public InformationMap getInformationMap()
   {
       return this.infoMap;
   }


   /**
    * The url to the information maps metadata.
    * @param infoMapUrl sas metadata url of the informationa map.
    */
   public void setInfoMapUrl( String infoMapUrl )
   {
       // The URL is stored after passing through PersistHelper.parseSBIPUrl. The map and both
       // caches are cleared so that the next getValues loads the map by this URL.
       this.infoMapUrl = PersistHelper.parseSBIPUrl( infoMapUrl );
       getLogger().debug("setInfoMapUrl():", this.infoMapUrl);
       infoMap = null;
       filterList = null;
       dataItemList = null;
   }

   /**
    * Returns the uri to the information maps metadata.
    * @return uri of the informationa map.
    */
   public String getInfoMapUrl()
   {
       return this.infoMapUrl;
   }

   /**
    * {@inheritDoc}
    *
    * Get the list of prompts which this method is dependent if the infomap url
    * is a prompt template.
    */
   public Collection getDependentPrompts( Locale locale,
                                          DynamicPromptValueContextInterface dynamicPromptValueContext )
   {
      // The URL is read as a SimpleTemplate, and the keys of its name dictionary are returned as
      // the names of the prompts it depends on.
      SimpleTemplate template = new SimpleTemplate( this.infoMapUrl );
      Map dependentNames = template.getNameDictionary();
      List dependentPrompts = new ArrayList();
      dependentPrompts.addAll(dependentNames.keySet());
      return dependentPrompts;
   }

	
   /**
    * {@inheritDoc}
    *
    * Returns the data items, or the filter items, of the information map
    * as a list of value items.
    */
   public Object getValues( Locale locale,
                            DynamicPromptValueContextInterface dynamicPromptValueContext )
      throws ValueProviderException
   {
      // Index 0 with count -1 asks for the whole list, because a negative count is clamped to the
      // items remaining after the index.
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
      return getValues( locale, dynamicPromptValueContext, ValueType.LIST,
                 searchCriteria, index, count );
   }

   public Object getValues( Locale locale,
                           DynamicPromptValueContextInterface dynamicPromptValueContext,
                           ValueType returnType,
                           int index,
                           int count )
      throws ValueProviderException
   {
      return getValues( locale, dynamicPromptValueContext, returnType,
				 null, index, count );
   }

   public Object getValues( Locale locale,
                           ValueType returnType,
                           int index,
                           int count )
      throws ValueProviderException
   {
      // No prompt context is passed, so a map named by URL can be loaded only if a data provider
      // is already held.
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
      try {

         // A non-empty URL takes priority over a directly set map, and the map is fetched again on
         // every call.
         if(this.infoMapUrl != null && this.infoMapUrl.length()>0){
               String mapName = this.infoMapUrl;
           // The provider taken from the context is kept in the dataprovider field, so later calls
           // reuse it even when they pass no context.
           if( dataprovider == null && dynamicPromptValueContext != null ){
               dataprovider = dynamicPromptValueContext.getDataProvider();
           }
           if( dataprovider != null ){
                  InformationMap loadedMap = ((DataProvider)dataprovider).getInformationMap( mapName );
                  // Maps are compared by identity. If the provider returns the same object, the
                  // caches are kept; any other object clears them.
                  if( loadedMap != this.infoMap ){
                      filterList = null;
                      dataItemList = null;
                  }
                  this.infoMap = loadedMap;
           } else {
               throw new ValueProviderException( RB.getStringResource("InfoMapItemsValueProvider.noDataproviderError.txt") );
           }
         }

         // This is reached with no map when neither a URL nor setInformationMap supplied one.
         if( this.infoMap == null ){
            throw new ValueProviderException( RB.getStringResource("InfoMapItemsValueProvider.noMapError.txt") );
         }
         // TREETHENLIST is served as a tree here. Any return type other than TREE, TREETHENLIST
         // and LIST leaves the result null.
         if( returnType == ValueType.TREE ||
             returnType == ValueType.TREETHENLIST ){
             returnObject = getValuesAsTree( infoMap );
         } else if( returnType == ValueType.LIST ){
             returnObject = getValuesAsList( infoMap, index, count );
         }

      } catch( ServerConnectionException se ){
         throw new ValueProviderException( se,se.getMessage() );
       }
       return returnObject;
   }


   /**
    * This method will load the list for information map folder items.
    */
   @SuppressWarnings("unchecked")
protected Collection getValuesAsList( InformationMap infoMap,
                           int index,
                           int count )
   {
       // The paging rules: a negative index or a zero count yields an empty list, and a negative
       // count or one reaching past the list end returns the rest of the cached list from index.
       List returnList = Collections.EMPTY_LIST;
       if( index < 0 || count == 0 ){
            return returnList;
       }

       // returnCount starts as the requested count and is clamped below, once the size of the
       // cached list is known.
       int returnCount = count;
       try {
           if( isFilterItems && filterList == null ){
               // Each filter item becomes a ValueItem whose label is the item label and whose
               // value is its ID.
               List dil = infoMap.getObjects(true, FilterItem.class);
               filterList = ListFactory.newList();
               Iterator iter = dil.iterator();
               while( iter.hasNext() ){
                   FilterItem di = (FilterItem)iter.next();
                   filterList.add( new ValueItem(di.getLabel(), di.getID()) );
               }
           } else if( dataItemList == null ){
               List diList = infoMap.getObjects(true, DataItem.class);
               dataItemList = ListFactory.newList();
               // OLAP is read from the map's structure, not from the isOLAP field.
               boolean isOlapMap = infoMap.getStructure().isOLAP();
               Iterator iter = diList.iterator();
               while( iter.hasNext() ){
                   DataItem di = (DataItem)iter.next();
                   // do not include measures
                   if( di.getStructure() != StructureOfDataItem.STRUCTURE_MEASURE && 
                       di.isUsableInQuery() ){
                       // OLAP items carry the bare item ID as their value. Relational items carry
                       // a DataSourceColumnWithFormat, which also holds the map URL, the column
                       // type and the format.
                       if( isOlapMap ){
                           ValueItem valueItem = new ValueItem( di.getLabel(), di.getID());
                           // getFolderPathForDataItem returns an empty string for an item that
                           // sits directly in the root folder, so no DI_PATH attribute is set for
                           // it.
                           String path = getFolderPathForDataItem( infoMap, di );
                           if(path != null && path.length() != 0) {
                               valueItem.setAttribute( "DI_PATH", path );
                           }
                           dataItemList.add( valueItem );
                       } else {
                           BaseDataSource ds = new BaseDataSource(4L, infoMapUrl);
                           DataSourceColumnWithFormat dsColumn = new DataSourceColumnWithFormat( ds,
                                                                           di.getID(),
                                                                           di.getLabel(),
                                                                           getDataSourceColumnType(di));
                           String format = di.getFormat();
                           if( format != null ){
                               // A data item format F gives the column format DEFAULT_FORMAT
                               // followed by a space and F. With no item format, DEFAULT_FORMAT is
                               // used alone.
                               dsColumn.setFormat( new StringBuffer(ColumnInfo.DEFAULT_FORMAT).append(" ").append(format).toString());
                           } else {
                               dsColumn.setFormat( ColumnInfo.DEFAULT_FORMAT );
                           }

                           ValueItem valueItem = new ValueItem( di.getLabel(), dsColumn );
                           // With a brief map, the parent attribute is the brief map's name and a
                           // folder path is added. Otherwise the parent is the map label and no
                           // DI_PATH is set.
                           if( infoMap.getBriefMap() != null ) {
                               valueItem.setAttribute(ValueItem.PARENT, infoMap.getBriefMap().getName());
                               
                               String path = getFolderPathForDataItem( infoMap, di );
                               if(path != null && path.length() != 0) {
                                   valueItem.setAttribute( "DI_PATH", path );
                               }
                           } else {
                               valueItem.setAttribute(ValueItem.PARENT, infoMap.getLabel());
                           }
                           dataItemList.add( valueItem );
                       }
                   }
               }
           }
       } catch( Exception e ){
            // A failure while building is logged and not rethrown. A cache that already holds its
            // new list keeps the items added before the failure, and it is not rebuilt later
            // because it is no longer null.
            getLogger().error(e.getMessage(), e);
        }

       if( isFilterItems && filterList != null ) {
           int size = filterList.size();
           // An index at or past the end of the list leaves the empty list as the result.
           if( index < size ){
               if( count > size - index || count < 0 ){
                   returnCount = size - index;
               }
               returnList = ListFactory.newList( returnCount );
               int i = index;
               // The loop copies returnCount items starting at index. A count below zero or one
               // reaching past the list end is clamped to the items remaining after index.
               for( int l=0; l < returnCount; l++ ){
                   returnList.add(l, filterList.get(  i ));
                   i++;
               }
           }
       } else if( dataItemList != null ) {
           int size = dataItemList.size();
           if( index < size ){
               // For example, with 10 cached items, index 8 and count 5, the count 5 exceeds 10 -
               // 8, so returnCount becomes 2 and items 8 and 9 are returned.
               if( count > size - index || count < 0 ){
                   returnCount = size - index;
               }
               returnList = ListFactory.newList( returnCount );
               int i = index;
               for( int l=0; l < returnCount; l++ ){
                   returnList.add(l, dataItemList.get(  i ));
                   i++;
               }
           }
       }
       return returnList;
    }




   /**
    * This method will load all of the folders in an information map.
    */
   private Object getValuesAsTree( InformationMap infoMap )
      throws ValueProviderException
   {
      try {
         // Only the root node is built here. Its label is the map label rather than the root
         // folder's label, and FolderNode fills in deeper levels when the tree is walked.
         MapFolder root  = infoMap.getRootMapFolder();
         FolderNode rootNode = new FolderNode( root,  infoMap.getLabel());
         TreeModel treeModel = new DefaultTreeModel( rootNode );
         return treeModel;
      } catch( MetadataException me ){
         // The metadata failure is rethrown as a ValueProviderException carrying the same message.
         throw new ValueProviderException( me,me.getMessage() );
      }
   }

   /**
    * Converts the data item's expression type to a data source column type.
    */
   public static long getDataSourceColumnType( DataItem di )
   {
       // Each handled expression type code is mapped to a column type code. Types 7 and 8 give the
       // same code as type 4, type 9 gives the same code as type 3, and any other value gives -1.
       int expType = di.getExpressionTypeIgnoringFormattingForced();
       long dt = -1L;

       switch( expType ){
           case 2:
               dt = 2L;
               break;
           case 3:
               dt = 1L;
               break;
           case 4:
               dt = 4L;
               break;
           case 5:
               dt = 8L;
               break;
           case 6:
               dt = 16L;
               break;
           case 7:
               dt = 4L;
				   break;
		  case 8:
               dt = 4L;
               break;
          case 9:
             dt = 1L;
             break;
          default:
              dt = -1L;
       }

       return dt;
    }


   public TreeModel getValuesAsTree()
      throws ValueProviderException
   {
      return null;
   }




   /**
    * Clone this object.  The information map is copied by reference;
    * all other fields are copied by value.
    */
   public Object clone()
      throws CloneNotSupportedException
   {
      InfoMapItemsValueProvider clone = (InfoMapItemsValueProvider) super.clone();
      // The clone shares the same InformationMap object as this provider.
      clone.infoMap = this.infoMap;
      clone.infoMapUrl = this.infoMapUrl;
      clone.isOLAP = this.isOLAP;
      clone.isFilterItems = this.isFilterItems;
      return clone;
   }


   private static String getFolderPathForDataItem(InformationMap infoMap, DataItem dataItem) throws MetadataException
   {
       StringBuffer path = new StringBuffer();

       // The path is built from the item's folder upward, prepending each folder label and
       // stopping before the root, so the root's label never appears. For example, an item in
       // folder C under folder B under the root gives "B/C". An item that sits directly in the
       // root, or is not found, gives an empty string.
       MapFolder root = infoMap.getRootMapFolder();
       MapFolder dataItemFolder = findMapFolderContainingDataItem( root, dataItem );
       if(null != dataItemFolder && dataItemFolder != root) {
           while (null != dataItemFolder && dataItemFolder != root) {
               path.insert(0, dataItemFolder.getLabel());
               dataItemFolder = dataItemFolder.getParent();
               // The separator is inserted only when another non-root folder will be prepended, so
               // the path has no leading or trailing slash.
               if(null != dataItemFolder && dataItemFolder != root) {
                   path.insert(0, "/");
               }
           }
       }
       return path.toString();
   }

   @SuppressWarnings("unchecked")
private static MapFolder findMapFolderContainingDataItem(MapFolder folder, DataItem dataItem)
   {
       // Check items in this folder for the given data item.
       List items = folder.getItems(DataItem.class);
       // Items are matched by object identity, so the data item must be the same instance that the
       // map's folders hold.
       if (null != items) {
           for (Iterator iterator = items.iterator(); iterator.hasNext();) {
               DataItem di = (DataItem)iterator.next();
               if (di == dataItem) {
                   return folder;
               }
           }
       }

       // recurse through subfolders to look for the data item
       items = folder.getSubfolders();
       if (null != items) {
           for (Iterator iterator = items.iterator(); iterator.hasNext();) {
               Object o = iterator.next();
               // The search is depth-first: the folder's own items are checked before any
               // subfolder, and subfolders are searched in list order. Entries that are not
               // MapFolders are skipped.
               if (o instanceof MapFolder) {
                   MapFolder foundFolder = findMapFolderContainingDataItem((MapFolder)o, dataItem);

                   // Return first instance of mapFolder where data item is found.
                   if( null != foundFolder ) {
                       return foundFolder;
                   }
               }
           }
       }

       // Null means the item is in neither this folder nor any folder below it.
       return null;
   }

    public String getDefinitionElementName() {
        return "InfoMapItemsValueProvider";
    }

    protected void writeDefinition(Element element, PromptsWritingContext writingContext)
            throws BackingStoreException {
        // The base attributes are written first. The URL attribute is added only when a URL is
        // set, and its value carries a "URL::" prefix.
        super.writeDefinition(element, writingContext);

        if (null != infoMapUrl)
            XmlUtil.setAttr(element, "infoMapUrl", "URL::"+infoMapUrl);
    }

    public void consumeAttributes(AttributesProvider provider) {
        super.consumeAttributes(provider);

        // Unlike setInfoMapUrl, this stores the URL without clearing infoMap or the cached lists.
        infoMapUrl = PersistHelper.parseSBIPUrl(provider.consumeAttr("infoMapUrl"));
    }

    /**
     * inner class to define the tree model of the information map.
     */
   class FolderNode
      extends DefaultMutableTreeNode
   {

      /**
       * The map folder whose data items and subfolders become this node's children.
       */
      private MapFolder folder;

      /**
       * Stored child count, set by getChildCount when that method does the populating.
       */
      protected int childCount;
      /**
       * Becomes true after populateChildren runs. Until then, each child accessor fills the
       * children first.
       */
      protected boolean initialized;
      protected String name;

      public FolderNode( MapFolder folder )
      {
         super();
         this.folder = folder;
         this.name = folder.getLabel();
      }

      public FolderNode( MapFolder folder, String label )
      {
         super();
         this.folder = folder;
         this.name = label;
      }

      public String toString()
      {
         return name;
      }

      public int getChildCount()
      {
         if( !initialized ){
           populateChildren();
           // Later calls return this stored count without recounting.
           childCount = children.size();
         }
         return childCount;
      }

      public boolean isLeaf()
      {
         // Asking whether a node is a leaf populates it, so one level of folder metadata is read.
         return getChildCount() <= 0;
      }

      public Enumeration children()
      {
         if (!initialized) {
            populateChildren();
         }
         return super.children();
      }

      public TreeNode getParent()
      {
         return super.getParent();
      }

      public TreeNode getChildAt(int index)
      {
         if( !initialized ){
            populateChildren();
         }
         return super.getChildAt(index);
      }


      @SuppressWarnings("unchecked")
	protected synchronized void populateChildren()
      {
         // children is inherited from DefaultMutableTreeNode and stays null until a first child is
         // added.
         if( children == null ){
            children = new Vector();
         }
         List items = folder.getItems( DataItem.class );
         if(items != null){
            for(Iterator iterator = items.iterator(); iterator.hasNext();){
               DataItem di = (DataItem)iterator.next();
               // do not include measures
               if( di.getStructure() != StructureOfDataItem.STRUCTURE_MEASURE && 
                   di.isUsableInQuery() ){
					   // Data items become plain DefaultMutableTreeNode leaves that hold the
					   // DataItem. Measures and items not usable in a query are left out, as in
					   // the list.
					   DefaultMutableTreeNode child = new DefaultMutableTreeNode(di);
					   child.setParent(this);
					   this.children.add(child);
			   }
            }
         }
         items = folder.getSubfolders();
         if(items != null){
            for(Iterator iterator = items.iterator(); iterator.hasNext();){
               Object o = iterator.next();
               if(o instanceof MapFolder){
                 // Each subfolder becomes a FolderNode labelled with its folder label, and its own
                 // contents are read only when that node is expanded.
                 FolderNode mn = new FolderNode((MapFolder)o);
                 this.children.add(mn);
               }
            }
         }
         initialized = true;
      }

      protected void createDummyNode( String name )
      {
         this.name = name;
         childCount = 0;
      }
   }

}

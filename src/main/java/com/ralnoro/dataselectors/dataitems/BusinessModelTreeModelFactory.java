package com.ralnoro.dataselectors.dataitems;

import com.ralnoro.iquery.metadata.InvalidIDException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.DataItemReference;
import com.ralnoro.iquery.metadata.business.InformationMap;
import com.ralnoro.iquery.metadata.business.MapFolder;
import com.ralnoro.iquery.metadata.business.StructureOfDataItem;
import com.ralnoro.swing.visuals.dataselectors.dataitems.DisabledNode;
import com.ralnoro.util.log.LoggerRepository;
import com.ralnoro.util.transforms.TransformException;
import com.ralnoro.util.transforms.TransformInterface;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;

/**
*
* Class used for building trees of the data items of an information map.
*/
public class BusinessModelTreeModelFactory {

    public static final String HIERARCHIES = "Hierarchies";
    public static final String LEVELS = "Levels";
    public static final String MEASURES = "Measures";
    public static final String DIMENSIONS = "Dimensions";
    public static final String COLUMNS = "Columns";
    public static final String RB_KEY = "BusinessModelTreeModelFactory.";

    // default images used for data items
    private static final String MEASURE_ITEM_IMAGE = "MeasureItemType.gif";
    private static final String MEASURE_ITEM_DISABLED_IMAGE = "MeasureItemType_disabled.gif";
    private static final String CATEGORY_ITEM_IMAGE = "CategoryItemType.gif";
    private static final String CATEGORY_ITEM_DISABLED_IMAGE = "CategoryItemType_disabled.gif";
    private static final String OLAP_MEASURE_ITEM_IMAGE = "OLAPMeasure.gif";
    private static final String OLAP_MEASURE_ITEM_DISABLED_IMAGE ="OLAPMeasure_disabled.gif";
    private static final String LEVEL_ITEM_IMAGE = "OLAPLevel.gif";
    private static final String LEVEL_ITEM_DISABLED_IMAGE = "OLAPLevel_disabled.gif";
    private static final String DIMENSION_ITEM_IMAGE = "OLAPDimension.gif";
    private static final String DIMENSION_ITEM_DISABLED_IMAGE = "OLAPDimension_disabled.gif";
    private static final String HIERARCHY_ITEM_IMAGE = "OLAPHierarchy.gif";
    private static final String HIERARCHY_ITEM_DISABLED_IMAGE = "OLAPHierarchy_disabled.gif";

    private static final String IMAGE_PATH = "GIF_16/";

    /**
     * Gets new tree model <code>DefaultTreeModel</code> based on items from the
     * list. The tree nodes are passed through the transform in order to
     * customize the node display.
     *
     * @param allItems list containing all data items defined in information map
     * @param availableItems list containing the data items available to all query roles
     * @param transform the transformation used for tree nodes
     * @param groupitems not used
     * @param locale not used
     * @param rootName the name of the root node for the tree.
     * @param infomap the <code>InformationMap</code> structure used for building the tree.
     *
     * @return the <code>TreeModel</code> object with all data items classified by their
     * categories
     */
    public static TreeModel getTreeModel( List allItems, List availableItems, TransformInterface transform, boolean groupitems,
                                          Locale locale, String rootName, InformationMap infomap ) {

        if(rootName == null)
            rootName = "rootnode";

        // create the root available tree node
        DataItemTreeNodeInfo rootinfo =
            new DataItemTreeNodeInfo( "rootnode", rootName, "rootnode" );
        // The root is built as a DisabledNode so _transformNode can take it; if the transform
        // fails or returns a non-DefaultMutableTreeNode, the root becomes null and later adds will
        // throw.
        DefaultMutableTreeNode availableRootNode = new DisabledNode( rootinfo );
        availableRootNode = _transformNode( transform, (DisabledNode)availableRootNode );

        MapFolder rootMapFolder = null;
        try {
            if (infomap != null) rootMapFolder = infomap.getRootMapFolder();
        }
        catch (MetadataException e) {
            LoggerRepository.getLogger(BusinessModelTreeModelFactory.class.getName(), null)
                .error(e.getMessage(),e);
        }
        Map allFolders = new HashMap();
        if ( rootMapFolder != null ) {
            List folderList = rootMapFolder.getSubfolders();
            // The root folder maps to the root node so items found in it are placed under the
            // root.
            allFolders.put(rootMapFolder, availableRootNode );
            createFolderNodes(folderList, availableRootNode, availableItems, transform, allFolders);
        }

        // This runs even when no root folder was found; then every item lands under the root node.
        addDataItems( allItems, availableItems, transform, allFolders, infomap, availableRootNode );

        //now, check for dataitems not in folders
        List itemsNotInFolder = null;
        try {
            if (infomap != null) itemsNotInFolder = infomap.getBusinessItemsNotInMapFolders();
            int itemsSize = itemsNotInFolder == null ? 0 : itemsNotInFolder.size();
            for (int i = 0; i < itemsSize; i++) {
                // Only entries that are themselves MutableTreeNode objects are attached; anything
                // else in this list is skipped. A MetadataException is ignored, which keeps the
                // tree built so far.
                if( itemsNotInFolder.get( i ) instanceof MutableTreeNode)
                    availableRootNode.add( (MutableTreeNode)itemsNotInFolder.get( i ) );
            }
        }
        catch (MetadataException e) {}

        // create the tree model
        DefaultTreeModel availableModel = new DefaultTreeModel( availableRootNode );
        // With asksAllowsChildren on, the tree shows leaves by each node's allowsChildren flag, so
        // empty folders still show as folders and data items as leaves.
        availableModel.setAsksAllowsChildren( true );

        return availableModel;
    }

    /**
    * Creates new folder nodes and puts them in hash map for future reference when adding the tree model items
    *
    * @param folderList list containing all folders defined in information map
    * @param addToNode root node of the tree model
    * @param availableItems list containing the data items available to all query roles
    * @param transform the transformation used for tree nodes
    * @param folderMap hash map containing folder nodes for future reference
    */
    private static void createFolderNodes( List folderList, DefaultMutableTreeNode addToNode, List availableItems, TransformInterface transform, Map folderMap ) {

        DefaultMutableTreeNode newNode = null;
        int folderListSize = folderList.size();
        for( int i = 0; i < folderListSize; i++ ) {

            // Each folder is put in the map before its subfolders are walked, so every folder at
            // any depth has a node before items are added.
            MapFolder thisfolder = (MapFolder)folderList.get(i);
            List subfolders = thisfolder.getSubfolders();

            // A folder whose transformed node is null is still put in the map, and adding it to
            // its parent will then throw.
            newNode = _newBranch( transform, thisfolder.getLabel() );
            // put newly created node in the map for future reference
            folderMap.put( thisfolder, newNode );
            addToNode.add( newNode );
            // Recursion stops at folders with no subfolders; depth follows the folder nesting.
            if( subfolders.size() > 0)
                createFolderNodes( subfolders, newNode, availableItems, transform, folderMap );
        }
    }

    /**
     * Adds a list of <code>DataItem</code> type objects
     * to the <code>DefaultMutableTreeNode</code> object
     *
     * @param itemlist list of items to be added to the node
     * @param availableItems list containing the data items available to all query roles
     * @param transform the transformation used for tree nodes
     * @param folderMap hash map containing all folder nodes
     * @param infomap InformationMap ojbect containing all business items
     * @param rootnode the parent node the items are going to be added to
     */
    private static void addDataItems( List itemlist, List availableItems, TransformInterface transform, Map folderMap, InformationMap infomap, DefaultMutableTreeNode rootnode ) {

        String thisid = null;

        for ( int j = 0; j < itemlist.size(); j++ ) {
            DataItem thisitem = (DataItem)itemlist.get( j );
            DataItem baseItem = thisitem;
            // References are followed down to their base item, because folder membership is looked
            // up on the base item while the node keeps the reference's own ID, label and
            // availability.
            while (baseItem instanceof DataItemReference) {
                baseItem = ((DataItemReference)baseItem).getBaseDataItem();
            }
            try {
                // On an invalid ID the previous item's ID stays in thisid, because the variable is
                // declared outside the loop.
                thisid = thisitem.getID();
            }
            catch (InvalidIDException e) {
                LoggerRepository.getLogger(BusinessModelTreeModelFactory.class.getName(), null)
                    .error(e.getMessage(),e);
            }
            MapFolder folder = null;
            try {
                // A lookup failure is only logged, so the item falls through to the root node as
                // if it were in no folder.
                if (infomap != null) folder = infomap.getMapFolderContaining( baseItem );
            }
            catch (MetadataException e1) {
                LoggerRepository.getLogger(BusinessModelTreeModelFactory.class.getName(), null)
                    .error(e1.getMessage(),e1);
            }
            DefaultMutableTreeNode addToNode = null;

            // Items with no folder go under the root; otherwise the folder node comes from the map
            // filled by createFolderNodes, so that map must be built first. A folder missing from
            // the map gives a null parent and a NullPointerException on add.
            if ( folder == null )
                addToNode = rootnode;
            else
                addToNode = (DefaultMutableTreeNode)folderMap.get( folder );

            boolean itemenabled = true;
            // Availability is tested against the item as listed, not its base item, so a reference
            // is enabled only if the reference itself is in availableItems.
            if ( !availableItems.contains( thisitem ) ) {
                itemenabled = false;
            }

            DataItemTreeNodeInfo iteminfo = new DataItemTreeNodeInfo( thisid, thisitem.getLabel(), thisitem.getLabel() );
            iteminfo.setEnabled( itemenabled );

            // set item description
            iteminfo.setItemDescription( thisitem.getDescription() );

            StructureOfDataItem sodi = thisitem.getStructure();
            DataItemActionType itemusage = thisitem.getUsage();

            setItemInfoProperties( iteminfo, sodi, itemusage );

            // create the tree node
            DefaultMutableTreeNode newNode = new DisabledNode( iteminfo );
            ((DisabledNode)newNode).setEnabled( itemenabled );
            newNode.setAllowsChildren( false );

            if ( transform != null ) {
                newNode = _transformNode( transform, (DisabledNode)newNode );
            }

            // add the tree node to the parent
            if( !(newNode == null) ) {
                // Allowing children is set again after the transform, because the transform may
                // return a different node than the one configured above.
                newNode.setAllowsChildren( false );
                addToNode.add( newNode );
            }
        }

    }

    /**
    * Establishes data item properties and assigns them to tree node info
    *
    * @param iteminfo tree node user object
    * @param sodi object containing data item structure
    * @param usage object with data item usage
    */
    private static void setItemInfoProperties( DataItemTreeNodeInfo iteminfo, StructureOfDataItem sodi, DataItemActionType usage ) {

        String category = null;
        iteminfo.setImagePath( IMAGE_PATH );
        // The structure is tested in order; an unknown structure gets only the image path, with no
        // images and no category.
        if ( sodi.equals( StructureOfDataItem.STRUCTURE_HIERARCHY ) ) {
            iteminfo.setDefaultImage( HIERARCHY_ITEM_IMAGE );
            iteminfo.setDisabledImage( HIERARCHY_ITEM_DISABLED_IMAGE );
            category = "Hierarchies";
        } else if ( sodi.equals( StructureOfDataItem.STRUCTURE_DIMENSION ) ) {
            iteminfo.setDefaultImage( DIMENSION_ITEM_IMAGE );
            iteminfo.setDisabledImage( DIMENSION_ITEM_DISABLED_IMAGE );
            category = "Dimensions";
        } else if ( sodi.equals( StructureOfDataItem.STRUCTURE_LEVEL ) ) {
            iteminfo.setDefaultImage( LEVEL_ITEM_IMAGE );
            iteminfo.setDisabledImage( LEVEL_ITEM_DISABLED_IMAGE );
            category = "Levels";
        } else if ( sodi.equals( StructureOfDataItem.STRUCTURE_MEASURE ) ) {
            iteminfo.setDefaultImage( OLAP_MEASURE_ITEM_IMAGE );
            iteminfo.setDisabledImage( OLAP_MEASURE_ITEM_DISABLED_IMAGE );
            category = "Measures";
        } else if ( sodi.equals( StructureOfDataItem.STRUCTURE_COLUMN ) ) {
            // Column items use the measure image only for aggregate usage, by identity with
            // USAGE_AGGREGATE; any other usage, including null, uses the category image.
            if ( usage == DataItemActionType.USAGE_AGGREGATE ) {
                iteminfo.setDefaultImage( MEASURE_ITEM_IMAGE );
                iteminfo.setDisabledImage( MEASURE_ITEM_DISABLED_IMAGE );
            } else {
                iteminfo.setDefaultImage( CATEGORY_ITEM_IMAGE );
                iteminfo.setDisabledImage( CATEGORY_ITEM_DISABLED_IMAGE );
            }
            category = "Columns";
        }
        // the category is left untouched for unknown structures
        if ( category != null )
            iteminfo.setCategory( category );
    }

    /**
    * Applies the <code>TransformInterface</code> to the tree nodes. If the tree node
    * is not an instance of the <code>DefaultMutableTreeNode</code>, value <code>null</code> is returned.
    *
    * @param transform this is the <code>TransformInterface</code> object
    * @param oldNode the node to be transformed
    * @return object created from a tree node transformed with a <code>TransformInterface</code>.
    */
    private static DefaultMutableTreeNode _transformNode(TransformInterface transform, DisabledNode oldNode ) {

        // A null node passes through as null, and a TransformException also returns null after
        // printing the node; callers must handle null.
        if( oldNode == null )
            return null;

        Object node = oldNode;
        if( transform != null ) {
            try {
                node = transform.transform( oldNode );
            }
            catch( TransformException e ) {
                System.out.println( "Error transforming node: "+ oldNode );
                return null;
            }
        }

        // Any transform result that is not a DefaultMutableTreeNode is treated as a failure and
        // gives null.
        if( node instanceof DefaultMutableTreeNode )
            return (DefaultMutableTreeNode)node;
        else
            return null;
    }

    /**
     * Branch nodes use the folder label for ID, name and label; the two true flags mark the info
     * as a branch, matching how folders are told apart from leaf items.
     */
    private static DefaultMutableTreeNode _newBranch( TransformInterface transform, String label ) {
        DataItemTreeNodeInfo branchNodeInfo =
          new DataItemTreeNodeInfo( label, label, label, true, true );
        DisabledNode node =  new DisabledNode( branchNodeInfo );

        return _transformNode( transform, node );
    }


    /**
     * Gets a new role tree node holding the items from the list.
     * The nodes are passed through the transform in order to
     * customize the node display.
     *  
     * @param roleLabel the label of the role
     * @param roleName role name of the role (i.e. measures)
     * @param selectedItems the data items selected for this role
     * @param transform the TransformInterface object used to customize the nodes
     * @param selectedRole the role that is selected
     * @return <code>TreeNode</code> object with all data items classified by their
     * categories
     */
    public static TreeNode getSelectedModelNode( String roleLabel, String roleName, List selectedItems, TransformInterface transform, String selectedRole ) {

        // selectedItems must not be null, and roleName must not be null either because
        // equalsIgnoreCase is called on it.
        int numItems = selectedItems.size();
        DefaultMutableTreeNode newNode = null;

        // create the tree node for the selected role
        DataItemTreeNodeInfo rootinfo =
            new DataItemTreeNodeInfo( roleName, roleLabel, roleLabel );
        // Only the role whose name matches selectedRole, ignoring case, starts expanded.
        if( roleName.equalsIgnoreCase( selectedRole ) )
            rootinfo.setExpanded( true );

        DefaultMutableTreeNode rolenode = new DisabledNode( rootinfo );
        rolenode.setAllowsChildren( true );
        // If the transform fails here rolenode becomes null and the first add in the loop throws.
        if( transform != null )
            rolenode = _transformNode( transform, (DisabledNode) rolenode );

        for ( int j = 0; j < numItems; j++ ) {
            DataItem thisitem = (DataItem)selectedItems.get( j );
            String thisid = null;
            try {
                thisid = thisitem.getID();
            }
            catch (InvalidIDException e) {
                LoggerRepository.getLogger(BusinessModelTreeModelFactory.class.getName(), null)
                    .error(e.getMessage(),e);
            }

            DataItemTreeNodeInfo iteminfo =
                new DataItemTreeNodeInfo( thisid, thisitem.getLabel(), thisitem.getLabel() );

            StructureOfDataItem sodi = thisitem.getStructure();
            DataItemActionType usage = thisitem.getUsage();

            iteminfo.setImagePath( IMAGE_PATH );

            String category = null;
            if ( sodi.equals( StructureOfDataItem.STRUCTURE_HIERARCHY ) ) {
                category = "Hierarchies";
                iteminfo.setDefaultImage( HIERARCHY_ITEM_IMAGE );
                iteminfo.setDisabledImage( HIERARCHY_ITEM_DISABLED_IMAGE );
            } else if ( sodi.equals( StructureOfDataItem.STRUCTURE_DIMENSION ) ) {
                // Dimensions are put in the "Hierarchies" category here, while
                // setItemInfoProperties puts them in "Dimensions".
                category = "Hierarchies";
                iteminfo.setDefaultImage( DIMENSION_ITEM_IMAGE );
                iteminfo.setDisabledImage( DIMENSION_ITEM_DISABLED_IMAGE );
            } else if ( sodi.equals( StructureOfDataItem.STRUCTURE_LEVEL ) ) {
                category = "Levels";
                iteminfo.setDefaultImage( LEVEL_ITEM_IMAGE );
                iteminfo.setDisabledImage( LEVEL_ITEM_DISABLED_IMAGE );
            } else if ( sodi.equals( StructureOfDataItem.STRUCTURE_MEASURE ) ) {
                category = "Measures";
                iteminfo.setDefaultImage( OLAP_MEASURE_ITEM_IMAGE );
                iteminfo.setDisabledImage( OLAP_MEASURE_ITEM_DISABLED_IMAGE );
            }
            else if ( sodi.equals( StructureOfDataItem.STRUCTURE_COLUMN ) ) {
                if ( usage == DataItemActionType.USAGE_AGGREGATE ) {
                    iteminfo.setDefaultImage( MEASURE_ITEM_IMAGE );
                    iteminfo.setDisabledImage( MEASURE_ITEM_DISABLED_IMAGE );
                } else {
                    iteminfo.setDefaultImage( CATEGORY_ITEM_IMAGE );
                    iteminfo.setDisabledImage( CATEGORY_ITEM_DISABLED_IMAGE );
                }
                category = "Columns";
            }
            // Unlike the available tree, the category is always set, and is null for unknown
            // structures.
            iteminfo.setCategory( category );
            iteminfo.setItemDescription( thisitem.getDescription() );
            // Selected items are always enabled; there is no availability check for them.
            iteminfo.setEnabled( true );
            newNode = new DisabledNode( iteminfo );
            newNode.setAllowsChildren( false );

            if ( transform != null )
                newNode = _transformNode( transform, (DisabledNode) newNode );

            // add the tree node to the parent
            rolenode.add( newNode );
        }
        return rolenode;
    }


}

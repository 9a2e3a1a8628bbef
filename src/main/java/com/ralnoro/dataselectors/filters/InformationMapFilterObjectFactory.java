package com.ralnoro.dataselectors.filters;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.InformationMap;
import com.ralnoro.iquery.metadata.business.MapFolder;
import com.ralnoro.iquery.metadata.expr.ResourceScope;
import com.ralnoro.util.log.LoggerRepository;

public class InformationMapFilterObjectFactory extends BaseFilterObjectFactory {
  
  InformationMap _informationMap = null;
  
  public InformationMapFilterObjectFactory(FilterBaseModelData baseModel, InformationMap informationMap){
    super(baseModel, ResourceScope.BUSINESS_AND_PHYSICAL_SCOPE);
    _informationMap = informationMap;
  }
  
  /** Updates the filterItem value from a testNode, and for a root test node makes sure the filterItem
   * is placed in a folder of the information map.
   * @param filterItem the filter to update.
   * @param testNode the test node definition for the values, format, and operator to apply to the filterItem.
   * @return true if the update succeeded, or false if the update failed. 
   */
  
  public boolean updateSimpleFilterFromTestNode(FilterItem filterItem, FilterLogicTestNodeInterface testNode){
    boolean isOk = super.updateSimpleFilterFromTestNode(filterItem, testNode);
    // Only filters whose test node has no parent logic node are placed in a map folder; nested
    // ones are reached through their root.
    if (testNode.getParentLogicNode() == null) {
      // only add the test node to the information map if it was the root test node in the node hierarchy.  Sub-nodes will be added through the root node.
      boolean isVisible = testNode.getParentLogicNode() == null;
      MapFolder folder = null;
      try {
        // Uses the folder that already holds the filter, otherwise the root folder. If the lookup
        // throws, the folder stays null and no folder is changed.
        folder = _informationMap.getMapFolderContaining(filterItem);
        // if the item is visible, then it should be added to a folder if not already.
        if (folder == null && isVisible) {
          // fall back to the root folder of the map.
          folder = _informationMap.getRootMapFolder();
        }
      }
      catch(MetadataException e) {
        LoggerRepository.getLogger(this.getClass().getName(), null).error(e.getMessage(), e);
      }
      try {
        if (folder != null) {
          if (isVisible) {
            folder.addBusinessItem(filterItem);
          }
          else {
            folder.removeBusinessItem(filterItem);
          }
        }
      }
      catch(MetadataException e) {
        LoggerRepository.getLogger(this.getClass().getName(), null).error(e.getMessage(), e);
        // A folder change that fails makes the whole update fail, even if the base update
        // succeeded.
        return false;
      }
    }
    return isOk;
  }
}

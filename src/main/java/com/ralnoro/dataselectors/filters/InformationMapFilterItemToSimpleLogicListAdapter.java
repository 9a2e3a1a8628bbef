/*
 * Adapts the FilterItem objects of an information map into an editable simple filter list. The
 * constructor reads the map's filters once through readFilterList, and commitChanges later writes
 * edits back through the simple list built there.
 */
package com.ralnoro.dataselectors.filters;

import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.InformationMap;

import java.util.List;

public class InformationMapFilterItemToSimpleLogicListAdapter extends AbstractSimpleLogicListAdapterBase implements List, SimpleLogicListAdapterInterface {
  
  InformationMap _informationMap = null;

  FilterObjectFactoryInterface _filterObjectFactory = null;
  /** ctor:  Initiailizes the adapter with a specific BaseModel structure. */
  public InformationMapFilterItemToSimpleLogicListAdapter(FilterBaseModelData baseModel, InformationMap informationMap){
    this(new InformationMapFilterObjectFactory(baseModel, informationMap), informationMap); 
  }
  
  public InformationMapFilterItemToSimpleLogicListAdapter(FilterObjectFactoryInterface filterObjectFactory, InformationMap informationMap){
    super();
    _filterObjectFactory = filterObjectFactory;
    _informationMap = informationMap;
    readFilterList();
  }
  
  /**
   * With no map, this assigns an empty DefaultFilterItemList and returns before the simple list is
   * built. Otherwise the item list and the simple list get the same factory, so both create filter
   * objects the same way.
   */
  void readFilterList(){
    if (_informationMap == null) {
      _filterItemList = new DefaultFilterItemList();
      return;
    }
    _filterItemList = new InformationMapToFilterItemListAdapter(_filterObjectFactory, _informationMap);
    List allFilters = _informationMap.getObjects(0, FilterItem.class);
    if (allFilters != null && allFilters.isEmpty()) {
    }
    _filterItemSimpleList = new FilterItemListToSimpleList(allFilters, _filterItemList, true, _filterObjectFactory);
  }
  
  /**
   * Returns false when there is no map. A null simple list counts as success, and a failed
   * simple-list commit makes this return false.
   */
  public boolean commitChanges(){
    if (_informationMap == null) return false;
    if (_filterItemSimpleList != null){
      if (!_filterItemSimpleList.commitChanges()) return false;
    }
    return true;
  }
}

/*
 * Presents an information map's filters as a simple filter definition model by handing the base
 * class a list editor model built from the base model data and the map.
 */
package com.ralnoro.dataselectors.filters;

import com.ralnoro.iquery.dataservices.IQDataServices;
import com.ralnoro.iquery.metadata.business.InformationMap;

public class InformationMapToSimpleFilterDefinitionModelAdapter extends SimpleFilterDefinitionModelBase implements SimpleFilterDefinitionModelInterface { 
  
  InformationMap _informationMap = null;
  SimpleFilterListEditorModelInterface _delegatedListEditorModel = null;
  
  public InformationMapToSimpleFilterDefinitionModelAdapter(FilterBaseModelData baseModel, InformationMap informationMap, IQDataServices dataService){
    super(new InformationMapToSimpleFilterListEditorModelAdapter(baseModel, informationMap));
    
    _informationMap = informationMap; 
    
  }

  /**
   * Returns false when the adapter was built with a null map; otherwise the base class commit
   * decides the result.
   */
  public boolean commitChanges(){
    if (_informationMap == null) return false;
    
    return super.commitChanges();
  }
}

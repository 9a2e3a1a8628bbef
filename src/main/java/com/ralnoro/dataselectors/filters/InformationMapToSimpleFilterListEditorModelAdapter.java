package com.ralnoro.dataselectors.filters;

import com.ralnoro.iquery.metadata.business.InformationMap;

/**
 * The filter list editor model of the filters of an information map.
 */
public class InformationMapToSimpleFilterListEditorModelAdapter extends SimpleFilterListEditorModelBase implements SimpleFilterListEditorModelInterface {

    public InformationMapToSimpleFilterListEditorModelAdapter(FilterBaseModelData baseModel, InformationMap informationMap) {
        // The list adapter built here becomes both the adapter and the edited test node list, with
        // nothing selected.
        super(new InformationMapFilterItemToSimpleLogicListAdapter(baseModel, informationMap));
    }
}

package com.ralnoro.dataselectors.filters;

import com.ralnoro.iquery.metadata.business.InformationMap;

/**
 * The filter items of an information map: its data items made filterable by the factory.
 */
public class InformationMapToFilterItemListAdapter extends AbstractFilterItemListBase {

    protected InformationMap _informationMap;

    public InformationMapToFilterItemListAdapter(FilterObjectFactoryInterface factory, InformationMap informationMap) {
        // The map is assigned before readFilterItems runs, so the field is already set for
        // anything that call reads.
        _informationMap = informationMap;
        readFilterItems(factory, false);
    }

    public InformationMap getInformationMap() {
        return _informationMap;
    }
}

/*
 * Presents a business model as an advanced filter definition model and delegates editing to a
 * DefaultAdvancedFilterModelAdapter built on that model cast to an InformationMap. Committing and
 * the OLAP check both depend on a model being present.
 */
package com.ralnoro.dataselectors.filters;

import com.ralnoro.iquery.dataservices.IQDataServices;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.InformationMap;

public class BusinessModelToAdvancedFilterDefinitionModelAdapter extends SimpleFilterDefinitionModelBase
		implements AdvancedFilterDefinitionModelInterface {

	BusinessModel _model= null;
	AdvancedFilterModelInterface _delegatedListEditorModel= null;
	
	public BusinessModelToAdvancedFilterDefinitionModelAdapter(
		BusinessModel model,
		IQDataServices session) 
	{
		// A model that is not an InformationMap fails this cast.
		super(new DefaultAdvancedFilterModelAdapter((InformationMap) model));
		_model = model;
	}

	/**
	 * Commits the changes through the base class if a model is set.
	 */
	public boolean commitChanges() {
		if (_model != null) {
			return super.commitChanges();
		}
		return false;
	}

	/**
	 * Reports false when there is no model.
	 */
	public boolean isOLAP() {
		if (_model != null) {
			return _model.getStructure().isOLAP();
		}
		return false;
	}
	
}

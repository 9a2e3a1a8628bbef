/*
 * Extends the default advanced filter adapter for business models, using a logger tied to the
 * model's session. It positions the selection cursor at construction, writes the filter label onto
 * the root filter object, and gives a new filter an intra-model ID built from that label. When
 * committing replaces the initial filter with a new object, the new object is placed back into the
 * old filter's folder.
 */
package com.ralnoro.dataselectors.filters;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessItem;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelObject;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.InformationMap;
import com.ralnoro.iquery.metadata.business.MapFolder;
import com.ralnoro.util.log.CommonLoggerInterface;
import com.ralnoro.util.log.LoggerRepository;
import com.ralnoro.util.log.fs.ServicesLogFactory;

public class BusinessModelToAdvancedFilterModelAdapter extends
		DefaultAdvancedFilterModelAdapter {
	
	private CommonLoggerInterface log = null;

	/**
	 * Creates the adapter with no model; the logger then has no session, and the model is set
	 * later through setModel.
	 */
	public BusinessModelToAdvancedFilterModelAdapter() {
		this(null, null);
	}

	public BusinessModelToAdvancedFilterModelAdapter(BusinessModel businessModel) {
		this(businessModel, null);
	}

	public BusinessModelToAdvancedFilterModelAdapter(BusinessModel businessModel, FilterItem initialFilter) {
		super(businessModel, initialFilter);
		// With no model the log factory gets a null session.
		ServicesLogFactory logFactory = new ServicesLogFactory(businessModel == null ? null : businessModel.getSession());
		log = LoggerRepository.getLogger(getClass().getName(), logFactory);
		log.debug("BusinessModel & FilterItem Constructor");		
		// make sure selection of object is -1
		if (initialFilter == null) {
			setSelectionCursor(-1);			
		}
		else if (getSelectionCount() == 1) {
			setSelectionCursor(0);
		}
	}

	/**
	 * Only a root filter that is a BusinessModelObject is labelled. The ID is generated only for a
	 * new filter, and a metadata failure is logged without being raised.
	 */
	protected void applyFilterLabel() {
		Object rootFilter = getRootFilterObject();
		if (rootFilter != null && rootFilter instanceof BusinessModelObject) {
			try {
				BusinessModelObject bmObj = (BusinessModelObject) rootFilter;
				bmObj.setLabel(_filterLabel);
				if (_newFilter) {
					String id = _businessModel.generateIntraModelID(_filterLabel);
					bmObj.setIntraModelID(id);
					log.debug("InraModelID=", bmObj.getIntraModelID());
				}
			}
			catch (MetadataException e) {
				log.error(e.getMessage(), e);
			}
		}
	}

	/**
	 * The old folder is read before the base commit, because the root object may differ
	 * afterwards. A metadata error is logged, and the success value reached so far is returned.
	 */
	public boolean commitChanges() {
		boolean success = false;
		MapFolder oldFolder = null;
		try {
			if (_initialFilterObject instanceof FilterItem) {
				oldFolder = ((InformationMap)((FilterItem)_initialFilterObject).getBusinessModel()).getMapFolderContaining((FilterItem)_initialFilterObject);
			}
			success = super.commitChanges();
			if (success) {
				Object newObject = getRootFilterObject();
				if (newObject != _initialFilterObject && newObject instanceof BusinessItem) {
					// We want to move this into the same folder as the old one.
					BusinessItem bmNew = (BusinessItem)newObject;
					MapFolder newFolder = ((InformationMap)bmNew.getBusinessModel()).getMapFolderContaining(bmNew);
					// A new object with no folder also gets moved, since oldFolder.equals(null) is
					// false.
					if (oldFolder != null && !oldFolder.equals(newFolder)) {
						// Move this object to the old folder
						oldFolder.addBusinessItem(bmNew);
					}
				}
			}
		} catch (MetadataException e) {
			log.error(e.getMessage(), e);
		}
		return success;
	}	
}

package com.ralnoro.dataselectors.calculateditems;

import com.ralnoro.iquery.metadata.business.InformationMap;
import com.ralnoro.iquery.metadata.expr.ResourceScope;

/**
 * <p>Title: InformationMapCalculatedObjectFactory </p>
 * <p>Description: Extends BusinessModelCalculatedObjectFactory for information maps</p>
 * <p>		- to set information map on creation and to override CalculatedItemInterface newCalculatedItemFromBusinessObject()		
 */
public class InformationMapCalculatedObjectFactory extends BusinessModelCalculatedObjectFactory {

	InformationMap _informationMap = null;
	public InformationMapCalculatedObjectFactory(InformationMap informationMap) {
		// With no scope given, business and physical scope is used.
		super(informationMap, ResourceScope.BUSINESS_AND_PHYSICAL_SCOPE);
		_informationMap = informationMap;
	}
	
	public InformationMapCalculatedObjectFactory(InformationMap informationMap, ResourceScope scope) {
		super(informationMap, scope);
		_informationMap = informationMap;
	}
	
	/**
	 * Create a new CalculatedItemInterface for business object. 
	 * OVERRIDE for each type of business model.
	 * @param bmObject the business object
	 * @return the calculated item adapter for the object
	 */
	public CalculatedItemInterface newCalculatedItemFromBusinessObject(Object bmObject) {		
		return new InformationMapToCalculatedItemAdapter(this, bmObject);
	}

	/**
	 * Sets the icon factory after the superclass constructor has run.
	 */
	public InformationMapCalculatedObjectFactory(InformationMap informationMap, CalculatedObjectFactoryInterface.ImageIconFactoryInterface imageIconFactory) {
		super(informationMap, ResourceScope.BUSINESS_AND_PHYSICAL_SCOPE);
		_informationMap = informationMap;
		setImageIconFactory(imageIconFactory);		
	}

}

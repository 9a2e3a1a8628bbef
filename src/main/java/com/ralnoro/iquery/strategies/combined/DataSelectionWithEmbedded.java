package com.ralnoro.iquery.strategies.combined;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceInterface;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.StructureOfData;
import com.ralnoro.iquery.metadata.business.DataSelectionFactory;
import com.ralnoro.iquery.metadata.business.ModelVersion;
import com.ralnoro.iquery.metadata.business.impl.AbstractBusinessModel;
import com.ralnoro.iquery.metadata.business.impl.DataSelectionImpl;
import com.ralnoro.iquery.metadata.business.impl.DataSelectionReadingContext;
import com.ralnoro.iquery.metadata.business.impl.ReadingContext;
import com.ralnoro.iquery.metadata.business.impl.ReadingContextV2;
import com.ralnoro.iquery.strategies.sas.report.xml.XMLIntelligentQuery;
import com.ralnoro.services.session.SessionContextInterface;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * A data selection that can additionally contain an "embedded" XML representation of itself.
 * When written, the data selection and its embedded content are placed together in a single
 * combined element.
 * 
 * @see LookThroughDataSelectionWithEmbedded
 * @see DataSelectionEmbeddedStrategy
 * @see DataSelectionImpl
 */
public class DataSelectionWithEmbedded extends DataSelectionImpl	implements DataSelectionWithEmbeddedInterface {
	
	/**
	 * Tracks whether the embedded content is currently valid.
	 */
	private CombinedDataSelectionState _combinedDataSelectionState;

	/**
	 * The embedded XML content.
	 */
	XMLIntelligentQuery _xmlIntelligentQuery = new XMLIntelligentQuery();

	// the strategy class name reported by retrieveStrategyClassName()
	String _strategyClassName = "com.ralnoro.iquery.strategies.combined.DataSelectionEmbeddedStrategy";
	
	/**
	 * Empty constructor used by reading services.
	 */
	public DataSelectionWithEmbedded() {
		// The state object is created after super() returns, so it is still null while the
		// superclass constructor runs; nothing reached from that constructor may use it.
		super();
	
		// first time we need to initialize our event/state object
		_combinedDataSelectionState = new CombinedDataSelectionState(this);
	}

	/*
	 * Constructor that creates the data selection on top of the given base model.
	 */
	public DataSelectionWithEmbedded( AbstractBusinessModel baseModel ) {
		super( baseModel );

		// first time we need to initialize our event/state object
		_combinedDataSelectionState = new CombinedDataSelectionState(this);
	}
	
	/**
	 * Returns the DataSelection factory used by this data selection.
	 * 
	 * @return the combined data selection factory.
	 */
	protected DataSelectionFactory getDataSelectionFactory() {
		return CombinedDataSelectionFactory.getInstance();
	}	

	/**
	 * Constructor for use via the read services.
	 * 
	 * @param session the session context.
	 * @param service service implementation to use.
	 */
	public DataSelectionWithEmbedded(SessionContextInterface session, IntelligentQueryMetadataServiceInterface service) {
		super( session, service);
	
		// first time we need to initialize our event/state object
		_combinedDataSelectionState = new CombinedDataSelectionState(this);
	}
	
	/**
	 * Sets the embedded XML element within this data selection, if the element is a valid
	 * embedded data element.
	 * @param embeddedDataElement
	 */
	public void setEmbeddedElement(Element embeddedDataElement) {
		if (CombinedDataSelectionFactory.isValidEmbeddedDataElement(embeddedDataElement)) {
			_xmlIntelligentQuery.setElement(embeddedDataElement);
			// Only a valid element changes the state; an invalid one is ignored silently and
			// leaves both the element and the state as they were.
			_combinedDataSelectionState.transitionToEmbeddedValid();
		}
	}
	
	public Element getElement() {
		// Throws IllegalStateException, rather than returning stale or empty content, when no
		// valid embedded element has been set.
		ensureEmbeddedValid();

		return _xmlIntelligentQuery.getElement();
	}
	
	public String retrieveStrategyClassName() {
		return _strategyClassName;
	}
	
	public void setStrategyClassName( String className ) {
		_strategyClassName = className;
	}
	
	public String getFreshestStrategy() {
		// The freshest strategy is the superclass's strategy name, not the one held in
		// _strategyClassName, so setStrategyClassName does not affect it.
		return super.retrieveStrategyClassName();
	}
	
	public String getFastestStrategy() {
		String fastestStrategy;
		// Returns null whenever the embedded content is not valid, so callers must handle a
		// missing fastest strategy.
		if (_combinedDataSelectionState.isEmbeddedValid()) {
			// if embedded is valid, go to the fastest
			fastestStrategy = _xmlIntelligentQuery.retrieveStrategyClassName();
		} else {
			// no embedded strategy is available
			fastestStrategy = null;
		}		
		return fastestStrategy;
	}
	
	/**
	 * Sets the unique id for the data selection.
	 * 
	 * (note 1) This requires propagating the setting of the ID down to our embedded content as well.
	 * 
	 * @param id the unique id for the data selection.
	 * @throws MetadataException if the id cannot be set correctly
	 */
	public void setID( String id ) throws MetadataException {
		// The superclass ID is set first; if it throws, the embedded content keeps its old ID and
		// the two stay consistent.
		super.setID(id);

		// the embedded content must carry the same unique ID -- (note 1)
		if ( _xmlIntelligentQuery != null ) {
			_xmlIntelligentQuery.setID(id);
		}
	}
	
	public XMLIntelligentQuery getXMLIntelligentQuery() {
		return _xmlIntelligentQuery;
	}
	
	public void setXMLIntelligentQuery( XMLIntelligentQuery xmlIntelligentQuery ) {
		_xmlIntelligentQuery = xmlIntelligentQuery;
	
		// A null query moves the state to invalid, which makes getElement throw and makes write
		// skip the embedded content.
		if ( _xmlIntelligentQuery != null ) {
			_combinedDataSelectionState.transitionToEmbeddedValid();
		} else {
			_combinedDataSelectionState.transitionToEmbeddedInvalid();
		}
	}
	
	/**
	 * Reads the DataSelection information from the XML/Metadata into this instance.
	 * 
	 * @param dataSelectionElement the data selection element.
	 * @param embeddedDataElement the embedded data content element, or null.
	 * @param reuseBusinessModels
	 * @throws MetadataException if the data selection cannot be read.
	 */
	public void read(Element    dataSelectionElement, 
					 Element    embeddedDataElement, 
					 HashMap    reuseBusinessModels ) throws MetadataException {
		
		DataSelectionReadingContext readingContext = 
            new DataSelectionReadingContext(this, embeddedDataElement, reuseBusinessModels );

		readV1( dataSelectionElement, readingContext );
	}
	
	/**
	 * Reads the data selection without an embedded element.
	 * @param dsElement
	 * @param reuseBusinessModels may be null.
	 */
	public void read( Element dsElement, Map reuseBusinessModels ) throws MetadataException {
		// The map is always copied into a new HashMap, so the caller's map is never modified by
		// reading.
		HashMap map = null;	// reuseBusinessModels is allowed to be null
		
		if ( reuseBusinessModels != null ) {
			map = new HashMap( reuseBusinessModels );
		} else {
			map = new HashMap();
		}

		// call canonical read() with a null embedded element
		read( dsElement, (Element)null, map );
	}	
	
    /**
     * Creates a brand new, fully formed instance of a combined data selection (DS + embedded).
     * 
     * @param session the session context.
     * @param iqService not null: a service needed to resolve dependencies. 
     * @param dataSelectionElement not null: the DS element.
     * @param embeddedDataElement can be null.
     * @param reuseModels the models to reuse while reading.
     * 
     * @return Always returns a fully formed data selection.
     * 
     * @throws MetadataException The associated resources could not be accessed.
     */
    public static DataSelectionWithEmbedded readInNewDataSelectionWithEmbedded(
			SessionContextInterface session,
			IntelligentQueryMetadataServiceInterface iqService, 
	        Element dataSelectionElement, 
	        Element embeddedDataElement,
	        Map reuseModels ) throws MetadataException {

        DataSelectionWithEmbedded out = new DataSelectionWithEmbedded( session, iqService );
		
        // choose the V2 or V1 reader based on the model version attribute
        ModelVersion version  = getModelVersionAttr(dataSelectionElement, "ver");
        
        // The "ver" attribute decides the reader; V2 and V1 contexts carry the embedded element
        // differently.
        boolean v2XML = out.checkModelVersion( version );

        if (v2XML) {
        	ReadingContextV2 readingContext = new ReadingContextV2(out, embeddedDataElement);

        	// The V2 context takes the reuse map by setter, while the V1 context takes it in its
        	// constructor.
        	readingContext.setModelsToReuse(reuseModels);
			out.readV2( dataSelectionElement, readingContext );

		} else {
			//read XML as an older model
			DataSelectionReadingContext readingContext = 
	            new DataSelectionReadingContext(out, embeddedDataElement, reuseModels );

			out.readV1( dataSelectionElement, readingContext );
		}
    	
    	return out;
    }
	
	protected void readDefinitionV1( Element dataSelectionElement, ReadingContext readingContext ) throws MetadataException {
		// let helper method call the canonical "super" method
		super.readDefinitionV1( dataSelectionElement, readingContext );

		// Now complete the needed additional setup for the combined data selection from the reading context.
		Element embeddedDataElement = ((DataSelectionReadingContext)readingContext).getEmbeddedDataElement();

		// The ID is copied after setEmbeddedElement, because the embedded element may carry a
		// different ID; if the element was rejected as invalid, the ID is still set on the old
		// query.
		if ( embeddedDataElement != null ) {
			setEmbeddedElement(embeddedDataElement);
			
			// now we need to propagate this DS' ID to child
			String dataSelectionID = this.getID();
			
			_xmlIntelligentQuery.setID( dataSelectionID );
		}
	}

	protected void readV2( Element dataSelectionElement, ReadingContextV2 readingContext ) throws MetadataException {
		// let helper method call the canonical "super" method
		super.readV2( dataSelectionElement, readingContext );

		// Now complete the needed additional setup for the combined data selection from the reading context.
		Element embeddedDataElement = readingContext.getEmbeddedDataElement();

		// Same as the V1 path: the embedded content takes this data selection's ID after the
		// element is applied.
		if ( embeddedDataElement != null ) {
			setEmbeddedElement(embeddedDataElement);
			
			// now we need to propagate this DS' ID to child
			String dataSelectionID = this.getID();
			
			_xmlIntelligentQuery.setID( dataSelectionID );
		}
	}

	private boolean shouldWriteDual() {
		
		boolean out = false;

		if ( ( _xmlIntelligentQuery != null ) &&
			( _combinedDataSelectionState.isEmbeddedValid() )
		   ) {
			out = true;
		}
		
		return out;
	}
	
	protected String getReferredToElementName() {
		return "DataSelectionWithEmbedded";
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoro.iquery.metadata.business.BusinessModel#write(org.w3c.dom.Element)
	 */
	public Element write(Element parentElement) throws MetadataException {
		// The data selection and its embedded content are both written under one combined element,
		// so readers must look inside it for each part.
		Element dualElement = newSubelement( parentElement, "DataSelectionWithEmbedded" );

		//  write out the data selection as usual, inside the combined element
		super.write( dualElement );

		//  write out the embedded content, if it is valid
		if ( _xmlIntelligentQuery != null ) {
			
			// Invalid embedded content is omitted, so the written XML then contains only the data
			// selection.
			if ( _combinedDataSelectionState.isEmbeddedValid()  ) {
				_xmlIntelligentQuery.write( dualElement );
			}
		}
		
		return dualElement;
	}
	
	/**
	 * Returns the reasons why this business model is not valid.
	 *
	 * @return List<ValidationProblem> A list of problems.
	 */
	public List getReasonsNotValid() {
		List returnList = super.getReasonsNotValid();
		
		// determine what we need to add to the super class list
		StructureOfData dataType = getInputStructure();
		
		// Data that is neither OLAP nor relational adds no reasons beyond the superclass list.
		if ( dataType.isOLAP() ) {
			addOLAPReasons(returnList);
		} else if ( dataType.isRelational() ) {
			addRelationalReasons(returnList);
		}
		
		return returnList;
	}
	
	private void addOLAPReasons(List reasonsList) {
	}	
	
	private void addRelationalReasons(List reasonsList) {
	}
	
	private void ensureEmbeddedValid() {
		if ( ! (_combinedDataSelectionState.isEmbeddedValid() ) ) { 
			throw new IllegalStateException( IQDataServicesResourceBundle.getStringResource("DataSelectionWithEmbedded.ensureEmbeddedValid.isInvalid.txt") );
		}
	}
	
}

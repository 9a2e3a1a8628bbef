package com.ralnoro.iquery.strategies.sas.oma;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceInterface;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.DataSelectionFactory;
import com.ralnoro.iquery.metadata.business.impl.DataSelectionImpl;
import com.ralnoro.iquery.strategies.combined.DataSelectionWithEmbedded;
import com.ralnoro.iquery.strategies.combined.LookThroughDataSelectionWithEmbedded;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.services.session.SessionContextInterface;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * This utility class provides the mechanisms to create a clone of a data selection,
 * with a new unique id. The data selection must already have been constructed
 * from metadata, and can be of any flavor.
 */
public class CloneDataSelectionFactory {
	private static final String CLONE_DATASELECTION_PREFIX = "CLONE_ROLAP"; //$NON-NLS-1$

	/**
	 * A shared static counter, incremented on every clone, gives all clones in the process
	 * distinct suffixes; access is not synchronized.
	 */
	private static int cloneID = 1;

	/**
	 * Creates a new data selection that is identical to the input one, with
	 * an ID that is generated from the input one.  
	 * @param dataSelection
	 * @return
	 * @throws GenerationException
	 */
	public static DataSelection createCloneDataSelection(DataSelection dataSelection) throws GenerationException {

		HashMap reuseModels = new HashMap();

		// Both the business model and its base model are passed for reuse, so reading the copy
		// does not rebuild them.
		if (dataSelection instanceof DataSelectionImpl) {
			reuseModels.put(dataSelection.getBusinessModel().getReferenceInfo(), dataSelection
					.getBusinessModel());
			reuseModels.put(dataSelection.getBusinessModel().getBaseModel().getReferenceInfo(), dataSelection
					.getBusinessModel().getBaseModel());
		}

		DataSelection clonedDataSelection = null;

		DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder docBuilder=null;
		try {
			docBuilder = docBuilderFactory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			throw new GenerationException(getMessageFormatter("CloneDataSelectionFactory.createCloneDataSelection.ParserConfigurationException.txt"), e );
		}
		Document doc = docBuilder.newDocument();
		
		// the data selection is written under a throwaway parent element and read back from there
		Element dummyParentElement = doc.createElement("ThisShouldNotShowUpInAReport"); //$NON-NLS-1$
		Element dataSelectionElement = null;

		try {
			// Writing and reading back through XML produces a copy that shares no objects with the
			// original except the reused models.
			dataSelectionElement = dataSelection.write( dummyParentElement );
		} catch (Exception e) {
      		throw new GenerationException(e, IQDataServicesResourceBundle.getStringResource("CloneDataSelectionFactory.createCloneDataSelection.serialize.txt"));
		}
		
		// Create the data selection from the written XML
		try {
			clonedDataSelection = readDataSelection(dataSelectionElement, dataSelection.getMetadataService(), dataSelection.getSession(), reuseModels);

			// Set a new id for the cloned data selection.
			clonedDataSelection.setID( dataSelection.getID() + "_" + CLONE_DATASELECTION_PREFIX + "_" + cloneID++);
			
		} catch (Exception e1) {
			throw new GenerationException(e1, IQDataServicesResourceBundle.getStringResource("CloneDataSelectionFactory.createCloneDataSelection.DataSelectionCreationError.txt"));
		}

		return clonedDataSelection;
	}

	/**
	 * Creates the data selection as a simple DataSelection, a DataSelectionWithEmbedded
	 * or a LookThroughDataSelectionWithEmbedded, depending on the element passed in.
	 *
	 * @param dataSelectionOrDualElement is an element that is a DataSelection, a LookThroughDataSelection, a
	 *                 DataSelectionWithEmbedded, a LookThroughDataSelectionWithEmbedded or a DualBusinessQuery. 
	 * @param metadataService the metadata service to use.
	 * @param session the session context.
	 * @param reuseBusinessModels business models that should be reused while reading.
	 *
	 * @return not null: an appropriate instance of DataSelection as an interface.
	 * @throws MetadataException if the metadata is invalid or the data cannot be read correctly.
	 */
	public static DataSelection readDataSelection(Element dataSelectionOrDualElement,
												  IntelligentQueryMetadataServiceInterface metadataService,
												  SessionContextInterface session,
												  HashMap reuseBusinessModels) throws MetadataException {
		if (dataSelectionOrDualElement == null) {
			throw new IllegalArgumentException(getMessage("CloneDataSelectionFactory.readDataSelection.elementIsNull.txt")); //$NON-NLS-1$
		}

		DataSelection dataSelection = null;
		String elementName = dataSelectionOrDualElement.getTagName();
		if (elementName.equals( "DataSelection" ) || 
			elementName.equals( "LookThroughDataSelection" ) ) {
			dataSelection = DataSelectionFactory.readDataSelection( dataSelectionOrDualElement, reuseBusinessModels, metadataService, session);
		} else if ( elementName.equals( "EmbeddedData" ) ) {
				throw new MetadataException( getMessageFormatter("CloneDataSelectionFactory.readDataSelection.embeddedDataSelection.txt") );
		} else if ( elementName.equals( "DualBusinessQuery" ) ||
				    elementName.equals( "DataSelectionWithEmbedded" ) ||
				    elementName.equals( "LookThroughDataSelectionWithEmbedded" )  
				  ) {
			// Pull out the embedded data element first, if present, so we can pass it in where we need it.
			NodeList embeddedNodes = dataSelectionOrDualElement.getElementsByTagName( "EmbeddedData" );
			Element embeddedDataElement = null;		// the embedded element may be absent
			
			// Only the first embedded element found anywhere below this element is used; it may be
			// absent.
			if ( embeddedNodes.getLength() > 0 ) {
				embeddedDataElement = (Element) embeddedNodes.item(0);
			}
			
			// Now we pull out the DS or LTDS element and create the matching combined data selection instance.
			NodeList lookthroughNodes = dataSelectionOrDualElement.getElementsByTagName( "LookThroughDataSelection" );
			
			// A look-through element takes precedence; the plain DataSelection element is used
			// only when none is present.
			if ( lookthroughNodes.getLength() > 0 ) {
				Element lookthroughElement = (Element) lookthroughNodes.item(0);
				
				LookThroughDataSelectionWithEmbedded ltDS = 
					LookThroughDataSelectionWithEmbedded.readInNewLookThroughDataSelectionWithEmbedded(session, metadataService, lookthroughElement, embeddedDataElement, reuseBusinessModels);
				
				dataSelection = ltDS;
			} else { 
				
				NodeList dataselectionNodes = dataSelectionOrDualElement.getElementsByTagName( "DataSelection" );
				// When no DataSelection element exists, item(0) returns null and that null is
				// passed on to the reader.
				Element dsElement = (Element) dataselectionNodes.item(0);
				
				DataSelectionWithEmbedded ds = 
					DataSelectionWithEmbedded.readInNewDataSelectionWithEmbedded(session, metadataService, dsElement, embeddedDataElement, reuseBusinessModels);
				
				dataSelection = ds;
			}
		} else {
			// not a recognized data selection element
			throw new MetadataException(getMessageFormatter("CloneDataSelectionFactory.readDataSelection.invalidElement.fmt.txt", new Object[] {elementName}));
		}
		return dataSelection;
	}

	
	
	/**
	 * This method disposes of old clones found under the top-most ancestor of the dataSelection's
	 * parent business model, i.e. the descendants whose ID starts with the ID of the
	 * dataSelection's business model.
	 * @param dataSelection
	 */
	public static void removeOldClonesOfRelational(DataSelection dataSelection) {
		
		if (dataSelection == null) {
			return;
		}
		
		BusinessModel parentBusinessModel = dataSelection.getParentBusinessModel();
		
		if (parentBusinessModel != null) {
			// The loop climbs to the top-most ancestor so that clones anywhere in the tree are
			// found.
			while ( parentBusinessModel.getParentBusinessModel() != null ) {
				parentBusinessModel = parentBusinessModel.getParentBusinessModel();
			}
		}
		else {
			return;
		}
		
		removeClonedChildren(parentBusinessModel, dataSelection.getBusinessModel().getID());
		
	}

	private static void removeClonedChildren(BusinessModel parentBusinessModel, String id) {
		
		List childrenList = parentBusinessModel.getChildren();
		
		for (Iterator iter = childrenList.iterator(); iter.hasNext();) {
			BusinessModel childBusinessModel = (BusinessModel) iter.next();
			
			// Children are handled before their parent is checked, so descendants are disposed
			// first.
			removeClonedChildren(childBusinessModel,id);

			// Matching is by ID prefix, so the business model whose ID is the prefix is disposed
			// too, along with clones such as "ID_CLONE_ROLAP_1".
			if ((childBusinessModel.getID().startsWith(id))	) {
				childBusinessModel.dispose();
			}

		}
	}
	
	/**
	 * Gets a suitable String from the metadata resource bundle.
	 * 
	 * @param key is the message key to lookup.
	 *
	 * @return the resolved message key string -- This is not a formatted string.
	 */
	protected static String getMessage(String key) {
		return IQMetadataResourceBundle.getStringResource(key);
	}
	
	/**
	 * Gets a suitable parameterized string from the metadata resource bundle.
	 * 
	 * @param key is the message key to lookup.
	 * @param args is a variable number of arguments used to build the message.
	 *
	 * @return the resolved message key string.
	 */
	protected static String getMessage(String key, Object[] args) {
		return IQMetadataResourceBundle.getMessageString(key, args);
	}
	
	/**
	 * Gets a message formatter from the IQ data services resource bundle.
	 * 
	 * @param key is the message key to lookup.
	 *
	 * @return the resolved message key message formatter.
	 */
	protected static MessageFormatter getMessageFormatter(String key) {
		return IQDataServicesResourceBundle.getMessageFormatter(key);
	}
	
	/**
	 * Gets a parameterized message formatter from the IQ data services resource bundle.
	 * 
	 * @param key is the message key to lookup.
	 * @param args is a variable number of arguments used to build the message.
	 *
	 * @return the resolved message key message formatter.
	 */
	protected static MessageFormatter getMessageFormatter(String key, Object[] args) {
		return IQDataServicesResourceBundle.getMessageFormatter(key, args);
	}
	

}

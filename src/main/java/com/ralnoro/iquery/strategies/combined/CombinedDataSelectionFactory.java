package com.ralnoro.iquery.strategies.combined;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceInterface;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.DataSelectionFactory;
import com.ralnoro.iquery.metadata.business.LookThroughDataSelection;
import com.ralnoro.iquery.metadata.business.impl.AbstractBusinessModel;
import com.ralnoro.iquery.metadata.business.impl.DataSelectionImpl;
import com.ralnoro.iquery.metadata.business.impl.LookThroughDataSelectionImpl;
import com.ralnoro.iquery.strategies.sas.report.xml.EmbeddedData;
import com.ralnoro.iquery.strategies.sas.report.xml.EmbeddedOLAPDataReadROM;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.services.session.SessionContextInterface;

import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Factory for creating DataSelection objects that can be run by strategies that
 * can handle a DataSelection with embedded data.
 *
 */
public class CombinedDataSelectionFactory extends DataSelectionFactory {


	/**
	 * instance field.
	 */
	private static CombinedDataSelectionFactory _instance ;

	static {
		// Created eagerly in a static initializer, so every caller sees the same instance without
		// locking.
		_instance = new CombinedDataSelectionFactory();
	}

	public static DataSelectionFactory getInstance() {
		return _instance;
	}
	/* (non-Javadoc)
	 * @see com.ralnoro.iquery.metadata.business.DataSelectionFactory#newDataSelection(com.ralnoro.services.session.SessionContextInterface, com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceInterface)
	 */
	public static DataSelection newDataSelection(SessionContextInterface sessionCtx, IntelligentQueryMetadataServiceInterface metaDataService) {
		// The static entry point delegates to the shared instance so the construction logic can be
		// overridden by subclass methods.
		return getInstance().newDataSelectionNonStatic(sessionCtx, metaDataService);
	}
	/* (non-Javadoc)
	 * @see com.ralnoro.iquery.metadata.business.DataSelectionFactory#newDataSelection(com.ralnoro.services.session.SessionContextInterface, com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceInterface)
	 */
	public  DataSelection newDataSelectionNonStatic(SessionContextInterface sessionCtx, IntelligentQueryMetadataServiceInterface metaDataService) {
		DataSelectionImpl ds ;
		// Always returns the embedded-capable subclass, so results can later be passed to
		// newLookThroughDataSelectionNonStatic and get the embedded look-through type.
		ds = new DataSelectionWithEmbedded(sessionCtx, metaDataService);
		return ds;
	}
	/* (non-Javadoc)
	 * @see com.ralnoro.iquery.metadata.business.DataSelectionFactory#newDataSelection(com.ralnoro.iquery.metadata.business.BusinessModel)
	 */
	public static DataSelection newDataSelection(BusinessModel baseBusinessModel) {
		return getInstance().newDataSelectionNonStatic(baseBusinessModel);
	}
	/**
	 * Does not allow null base model here.
	 * @see com.ralnoro.iquery.metadata.business.DataSelectionFactory#newDataSelection(com.ralnoro.iquery.metadata.business.BusinessModel)
	 */
	public  DataSelection newDataSelectionNonStatic(BusinessModel baseBusinessModel) {
		DataSelectionImpl ds = null ;
		if (baseBusinessModel == null) {
			MessageFormatter msg =IQDataServicesResourceBundle.getMessageFormatter( "CombinedDataSelectionFactory.ErrorNullBaseBusinessModel.txt");
			throw new IllegalArgumentException(msg.toString());
		}
		// Only AbstractBusinessModel bases are accepted; any other model is rejected with the same
		// message as a null model.
		if (baseBusinessModel instanceof AbstractBusinessModel) {
			ds = new DataSelectionWithEmbedded((AbstractBusinessModel)baseBusinessModel );
		}
		else {
			MessageFormatter msg =IQDataServicesResourceBundle.getMessageFormatter( "CombinedDataSelectionFactory.ErrorNullBaseBusinessModel.txt");
			throw new IllegalArgumentException(msg.toString());
		}

		return ds;
	}
	/**
	 * Static form of {@link #newLookThroughDataSelectionNonStatic(DataSelection)}.
	 *
	 * @param baseDataSelection a base data selection to use in creating the new
	 * data selection.
	 *
	 * @return the new LookThroughDataSelection.
	 */
	public static LookThroughDataSelection newLookThroughDataSelection(DataSelection baseDataSelection ) {
		return getInstance().newLookThroughDataSelectionNonStatic(baseDataSelection);
	}

	/**
	 * Factory for creating LookThroughDataSelections.
	 * @param   baseDataSelection a data selection that will be used from a
	 * copy of when creating a new look through data selection
	 * @return the new LookThroughDataSelection if succeeded.
	 */
	public  LookThroughDataSelection newLookThroughDataSelectionNonStatic(DataSelection baseDataSelection )
	{
		LookThroughDataSelectionImpl ds = null ;
		if (baseDataSelection == null) {
			// Cannot have null base data selection.
			MessageFormatter msg =IQDataServicesResourceBundle.getMessageFormatter( "CombinedDataSelectionFactory.ErrorNullBaseDataSelection.txt");
			throw new IllegalArgumentException(msg.toString());
		}
		else
		if (baseDataSelection instanceof DataSelectionWithEmbedded) {
			ds = new LookThroughDataSelectionWithEmbedded( (DataSelectionWithEmbedded)baseDataSelection);
		}
		else
		if (baseDataSelection instanceof DataSelectionImpl) {
			ds = new LookThroughDataSelectionImpl( (DataSelectionImpl)baseDataSelection );
		}
		else {
			// Not data selection impl
			MessageFormatter msg =IQDataServicesResourceBundle.getMessageFormatter( "CombinedDataSelectionFactory.ErrorNotDataSelectionImpl.txt");
			throw new IllegalArgumentException(msg.toString());
		}
		return ds ;
	}

	/**
	 * Explode saved DataSelection from the XML element.
	 * @return new DataSelection StructureElement..
	 */
	static public DataSelection readDataSelection(Element dataSelectionElement,
			Map reuseBusinessModels, IntelligentQueryMetadataServiceInterface metadataService,
			SessionContextInterface sessionContext) throws MetadataException {
		return getInstance().readDataSelectionNonStatic( dataSelectionElement,
			reuseBusinessModels, metadataService, sessionContext);
	}
	public DataSelection readDataSelectionNonStatic(Element modelElement,
			Map reuseBusinessModels, IntelligentQueryMetadataServiceInterface metadataService,
			SessionContextInterface sessionContext) throws MetadataException {
		if (modelElement == null)
			throw new IllegalArgumentException( getMessage("BusinessQueryImplMapItemNull.txt")); //$NON-NLS-1$

		DataSelectionImpl ds = null;
		String elementName = modelElement.getTagName();
		// The plain tags have no wrapper, so no embedded data is passed; the wrapped tags carry
		// the selection and its EmbeddedData as sibling children.
		if (elementName.equals("DataSelection")) { //$NON-NLS-1$
			ds =
				DataSelectionWithEmbedded.readInNewDataSelectionWithEmbedded(sessionContext, metadataService, modelElement, null, reuseBusinessModels);
		} else
		if (elementName.equals("DataSelectionWithEmbedded")) { //$NON-NLS-1$
			// Either child may be missing, in which case null is passed on to the reader.
			Element dsElement = getFirstSubelementNamed(modelElement, "DataSelection"); //$NON-NLS-1$
			Element embeddedDataElement = getFirstSubelementNamed(modelElement, "EmbeddedData"); //$NON-NLS-1$
			ds =
				DataSelectionWithEmbedded.readInNewDataSelectionWithEmbedded(sessionContext, metadataService, dsElement, embeddedDataElement, reuseBusinessModels);
		} else
		if (elementName.equals("LookThroughDataSelection")) { //$NON-NLS-1$
			ds =
				LookThroughDataSelectionWithEmbedded.readInNewLookThroughDataSelectionWithEmbedded(sessionContext, metadataService, modelElement, null, reuseBusinessModels);
		} else
		if (elementName.equals("LookThroughDataSelectionWithEmbedded")) { //$NON-NLS-1$
			Element ltdsElement = getFirstSubelementNamed(modelElement, "LookThroughDataSelection"); //$NON-NLS-1$
			Element embeddedDataElement = getFirstSubelementNamed(modelElement, "EmbeddedData"); //$NON-NLS-1$
			ds =
				LookThroughDataSelectionWithEmbedded.readInNewLookThroughDataSelectionWithEmbedded(sessionContext, metadataService, ltdsElement, embeddedDataElement, reuseBusinessModels);
		} else {
				throw new MetadataException(
						IQDataServicesResourceBundle.getMessageFormatter("CombinedDataSelectionFactory.readDataSelectionNonStatic.invalidElement.fmt.txt", //$NON-NLS-1$
								new Object[] { elementName }));
			}

		return ds;
	}

	/**
	 * Gets the FirstSubelement named as specified, or null if not found.
	 * It looks just one level down.
	 * @param node Node being read
	 * @param kidElementTagName tagname of subnode being looked for
	 * @return Element, if not found returns null
	 * @throws MetadataException
	 */
	static protected Element getFirstSubelementNamed
		(Node node, String kidElementTagName) throws MetadataException {
		Element outElement = null;
		List kids = getSubelements(node);
		//
		// Just take the first one found
		//
		for (int i = 0; i < kids.size() && outElement == null; i++) {
			Element kidElement = (Element) kids.get(i);
			if (kidElement.getTagName().equals(kidElementTagName)) {
				outElement = kidElement;
			}
		}
		return outElement;
	}

	/**
	 * Decides if the embedded data element is a valid tag or not.
	 *
	 * @param embeddedDataElement the variable to test
	 * @return true if the given element is one known
	 * and non null, else false
	 */
	static boolean isValidEmbeddedDataElement
		(Element embeddedDataElement) {
		boolean isEmbeddedValid = false;

		// OLAP embedded data is checked first; the general EmbeddedData check is used only when
		// that fails.
		if (EmbeddedOLAPDataReadROM.isValidEmbeddedDataElement
				(embeddedDataElement)) {
			isEmbeddedValid = true;
		}
		else {
			if (EmbeddedData.isValidEmbeddedDataElement
					(embeddedDataElement)) {
				isEmbeddedValid = true;
			}
		}
		return isEmbeddedValid;
	}


}

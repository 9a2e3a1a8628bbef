package com.ralnoro.iquery.metadata.serverprop.formats;

import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;
import com.ralnoro.iquery.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * SASFormatDescriptionsBuilderImpl builds {@link SASFormatDescriptions} from the
 * SAS format descriptions XML resource.
 * <p>
 * Use the static {@link #getInstance()}, which reads the fixed metadata file for SAS format 
 * definitions.  Then use a call to {@link #build()} to build the
 * {@link SASFormatDescriptions} object.
 * </p>
 */
class SASFormatDescriptionsBuilderImpl extends IQModelImplUtilities implements SASFormatDescriptionsBuilder
{
	/** The default file location for SAS format descriptions file as a resource */
	private static final String DEFAULT_FORMAT_LOCATION = "SASFormatDescriptions.xml";  //$NON-NLS-1$

	/** Static instance of SASFormatDescriptionsBuilder */
	private static SASFormatDescriptionsBuilder _instance = null;

	/** Document Object Model data from the XML file that defines the SAS format descriptions. */
	private Document _formatDescriptionData;

	private static final String SAS_FORMAT_FILE_NOTFOUND_ERROR = "SASFormatDescriptionsBuilderImpl.NotFoundError.fmt.txt";  //$NON-NLS-1$
	private static final String SAS_FORMAT_FILE_LOAD_ERROR = "SASFormatDescriptionsBuilderImpl.LoadError.txt";  //$NON-NLS-1$
	private static final String INVALID_SAS_FORMAT_FILE_ERROR = "SASFormatDescriptionsBuilderImpl.InvalidDataFile.txt";  //$NON-NLS-1$
	private static final String INVALID_SAS_FORMAT = "SASFormatDescriptionsBuilderImpl.InvalidFormat.txt";  //$NON-NLS-1$

	static final private String ROOT_ELEMENT = "FormatDescriptionList";  //$NON-NLS-1$
	static final private String FORMATCATEGORYGROUP_ELEMENT = "FormatCategoryGroup";  //$NON-NLS-1$
	static final private String CATEGORY_TYPENAME_ATTR = "CategoryTypeName";       //$NON-NLS-1$
	static final private String FORMAT_DESCRIPTION = "FormatDescription";           //$NON-NLS-1$
	static final private String DESC_FILE_KEY = "descPropertiesFile";               //$NON-NLS-1$
	static final private String BASE_NAME_ATTR = "baseName";                       //$NON-NLS-1$
	static final private String DEC_WIDTH_SUPPORTED_ATTR = "decimalWidthSupported"; //$NON-NLS-1$
	static final private String OLAP_SUPPORTED_ATTR = "olapSupported";              //$NON-NLS-1$
	static final private String WIDTH_ELEMENT = "Width";                           //$NON-NLS-1$
	static final private String DEFAULT_WIDTH_ATTR = "default";                    //$NON-NLS-1$
	static final private String MIN_WIDTH_ATTR = "minimum";                        //$NON-NLS-1$
	static final private String MAX_WIDTH_ATTR = "maximum";                        //$NON-NLS-1$
	static final private String DECIMAL_WIDTH_ELEMENT = "DecimalWidth";             //$NON-NLS-1$
	static final private String EXAMPLE_ELEMENT = "Example";                        //$NON-NLS-1$
	static final private String IS_DATE_ATTR = "isDate";							//$NON-NLS-1$
	static final private String IS_DATE_TIME_ATTR = "isDateTime";							//$NON-NLS-1$
	static final private String IS_TIME_ATTR = "isTime";							//$NON-NLS-1$

	/**
	 * Retrieves the statically assigned instance of the {@link SASFormatDescriptionsBuilder},
	 * or constructs one from the default resource file.
	 *
	 * @return the shared instance of the {@link SASFormatDescriptionsBuilder}, built from the
	 * default SAS format descriptions resource on first use.
	 * @throws SASFormatException  thrown if the resource cannot be found or retrieved.
	 */
	public static SASFormatDescriptionsBuilder getInstance() throws SASFormatException
	{
		// The check and assignment are not synchronized, so two threads arriving together may each
		// construct an instance and parse the resource; the last assignment wins.
		if (_instance == null)
			_instance = new SASFormatDescriptionsBuilderImpl();

		return _instance;
	}

	/**
	 * Creates an instance of {@link SASFormatDescriptionsBuilderImpl} from the default format XML file.
	 * @throws SASFormatException
	 */
	private SASFormatDescriptionsBuilderImpl() throws SASFormatException
	{

		InputStream dataStream = null;
		try
		{
			// The lookup runs inside doPrivileged so that reading the resource depends on this
			// class's own permissions rather than those of every caller on the stack.
			dataStream = (InputStream)
			AccessController.doPrivileged
			(
				new PrivilegedExceptionAction()
				{
					public Object run()
					{
						// The name has no leading slash, so Class.getResourceAsStream resolves it
						// relative to this class's package.
						return SASFormatDescriptionsBuilderImpl.this.getClass().
									getResourceAsStream(DEFAULT_FORMAT_LOCATION);
					}
				}
			);
		}
		catch (PrivilegedActionException e)
		{
			throw new SASFormatException
				(e.getException(),
				 IQMetadataResourceBundle.getStringResource(SAS_FORMAT_FILE_LOAD_ERROR ));
		}

		// getResourceAsStream returns null rather than throwing when the resource is absent, so a
		// missing file is reported here with its name.
		if (dataStream == null)
		{
			throw new SASFormatException
				(IQMetadataResourceBundle.getMessageString
					(SAS_FORMAT_FILE_NOTFOUND_ERROR
						,
						new Object[]
						{
							DEFAULT_FORMAT_LOCATION
						}
					)
				);
		}

		// The stream is handed to the parser and is not closed in this class.
		_formatDescriptionData = loadFile(dataStream);
	}



	////////////////////// SASFormatDescriptionsBuilder Implementation ////////////////////////////

	/**
	 * Uses the current state and values in the instance to build a new
	 * {@link SASFormatDescriptions}
	 *
	 * @return a new {@link SASFormatDescriptions} that has the current state and values set in this
	 * {@link SASFormatDescriptionsBuilder} instance.
	 */
	public SASFormatDescriptions build() throws SASFormatException
	{
		// A null locale means no default locale is passed on to the descriptions.
		return build( null ) ;
	}
	/**
	 * Uses the current state and values in the instance to build a new
	 * {@link SASFormatDescriptions}
	 *
	 * @param descDefaultlocale IF non-null, takes the locale to use when reading in the
	 * descriptions during the build.
	 * @return a new {@link SASFormatDescriptions} that has the current state and values set in this
	 * {@link SASFormatDescriptionsBuilder} instance.
	 */
	public SASFormatDescriptions build(Locale descDefaultlocale) throws SASFormatException
	{
		// The document parsed once in the constructor is walked again on every build, so each call
		// returns a new map and new description objects.
		Map formatsByTypes = buildSASFormats(_formatDescriptionData, descDefaultlocale);
		return new SASFormatDescriptionsImpl( formatsByTypes );
	}



	//-----------------------------------------------------//
	// Private routines to build SAS format descriptions
	//-----------------------------------------------------//

	/**
	 * Build the document object model from the resource file.
	 * @param dataStream InputStream to load
	 * @return Document object model read in
	 * @throws SASFormatException
	 */
	private Document loadFile(InputStream dataStream) throws SASFormatException
	{
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			return builder.parse(dataStream);
		}
		catch (IOException e)
		{
			// Both I/O and parser failures are wrapped with the same invalid-file message; the
			// cause keeps the specific error.
			throw new SASFormatException(
				e,
				IQMetadataResourceBundle.getStringResource
					( INVALID_SAS_FORMAT_FILE_ERROR));
		}
		catch (Exception e)
		{
			throw new SASFormatException(
				e,
				IQMetadataResourceBundle.getStringResource
					( INVALID_SAS_FORMAT_FILE_ERROR));
		}

	}

	/**
	 * Builds the set of SAS format description objects from the document object model and
	 * returns them in a map keyed on the type of category.
	 * @param doc Document object model
	 * @param descDefaultlocale a default locale to use when building the descriptions
	 * @return Map that has the set of SAS format description objects
	 */
	private Map buildSASFormats(Document doc, Locale descDefaultlocale) throws SASFormatException
	{
		Element rootElement = doc.getDocumentElement();

		// Verify the root element is the ROOT_ELEMENT name
		if( !ROOT_ELEMENT.equals (rootElement.getTagName() ) )
		{
			// If not root element , we cannot have a valid data model.
			throw
				new SASFormatException(
							IQMetadataResourceBundle.getStringResource
								( INVALID_SAS_FORMAT_FILE_ERROR ) );
		}

		// getAttribute returns an empty string, not null, when the attribute is absent, and that
		// value is handed to every description unchanged.
		String descPropFileName = rootElement.getAttribute(DESC_FILE_KEY) ;
		// Use a map to map the type of format category to a list of format descriptions
		Map formatsByTypes = new HashMap();

		NodeList childElements = rootElement.getChildNodes();
		if( childElements != null )
		{
			for( int i = 0 ; i < childElements.getLength(); i++ )
			{
				Node cur = childElements.item(i);
				// Whitespace text and comments between elements are skipped; only element children
				// are considered.
				if( cur.getNodeType() == Node.ELEMENT_NODE )
				{
					Element child = (Element) cur ;
					String tagName = child.getTagName() ;
					SASFormatCategory type = null ;
					// Child elements with any other tag are ignored without a warning.
					if( FORMATCATEGORYGROUP_ELEMENT.equals ( tagName ) )
					{
						// Get/Create the format category type
						String categoryTypeName = getAttr(child, CATEGORY_TYPENAME_ATTR) ;
						// An existing category with this name is reused; otherwise one is
						// registered. Two groups with the same category name share a key, so the
						// later group's list replaces the earlier one.
						type = SASFormatCategory.getCategory(categoryTypeName) ;
						if( type == null )
							type = SASFormatCategory.newCategory(categoryTypeName, null, null);
						List formats = buildFormatDescriptions(child, type, descPropFileName,
								descDefaultlocale );
						formatsByTypes.put( type, formats );
					}
				}
			}
		}
		return formatsByTypes ;
	}

	/**
	 * Builds a list of format descriptions for the set of formats defined within the format list.
	 * @param formatList Element containing the list of formats
	 * @param type summary category for this list of format descriptions
	 * @return List with the SASFormatDescription's built
	 */
	private List buildFormatDescriptions(
			Element formatList,
			SASFormatCategory type,
			String descPropFileName,
			Locale descDefaultlocale )
	{
		// iterate over the format descriptions...
		List elements = getSubelements(formatList);
		List formats = new ArrayList();
		int count = elements.size();
		for (int index = 0; index < count; index++)
		{
			Element element = (Element) elements.get(index);
			String tagName = element.getTagName();
			// Subelements other than FormatDescription are skipped.
			if( FORMAT_DESCRIPTION.equals(tagName) )
			{
				try
				{
					SASFormatDescription desc =
						buildFormat(element, type, descPropFileName, descDefaultlocale );
					// A description that fails to build is left out and logged, so one bad entry
					// does not discard the rest of its group; the list may end up empty.
					formats.add(desc);
				}
				catch (MetadataException me)
				{
					//
					// Ignore invalid elements within individual format file
					// entries (but log a warning)
					//
					String warnMsg = IQMetadataResourceBundle.getStringResource(INVALID_SAS_FORMAT);
					Logger.warn(warnMsg, this, me);
				}
			}
		}
		return formats;
	}

	/**
	 * Builds a SASFormatDescription from the data in the Element e
	 * @param element Element containing the data for the format
	 * @param type summary format category type
	 * @return SASFormatDescription
	 */
	private SASFormatDescription buildFormat
			(Element element, SASFormatCategory type, String descPropFileName,
			 Locale descDefaultlocale )
		throws MetadataException
	{
		// All attributes of one entry are read here; a MetadataException from any helper drops
		// only this entry.
		String baseName = getAttr(element, BASE_NAME_ATTR);
		boolean decWidthSupported = getBooleanAttr(element, DEC_WIDTH_SUPPORTED_ATTR, false);
		boolean isOlapSupported = getBooleanAttr(element, OLAP_SUPPORTED_ATTR, false);
		String example = null ;
		Element exampleElement = getFirstSubelementNamed(element, EXAMPLE_ELEMENT);
		if (exampleElement != null)
		{
		    Node firstChild = exampleElement.getFirstChild() ;
		    if (firstChild != null)
		    {
		        example = firstChild.getNodeValue() ;
		    }
		    // Once an Example element is present the example is never null: an empty element gives
		    // "" and text is trimmed. Without the element it stays null.
		    example = example == null ? "" : example.trim(); //$NON-NLS-1$
		}
		// If there is no Width element, widthElement is null and the three widths come from the
		// helper's defaults of 0.
		Element widthElement = getFirstSubelementNamed(element, WIDTH_ELEMENT);
		int minWidth = getIntAttr(widthElement, MIN_WIDTH_ATTR, 0);
		int maxWidth = getIntAttr(widthElement, MAX_WIDTH_ATTR, 0);
		int defaultWidth = getIntAttr(widthElement, DEFAULT_WIDTH_ATTR, 0);
		// -1 marks decimal widths as not given; they stay -1 unless decimalWidthSupported is true
		// and a DecimalWidth element exists, in which case missing attributes become 0.
		int minDecWidth = -1 ;
		int maxDecWidth = -1 ;
		int defaultDecWidth = -1 ;
		if( decWidthSupported )
		{
			Element decWidthElement = getFirstSubelementNamed(element, DECIMAL_WIDTH_ELEMENT);
			if( decWidthElement != null )
			{
				minDecWidth = getIntAttr(decWidthElement, MIN_WIDTH_ATTR, 0);
				maxDecWidth = getIntAttr(decWidthElement, MAX_WIDTH_ATTR, 0);
				defaultDecWidth = getIntAttr(decWidthElement, DEFAULT_WIDTH_ATTR, 0);
			}
		}
		// The three date flags are read independently; nothing here stops more than one being
		// true.
		boolean isDate = getBooleanAttr(element, IS_DATE_ATTR, false);
		boolean isDateTime = getBooleanAttr(element, IS_DATE_TIME_ATTR, false);
		boolean isTime = getBooleanAttr(element, IS_TIME_ATTR, false);
		SASFormatDescription desc = new SASFormatDescriptionImpl(
				type, baseName, minWidth, maxWidth, defaultWidth, isOlapSupported,
				decWidthSupported, minDecWidth, maxDecWidth, defaultDecWidth,
				descPropFileName, descDefaultlocale, example, isDate, isDateTime, isTime );
		return desc;
	}

}

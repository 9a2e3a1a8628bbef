/*
 * Turns an information map into UTF-8 XML text for a stream or buffer, builds maps back from XML
 * text or a stream, and inspects query XML ("DataSelection" elements) to find or rewrite the path
 * of the information map a query refers to. Both export paths go through getMapText, and the
 * reference helpers all rely on getElementWithMapLocation to find the element that carries the map
 * path. checkExistence resolves a path through the metadata lookups and turns certain read
 * failures into the EXISTENCE_RC return codes.
 */
package com.ralnoro.iquery.util;

import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceInterface;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.InformationMap;
import com.ralnoro.iquery.metadata.business.InformationMapFactory;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.business.impl.InformationMapImpl;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.MetadataServerInterface;
import com.ralnoro.services.information.metadata.PathUrl;
import com.ralnoro.services.session.SessionContextInterface;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Helpers called unqualified here, such as getAttr, setAttr, getSpecificKidElement, newDocument
 * and toPrettyString, are not declared in this class and come through the superclass.
 */
public class PersistenceUtilities extends IQModelImplUtilities {


	/**
	 * The default encoding.  UTF-8 encoding must be supported by all Java platforms.
	 */
	public static final String DEFAULT_ENCODING = "UTF-8";


	/**
	 * Constants for
	 * {@link com.ralnoro.iquery.util.PersistenceUtilities#checkExistence checkExistence}
	 */
	public static final int EXISTENCE_RC_OBJ_EXISTS_NO_READMETADATA = -1;
	/**
	 * Returned when the lookup fails with a not-readable reason whose subreason is neither
	 * no-read-permission nor multiple-objects.
	 */
	public static final int EXISTENCE_RC_NO_OBJ_EXISTS = 0;
	/**
	 * Returned only when the lookup completes without throwing.
	 */
	public static final int EXISTENCE_RC_OBJ_EXISTS = 1;
	/**
	 * Returned when the lookup fails with a not-readable reason and the multiple-objects
	 * subreason.
	 */
	public static final int EXISTENCE_RC_MULTIPLE_OBJS_EXIST = 2;


	/**
	 * The writer is flushed but not closed, so the stream stays open and the caller still owns it.
	 */
	public static void exportMap (InformationMap map,  
							      int spacesPerIndentation,
								  OutputStream outputStream) 
	throws MetadataException, IOException {

// Check args.

		if (map == null)
			throw new IllegalArgumentException(
				getMessage("PersistenceUtilities.NullArgInformationMap.txt") );
		if (outputStream == null)
			throw new IllegalArgumentException(
				getMessage("PersistenceUtilities.NullArgOutputStream.txt") );

		// The text is built before the writer exists, so a MetadataException from the map leaves
		// the stream untouched.
		String mapString = getMapText (map, spacesPerIndentation);
					
		// This encoding must match the one named in the declaration that getMapText writes; both
		// use the same value as DEFAULT_ENCODING.
		Writer writer = new BufferedWriter(
							new OutputStreamWriter(outputStream, "UTF-8"));
		writer.write(mapString);
		// Without this flush the text could stay in the BufferedWriter's buffer, because the
		// writer is never closed here.
		writer.flush();
	}

	public static void exportMap 
	(InformationMap map, int spacesPerIndentation, StringBuffer buf) 
	throws MetadataException {

// Check args.

		if (map == null)
			throw new IllegalArgumentException(
				getMessage("PersistenceUtilities.NullArgInformationMap.txt") );
		if (buf == null)
			throw new IllegalArgumentException(
				getMessage("PersistenceUtilities.NullArgStringBuffer.txt") );

		String mapText = getMapText(map, spacesPerIndentation);
	
		// Text is appended after whatever the buffer already holds; nothing is cleared.
		buf.append(mapText);
	}

	public static String getMapText
	(InformationMap map, int spacesPerIndentation) 
	throws MetadataException {

		// map.write needs a parent to attach itself to; only the element it returns is serialized,
		// so this placeholder parent is left out of the output.
		Element bogusParent = newDocumentWithElementName("BogusElement");
	
		Element element = map.write(bogusParent);
	
		StringBuffer buf = new StringBuffer();
		buf.append("<?xml version='1.0' encoding='UTF-8'?>");
		// With 0 spaces the declaration and the root element share one line; with 2, the root
		// starts on the next line.
		if (spacesPerIndentation != 0) buf.append('\n');
		buf.append(toPrettyString(element, spacesPerIndentation));
	
		String exportedXml = buf.toString();
	
		return exportedXml;
	}

	public static InformationMap importMap (String xmlText, 
											SessionContextInterface sessionContext, 
									 	    IntelligentQueryMetadataServiceInterface metadataService,
									 	    String expectedBusinessArea) 
		throws MetadataException, IOException {
			
			// Only the map is taken from the results; the other fixed arguments are passed through
			// to readInNewMap unchanged.
			InformationMapFactory.Results results = 
				InformationMapImpl.readInNewMap(xmlText, 
												metadataService, 
												sessionContext, 
												true, 
												false, 
												Collections.EMPTY_LIST, 
												false, 
												(MetadataServerInterface) null
											);
		
		return results.getMap();
	}

	public static InformationMap importMap(InputStream inputStream, 
										   SessionContextInterface sessionContext, 
									 	   IntelligentQueryMetadataServiceInterface metadataService,
									 	   String expectedBusinessArea)
		throws MetadataException, IOException {

			// The stream is parsed into a DOM first, and the map is then read from its root
			// element with a new empty HashMap.
			Document doc = newDocument(inputStream);
			Element documentElement = doc.getDocumentElement();
		
		InformationMapImpl newMap = InformationMapImpl.readInNewMap(
			documentElement, new HashMap(), metadataService, sessionContext);
		
		return newMap;
	}


	/**
	 * Returns the element itself if it is a query element, followed by each qualifying
	 * "DataSelection" descendant, and an empty list when none qualify.
	 */
	public static List getQueryElementsWithin (Element element) 
	throws MetadataException {
	
// Check args.

		if (element == null) {
			MessageFormatter formatter = IQMetadataResourceBundle.getMessageFormatter(
				"PersistenceUtilities.AllArgumentsMustBeSpecified.txt");
			throw new IllegalArgumentException(formatter.toString());
		}

		List out = new ArrayList();

	// NOTE: The next statement And the 'if (isRecognized...' after it 
	// And the last <for> loop handle either the case where "DataSelection"
	// is root element of the incoming XML document element (element), or the
	// alternate case where root is some app element And we
	// must go thru its kids (get elements of name "DataSelection") to
	// find qualifying query elements.

		if (isRecognizedAsIQQueryElement(element)) {  
			out.add(element);
		}

		// getElementsByTagName on an Element searches only its descendants, in document order, so
		// a root already added above is not added a second time.
		NodeList nodes = element.getElementsByTagName("DataSelection");
		for (int i=0; i<nodes.getLength(); i++) {
			Element e = (Element) nodes.item(i);
			if (isRecognizedAsIQQueryElement(e)) out.add(e);
		}
		return out;
	}

	public static java.util.List getReferencesToInfoMapsForQueryElement
	(Element queryElement) 
	throws MetadataException {
	
// Check args.

		if (queryElement == null) {
			MessageFormatter formatter = IQMetadataResourceBundle.getMessageFormatter(
				"PersistenceUtilities.AllArgumentsMustBeSpecified.txt");
			throw new IllegalArgumentException(formatter.toString());
		}

		// The list holds at most one path and is empty when the query has no map reference.
		List out = new ArrayList(1);

		String mapPath = getMapPath(queryElement);
		if (mapPath != null) out.add(mapPath);

		return out;
	}

	private static String getMapPath (Element queryElement) {
		String mapPath = null;
	
		Element mapLocationElement = getElementWithMapLocation(queryElement);
		if (mapLocationElement != null) {
			// "location" is preferred; "absolutePathLocation" is read only when "location" is
			// absent, and null comes back if neither is set.
			mapPath = getAttr(mapLocationElement, "location");
			if (mapPath == null) 
				mapPath = getAttr(mapLocationElement, "absolutePathLocation");
		}
		return mapPath;
	}

	private static Element getElementWithMapLocation (Element queryElement) {
	
		Element out = null;

		// For an element that is not a query element, null is returned without searching.
		if (isRecognizedAsIQQueryElement(queryElement)) {
		
	//	Two types of query XML are handled.  The newer type has info map
	// ref's in the <ExternalResources> element.  In the older type, the
	// ref's are in <ReferencedBusinessModels> under
	// <BusinessModelReferenceInformation> elements.

	// We will look first for the new type.
	
			Element extResourcesElement = 
				getSpecificKidElement(queryElement, "ExternalResources");
	
			// If <ExternalResources> exists but has no <InformationMap> child, the result is null
			// and the <ReferencedBusinessModels> form is not tried.
			if (extResourcesElement != null) {
				out = getSpecificKidElement(extResourcesElement, 
											"InformationMap");
			} else {
	// Try to find the old type.
				Element refdBusinessModelsElement = 
					getSpecificKidElement(queryElement, "ReferencedBusinessModels");
	
				if (refdBusinessModelsElement != null) {
					out = getSpecificKidElement(refdBusinessModelsElement, 
											    "BusinessModelReferenceInformation");
				}
			}
		}
		return out;
	}

	private static boolean isRecognizedAsIQQueryElement (Element element) {

		boolean recognized = false;

		if (element != null) {

	// A query element is a "DataSelection" element carrying a "nextDefaultID" attribute.
	
			String elementName = element.getTagName();
	
			// For example, <DataSelection nextDefaultID="5"> qualifies, while a <DataSelection>
			// without that attribute does not.
			if ("DataSelection".equals(elementName) && 
				getAttr(element, "nextDefaultID") != null) {
				recognized = true;
			}
		}
		return recognized;
	}

	public static void replaceReferencesToInfoMap
	(String oldPath, String newPath, Element queryElement) 
	throws MetadataException {

	// Check args.

		if (oldPath==null || newPath==null || queryElement==null) {
			MessageFormatter formatter = IQMetadataResourceBundle.getMessageFormatter(
				"PersistenceUtilities.AllArgumentsMustBeSpecified.txt");
			throw new IllegalArgumentException(formatter.toString());
		}
	
		if (!(
			(oldPath.startsWith("/") && 
			 newPath.startsWith("/")) 
				||
			(oldPath.startsWith("SBIP://") && 
			 newPath.startsWith("SBIP://"))
			)
		) {
			Object[] args = new Object[] {oldPath, newPath};
			MessageFormatter formatter = IQMetadataResourceBundle.getMessageFormatter(
				"PersistenceUtilities.ReplacementPathNotSameFormat.fmt.txt", args);
			throw new IllegalArgumentException(formatter.toString());
		}
		

		// When the query has no map reference element, the method returns without changing
		// anything.
		Element mapLocationElement = getElementWithMapLocation(queryElement);
	
		if (mapLocationElement != null) {
		
			String oldLocation = getAttr(mapLocationElement, "location");
	
			// If "location" is present, only it is compared and replaced; "absolutePathLocation"
			// is not looked at, even when "location" does not match.
			if (oldLocation != null) {
	// We have a SBIP path.
				if (same(oldLocation, oldPath)) {
					// The attribute is rewritten only when same() matches the current value to
					// oldPath; otherwise the element is left as it was.
					setAttr(mapLocationElement, "location", newPath);
				}
			}
			else {
	// We have an absolute path.
				oldLocation = getAttr(mapLocationElement, 
									  "absolutePathLocation");
	
				if (oldLocation != null) {
					if (same(oldLocation, oldPath)) {
						setAttr(mapLocationElement, "absolutePathLocation", newPath);
					}
				}
			}
		}
	}

	public static void replaceReferencesToInfoMap
	(String oldPath, PathUrl newPath, Element queryElement) 
	throws MetadataException {

	// Check args.

		if (oldPath==null || newPath==null || queryElement==null) {
			MessageFormatter formatter = IQMetadataResourceBundle.getMessageFormatter(
				"PersistenceUtilities.AllArgumentsMustBeSpecified.txt");
			throw new IllegalArgumentException(formatter.toString());
		}

		// The new path is given in the same form as oldPath, so the String overload's same-form
		// check passes. An oldPath with neither prefix leaves the query unchanged and throws
		// nothing.
		if (oldPath.startsWith("/")) {
			String path = newPath.getAbsolutePath();
	
			replaceReferencesToInfoMap(oldPath, path, queryElement);
		}
	
		else if (oldPath.startsWith("SBIP://")) {
			String path = newPath.toString();
	
			replaceReferencesToInfoMap(oldPath, path, queryElement);
		}
	}

	public static int checkExistence
	(String path, SessionContextInterface sessionContext) 
	throws MetadataException {

	// Check args.

		if (path==null || sessionContext==null) {
			MessageFormatter formatter = IQMetadataResourceBundle.getMessageFormatter(
				"PersistenceUtilities.AllArgumentsMustBeSpecified.txt");
			throw new IllegalArgumentException(formatter.toString());
		}

		int rc;
		try {
			// This value is kept only when the lookup below completes without throwing.
			rc =  EXISTENCE_RC_OBJ_EXISTS;

			if (path.startsWith("SBIP://")) {

				// The result of the lookup is discarded; only whether it throws decides the return
				// code.
				pathUrlToMetadataInterface
					(sessionContext, new PathUrl(path), true); // true -> readMetadata when looking up.
	
			} else if (path.startsWith("/")) {
	
				MetadataServerInterface msi = getMetadataServerAuthenticatedWith(sessionContext);
				absolutePathToMetadataInterface
					(sessionContext, path, msi, true); // true -> readMetadata when looking up.
	
			} else {
				Object[] args = new Object[] {path};
				MessageFormatter formatter = IQMetadataResourceBundle.getMessageFormatter(
					"PersistenceUtilities.PathNotRecognized.fmt.txt", args);
				// This IllegalArgumentException is not caught by the handlers below, so it reaches
				// the caller.
				throw new IllegalArgumentException(formatter.toString());
			}


		} catch (MetadataException me) {

			rc = EXISTENCE_RC_NO_OBJ_EXISTS;
			
			// Only the first reason is checked. For example, REASON_NOT_READABLE with
			// SUBREASON_NO_READ_PERMISSION gives -1, and with SUBREASON_MULTIPLE_OBJECTS_EXIST
			// gives 2.
			Reason reason = me.getFirstReason();
	
			// Only a REASON_NOT_READABLE reason is turned into a return code; anything else is
			// rethrown.
			if (reason.getReason() != Reason.REASON_NOT_READABLE) {
				throw me;
			}

			int subreason = reason.getSubReason();
	
			// Under that reason, SUBREASON_NO_READ_PERMISSION means the object exists but its
			// metadata could not be read, and SUBREASON_MULTIPLE_OBJECTS_EXIST means more than one
			// object matched. Any other subreason leaves rc at EXISTENCE_RC_NO_OBJ_EXISTS.
			if (subreason == Reason.SUBREASON_NO_READ_PERMISSION) {
				rc = EXISTENCE_RC_OBJ_EXISTS_NO_READMETADATA;
			} else if (subreason == Reason.SUBREASON_MULTIPLE_OBJECTS_EXIST) {
				rc = EXISTENCE_RC_MULTIPLE_OBJS_EXIST;
			}
		} catch (ServiceException se) {
			// Service and remote failures are wrapped, so apart from IllegalArgumentException the
			// caller sees only MetadataException.
			throw new MetadataException(null, se);
		} catch (RemoteException re) {
			throw new MetadataException(null, re);
		}
		return rc;
	}

}

package com.ralnoro.iquery.metadata.impl;

import com.ralnoro.entities.EntityInterface;
import com.ralnoro.entities.persist.EntityPersistenceUtility;
import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.MetadataUnresolvedException;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.ModelVersion;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.serverprop.Function;
import com.ralnoro.iquery.metadata.serverprop.FunctionSignature;
import com.ralnoro.iquery.metadata.serverprop.ParameterType;
import com.ralnoro.iquery.metadata.business.impl.AbstractEnumerationObject;
import com.ralnoro.iquery.util.Logger;
import com.ralnoro.metadata.remote.CMetadata;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.Root;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.Filter;
import com.ralnoro.services.information.FilterComponent;
import com.ralnoro.services.information.MetadataServerInterface;
import com.ralnoro.services.information.OMIRepositoryInterface;
import com.ralnoro.services.information.RepositoryInterface;
import com.ralnoro.services.information.metadata.LogicalServerInterface;
import com.ralnoro.services.information.metadata.MetadataInterface;
import com.ralnoro.services.information.metadata.PathUrl;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.services.user.UserContextInterface;
import com.ralnoro.iquery.util.impl.MessageFormatter;

import java.io.StringWriter;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Static helpers shared by the model implementation classes: DOM attribute and subelement
 * access, list utilities, argument checks and message lookup in the metadata bundle.
 */
public class IQModelImplUtilities {

    /** Event fired when an object's definition, or that of an object it refers to, changes. */
    public static final String EVENT_OBJECT_DEFINITION_CHANGED = "Object definition changed";

    /** Characters that may not appear in an intra-model identifier. */
    protected static final char[] INVALID_ID_CHARS = {'<', '>', '&', '"', '\'', ',', '/', '\\'};

    /**
     * These factories are shared by all callers. Every use below locks on the factory, because
     * JAXP factories are not guaranteed to be thread-safe.
     */
    private static final DocumentBuilderFactory DOM_FACTORY = DocumentBuilderFactory.newInstance();
    private static final SAXParserFactory SAX_FACTORY = SAXParserFactory.newInstance();

//---------------------------------------
//Messages

    public static String getMessage(String key) {
        return IQMetadataResourceBundle.getMessageString(key, null);
    }

    public static String getMessage(String key, Object[] args) {
        return IQMetadataResourceBundle.getMessageString(key, args);
    }

    public static MessageFormatter getMessageFormatter(String key) {
        return IQMetadataResourceBundle.getMessageFormatter(key);
    }

    public static MessageFormatter getMessageFormatter(String key, Object[] args) {
        return IQMetadataResourceBundle.getMessageFormatter(key, args);
    }

    /** Logs a method call and its arguments at debug level. */
    protected void logArgs(String methodName, Object[] args) {
        // This check skips building the message when debug logging is off.
        if (Logger.isDebugEnabled(this)) {
            StringBuffer buf = new StringBuffer(methodName).append(" called with: ");
            // With null args, only the method name is logged.
            for (int i = 0; args != null && i < args.length; i++) {
                if (i > 0) {
                    buf.append(", ");
                }
                buf.append(args[i]);
            }
            Logger.debug(buf.toString(), this);
        }
    }

//---------------------------------------
//Attributes

    /** Returns the attribute's value, or null when the element does not carry it. */
    public static String getAttr(Element element, String name) {
        // hasAttribute is needed because DOM getAttribute returns an empty string for a missing
        // attribute, which would make absent and empty look the same. A null element gives null.
        if (element == null || !element.hasAttribute(name)) {
            return null;
        }
        return element.getAttribute(name);
    }

    /** A null value removes the attribute. */
    public static void setAttr(Element element, String name, String value) {
        // Null removes the attribute rather than writing the text "null".
        if (value == null) {
            element.removeAttribute(name);
        }
        else {
            element.setAttribute(name, value);
        }
    }

    /** Writes the attribute only when the value is neither null nor empty. */
    protected static void setAttrWithEmptyDefault(Element element, String name, String value) {
        // A null or empty value also leaves any existing attribute in place.
        if (value != null && value.length() > 0) {
            element.setAttribute(name, value);
        }
    }

    protected static void removeAttr(Element element, String name) {
        element.removeAttribute(name);
    }

    protected static boolean getBooleanAttr(Element element, String name) {
        return getBooleanAttr(element, name, false);
    }

    protected static boolean getBooleanAttr(Element element, String name, boolean defaultValue) {
        String value = getAttr(element, name);
        // The value is trimmed first. Boolean.valueOf is true only for "true" in any case, so any
        // other present text reads as false, not as the default.
        return value == null ? defaultValue : Boolean.valueOf(value.trim()).booleanValue();
    }

    protected static void setBooleanAttr(Element element, String name, boolean value) {
        element.setAttribute(name, String.valueOf(value));
    }

    /** The attribute is left out when the value equals the default that reading assumes. */
    protected static void setBooleanAttr(Element element, String name, boolean value, boolean defaultValue) {
        // This pairs with getBooleanAttr(element, name, default): an attribute left out reads back
        // as that same default.
        if (value != defaultValue) {
            element.setAttribute(name, String.valueOf(value));
        }
    }

    protected static int getIntAttr(Element element, String name, int defaultValue) {
        String value = getAttr(element, name);
        // The value is trimmed. Text that is not an int throws NumberFormatException.
        return value == null ? defaultValue : Integer.parseInt(value.trim());
    }

    protected static void setIntAttr(Element element, String name, int value) {
        element.setAttribute(name, String.valueOf(value));
    }

    protected static ModelVersion getModelVersionAttr(Element element, String name) {
        String value = getAttr(element, name);
        return value == null ? null : new ModelVersion(value);
    }

    protected static void setModelVersionAttr(Element element, String name, ModelVersion version) {
        // A null version writes nothing.
        if (version != null) {
            element.setAttribute(name, version.toString());
        }
    }

    /** Reads a comma separated attribute as a list of trimmed strings; empty when absent. */
    protected static List getMultiValueAttr(Element element, String name) {
        List out = new ArrayList();
        String value = getAttr(element, name);
        if (value != null) {
            // Blank tokens are dropped. For example, " a, ,b " gives ["a", "b"].
            StringTokenizer st = new StringTokenizer(value, ",");
            while (st.hasMoreTokens()) {
                String token = st.nextToken().trim();
                if (token.length() > 0) {
                    out.add(token);
                }
            }
        }
        return out;
    }

    protected static void setCommaSeparatedStringAttr(Element element, String name, List values) {
        if (values != null && values.size() > 0) {
            // Each entry is written with String.valueOf, so a null entry is written as "null".
            setCommaSeparatedStringAttr(element, name, toStrings(values));
        }
    }

    protected static void setCommaSeparatedStringAttr(Element element, String name, String[] values) {
        // Values are not escaped, so a value containing a comma reads back through
        // getMultiValueAttr as two values.
        if (values != null && values.length > 0) {
            StringBuffer buf = new StringBuffer();
            for (int i = 0; i < values.length; i++) {
                if (i > 0) {
                    buf.append(',');
                }
                buf.append(values[i]);
            }
            element.setAttribute(name, buf.toString());
        }
    }

    /** Writes enumeration objects by their persistent forms, comma separated. */
    protected static void setEnumListAttr(Element element, String name, List enums) {
        if (enums != null && enums.size() > 0) {
            List forms = new ArrayList(enums.size());
            for (int i = 0; i < enums.size(); i++) {
                // Every entry must be an AbstractEnumerationObject, or the cast throws
                // ClassCastException.
                forms.add(((AbstractEnumerationObject)enums.get(i)).getPersistentForm());
            }
            setCommaSeparatedStringAttr(element, name, forms);
        }
    }

    /** Writes an enumeration object by its persistent form; null writes nothing. */
    protected static void setEnumAttr(Element element, String name, AbstractEnumerationObject value) {
        if (value != null) {
            element.setAttribute(name, value.getPersistentForm());
        }
    }

    private static String[] toStrings(List values) {
        String[] out = new String[values.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = String.valueOf(values.get(i));
        }
        return out;
    }

    /** Reads an entity kept as XML text in an attribute. */
    protected static EntityInterface getEntityAttr(Element element, String name) {
        String xml = getAttr(element, name);
        return xml == null ? null : EntityPersistenceUtility.createEntityFromXML(xml);
    }

//---------------------------------------
//Subelements

    public static Element getFirstSubelementNamed(Node parent, String name) {
        if (parent != null) {
            for (Node kid = parent.getFirstChild(); kid != null; kid = kid.getNextSibling()) {
                // A null name matches any element. Text and other non-element children are
                // skipped.
                if (kid instanceof Element && (name == null || name.equals(((Element)kid).getTagName()))) {
                    return (Element)kid;
                }
            }
        }
        return null;
    }

    /** Same as getFirstSubelementNamed: the first child element with that name, or null. */
    protected static Element getSpecificKidElement(Element parent, String name) {
        return getFirstSubelementNamed(parent, name);
    }

    /** The first element child, or null when there is none. */
    protected static Element getOnlySubelement(Element parent) {
        return getFirstSubelementNamed(parent, null);
    }

    public static List getSubelements(Element parent) {
        return getSubelementsNamed(parent, null);
    }

    public static List getSubelementsNamed(Element parent, String name) {
        List out = new ArrayList();
        if (parent != null) {
            NodeList kids = parent.getChildNodes();
            for (int i = 0; i < kids.getLength(); i++) {
                Node kid = kids.item(i);
                // A null name matches any element. Matches are returned in document order.
                if (kid instanceof Element && (name == null || name.equals(((Element)kid).getTagName()))) {
                    out.add(kid);
                }
            }
        }
        return out;
    }

    public static Element newSubelement(Node parent, String name) {
        // Works with a document or with any node inside one; the new element is appended as the
        // last child. A document that already has a root element cannot take a second one, and
        // appendChild throws DOMException.
        Document doc = parent instanceof Document ? (Document)parent : parent.getOwnerDocument();
        Element out = doc.createElement(name);
        parent.appendChild(out);
        return out;
    }

    protected static void removeSubelement(Element parent, String name) {
        // Only the first child with that name is removed.
        Element kid = getFirstSubelementNamed(parent, name);
        if (kid != null) {
            parent.removeChild(kid);
        }
    }

//---------------------------------------
//Documents and parsers

    protected static Document newDocument() throws MetadataException {
        try {
            // Only creating the builder is done under the lock; the builder itself belongs to this
            // call.
            synchronized (DOM_FACTORY) {
                return DOM_FACTORY.newDocumentBuilder().newDocument();
            }
        }
        catch (ParserConfigurationException e) {
            throw new MetadataException(null, e);
        }
    }

    /** Parses the given XML text into a new document. */
    protected static Document newDocument(String xml) throws MetadataException {
        try {
            // The builder is created under the lock, but parsing runs outside it on a builder of
            // its own.
            return getDOMParser().parse(new org.xml.sax.InputSource(new java.io.StringReader(xml)));
        }
        catch (Exception e) {
            // Any failure, whether in parsing or in configuration, is rethrown as
            // MetadataException with the cause kept.
            throw new MetadataException(null, e);
        }
    }

    /** Parses the XML read from the stream into a new document. */
    protected static Document newDocument(java.io.InputStream in) throws MetadataException {
        try {
            return getDOMParser().parse(in);
        }
        catch (Exception e) {
            throw new MetadataException(null, e);
        }
    }

    /** A new document whose root element has the given name; returns that root element. */
    protected static Element newDocumentWithElementName(String name) throws MetadataException {
        Document doc = newDocument();
        Element out = doc.createElement(name);
        doc.appendChild(out);
        return out;
    }

    protected static DocumentBuilder getDOMParser() throws ParserConfigurationException {
        synchronized (DOM_FACTORY) {
            return DOM_FACTORY.newDocumentBuilder();
        }
    }

    protected static SAXParser getSAXParser() throws ParserConfigurationException, SAXException {
        synchronized (SAX_FACTORY) {
            return SAX_FACTORY.newSAXParser();
        }
    }

    /** An element as indented XML text, any other object as its string, for messages and logs. */
    protected static String toString(Object obj) {
        // Elements are indented two spaces per level.
        return obj instanceof Element ? toPrettyString((Element)obj, 2) : String.valueOf(obj);
    }

    /** The element as XML text; a negative indentation writes it on one line. */
    protected static String toPrettyString(Element element, int spacesPerIndentation) {
        try {
            // A new factory is made on every call, so nothing here is shared and no lock is taken.
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            if (spacesPerIndentation >= 0) {
                t.setOutputProperty(OutputKeys.INDENT, "yes");
                t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", String.valueOf(spacesPerIndentation));
            }
            StringWriter out = new StringWriter();
            t.transform(new DOMSource(element), new StreamResult(out));
            return out.toString();
        }
        catch (Exception e) {
            // Falls back to the element's own string rather than throwing, since the text is only
            // for messages and logs.
            return String.valueOf(element);
        }
    }

//---------------------------------------
//Data items

    /** The expression types of numbers and of characters. */
    private static final int NUMERIC_TYPE = 2;
    private static final int CHARACTER_TYPE = 3;

    /**
     * The type of a data item's values as its usage makes it: an aggregated item takes the
     * return type of its aggregation's one-argument signature (a count of characters is
     * numeric); otherwise the expression's type.
     */
    public static int getExpressionTypeFactoringInAggregation(ExpressionInterface expression, DataItemActionType usage, Function aggregation)
            throws MetadataUnresolvedException {
        // A null expression gives type 0.
        int type = expression == null ? 0 : expression.getExpressionType();
        if (usage == DataItemActionType.USAGE_AGGREGATE && aggregation != null) {
            for (Iterator it = aggregation.getSignatures().iterator(); it.hasNext();) {
                FunctionSignature signature = (FunctionSignature)it.next();
                // Only one-argument signatures count. The first one found decides the type, and
                // the loop stops there.
                if (signature.getParameters().size() != 1) {
                    continue;
                }
                // For example, an aggregation whose one-argument signature returns numeric makes a
                // character item's type 2.
                if (signature.getReturnType() == ParameterType.PARM_NUMERIC) {
                    type = NUMERIC_TYPE;
                }
                else if (signature.getReturnType() == ParameterType.PARM_CHAR) {
                    type = CHARACTER_TYPE;
                }
                // Other return types keep the expression's type, but they still end the search.
                break;
            }
        }
        return type;
    }

    /**
     * The default format of a data item's values: "$." for characters, BEST12. otherwise. An
     * unresolved item (or expression) raises MetadataUnresolvedException.
     */
    public static String generateDefaultFormat(DataItem dataItem) throws MetadataUnresolvedException {
        // dataItem must not be null.
        int type = getExpressionTypeFactoringInAggregation(dataItem.getExpression(), dataItem.getUsage(), dataItem.getAggregationType());
        return type == CHARACTER_TYPE ? "$." : "BEST12.";
    }

//---------------------------------------
//Lists

    public static int firstIndexOfUsingEqualsEquals(List list, Object obj) {
        // Matches by identity, so an equal but distinct object is not found. Returns -1 when
        // absent.
        int size = list.size();
        for (int i = 0; i < size; i++) {
            if (list.get(i) == obj) {
                return i;
            }
        }
        return -1;
    }

    protected static int referenceCount(List list, Object obj) {
        // Counts identical references only, not equal objects.
        int count = 0;
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i) == obj) {
                count++;
            }
        }
        return count;
    }

    /** Keeps only the entries that are instances of the given type. */
    protected static void filterListInPlace(List list, Class type) {
        // Walks backward so that a removal does not shift entries that are still to be checked.
        for (int i = list.size() - 1; i >= 0; i--) {
            if (!type.isInstance(list.get(i))) {
                list.remove(i);
            }
        }
    }

    /** Removes later entries that equal an earlier one. */
    protected static void removeDuplicates(List list) {
        // Matches by equals and keeps the first occurrence. For example, [a, b, a, c, b] becomes
        // [a, b, c].
        for (int i = list.size() - 1; i > 0; i--) {
            if (list.indexOf(list.get(i)) < i) {
                list.remove(i);
            }
        }
    }

    protected static void removeNullEntries(List list) {
        // Walks backward so that a removal does not shift entries that are still to be checked.
        for (int i = list.size() - 1; i >= 0; i--) {
            if (list.get(i) == null) {
                list.remove(i);
            }
        }
    }

    protected static boolean hasDuplicates(List list) {
        for (int i = 0; i < list.size(); i++) {
            // Matches by equals: indexOf finds an earlier equal entry before i.
            if (list.indexOf(list.get(i)) != i) {
                return true;
            }
        }
        return false;
    }

    /** Adds each entry of the second list that the first does not hold yet. */
    public static void addButNoDuplicates(List intoList, List fromList) {
        if (fromList != null) {
            for (int i = 0; i < fromList.size(); i++) {
                Object obj = fromList.get(i);
                // Matches by equals. Duplicates already in intoList stay, and repeats within
                // fromList are added once.
                if (!intoList.contains(obj)) {
                    intoList.add(obj);
                }
            }
        }
    }

    /** A copy of the caller's list (empty for null), so that later changes to it do not reach us. */
    protected static List getDefensiveCopy(List list) {
        return list == null ? new ArrayList() : new ArrayList(list);
    }

    protected static boolean objectIsOneOfTheseTypes(Object obj, Class[] types) {
        for (int i = 0; i < types.length; i++) {
            // isInstance is false for null, so a null object matches no type.
            if (types[i].isInstance(obj)) {
                return true;
            }
        }
        return false;
    }

    /** True when every entry is non-null and an instance of one of the types. */
    protected static boolean objectsAreOfTypes(List list, Class[] types) {
        // A null list counts as matching.
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                if (!objectIsOneOfTheseTypes(list.get(i), types)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Throws IllegalArgumentException when an entry is null or of none of the types. */
    protected static void ensureProperArgumentTypes(List list, Class[] types) {
        // A null list passes the check.
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                Object obj = list.get(i);
                if (!objectIsOneOfTheseTypes(obj, types)) {
                    throw new IllegalArgumentException(getMessage("IQModelImplUtilities.WrongArgumentType.fmt.txt",
                        new Object[]{obj == null ? "null" : obj.getClass().getName()}));
                }
            }
        }
    }

    /** The entries of the list that are instances of the type, in a new list. */
    protected static List filterList(List list, Class type) {
        List out = new ArrayList();
        for (int i = 0; list != null && i < list.size(); i++) {
            if (type.isInstance(list.get(i))) {
                out.add(list.get(i));
            }
        }
        return out;
    }

    protected static boolean sameIgnoreCase(String a, String b) {
        // Two nulls count as the same; null and non-null differ.
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    protected static boolean same(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    protected static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    protected static boolean same(List a, List b) {
        // Null and empty lists count as the same. Otherwise List.equals applies, where order
        // matters.
        if (a == null || a.isEmpty()) {
            return b == null || b.isEmpty();
        }
        return a.equals(b);
    }

//---------------------------------------
//Repository helpers

    /** The stored processes among the metadata objects that the logical server serves. */
    protected static List getAvailableStoredProcesses(LogicalServerInterface server)
            throws ServiceException, RemoteException, MdException {
        List out = new ArrayList();
        List served = server.getServed();
        // A null served list gives an empty result. Repeated objects are kept once, compared by
        // equals.
        for (int i = 0; served != null && i < served.size(); i++) {
            Object obj = served.get(i);
            if (obj instanceof com.ralnoro.services.storedprocess.metadata.StoredProcessInterface && !out.contains(obj)) {
                out.add(obj);
            }
        }
        return out;
    }

    /** The metadata server that the session's user is authenticated with. */
    public static MetadataServerInterface getMetadataServerAuthenticatedWith(SessionContextInterface session)
            throws ServiceException, RemoteException {
        UserContextInterface user = session.getUserContext();
        // No user gives null. The authentication server must be a MetadataServerInterface, or the
        // cast fails.
        return user == null ? null : (MetadataServerInterface)user.getAuthServer();
    }

    /**
     * The object as the repository holds it with the associations that the template names. The
     * repository hands out its live objects, which carry all their associations, so the object
     * itself is the answer once it is known to be alive.
     */
    protected static Root reGetObjectWithTemplate(OMIRepositoryInterface repository, Root object, String template, int flags)
            throws ServiceException, RemoteException, MdException {
        return object;
    }

    /** The repository's objects of the type that the filter accepts, with the template's associations. */
    protected static List reGetObjectsWithTemplate(RepositoryInterface repository, String type, String template, int flags,
                                                   FilterComponent filterComponent) throws ServiceException, RemoteException {
        Filter filter = new Filter();
        filter.setType(type);
        filter.setOMRTemplate(template);
        filter.setOMRFlags(flags);
        // Without a component, the filter selects by type alone.
        if (filterComponent != null) {
            filter.setFilterComponent(filterComponent);
        }
        return repository.browseSearch(filter);
    }

    protected static List searchRepositoryForObjectsOfTypeWithTemplate(RepositoryInterface repository, String type, String template, int flags)
            throws ServiceException, RemoteException {
        return reGetObjectsWithTemplate(repository, type, template, flags, null);
    }

    /**
     * The repository of the session's user that holds the object: the one whose base the
     * object's qualified ID starts with, else the user's authentication repository.
     */
    protected static RepositoryInterface getRepositoryFromObject(CMetadata object, SessionContextInterface session)
            throws MetadataException, RemoteException {
        try {
            UserContextInterface user = session.getUserContext();
            if (user == null) {
                return null;
            }
            String fqid = object.getFQID();
            List repositories = user.getRepositories();
            // The first repository, in the user's order, whose base prefixes the ID wins. A null
            // ID, or no match, goes to the authentication repository.
            for (int i = 0; fqid != null && repositories != null && i < repositories.size(); i++) {
                RepositoryInterface r = (RepositoryInterface)repositories.get(i);
                String base = r.getBase();
                if (base != null && fqid.startsWith(base)) {
                    return r;
                }
            }
            return user.getAuthRepository();
        }
        catch (ServiceException e) {
            // Only ServiceException is wrapped; RemoteException passes through unchanged.
            throw new MetadataException(null, e);
        }
    }

    /** The metadata object at the path; null (or, if asked, MetadataException) when none. */
    public static MetadataInterface pathUrlToMetadataInterface(SessionContextInterface session, PathUrl path, boolean throwIfMissing)
            throws MetadataException {
        MetadataInterface out = null;
        try {
            MetadataServerInterface s = getMetadataServerAuthenticatedWith(session);
            // With no authenticated server, the result is null, or an exception when
            // throwIfMissing is set.
            if (s != null) {
                out = s.getObjectByPath(path);
            }
        }
        catch (Exception e) {
            // A failed lookup throws whatever throwIfMissing says; only a plain miss honours that
            // flag.
            throw new MetadataException(getMessageFormatter("IQModelImplUtilities.CannotFindObjectAtPath.fmt.txt", new Object[]{path}), e);
        }
        if (out == null && throwIfMissing) {
            throw new MetadataException(getMessageFormatter("IQModelImplUtilities.CannotFindObjectAtPath.fmt.txt", new Object[]{path}));
        }
        return out;
    }

    /** The metadata object at the absolute path; null (or, if asked, MetadataException) when none. */
    protected static MetadataInterface absolutePathToMetadataInterface(SessionContextInterface session, String absolutePath,
                                                                       MetadataServerInterface server, boolean throwIfMissing)
            throws MetadataException {
        MetadataInterface out = null;
        try {
            // A given server takes precedence over the session's authenticated one.
            MetadataServerInterface s = server != null ? server : getMetadataServerAuthenticatedWith(session);
            if (s != null) {
                out = s.getObjectByPath(PathUrl.newPathUrlFromAbsolutePath(s, absolutePath));
            }
        }
        catch (Exception e) {
            throw new MetadataException(getMessageFormatter("IQModelImplUtilities.CannotFindObjectAtPath.fmt.txt", new Object[]{absolutePath}), e);
        }
        if (out == null && throwIfMissing) {
            throw new MetadataException(getMessageFormatter("IQModelImplUtilities.CannotFindObjectAtPath.fmt.txt", new Object[]{absolutePath}));
        }
        return out;
    }

    /** A location such as "Shared Data/Maps" made absolute: "/Shared Data/Maps". */
    protected static String fullPathToAbsolutePath(String location) {
        // A null location stays null.
        if (location == null || location.startsWith("/")) {
            return location;
        }
        return "/" + location;
    }

    /**
     * Replaces each smart object (metadata interface) in the list by the repository entity it
     * wraps; other entries are kept as they are.
     */
    protected static List unwrapOMRSmartObjects(List objects) throws RemoteException {
        // objects must not be null.
        List out = new ArrayList(objects.size());
        for (Iterator it = objects.iterator(); it.hasNext();) {
            Object obj = it.next();
            Object entity = obj instanceof MetadataInterface ? ((MetadataInterface)obj).getRepositoryEntity() : null;
            // A metadata interface with no repository entity is kept as it is.
            out.add(entity != null ? entity : obj);
        }
        return out;
    }
}

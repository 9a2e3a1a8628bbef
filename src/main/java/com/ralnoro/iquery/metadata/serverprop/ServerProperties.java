package com.ralnoro.iquery.metadata.serverprop;

import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.util.Logger;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * What a kind of server offers to queries: its functions and operators, by category, and its
 * attributes (such as the longest label it takes). The server kinds are read once from the
 * catalogue file ServerProperties.xml beside this class; each has an ID (such as "saswks9_" for
 * the compute server) that prefixes the full IDs of its functions.
 */
public class ServerProperties {

    /**
     * Has no leading slash, so it is resolved in this class's package.
     */
    private static final String CATALOGUE = "ServerProperties.xml"; //$NON-NLS-1$

    /** Server kinds by ID, in catalogue order. */
    private static final Map _serversByID = new LinkedHashMap();
    /** Functions and operators of every server kind, by full ID. */
    private static final Map _functionsByFullID = new HashMap();

    static {
        // Must come after the two maps are declared, since it fills them. Runs once. Failures are
        // logged, not thrown, and leave the maps empty or partly filled, so lookups then return
        // null.
        load();
    }

    private final String _id;
    private final Map _attributes = new HashMap();
    private final List _functions = new ArrayList();
    private final List _operators = new ArrayList();

    private ServerProperties(String id) {
        _id = id;
    }

    /** The properties of the server kind with this ID, or null for an unknown ID. */
    public static ServerProperties getServerProperties(String id) {
        return (ServerProperties)_serversByID.get(id);
    }

    /** The function or operator with this full ID, on whichever server kind defines it; or null. */
    public static Function getFunctionByFullID(String fullID) {
        // Operators are included. If a full ID occurs twice in the catalogue, the one read last
        // wins.
        return (Function)_functionsByFullID.get(fullID);
    }

    /** The functions of the list, sorted by label. */
    public static Function[] sortFunctionsListByLabel(List functions) {
        // String.valueOf turns a null label into "null" instead of failing. Object sorts are
        // stable, so equal labels keep the list's order.
        Function[] sorted = (Function[])functions.toArray(new Function[functions.size()]);
        Arrays.sort(sorted, new Comparator() {
            public int compare(Object a, Object b) {
                return String.valueOf(((Function)a).getLabel()).compareToIgnoreCase(String.valueOf(((Function)b).getLabel()));
            }
        });
        return sorted;
    }

    public String getID() {
        return _id;
    }

    /** The attribute's value on this server kind, or null when it has none. */
    public String getServerAttributeValue(ServerAttribute attribute) {
        return (String)_attributes.get(attribute.getName());
    }

    /** The categories of the functions, in the order they first appear. */
    public List getCategories() {
        // Operators' categories are not included. Categories are one per name, so contains finds
        // repeats.
        List categories = new ArrayList();
        for (Iterator it = _functions.iterator(); it.hasNext();) {
            Category category = ((Function)it.next()).getCategory();
            if (!categories.contains(category)) {
                categories.add(category);
            }
        }
        return categories;
    }

    /** The functions of a category. */
    public List getFunctions(Category category) {
        List functions = new ArrayList();
        for (Iterator it = _functions.iterator(); it.hasNext();) {
            Function function = (Function)it.next();
            // Reference comparison works because there is one category instance per name.
            if (function.getCategory() == category) {
                functions.add(function);
            }
        }
        return functions;
    }

    public List getOperators() {
        return new ArrayList(_operators);
    }

    /** The function with this identifier on this server kind, or null. */
    public Function getFunctionByNameID(FunctionNameID nameID) {
        for (Iterator it = _functions.iterator(); it.hasNext();) {
            Function function = (Function)it.next();
            // A null nameID matches the first function that has no identifier.
            if (function.getFunctionNameID() == nameID) {
                return function;
            }
        }
        return null;
    }

    /**
     * The counting and statistical aggregates whose argument takes values of the given type,
     * sorted by label.
     */
    public List getAggregationFunctions(ParameterType type) {
        List functions = new ArrayList();
        for (Iterator it = _functions.iterator(); it.hasNext();) {
            Function function = (Function)it.next();
            Category category = function.getCategory();
            // CAT_AGGREGATE is left out. Only the first signature is checked, and it must take
            // exactly one parameter; an ANY parameter takes every type.
            if ((category == Category.CAT_COUNTING_AGGREGATE || category == Category.CAT_NONCOUNTING_AGGREGATE)
                && !function.getSignatures().isEmpty()) {
                List parameters = ((FunctionSignature)function.getSignatures().get(0)).getParameters();
                if (parameters.size() == 1 && ((Parameter)parameters.get(0)).getType().accepts(type)) {
                    functions.add(function);
                }
            }
        }
        // Copied into a list the caller may change.
        return new ArrayList(Arrays.asList(sortFunctionsListByLabel(functions)));
    }

    /** True if the expression text calls one of this server kind's aggregate functions. */
    public boolean containsAggregateFunction(String text) {
        // Null text contains no call.
        if (text != null) {
            for (Iterator it = _functions.iterator(); it.hasNext();) {
                Function function = (Function)it.next();
                // Null or empty tokens are skipped; an empty token would match any "(".
                if (function.isAggregate() && function.getSyntaxToken() != null && function.getSyntaxToken().length() > 0) {
                    // Case-insensitive, and the token must start the text or follow a character
                    // that is not a letter, digit or underscore. For "SUM", "sum(x)" and "a + SUM
                    // (b)" match but "CHECKSUM(x)" does not. quote makes symbols in a token
                    // literal.
                    Pattern call = Pattern.compile("(?i)(^|[^A-Za-z0-9_])" + Pattern.quote(function.getSyntaxToken()) + "\\s*\\("); //$NON-NLS-1$ //$NON-NLS-2$
                    if (call.matcher(text).find()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Checks a label against a rule: a regular expression that the whole label must match.
     *
     * @return null when the label is valid, else the reason it is not
     * @throws IllegalArgumentException if the rule is no valid regular expression
     */
    public Reason validateByRules(String label, String rules) {
        Reason reason = null;
        try {
            // matches() requires the whole label to match. A null label is never checked, so even
            // an invalid rule gives no error then.
            if (label != null && !Pattern.compile(rules).matcher(label).matches()) {
                reason = new Reason(label, Reason.REASON_VALIDATE_RULE_FAILED, Reason.SUBREASON_INVALID_LABEL_LENGTH,
                    "ServerProperties.LabelBreaksRule.fmt.txt", new Object[] {label, rules}); //$NON-NLS-1$
            }
        } catch (PatternSyntaxException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
        return reason;
    }

    public String toString() {
        return "ServerProperties[" + _id + "]"; //$NON-NLS-1$ //$NON-NLS-2$
    }

    //------------------------------------------
    // Reading the catalogue
    //------------------------------------------

    private static void load() {
        InputStream in = ServerProperties.class.getResourceAsStream(CATALOGUE);
        if (in == null) {
            Logger.error("Server properties catalogue not found: " + CATALOGUE, ServerProperties.class); //$NON-NLS-1$
            // A missing catalogue leaves no server kinds and no functions.
            return;
        }
        try {
            // The default factory is not namespace-aware, so tag names are compared as written.
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
            for (Iterator it = elements(doc.getDocumentElement(), "Server").iterator(); it.hasNext();) { //$NON-NLS-1$
                Element serverElement = (Element)it.next();
                ServerProperties server = new ServerProperties(serverElement.getAttribute("id")); //$NON-NLS-1$
                for (Iterator attrs = elements(serverElement, "Attribute").iterator(); attrs.hasNext();) { //$NON-NLS-1$
                    Element attr = (Element)attrs.next();
                    server._attributes.put(attr.getAttribute("name"), attr.getAttribute("value")); //$NON-NLS-1$ //$NON-NLS-2$
                }
                // All child elements are read and filtered by tag, so functions and operators are
                // taken in document order.
                for (Iterator fns = elements(serverElement, null).iterator(); fns.hasNext();) {
                    Element element = (Element)fns.next();
                    boolean isOperator = "Operator".equals(element.getTagName()); //$NON-NLS-1$
                    if (isOperator || "Function".equals(element.getTagName())) { //$NON-NLS-1$
                        Function function = readFunction(server._id, element, isOperator);
                        (isOperator ? server._operators : server._functions).add(function);
                        // Functions and operators of every server kind share one map by full ID.
                        _functionsByFullID.put(function.getID(), function);
                    }
                }
                // A server is registered only after all its functions are read. If reading fails
                // partway, that server stays unregistered, but the functions already read remain
                // in the global map. A repeated ID replaces the earlier server but keeps its place
                // in the order.
                _serversByID.put(server._id, server);
            }
        } catch (Exception e) {
            // Any failure, parsing or otherwise, is logged so class initialization still completes
            // with what was read.
            Logger.error("Server properties catalogue cannot be read: " + CATALOGUE, ServerProperties.class, e); //$NON-NLS-1$
        } finally {
            try {
                // Closed on every path once the stream was opened.
                in.close();
            } catch (java.io.IOException e) {
                Logger.debug(e.getMessage(), ServerProperties.class);
            }
        }
    }

    private static Function readFunction(String serverID, Element element, boolean isOperator) {
        String id = element.getAttribute("id"); //$NON-NLS-1$
        String label = element.getAttribute("label"); //$NON-NLS-1$
        String description = element.getAttribute("description"); //$NON-NLS-1$
        // hasAttribute tells an absent tooltip, which falls back to the description, from a given
        // one.
        String toolTip = element.hasAttribute("toolTip") ? element.getAttribute("toolTip") : description; //$NON-NLS-1$ //$NON-NLS-2$
        String token = element.getAttribute("token"); //$NON-NLS-1$
        String categoryName = element.getAttribute("category"); //$NON-NLS-1$
        // Categories are shared by all server kinds. The first categoryLabel seen for a name wins,
        // and the description falls back to that label.
        Category category = Category.getCategory(categoryName, element.getAttribute("categoryLabel"), null); //$NON-NLS-1$
        List signatures = new ArrayList();
        for (Iterator it = elements(element, "Signature").iterator(); it.hasNext();) { //$NON-NLS-1$
            Element sig = (Element)it.next();
            List parameters = new ArrayList();
            for (Iterator ps = elements(sig, "Parameter").iterator(); ps.hasNext();) { //$NON-NLS-1$
                Element p = (Element)ps.next();
                String values = p.getAttribute("values"); //$NON-NLS-1$
                // Split on commas with no trimming: "A, B" gives "A" and " B".
                List enumeration = values.length() == 0 ? new ArrayList() : new ArrayList(Arrays.asList(values.split(","))); //$NON-NLS-1$
                // Varying only when the attribute is exactly "true", case-sensitive.
                parameters.add(new Parameter(ParameterType.forName(p.getAttribute("type")), enumeration, //$NON-NLS-1$
                    "true".equals(p.getAttribute("varying")))); //$NON-NLS-1$ //$NON-NLS-2$
            }
            signatures.add(new FunctionSignature(ParameterType.forName(sig.getAttribute("returns")), //$NON-NLS-1$
                Collections.unmodifiableList(parameters), sig.getAttribute("template"))); //$NON-NLS-1$
        }
        if (isOperator) {
            return new Operator(serverID, id, label, description, toolTip, token, category, signatures);
        }
        // Without a nameID, the ID serves as the name ID. Operators always use the ID.
        String nameID = element.hasAttribute("nameID") ? element.getAttribute("nameID") : id; //$NON-NLS-1$ //$NON-NLS-2$
        return new Function(serverID, id, nameID, label, description, toolTip, token, category, signatures,
            "true".equals(element.getAttribute("distinct"))); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /** The child elements of the given name (all of them for a null name), in order. */
    private static List elements(Element parent, String name) {
        List out = new ArrayList();
        NodeList children = parent.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            // Only direct child elements are taken. Text, such as whitespace between tags, and
            // deeper descendants are skipped.
            if (child.getNodeType() == Node.ELEMENT_NODE && (name == null || name.equals(((Element)child).getTagName()))) {
                out.add(child);
            }
        }
        return out;
    }
}

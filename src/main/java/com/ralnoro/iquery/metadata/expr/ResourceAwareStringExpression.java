/*
 * Keeps text that names model resources between double angle brackets as two parallel lists: the
 * text parts and the resolved resources, with one more part than there are resources. The
 * constructor and setText split the text with splitText and resolve each name through resolve,
 * which searches the model's objects, the columns of its tables and, for an OLAP model in a
 * physical scope, the model's cube. render joins parts and resources back together, writing each
 * resource either by its name or by text that a caller maps it to. The resources also drive
 * listening, leaf data item lookup, replacement, usability checks and writing as related objects.
 * Reading restores the parts from the text attribute before the resources arrive as related
 * objects.
 */
package com.ralnoro.iquery.metadata.expr;

import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelObject;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSourceCube;
import com.ralnoro.iquery.metadata.business.DataSourceTable;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.business.impl.AttributesProvider;
import com.ralnoro.iquery.metadata.business.impl.RelatedObjectListsHolder;
import com.ralnoro.iquery.metadata.business.impl.WritingContext;
import com.ralnoro.iquery.metadata.expr.iqtextparser.ParsedNode;
import com.ralnoro.iquery.metadata.expr.iqtextparser.ParsedNodeUtil;
import com.ralnoro.iquery.metadata.expr.iqtextparser.ParserUtil;
import com.ralnoro.iquery.metadata.expr.parser.ExpressionIdentifier;
import com.ralnoro.iquery.metadata.impl.Utils;
import com.ralnoro.iquery.metadata.physical.Dimension;
import com.ralnoro.iquery.metadata.physical.Hierarchy;
import com.ralnoro.iquery.metadata.physical.Level;
import com.ralnoro.iquery.metadata.physical.Measure;
import com.ralnoro.iquery.metadata.physical.PhysicalResource;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.OLAPConnectionInfoUtil;
import com.ralnoro.iquery.util.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * An expression whose text names resources of the model between double angle brackets, as in
 * &lt;&lt;DataItem1&gt;&gt; * 2. The resources are resolved when the expression is made, kept with it,
 * written as its related objects, and put back into the text in whatever form the caller maps
 * them to (the generated code of a column, the unique name of a level, ...).
 */
public class ResourceAwareStringExpression extends StringExpression implements DataItemContainerExpression {

    /**
     * Package visible so that StringExpressionUtil writes single items in the same brackets that
     * splitText reads.
     */
    static final String RESOURCE_START = "<<";
    static final String RESOURCE_END = ">>";

    /** The text around the resources: one part more than there are resources. */
    private List _textParts = new ArrayList();

    /** The resources, in the order they appear in the text (a resource named twice is twice). */
    private List _resources = new ArrayList();

    /**
     * Used by setText when a name is not among the held resources, and written by writeDefinition;
     * consumeAttributes falls back to business scope when the stored form is unknown.
     */
    private ResourceScope _scope = ResourceScope.BUSINESS_SCOPE;

    /**
     * Null after the no-argument constructor; getBusinessModel then falls back to the model this
     * expression belongs to.
     */
    private BusinessModel _businessModel;

    /**
     * Starts with one empty part and no resources, so render and the parts-to-resources count
     * already hold before any text is set.
     */
    public ResourceAwareStringExpression() {
        _textParts.add("");
    }

    /**
     * Makes the expression from text, resolving each name between double angle brackets within
     * the given scope of the business model.
     *
     * @throws ResourceIdentificationException when a name does not identify a resource
     */
    public ResourceAwareStringExpression(BusinessModel businessModel, String expressionString,
            int expressionType, ResourceScope scope) throws MetadataException {
        // The superclass keeps the raw text as given; the parts and resources built below are what
        // render and writing use.
        super(expressionString, expressionType);
        _businessModel = businessModel;
        _scope = (scope == null) ? ResourceScope.BUSINESS_SCOPE : scope;
        List names = new ArrayList();
        // Example: "<<Sales>> * 2" gives the parts "" and " * 2" and the single name "Sales".
        splitText(expressionString == null ? "" : expressionString, _textParts, names);
        for (Iterator it = names.iterator(); it.hasNext();) {
            String name = (String) it.next();
            // Names are resolved in text order, so a name used twice adds the same resource twice,
            // keeping each resource aligned with the gap it fills between two parts.
            BusinessModelResource resource = resolve(businessModel, name, _scope);
            if (resource == null) {
                throw new ResourceIdentificationException(IQMetadataResourceBundle.getMessageFormatter(
                        "Expression.ResourceNotFound.fmt.txt", new Object[] { name, expressionString }));
            }
            _resources.add(resource);
        }
        // Listens to each resource once, however often the text names it.
        listenTo(getDistinctResources());
    }

    /**
     * Splits text into the parts around the resource names; quoted text is left whole.
     */
    static void splitText(String text, List parts, List names) {
        // Characters gather in part until a resource name closes it off, so each name adds the
        // part before it and the final add supplies the trailing part.
        StringBuffer part = new StringBuffer();
        int i = 0;
        int n = text.length();
        while (i < n) {
            char c = text.charAt(i);
            // A quoted stretch is copied whole, so '<<A>>' inside quotes stays plain text; an
            // unclosed quote takes the rest of the text.
            if (c == '\'' || c == '"') {
                int end = text.indexOf(c, i + 1);
                end = (end < 0) ? n : end + 1;
                part.append(text.substring(i, end));
                i = end;
            } else if (text.startsWith(RESOURCE_START, i)) {
                int end = text.indexOf(RESOURCE_END, i + 2);
                // Without a closing pair the rest of the text, brackets included, is plain text
                // and no name is added.
                if (end < 0) {
                    part.append(text.substring(i));
                    break;
                }
                parts.add(part.toString());
                part.setLength(0);
                // Names are trimmed, so "<< Sales >>" names Sales.
                names.add(text.substring(i + 2, end).trim());
                i = end + 2;
            } else {
                part.append(c);
                i++;
            }
        }
        parts.add(part.toString());
    }

    /** Returns the name under which a resource is written in the text. */
    public static String getResourceName(Object resource) {
        // Preference order: the intra-model ID of a business model object, then the unique name of
        // a level, hierarchy, dimension or measure; anything else, or a read that throws, falls
        // back to String.valueOf.
        try {
            if (resource instanceof BusinessModelObject) {
                String id = ((BusinessModelObject) resource).getIntraModelID();
                if (id != null) return id;
            }
            if (resource instanceof Level) return ((Level) resource).getLevelUniqueName();
            if (resource instanceof Hierarchy) return ((Hierarchy) resource).getUniqueName();
            if (resource instanceof Dimension) return ((Dimension) resource).getUniqueName();
            if (resource instanceof Measure) return ((Measure) resource).getUniqueName();
        } catch (Exception e) {
            Logger.debug("Resource name could not be read: " + e.getLocalizedMessage(), ResourceAwareStringExpression.class);
        }
        return String.valueOf(resource);
    }

    /** Finds the resource that a name in the text stands for within the scope, or null. */
    public static BusinessModelResource resolve(BusinessModel model, String name, ResourceScope scope) {
        if (model == null || name == null) return null;
        // Copied into a new list because the columns of tables are appended to it below.
        List candidates = new ArrayList(model.getObjects(0xffff, BusinessModelResource.class));
        // The bound n is fixed at the starting size, so only tables among the model's own objects
        // have their columns added, and only when the scope allows physical resources; a table
        // whose columns cannot be read is logged and skipped.
        for (int i = 0, n = candidates.size(); i < n && scope.includesPhysical(); i++) {
            if (candidates.get(i) instanceof DataSourceTable) {
                try {
                    candidates.addAll(((DataSourceTable) candidates.get(i)).getColumns());
                } catch (MetadataException e) {
                    Logger.debug("Columns could not be read: " + e.getLocalizedMessage(), ResourceAwareStringExpression.class);
                }
            }
        }
        for (Iterator it = candidates.iterator(); it.hasNext();) {
            Object candidate = it.next();
            boolean physical = candidate instanceof PhysicalResource;
            // Business candidates are skipped in a physical-only scope and physical ones in a
            // business-only scope.
            if ((!physical && !scope.includesBusiness()) || (physical && !scope.includesPhysical())) {
                continue;
            }
            // The first case-insensitive match in list order wins, so the model's own objects are
            // matched before the table columns appended after them.
            if (name.equalsIgnoreCase(getResourceName(candidate))) {
                return (BusinessModelResource) candidate;
            }
        }
        // The cube is searched only when nothing in the model matched, and only for an OLAP model
        // and a scope that allows physical resources.
        if (scope.includesPhysical() && model.getStructure() != null && model.getStructure().isOLAP()) {
            return resolveInCube(model, name);
        }
        return null;
    }

    /** Finds a dimension, hierarchy, level or measure of the model's cube by its unique name. */
    private static BusinessModelResource resolveInCube(BusinessModel model, String name) {
        try {
            DataSourceCube cube = OLAPConnectionInfoUtil.getCube(model);
            // Candidates are listed as the measures, then for each dimension the dimension itself,
            // its hierarchies and each hierarchy's levels; the first case-insensitive match in
            // that order is returned.
            List found = new ArrayList(cube.getMeasures());
            for (Iterator d = cube.getDimensions().iterator(); d.hasNext();) {
                Dimension dimension = (Dimension) d.next();
                found.add(dimension);
                for (Iterator h = dimension.getHierarchies().iterator(); h.hasNext();) {
                    Hierarchy hierarchy = (Hierarchy) h.next();
                    found.add(hierarchy);
                    found.addAll(hierarchy.getLevels());
                }
            }
            for (Iterator it = found.iterator(); it.hasNext();) {
                Object candidate = it.next();
                if (candidate instanceof BusinessModelResource && name.equalsIgnoreCase(getResourceName(candidate))) {
                    return (BusinessModelResource) candidate;
                }
            }
        } catch (Exception e) {
            // Any failure reading the cube is logged and counts as no match, so the constructor
            // then reports the name as not found.
            Logger.debug("The cube of the model could not be searched for " + name + ": " + e.getLocalizedMessage(),
                    ResourceAwareStringExpression.class);
        }
        return null;
    }

    public BusinessModel getBusinessModel() {
        if (_businessModel == null && getModel() instanceof BusinessModel) {
            return (BusinessModel) getModel();
        }
        return _businessModel;
    }

    public ResourceScope getResourceScope() {
        return _scope;
    }

    /** The text with each resource written by its name between double angle brackets. */
    public String getText() throws MetadataException {
        return render(null);
    }

    /**
     * The text with each resource replaced by the text that the map holds for it; a resource that
     * the map does not hold is written by its name between double angle brackets.
     */
    public String getText(Map resourceToText) throws MetadataException {
        return render(resourceToText);
    }

    /**
     * Relies on there being one more part than resources. Example: the parts "" and " * 2" with
     * the resource Sales give "<<Sales>> * 2", or "SALES_COL * 2" when the map holds Sales to
     * SALES_COL; the key test is containsKey, so a mapping to null writes "null".
     */
    private String render(Map resourceToText) {
        StringBuffer sb = new StringBuffer((String) _textParts.get(0));
        for (int i = 0; i < _resources.size(); i++) {
            Object resource = _resources.get(i);
            if (resourceToText != null && resourceToText.containsKey(resource)) {
                sb.append(resourceToText.get(resource));
            } else {
                sb.append(RESOURCE_START).append(getResourceName(resource)).append(RESOURCE_END);
            }
            sb.append((String) _textParts.get(i + 1));
        }
        return sb.toString();
    }

    public void setText(String text) {
        // Plain text replaces the parts; resources named in it must be those already held.
        List parts = new ArrayList();
        List names = new ArrayList();
        // Every name is resolved before any field changes, so an unknown name throws
        // IllegalArgumentException and leaves the expression as it was.
        splitText(text == null ? "" : text, parts, names);
        List resources = new ArrayList();
        for (Iterator it = names.iterator(); it.hasNext();) {
            String name = (String) it.next();
            Object found = null;
            // Held resources are matched first by exact, case-sensitive name; a name that differs
            // only in case falls through to resolve, which ignores case.
            for (Iterator r = _resources.iterator(); r.hasNext() && found == null;) {
                Object resource = r.next();
                if (name.equals(getResourceName(resource))) found = resource;
            }
            if (found == null) found = resolve(getBusinessModel(), name, _scope);
            if (found == null) {
                throw new IllegalArgumentException(IQMetadataResourceBundle.getMessageString(
                        "Expression.ResourceNotFound.fmt.txt", new Object[] { name, text }));
            }
            resources.add(found);
        }
        // Listening moves from the old distinct resources to the new ones before the lists are
        // swapped.
        moveListeningTo(getDistinctResources(), distinct(resources));
        _textParts = parts;
        _resources = resources;
        // The superclass text is set last, to the rendered form, so its change event fires after
        // the parts and resources are already replaced.
        super.setText(render(null));
    }

    /**
     * The identifiers of the text, in order: the resources it names, and the OLAP members written
     * in brackets, such as [Time].[2004].
     */
    public List getExpressionIdentifiers() {
        List out = new ArrayList();
        // Walks parts and resources alternately, so members in the text before a resource come
        // ahead of it; the last part has no resource after it.
        for (int i = 0; i < _textParts.size(); i++) {
            addMembers((String) _textParts.get(i), out);
            if (i < _resources.size()) {
                Object resource = _resources.get(i);
                out.add(new ExpressionIdentifier(getResourceName(resource), (BusinessModelResource) resource));
            }
        }
        return out;
    }

    private static void addMembers(String text, List out) {
        int i = 0;
        int n = text.length();
        while (i < n) {
            char c = text.charAt(i);
            // Quoted text is skipped, so brackets inside quotes give no member.
            if (c == '\'' || c == '"') {
                int end = text.indexOf(c, i + 1);
                i = (end < 0) ? n : end + 1;
            } else if (c == '[') {
                int start = i;
                int end = start;
                // Gathers a chain of bracketed names joined by dots. Example: in "[Time].[2004] +
                // 1" the first close is at index 5, the dot and bracket at 6 and 7 extend the
                // chain, the next close is at 12, and the space at 13 ends it, giving
                // "[Time].[2004]".
                while (end < n && text.charAt(end) == '[') {
                    int close = text.indexOf(']', end);
                    // A doubled "]]" is an escaped bracket inside the name, so the search for the
                    // closing bracket goes on past it.
                    while (close >= 0 && close + 1 < n && text.charAt(close + 1) == ']') {
                        close = text.indexOf(']', close + 2);
                    }
                    // An unclosed bracket makes the rest of the text the member.
                    if (close < 0) { end = n; break; }
                    end = close + 1;
                    if (end + 1 < n && text.charAt(end) == '.' && text.charAt(end + 1) == '[') {
                        end++;
                    } else {
                        break;
                    }
                }
                out.add(new ExpressionIdentifier(text.substring(start, Math.min(end, n))));
                // Moves forward by at least one character, so the scan always ends.
                i = Math.max(end, start + 1);
            } else {
                i++;
            }
        }
    }

    /** The text is a calculation unless it is no more than one resource. */
    public boolean isCalculatedItem() {
        // True for text with zero or several resources; with one resource it is false only when
        // both surrounding parts are blank, so " <<Sales>> " gives false and "<<Sales>> * 2" gives
        // true.
        return !(_resources.size() == 1 && ((String) _textParts.get(0)).trim().length() == 0
                && ((String) _textParts.get(1)).trim().length() == 0);
    }

    public List getLeafDataItems() {
        List out = new ArrayList();
        // Only data item resources count; for each one the leaves of its own container expression
        // are taken, and the item itself stands in when that expression is not a container, is
        // this expression, or has no leaves.
        for (Iterator it = getDistinctResources().iterator(); it.hasNext();) {
            Object resource = it.next();
            if (resource instanceof DataItem) {
                DataItem item = (DataItem) resource;
                ExpressionInterface expression = item.getExpression();
                if (expression instanceof DataItemContainerExpression && expression != this) {
                    List inner = ((DataItemContainerExpression) expression).getLeafDataItems();
                    if (inner.isEmpty()) {
                        addOnce(out, item);
                    } else {
                        for (Iterator i = inner.iterator(); i.hasNext();) addOnce(out, i.next());
                    }
                } else {
                    addOnce(out, item);
                }
            }
        }
        return out;
    }

    private static void addOnce(List list, Object obj) {
        // Duplicates are judged by firstIndexOfUsingEqualsEquals, so each object appears once, in
        // order of first appearance.
        if (firstIndexOfUsingEqualsEquals(list, obj) == -1) list.add(obj);
    }

    /**
     * Whether the text itself calls an aggregate function such as SUM or AVG. Text that does not
     * parse has none.
     */
    public boolean containsUserTypedAggregation() throws MetadataException {
        // Parses the text form, with names still between double angle brackets; blank text has no
        // aggregation and is not parsed.
        String text = getText();
        if (text.trim().length() == 0) return false;
        try {
            ParsedNode node = ParserUtil.parseCalculation(text, false, true, false, false);
            // True when the top node is an aggregate function or any aggregate reference appears
            // within it.
            return ParsedNodeUtil.isAggFunction(node) || !ParsedNodeUtil.getAggregateReferences(node).isEmpty();
        } catch (RuntimeException e) {
            Logger.debug("Expression text could not be parsed for aggregates: " + text, this);
            return false;
        }
    }

    /** The resources named in the text, each once. */
    protected List getDistinctResources() {
        return distinct(_resources);
    }

    private static List distinct(List list) {
        List out = new ArrayList();
        for (Iterator it = list.iterator(); it.hasNext();) addOnce(out, it.next());
        return out;
    }

    public void replaceResource(BusinessModelResource oldResource, BusinessModelResource newResource,
            BusinessModel model) throws MetadataException {
        replaceResource(oldResource, newResource, model, true);
    }

    public void replaceResource(BusinessModelResource oldResource, BusinessModelResource newResource,
            BusinessModel model, boolean recursive) throws MetadataException {
        // The distinct resources from before the replacement are kept so that listening can move
        // from them to the resources after it.
        List old = getDistinctResources();
        for (int i = 0; i < _resources.size(); i++) {
            // Every slot is replaced, repeats of one resource included; the recursive flag is
            // passed on to Utils.replaceResource.
            _resources.set(i, Utils.replaceResource(_resources.get(i), oldResource, newResource, model, recursive));
        }
        moveListeningTo(old, getDistinctResources());
    }

    protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List intoList) {
        super.accumulateDirectlyReferencedItemsInDownwardDefinition(intoList);
        // Adds each resource once on top of what the superclass collects.
        intoList.addAll(getDistinctResources());
    }

    protected void replaceDirectReferences(Object oldObject, Object newObject) {
        super.replaceDirectReferences(oldObject, newObject);
        // Replaces the old object in the resources list through the inherited replaceInList.
        replaceInList(_resources, oldObject, newObject);
    }

    protected void accumulateReasonsItemItselfIsUnusable(List reasons) {
        super.accumulateReasonsItemItselfIsUnusable(reasons);
        // A null slot among the resources marks the expression as unusable in a query.
        if (_resources.contains(null)) {
            reasons.add(new Reason(this, Reason.REASON_NOT_USABLE_IN_QUERY, Reason.SUBREASON_EXPRESSION_REFERENCES_NULL_SUBEXPRESSION, "Expression.ReferencesNullSubexpression.txt", new String[0]));
        }
    }

    public Object clone() throws CloneNotSupportedException {
        // The lists are copied so that changing the clone's text or resources leaves this
        // expression unchanged; the resource objects themselves are shared.
        ResourceAwareStringExpression clone = (ResourceAwareStringExpression) super.clone();
        clone._textParts = new ArrayList(_textParts);
        clone._resources = new ArrayList(_resources);
        return clone;
    }

    public boolean equals(Object obj) {
        if (obj == this) return true;
        // Requires the exact same class, so a subclass instance never equals a plain one.
        if (!(obj instanceof ResourceAwareStringExpression) || obj.getClass() != getClass()) return false;
        ResourceAwareStringExpression other = (ResourceAwareStringExpression) obj;
        // Equal expressions need the same type, the same text parts, and resource lists that same
        // judges alike.
        return getExpressionType() == other.getExpressionType() && _textParts.equals(other._textParts)
                && same(_resources, other._resources);
    }

    public int hashCode() {
        // Uses only the parts, which equal expressions share, so it stays consistent with equals.
        return _textParts.hashCode();
    }

    public String toString() {
        return render(null);
    }

    protected String getDefinitionElementName() {
        return "ResourceAwareStringExpr";
    }

    protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException {
        super.writeDefinition(thisElement, writingContext);
        // The text attribute carries the rendered text with the current resource names in
        // brackets, set after the superclass has written its own attributes.
        setAttr(thisElement, "text", render(null));
        setAttr(thisElement, "scope", _scope.getPersistentForm());
        // Resources are written in text order, repeats included, under the Resources list that
        // consumeRelatedObjects reads back.
        writeRelatedObjects(_resources, thisElement, writingContext, "Resources");
    }

    public void consumeAttributes(AttributesProvider attrsProvider) throws SAXException {
        super.consumeAttributes(attrsProvider);
        // A missing or unknown scope form reads as business scope.
        ResourceScope scope = ResourceScope.fromPersistentForm(attrsProvider.consumeAttr("scope"));
        _scope = (scope == null) ? ResourceScope.BUSINESS_SCOPE : scope;
        _textParts = new ArrayList();
        // Rebuilds the parts from the text the superclass has just read; the names found are
        // dropped because the resources come from consumeRelatedObjects.
        splitText(super.toString(), _textParts, new ArrayList());
    }

    public void consumeRelatedObjects(RelatedObjectListsHolder riHolder) throws SAXException {
        super.consumeRelatedObjects(riHolder);
        List resources = riHolder.consumeObjects("Resources", BusinessModelResource.class);
        // A missing list gives no resources; the parts are then padded with empty strings until
        // there is at least one more part than resources, as render needs.
        _resources = (resources == null) ? new ArrayList() : new ArrayList(resources);
        while (_textParts.size() < _resources.size() + 1) _textParts.add("");
    }
}

/*
 * Reads the members of one OLAP hierarchy through a server session and turns them into prompt
 * choices. The cube, hierarchy, level and member names saved in the definition build a Filter, and
 * with a member name the children of that member are read. For a list, every member the filter
 * selects is fetched at once, and the search and the page are applied in memory. For a tree, the
 * top-level members, or the member's children, become the first nodes of a tree model. The session
 * is not serialized and must be set before values are asked for, or a ValueProviderException
 * follows.
 */
package com.ralnoro.storage.valueprovider.olap;

import com.ralnoro.datatypes.DataTypeInterface;
import com.ralnoro.datatypes.OLAPMemberNameType;
import com.ralnoro.iom.SASMDX.ISession;
import com.ralnoro.models.OLAPMemberName;
import com.ralnoro.storage.olap.Filter;
import com.ralnoro.storage.olap.LevelInterface;
import com.ralnoro.storage.olap.MemberInterface;
import com.ralnoro.storage.olap.MetadataInterface;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.sasmdx.Metadata;
import com.ralnoro.storage.olap.tree.MetadataEntityTreeNode;
import com.ralnoro.storage.olap.tree.MetadataTreeModel;
import com.ralnoro.storage.valueprovider.ListSearchInterface;
import com.ralnoro.storage.valueprovider.RB;
import com.ralnoro.storage.valueprovider.SearchCriteria;
import com.ralnoro.storage.valueprovider.ValueProviderException;
import com.ralnoro.storage.valueprovider.ValueProviderInterface;
import com.ralnoro.storage.valueprovider.ValueProviderUtil;
import com.ralnoro.storage.valueprovider.ValueType;
import com.ralnoro.util.ValueItem;
import com.ralnoro.util.xmlpersist.AttributesProvider;
import com.ralnoro.util.xmlpersist.PromptsWritingContext;
import com.ralnoro.util.xmlpersist.XmlUtil;
import com.ralnoro.util.xmlpersist.impl.AbstractPersistence;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.prefs.BackingStoreException;

import org.w3c.dom.Element;

/**
 * Lists the members of a hierarchy of an OLAP cube, read through a session on the OLAP server:
 * the members of a level, the children of a member, or all members of the hierarchy; as a list
 * (optionally searched by caption) or as a tree from the top level down.
 */
public class MemberValueProvider extends AbstractPersistence implements ValueProviderInterface, ListSearchInterface {

    private static final long serialVersionUID = 1L;

    /**
     * Used as the count by the getValues overloads that take no count, so by default at most 2500
     * members are listed.
     */
    public static final int DEFAULT_THRESHOLD = 2500;

    protected String cubeName;
    /**
     * Transient: after deserialization or loading from XML it is null until setSession is called,
     * and getMetadata then throws.
     */
    protected transient ISession isession;
    protected String uniqueHierarchyName;
    protected String uniqueLevelName;
    /** With a member name, its children are listed. */
    protected String uniqueMemberName;
    /** The most members listed at once; -1 for all. */
    protected int threshold = DEFAULT_THRESHOLD;
    private boolean valueDisplayed;

    public MemberValueProvider() {
    }

    public MemberValueProvider(ISession session) {
        this.isession = session;
    }

    public String getCubeName() {
        return cubeName;
    }

    public void setCubeName(String cubeName) {
        this.cubeName = cubeName;
    }

    public ISession getSession() {
        return isession;
    }

    public void setSession(ISession session) {
        this.isession = session;
    }

    public String getUniqueHierarchyName() {
        return uniqueHierarchyName;
    }

    public void setUniqueHierarchyName(String uniqueHierarchyName) {
        this.uniqueHierarchyName = uniqueHierarchyName;
    }

    public String getUniqueLevelName() {
        return uniqueLevelName;
    }

    public void setUniqueLevelName(String uniqueLevelName) {
        this.uniqueLevelName = uniqueLevelName;
    }

    public String getUniqueMemberName() {
        return uniqueMemberName;
    }

    public void setUniqueMemberName(String uniqueMemberName) {
        this.uniqueMemberName = uniqueMemberName;
    }

    public int getThreshold() {
        return threshold;
    }

    public void setThreshold(int threshold) {
        this.threshold = threshold;
    }

    /** Members can be searched by their captions. */
    public boolean isSearchable() {
        return true;
    }

    /** The values are OLAP member names. */
    public DataTypeInterface getDataType() throws ValueProviderException {
        return OLAPMemberNameType.DEFAULT_INSTANCE;
    }

    public boolean isValueDisplayed() {
        return valueDisplayed;
    }

    public void setValueDisplayed(boolean valueDisplayed) {
        this.valueDisplayed = valueDisplayed;
    }

    public Object getValues(Locale locale) throws ValueProviderException {
        // threshold is passed as the count, so -1 lists every member and 0 lists none.
        return getValues(locale, ValueType.LIST, 0, threshold);
    }

    public Object getValues(Locale locale, int index, int count) throws ValueProviderException {
        return getValues(locale, ValueType.LIST, index, count);
    }

    public Object getValues(Locale locale, ValueType returnType) throws ValueProviderException {
        return getValues(locale, returnType, 0, threshold);
    }

    /** A tree (for TREE and TREETHENLIST) or a list of the members from the index. */
    public Object getValues(Locale locale, ValueType returnType, int index, int count) throws ValueProviderException {
        // Only LIST gives a list. TREE and TREETHENLIST both give the tree, and the index and
        // count are then ignored.
        if (returnType == ValueType.LIST) {
            return getValues(locale, (SearchCriteria) null, index, count);
        }
        return getTree();
    }

    public Object getValues(Locale locale, SearchCriteria searchCriteria) throws ValueProviderException {
        return getValues(locale, searchCriteria, 0, threshold);
    }

    /**
     * The members, as ValueItems of their captions and member names, that match the search
     * (all without one), from the index, count of them (-1 for all).
     */
    public Object getValues(Locale locale, SearchCriteria searchCriteria, int index, int count) throws ValueProviderException {
        if (index < 0) {
            throw new ValueProviderException("Invalid index specified " + index);
        }
        try {
            // Every member the filter selects is fetched in one call, and the search, index and
            // count are applied below in memory, so a search still reads every member of the
            // filter.
            MemberInterface[] members = getMetadata().getMembers(newFilter(), 0, -1);
            List values = new ArrayList();
            int matched = 0;
            // The loop ends once count items are kept; a negative count goes on to the last
            // member.
            for (int i = 0; i < members.length && (count < 0 || values.size() < count); i++) {
                // The search runs on the label, or on the name when the member has no label.
                String caption = members[i].getLabel() != null ? members[i].getLabel() : members[i].getName();
                if (searchCriteria != null && !matches(caption, searchCriteria)) {
                    continue;
                }
                // matched counts only members that pass the search, so the index skips into the
                // matching ones. With index 2 and count 3, the first two matches are skipped and
                // the third to fifth are returned.
                if (matched++ < index) {
                    continue;
                }
                values.add(newValueItem(members[i]));
            }
            return values;
        } catch (OLAPException e) {
            throw new ValueProviderException(e, e.getMessage());
        }
    }

    private ValueItem newValueItem(MemberInterface member) throws OLAPException {
        String caption = member.getLabel() != null ? member.getLabel() : member.getName();
        // The value is an OLAPMemberName of the unique name and the caption, and the caption is
        // also the item's label.
        ValueItem vi = new ValueItem(caption, new OLAPMemberName(member.getUniqueName(), caption, null));
        // The parent path comes from the unique name. For "[Geo].[Geo].[Europe].[France]" the
        // attribute is the list Geo, Geo, Europe.
        vi.setAttribute(ValueItem.PARENT, ValueProviderUtil.splitOLAPName(member.getUniqueName()));
        return vi;
    }

    /** The filter of the cube, hierarchy, level and member that the provider lists. */
    protected Filter newFilter() {
        Filter filter = new Filter();
        filter.setCubeName(cubeName);
        filter.setUniqueHierarchyName(uniqueHierarchyName);
        filter.setUniqueLevelName(uniqueLevelName);
        // Without a member name the filter selects by cube, hierarchy and level. With one, the
        // member name and the children operator are added, so the members read are that member's
        // children.
        if (uniqueMemberName != null) {
            filter.setUniqueMemberName(uniqueMemberName);
            filter.setTreeOperator(Filter.CHILDREN_TREE_OPERATOR);
        }
        return filter;
    }

    /** The metadata of the session. */
    protected MetadataInterface getMetadata() throws ValueProviderException, OLAPException {
        if (isession == null) {
            throw new ValueProviderException(RB.getStringResource("MemberValueProvider.noSession.txt"));
        }
        // A new Metadata is made on each call, so nothing is kept between requests.
        return new Metadata(isession);
    }

    /** A tree whose root holds the members of the top level; their children load when opened. */
    private Object getTree() throws ValueProviderException {
        try {
            MetadataInterface metadata = getMetadata();
            MetadataEntityTreeNode root = new MetadataEntityTreeNode("");
            // This filter names only the cube and hierarchy. It is used to find the hierarchy and,
            // as a clone, to read the top level.
            Filter filter = new Filter();
            filter.setCubeName(cubeName);
            filter.setUniqueHierarchyName(uniqueHierarchyName);
            MemberInterface[] members;
            // With a member name, the tree starts from the children of that member, read with the
            // full filter of newFilter, level included.
            if (uniqueMemberName != null) {
                members = metadata.getMembers(newFilter(), 0, -1);
            } else {
                LevelInterface[] levels = metadata.getHierarchy(filter).getLevels();
                Filter top = (Filter) filter.clone();
                // The first level returned is taken as the top level. A hierarchy without levels
                // leaves the level unset, so the members are read with only the cube and hierarchy
                // in the filter.
                top.setUniqueLevelName(levels.length == 0 ? null : levels[0].getUniqueName());
                members = metadata.getMembers(top, 0, -1);
            }
            for (int i = 0; i < members.length; i++) {
                // Each member node is built with the MEMBER_TREE kind, and the nodes below it are
                // not read here.
                root.add(new MetadataEntityTreeNode(members[i], MetadataEntityTreeNode.MEMBER_TREE));
            }
            return new MetadataTreeModel(root);
        } catch (OLAPException e) {
            throw new ValueProviderException(e, e.getMessage());
        }
    }

    private static boolean matches(String text, SearchCriteria sc) {
        // A null caption and a null match text both count as empty, so a CONTAINS search with no
        // text matches every caption.
        String t = text == null ? "" : text;
        String m = sc.getTextToMatch() == null ? "" : sc.getTextToMatch();
        // Case is ignored by upper-casing both sides in the default locale.
        if (!sc.isCaseSensitiveSearch()) {
            t = t.toUpperCase();
            m = m.toUpperCase();
        }
        Object op = sc.getOperator();
        if (SearchCriteria.OPERATOR_EQUAL.equals(op)) {
            return t.equals(m);
        } else if (SearchCriteria.OPERATOR_NOT_EQUAL.equals(op)) {
            return !t.equals(m);
        } else if (SearchCriteria.OPERATOR_NOT_CONTAINS.equals(op)) {
            return t.indexOf(m) < 0;
        } else if (SearchCriteria.OPERATOR_STARTS_WITH.equals(op)) {
            return t.startsWith(m);
        } else if (SearchCriteria.OPERATOR_ENDS_WITH.equals(op)) {
            return t.endsWith(m);
        } else if (SearchCriteria.OPERATOR_MATCH_PATTERN.equals(op)) {
            // The pattern becomes a regular expression: '*' turns into ".*", '?' into ".", and
            // each other character is quoted, so dots or brackets in the text match literally. For
            // "A*B?", a caption such as "AXXBZ" matches, because String.matches needs the whole
            // caption to match.
            StringBuilder regex = new StringBuilder();
            for (int i = 0; i < m.length(); i++) {
                char c = m.charAt(i);
                regex.append(c == '*' ? ".*" : c == '?' ? "." : java.util.regex.Pattern.quote(String.valueOf(c)));
            }
            return t.matches(regex.toString());
        }
        // CONTAINS, and any operator that is null or unknown, ends here as a substring test.
        return t.indexOf(m) >= 0;
    }

    public void consumeAttributes(AttributesProvider provider) {
        super.consumeAttributes(provider);
        cubeName = provider.consumeAttr("cubeName");
        uniqueHierarchyName = provider.consumeAttr("uniqueHierarchyName");
        uniqueLevelName = provider.consumeAttr("uniqueLevelName");
        uniqueMemberName = provider.consumeAttr("uniqueMemberName");
        // threshold and valueDisplayed fall back to their defaults when the attribute is absent.
        threshold = provider.consumeIntAttr("threshold", DEFAULT_THRESHOLD);
        valueDisplayed = provider.consumeBooleanAttr("valueDisplayed", false);
    }

    protected void writeDefinition(Element element, PromptsWritingContext writingContext) throws BackingStoreException {
        super.writeDefinition(element, writingContext);
        XmlUtil.setAttr(element, "cubeName", cubeName);
        XmlUtil.setAttr(element, "uniqueHierarchyName", uniqueHierarchyName);
        XmlUtil.setAttr(element, "uniqueLevelName", uniqueLevelName);
        XmlUtil.setAttr(element, "uniqueMemberName", uniqueMemberName);
        // These are written with the same defaults that consumeAttributes uses, so a saved
        // definition reads back to the same values.
        XmlUtil.setIntAttr(element, "threshold", threshold, DEFAULT_THRESHOLD);
        XmlUtil.setBooleanAttr(element, "valueDisplayed", valueDisplayed, false);
    }

    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}

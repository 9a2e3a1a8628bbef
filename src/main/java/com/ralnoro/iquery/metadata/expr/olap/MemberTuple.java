/*
 * Keeps what the server reported about one filter member as plain fields with getters and setters,
 * none of which fire change events. writeDefinition saves the member as a set of attributes and
 * consumeAttributes reads them back; some attribute names differ from the fields, such as isParent
 * and missingAncestors. The list of lost ancestors decides isOrphaned and is the only value stored
 * as one joined string.
 */
package com.ralnoro.iquery.metadata.expr.olap;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.impl.AbstractModelItem;
import com.ralnoro.iquery.metadata.business.impl.AttributesProvider;
import com.ralnoro.iquery.metadata.business.impl.WritingContext;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * What the OLAP server said about one member of a member filter: its unique name, the filter
 * parent it falls under, whether it has children, whether all its descendants are kept, and the
 * ancestors that the filter lost (which make it an orphan).
 */
public class MemberTuple extends AbstractModelItem {

    /**
     * The unique name, which also serves as the identity string and as the text of toString.
     */
    private String _name;

    private String _parentName;

    private boolean _hasChildren = false;

    private boolean _isFilterParent = false;

    private boolean _isContinued = false;

    private boolean _includeAllDescendents = false;

    /**
     * Never null, because setLostAncestors and consumeAttributes each put a fresh list here.
     */
    private List _lostAncestors = new ArrayList();

    public MemberTuple() {
    }

    public String getName() {
        return _name;
    }

    public void setName(String name) {
        _name = name;
    }

    public String getParentName() {
        return _parentName;
    }

    public void setParentName(String parentName) {
        _parentName = parentName;
    }

    public boolean hasChildren() {
        return _hasChildren;
    }

    public void setChildren(boolean hasChildren) {
        _hasChildren = hasChildren;
    }

    public boolean isFilterParent() {
        return _isFilterParent;
    }

    public void setFilterParent(boolean isFilterParent) {
        _isFilterParent = isFilterParent;
    }

    /** Whether the member continues a run of members under the same filter parent. */
    public boolean isContinued() {
        return _isContinued;
    }

    public void setContinued(boolean continued) {
        _isContinued = continued;
    }

    public boolean isIncludeAllDescendents() {
        return _includeAllDescendents;
    }

    public void setIncludeAllDescendents(boolean include) {
        _includeAllDescendents = include;
    }

    /** The unique names of the ancestors that the filter does not hold. */
    public List getLostAncestors() {
        // Returns a copy, so callers cannot change whether the member counts as orphaned.
        return new ArrayList(_lostAncestors);
    }

    public void setLostAncestors(List lostAncestors) {
        // A null argument becomes an empty list and any other list is copied, so later edits by
        // the caller do not reach this member.
        _lostAncestors = (lostAncestors == null) ? new ArrayList() : new ArrayList(lostAncestors);
    }

    /** A member is an orphan when the filter lost some of its ancestors. */
    public boolean isOrphaned() {
        return !_lostAncestors.isEmpty();
    }

    public String toString() {
        // String.valueOf turns a null name into the text null instead of throwing.
        return String.valueOf(_name);
    }

    public String getIdentityString() {
        return toString();
    }

    protected String getDefinitionElementName() {
        return "MemberTuple";
    }

    protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException {
        super.writeDefinition(thisElement, writingContext);
        setAttr(thisElement, "name", _name);
        setAttr(thisElement, "parentName", _parentName);
        // false is the default both here and in consumeBooleanAttr on read, so writing and reading
        // agree on a flag that was left at its default.
        setBooleanAttr(thisElement, "hasChildren", _hasChildren, false);
        setBooleanAttr(thisElement, "isParent", _isFilterParent, false);
        setBooleanAttr(thisElement, "continued", _isContinued, false);
        setBooleanAttr(thisElement, "includeAllDescendents", _includeAllDescendents, false);
        // An empty list writes no attribute, and a missing attribute reads back as an empty list.
        if (!_lostAncestors.isEmpty()) {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < _lostAncestors.size(); i++) {
                // The names are joined with newlines: the list A, B gives the text A, a newline,
                // then B.
                if (i > 0) sb.append('\n');
                sb.append(_lostAncestors.get(i));
            }
            setAttr(thisElement, "missingAncestors", sb.toString());
        }
    }

    public void consumeAttributes(AttributesProvider attrsProvider) throws SAXException {
        super.consumeAttributes(attrsProvider);
        _name = attrsProvider.consumeAttr("name");
        _parentName = attrsProvider.consumeAttr("parentName");
        _hasChildren = attrsProvider.consumeBooleanAttr("hasChildren", false);
        _isFilterParent = attrsProvider.consumeBooleanAttr("isParent", false);
        _isContinued = attrsProvider.consumeBooleanAttr("continued", false);
        _includeAllDescendents = attrsProvider.consumeBooleanAttr("includeAllDescendents", false);
        // The list is reset first, so a missing attribute leaves no ancestors from an earlier
        // state.
        _lostAncestors = new ArrayList();
        String lost = attrsProvider.consumeAttr("missingAncestors");
        if (lost != null) {
            // StringTokenizer skips empty tokens, so A followed by two newlines and then B reads
            // back as the two names A and B.
            for (StringTokenizer st = new StringTokenizer(lost, "\n"); st.hasMoreTokens();) {
                _lostAncestors.add(st.nextToken());
            }
        }
    }
}

package com.ralnoro.iquery.metadata.expr.iqtextparser;

/**
 * A node of a parsed expression text: its type (a code that NodeFactoryImpl defines), the
 * keywords it was written with, its child nodes, and the value of a leaf (a word, a number, the
 * text of a string). toString writes the node back as expression text.
 */
public class ParsedNode {

    private final int _type;

    private final Object _value;

    private final String[] _keywords;

    private final ParsedNode[] _children;

    /** How the node is written: Integers are child indexes, Strings are written as they are. */
    private final Object[] _layout;

    ParsedNode(int type, Object value, String[] keywords, ParsedNode[] children, Object[] layout) {
        _type = type;
        _value = value;
        // A null is replaced by an empty array, so contains and toString never have to test for
        // null.
        _keywords = (keywords == null) ? new String[0] : keywords;
        _children = (children == null) ? new ParsedNode[0] : children;
        // layout is kept as given and must not be null, because toString reads it without a check.
        _layout = layout;
    }

    public int getType() {
        return _type;
    }

    /** The value of a leaf: the text of a word or string, a Number, or a function name. */
    public Object getValue() {
        return _value;
    }

    /** The keywords and operators the node was written with; for a function, its name first. */
    public Object[] getKeywords() {
        return _keywords;
    }

    /** The child nodes; the array is the node's own, so that the parser can fix children in place. */
    public ParsedNode[] getChildren() {
        return _children;
    }

    /** Whether the node is this one or lies anywhere below it. */
    public boolean contains(ParsedNode node) {
        // Nodes are compared by identity, not by equality.
        if (node == this) {
            return true;
        }
        for (int i = 0; i < _children.length; i++) {
            // A null child, which is left while the parser fixes children in place, is skipped.
            if (_children[i] != null && _children[i].contains(node)) {
                return true;
            }
        }
        return false;
    }

    /** A node of the same type, value and layout, with other keywords and children. */
    ParsedNode copy(String[] keywords, ParsedNode[] children) {
        // The layout is shared with this node and refers to children by index. The new children
        // must therefore sit at the indexes the layout expects.
        return new ParsedNode(_type, _value, keywords, children, _layout);
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < _layout.length; i++) {
            Object part = _layout[i];
            if (part instanceof Integer) {
                int index = ((Integer) part).intValue();
                // An index with no child, or with a null child, writes nothing. For the layout {0,
                // " + ", 1} with child 1 null, the result is "a + ".
                if (index < _children.length && _children[index] != null) {
                    sb.append(_children[index].toString());
                }
            } else {
                sb.append(part);
            }
        }
        return sb.toString();
    }
}

package com.ralnoro.iquery.metadata.expr.iqtextparser;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Questions about trees of parsed nodes: aggregate calls and the resources they name.
 */
public class ParsedNodeUtil {

    /**
     * Only static methods; no instances.
     */
    private ParsedNodeUtil() {
    }

    /** Whether the node is a call of an aggregate function (with or without ALL or DISTINCT). */
    public static boolean isAggregate(ParsedNode node) {
        int type = node.getType();
        return type == NodeFactoryImpl.AGG_FUNCTION || type == NodeFactoryImpl.ALL_FUNCTION
                || type == NodeFactoryImpl.DISTINCT_FUNCTION;
    }

    /**
     * Whether the whole tree is one aggregate call, possibly in parentheses or with comments
     * around it.
     */
    public static boolean isAggFunction(ParsedNode node) {
        ParsedNode walk = node;
        while (walk != null) {
            int type = walk.getType();
            // Wrapper nodes are stepped through one level at a time: for these types the first
            // child holds the rest of the expression, for types 2 and 5 the second child. Any
            // other type ends the walk, and only that innermost node is tested.
            if (type == NodeFactoryImpl.NESTED || type == 3 || type == 6) {
                walk = walk.getChildren()[0];
            } else if (type == 2 || type == 5) {
                walk = walk.getChildren()[1];
            } else {
                return isAggregate(walk);
            }
        }
        // Reached only when a followed child is null.
        return false;
    }

    /** The aggregate calls in the tree (outermost ones), each mapped to its text. */
    public static Map getAggregateReferences(ParsedNode node) {
        // Insertion order follows the walk: depth first, children left to right.
        Map out = new LinkedHashMap();
        collect(node, out, true);
        return out;
    }

    /** The resources named in the tree, each node mapped to the name of its resource. */
    public static Map getResourceReferences(ParsedNode node) {
        Map out = new LinkedHashMap();
        collect(node, out, false);
        return out;
    }

    private static void collect(ParsedNode node, Map out, boolean aggregates) {
        if (node == null) {
            return;
        }
        // An aggregate is taken whole and its children are not searched, so aggregates nested
        // inside it never appear in the map.
        if (aggregates && isAggregate(node)) {
            out.put(node, node.toString());
            return;
        }
        if (!aggregates && node.getType() == NodeFactoryImpl.RESOURCE) {
            // A resource node must have at least one child; the first child's text is the resource
            // name.
            out.put(node, node.getChildren()[0].toString());
            return;
        }
        ParsedNode[] children = node.getChildren();
        for (int i = 0; i < children.length; i++) {
            collect(children[i], out, aggregates);
        }
    }
}

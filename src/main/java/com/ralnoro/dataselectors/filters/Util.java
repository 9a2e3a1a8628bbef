/*
 * Puts a filter logic tree into words, one map per understood test leaf, using texts under the
 * "Util." prefix of the filter bundle. getExpressionInfo uses groupsOf to find each leaf's logical
 * condition ancestors. From these it adds parentheses where a nested group starts or ends at that
 * leaf, and takes the AND or OR joining neighbouring leaves from the deepest group they share.
 * getTestText builds the phrase of a single test from its item, qualifier, condition and values.
 * The class keeps no state and is used only through static methods.
 */
package com.ralnoro.dataselectors.filters;

import com.ralnoro.dataselectors.filters.tree.LogicalConditionNodeInterface;
import com.ralnoro.dataselectors.filters.tree.NotNodeInterface;

import java.text.Format;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.swing.tree.TreeNode;

/**
 * Puts the tests of a filter logic tree into words, one entry a leaf.
 */
public class Util {

    public static final String RB_KEY = "Util.";

    /** The line break of HTML filter text. */
    public static final String HTML_BREAK = "<br>";
    /** The line break of plain filter text. */
    public static final String TEXT_NEWLINE = "\n";
    /** The space of plain filter text. */
    public static final String TEXT_SPACE = " ";

    /**
     * No instances; everything is static.
     */
    private Util() {
    }

    /**
     * One map a leaf of the tree, in order: "Text" the test in words (with NOT and the
     * parentheses of the groups it opens or closes), "Nest" (Integer) the depth of its group,
     * "Cond" the AND or OR that joins it to the next leaf ("" for the last) and, when
     * includeNodes, "Node" the test node. The output type is kept for the caller.
     */
    public static List getExpressionInfo(SimpleFilterLogicTreeInterface tree, int outputType, Locale locale, boolean includeNodes) {
        // A null tree gives an empty list, not null.
        List result = new ArrayList();
        if (tree == null) {
            return result;
        }
        List leaves = tree.getUnderstoodTestNodeList();
        for (int i = 0; i < leaves.size(); i++) {
            FilterLogicTestNodeInterface leaf = (FilterLogicTestNodeInterface) leaves.get(i);
            StringBuffer text = new StringBuffer();
            List groups = groupsOf(leaf);
            // The index starts at 1, so the outermost group gets no parentheses; each inner group
            // whose first leaf is this one adds "(", so a leaf opening two nested groups under the
            // root starts with "((".
            for (int g = 1; g < groups.size(); g++) {
                if (firstLeaf((TreeNode) groups.get(g)) == leaf) {
                    text.append('(');
                }
            }
            // NOT is written only when the direct parent of the leaf is a NOT node.
            if (leaf.getParent() instanceof NotNodeInterface) {
                text.append(RB.getStringResource(RB_KEY, "NOT.txt", locale)).append(' ');
            }
            text.append(getTestText(leaf, locale));
            for (int g = 1; g < groups.size(); g++) {
                if (lastLeaf((TreeNode) groups.get(g)) == leaf) {
                    text.append(')');
                }
            }
            Map info = new HashMap();
            info.put("Text", text.toString());
            // A leaf directly under the root group has depth 0; one with no group above it would
            // give -1 and is clamped to 0.
            info.put("Nest", Integer.valueOf(Math.max(0, groups.size() - 1)));
            String cond = "";
            if (i + 1 < leaves.size()) {
                // The join is the deepest group the two leaves share: with A under [root, g1] and
                // B under [root] the shared group is the root, whose condition name picks the key
                // "Util.Boolean.<name>.Label.txt".
                LogicalConditionNodeInterface join = commonGroup(groups, groupsOf((FilterLogicTestNodeInterface) leaves.get(i + 1)));
                // With no shared group or no condition, the joining text stays empty.
                if (join != null && join.getLogicalCondition() != null) {
                    cond = RB.getStringResource(RB_KEY, "Boolean." + join.getLogicalCondition().getName() + ".Label.txt", locale);
                }
            }
            info.put("Cond", cond);
            if (includeNodes) {
                info.put("Node", leaf);
            }
            result.add(info);
        }
        return result;
    }

    /** The test in words: the item, the condition and the values. */
    public static String getTestText(FilterLogicTestNodeInterface node, Locale locale) {
        FilterItemInterface item = node.getFilterItem();
        String itemText = item == null ? "" : item.getItemLabel();
        List qualifiers = node.getFilterItemQualifiers();
        // Only the first qualifier is used, and only when it is a FilterQualifierInterface.
        if (qualifiers != null && !qualifiers.isEmpty() && qualifiers.get(0) instanceof FilterQualifierInterface) {
            itemText = MessageFormat.format(RB.getStringResource(RB_KEY, "QualifiedItem.txt", locale), itemText,
                ((FilterQualifierInterface) qualifiers.get(0)).getQualifierLabel());
        }
        Format formatter = item == null ? null : item.getUserValueFormatter();
        List values = node.getTestValuesList();
        List texts = new ArrayList();
        if (values != null) {
            for (Iterator i = values.iterator(); i.hasNext();) {
                Object value = i.next();
                String valueText;
                // The item's formatter takes priority; a value it rejects with
                // IllegalArgumentException falls back to String.valueOf. A null value skips the
                // formatter and ends up as "null".
                if (formatter != null && value != null) {
                    try {
                        valueText = formatter.format(value);
                    } catch (IllegalArgumentException e) {
                        valueText = String.valueOf(value);
                    }
                } else if (value instanceof FilterValueInterface && ((FilterValueInterface) value).getFormattedValue() != null) {
                    valueText = ((FilterValueInterface) value).getFormattedValue();
                } else {
                    valueText = String.valueOf(value);
                }
                texts.add(valueText);
            }
        }
        FilterConditionInterface condition = node.getCondition();
        // Without a condition only the item text is returned and the values are dropped.
        if (condition == null) {
            return itemText;
        }
        String joined = join(texts, RB.getStringResource(RB_KEY, "ValueSeparator.txt", locale));
        String format = condition.getConditionMessageFormat();
        // Without a message format the text is item, label and values; with no values no trailing
        // space is added.
        if (format == null) {
            return itemText + ' ' + condition.getConditionLabel() + (joined.length() > 0 ? " " + joined : "");
        }
        // The format gets {0} the item. It gets {1} the first value when there are several values
        // and the condition takes two arguments, else all values joined. It gets {2} the second
        // value when there are several values, else empty. Values [1, 5] with two arguments give
        // {1}="1" and {2}="5".
        return MessageFormat.format(format, itemText, texts.size() > 1 && condition.getConditionArgumentCount() == 2 ? texts.get(0) : joined,
            texts.size() > 1 ? texts.get(1) : "");
    }

    private static String join(List texts, String separator) {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < texts.size(); i++) {
            if (i > 0) {
                b.append(separator);
            }
            b.append(texts.get(i));
        }
        return b.toString();
    }

    /** The logical condition nodes above the node, outermost first. */
    private static List groupsOf(TreeNode node) {
        // Inserting at the front puts the outermost group first; ancestors that are not logical
        // conditions, such as NOT nodes, are skipped.
        List groups = new ArrayList();
        for (TreeNode p = node.getParent(); p != null; p = p.getParent()) {
            if (p instanceof LogicalConditionNodeInterface) {
                groups.add(0, p);
            }
        }
        return groups;
    }

    private static LogicalConditionNodeInterface commonGroup(List a, List b) {
        LogicalConditionNodeInterface common = null;
        // The walk runs from the outermost group while both lists hold the same object, so the
        // last match is the deepest shared group.
        for (int i = 0; i < a.size() && i < b.size() && a.get(i) == b.get(i); i++) {
            common = (LogicalConditionNodeInterface) a.get(i);
        }
        return common;
    }

    private static TreeNode firstLeaf(TreeNode node) {
        // Follows first children down until it reaches a test node or a childless node, giving the
        // leaf that opens the group.
        while (node.getChildCount() > 0 && !(node instanceof FilterLogicTestNodeInterface)) {
            node = node.getChildAt(0);
        }
        return node;
    }

    private static TreeNode lastLeaf(TreeNode node) {
        // Mirrors firstLeaf with last children, giving the leaf that closes the group.
        while (node.getChildCount() > 0 && !(node instanceof FilterLogicTestNodeInterface)) {
            node = node.getChildAt(node.getChildCount() - 1);
        }
        return node;
    }
}

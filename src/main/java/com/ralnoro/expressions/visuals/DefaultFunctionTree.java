package com.ralnoro.expressions.visuals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.tree.DefaultTreeModel;

/**
 * A tree of functions. Made with a tag (SQL or MDX, in any case), it holds the functions listed for
 * that tag in the bundle com.ralnoro.expressions.visuals.Resources: the categories of
 * "TAG.categories", and for each category C the functions of "TAG.category.C.functions", each F
 * described by "function.F.label", "function.F.desc", "function.F.template" and "function.F.args".
 */
public class DefaultFunctionTree extends DefaultTreeModel implements FunctionTreeInterface {

    private static final long serialVersionUID = 1L;

    static final String BUNDLE_NAME = "com.ralnoro.expressions.visuals.Resources";

    /** An empty tree whose root is set by a subclass. */
    public DefaultFunctionTree() {
        // The root stays null until setRoot is called.
        super(null);
    }

    /** The tree of the functions listed for the tag. */
    public DefaultFunctionTree(String tag) {
        super(null);
        // Tags are trimmed and upper-cased in the English locale, so "sql" and "SQL" find the same
        // keys whatever the default locale. A null tag gives keys such as ".categories".
        String propertyFileTag = (tag == null) ? "" : tag.trim().toUpperCase(java.util.Locale.ENGLISH);
        // A missing bundle throws MissingResourceException; only missing keys fall back to
        // defaults.
        ResourceBundle bundle = ResourceBundle.getBundle(BUNDLE_NAME);
        // The root label also serves as its description and tool tip.
        FunctionNode root = new FunctionNode("root", get(bundle, "functions.root.label", "All functions"),
                get(bundle, "functions.root.label", "All functions"), get(bundle, "functions.root.label", "All functions"));
        // A tag with no categories gives a tree with only the root.
        List categories = list(bundle, propertyFileTag + ".categories");
        for (int i = 0; i < categories.size(); i++) {
            String category = (String) categories.get(i);
            String label = get(bundle, "category." + category + ".label", category);
            // The description falls back to the label, which in turn falls back to the name.
            String desc = get(bundle, "category." + category + ".desc", label);
            FunctionNode categoryNode = new FunctionNode(category, label, desc, desc);
            root.add(categoryNode);
            List functions = list(bundle, propertyFileTag + ".category." + category + ".functions");
            for (int j = 0; j < functions.size(); j++) {
                categoryNode.addFunctionToCategory(newFunctionFormat(bundle, (String) functions.get(j)));
            }
        }
        setRoot(root);
    }

    static FunctionFormat newFunctionFormat(ResourceBundle bundle, String name) {
        String label = get(bundle, "function." + name + ".label", name);
        String desc = get(bundle, "function." + name + ".desc", label);
        // A function without a template takes one argument: AVG gives AVG({0}).
        String template = get(bundle, "function." + name + ".template", name + "({0})");
        return new FunctionFormat(name, label, desc, desc, template, list(bundle, "function." + name + ".args"));
    }

    static String get(ResourceBundle bundle, String key, String defaultValue) {
        try {
            return bundle.getString(key);
        } catch (MissingResourceException e) {
            return defaultValue;
        }
    }

    /** The comma-separated items of a key, or an empty list. */
    static List list(ResourceBundle bundle, String key) {
        String value = get(bundle, key, "").trim();
        if (value.length() == 0) {
            return new ArrayList();
        }
        // Spaces around commas are dropped, so "A , B,C" gives [A, B, C]. Items between adjacent
        // commas stay as empty strings, and trailing empty items are dropped. The copy makes the
        // list modifiable.
        List out = new ArrayList(Arrays.asList(value.split("\\s*,\\s*")));
        return out;
    }
}

package com.ralnoro.expressions.visuals;

import java.util.List;
import java.util.ResourceBundle;

/**
 * A list of operations. Made with a tag (SQL or MDX, in any case), it holds the operations listed for
 * that tag in the bundle com.ralnoro.expressions.visuals.Resources: the groups of
 * "TAG.operationGroups", each G a list "TAG.operations.G" of operations O described by
 * "operation.O.label", "operation.O.symbol", "operation.O.template" and "operation.O.args".
 * Groups are separated by null elements.
 */
public class DefaultOperationList extends OperationList {

    private static final long serialVersionUID = 1L;

    public DefaultOperationList(String tag) {
        // Normalized the same way as in DefaultFunctionTree, so both read the same keys for a tag.
        String propertyFileTag = (tag == null) ? "" : tag.trim().toUpperCase(java.util.Locale.ENGLISH);
        ResourceBundle bundle = ResourceBundle.getBundle(DefaultFunctionTree.BUNDLE_NAME);
        List groups = DefaultFunctionTree.list(bundle, propertyFileTag + ".operationGroups");
        for (int i = 0; i < groups.size(); i++) {
            // A null goes before every group except the first, so no separator leads or trails. An
            // empty group still gets its separator, so two nulls can follow each other.
            if (i > 0) {
                add(null);
            }
            List operations = DefaultFunctionTree.list(bundle, propertyFileTag + ".operations." + groups.get(i));
            for (int j = 0; j < operations.size(); j++) {
                String name = (String) operations.get(j);
                String label = DefaultFunctionTree.get(bundle, "operation." + name + ".label", name);
                String symbol = DefaultFunctionTree.get(bundle, "operation." + name + ".symbol", name);
                // The symbol falls back to the name, and the template to a binary form: symbol +
                // gives {0} + {1}.
                String template = DefaultFunctionTree.get(bundle, "operation." + name + ".template", "{0} " + symbol + " {1}");
                // The label doubles as the tool tip, and Operation uses the symbol as the
                // description.
                add(new Operation(name, label, symbol, label, template,
                        DefaultFunctionTree.list(bundle, "operation." + name + ".args")));
            }
        }
    }
}

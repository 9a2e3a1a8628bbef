package com.ralnoro.iquery.metadata.serverprop;

import java.util.List;

/**
 * An operator that a server offers to expressions (arithmetic, comparison, concatenation); its
 * syntax token is the operator symbol.
 */
public class Operator extends Function {

    Operator(String serverID, String id, String label, String description, String toolTip, String syntaxToken,
        Category category, List signatures) {
        // The ID also serves as the name ID, and operators are never distinct.
        super(serverID, id, id, label, description, toolTip, syntaxToken, category, signatures, false);
    }
}

package com.ralnoro.iquery.metadata.serverprop;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A function that a server offers to expressions: its identity, category, texts for the user,
 * and signatures. Its full ID (the server's ID followed by the function's) is what models save.
 */
public class Function {

    private final String _serverID;
    private final String _id;
    private final String _nameID;
    private final FunctionNameID _functionNameID;
    private final String _label;
    private final String _description;
    private final String _toolTip;
    private final String _syntaxToken;
    private final Category _category;
    private final List _signatures;
    private final boolean _distinct;

    Function(String serverID, String id, String nameID, String label, String description, String toolTip,
        String syntaxToken, Category category, List signatures, boolean distinct) {
        _serverID = serverID;
        _id = id;
        _nameID = nameID;
        // Null unless nameID is one of the names FunctionNameID declares.
        _functionNameID = FunctionNameID.forName(nameID);
        _label = label;
        _description = description;
        _toolTip = toolTip;
        _syntaxToken = syntaxToken;
        _category = category;
        // The caller's list is kept, not copied. getSignatures hands out copies.
        _signatures = signatures;
        _distinct = distinct;
    }

    /** The full ID: the server's ID followed by the function's. */
    public String getID() {
        // The parts are joined with no separator: server ID "saswks9_" and ID "SUM" give
        // "saswks9_SUM".
        return _serverID + _id;
    }

    /** The name that identifies the function on every server. */
    public String getNameID() {
        return _nameID;
    }

    /** The server-independent identifier, or null for a function that has none. */
    public FunctionNameID getFunctionNameID() {
        return _functionNameID;
    }

    public String getLabel() {
        return _label;
    }

    public String getDescription() {
        return _description;
    }

    public String getToolTip() {
        return _toolTip;
    }

    /** The name of the function in the server's language. */
    public String getSyntaxToken() {
        return _syntaxToken;
    }

    public Category getCategory() {
        return _category;
    }

    /** The signatures, as FunctionSignature objects. */
    public List getSignatures() {
        // A copy, so callers cannot change the function's signatures.
        return new ArrayList(_signatures);
    }

    /** True if the function aggregates distinct values only. */
    public boolean isDistinct() {
        return _distinct;
    }

    /** The number of parameters of the first signature; -1 when it takes any number. */
    public int getArgumentCount() {
        // No signatures gives 0, the same as a first signature with no parameters.
        int count = 0;
        if (!_signatures.isEmpty()) {
            FunctionSignature signature = (FunctionSignature)_signatures.get(0);
            count = signature.isVarying() ? -1 : signature.getParameters().size();
        }
        return count;
    }

    /**
     * Any of the three aggregate categories counts. containsAggregateFunction relies on this.
     */
    boolean isAggregate() {
        return _category == Category.CAT_AGGREGATE || _category == Category.CAT_COUNTING_AGGREGATE
            || _category == Category.CAT_NONCOUNTING_AGGREGATE;
    }

    /**
     * The syntax template for a call with this many arguments: that of the first signature that
     * takes them; a signature whose last parameter repeats lists all the arguments after the
     * syntax token. Null when no signature takes that many.
     */
    public String getSyntaxTemplateFor(int argumentCount) {
        // The first signature that accepts the count wins, so the order of signatures decides.
        for (Iterator it = _signatures.iterator(); it.hasNext();) {
            FunctionSignature signature = (FunctionSignature)it.next();
            if (signature.accepts(argumentCount)) {
                if (!signature.isVarying()) {
                    return signature.getDefaultSyntaxTemplate();
                }
                // A varying signature's own template is not used here. Token "CATX" with 3
                // arguments gives "CATX({0}, {1}, {2})"; with 0 arguments it gives "CATX()".
                StringBuffer template = new StringBuffer(_syntaxToken).append('(');
                for (int i = 0; i < argumentCount; i++) {
                    template.append(i == 0 ? "" : ", ").append('{').append(i).append('}'); //$NON-NLS-1$ //$NON-NLS-2$
                }
                return template.append(')').toString();
            }
        }
        return null;
    }

    public String toString() {
        return getID();
    }
}

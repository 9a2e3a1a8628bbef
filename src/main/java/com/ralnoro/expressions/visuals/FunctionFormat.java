package com.ralnoro.expressions.visuals;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * A function as a user picks it: its name, label, description and tool tip, the template of a
 * call (a MessageFormat pattern such as SUM({0})), and its arguments, shown by their names.
 */
public class FunctionFormat {

    private final String _name;

    private final String _displayName;

    private final String _description;

    private final String _toolTip;

    private final String _formatString;

    private final List _args;

    public FunctionFormat(String name, String displayName, String description, String toolTip,
            String formatString, List args) {
        _name = name;
        _displayName = displayName;
        _description = description;
        _toolTip = toolTip;
        _formatString = formatString;
        // The arguments are copied, so later changes to the caller's list do not reach this
        // function; null gives no arguments.
        _args = (args == null) ? new ArrayList() : new ArrayList(args);
    }

    public String getName() {
        return _name;
    }

    public String getDisplayName() {
        return _displayName;
    }

    public String getDescription() {
        return _description;
    }

    public String getToolTip() {
        return _toolTip;
    }

    public String getFormatString() {
        return _formatString;
    }

    /** A copy of the arguments. */
    public List getArgs() {
        return new ArrayList(_args);
    }

    /** The name under which an argument is shown; subclasses show their own argument objects. */
    protected String getArgDisplayName(Object arg) {
        return String.valueOf(arg);
    }

    /** The call as it is inserted, with the argument names in place, such as SUM(numeric). */
    public String getInsertText() {
        // Each argument fills the placeholder of its position: IF({0}, {1}, {2}) with cond, a and
        // b gives IF(cond, a, b).
        Object[] names = new Object[_args.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = getArgDisplayName(_args.get(i));
        }
        // Without a template the bare name is inserted. MessageFormat needs '' for a literal
        // quote, and placeholders beyond the arguments stay as written.
        return (_formatString == null) ? _name : MessageFormat.format(_formatString, names);
    }

    /**
     * Lists and trees render a function by its display name.
     */
    public String toString() {
        return _displayName;
    }
}

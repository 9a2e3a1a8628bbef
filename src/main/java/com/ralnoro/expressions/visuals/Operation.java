package com.ralnoro.expressions.visuals;

import java.util.List;

/**
 * An operation as a user picks it: an operator with its symbol and the template of its use,
 * such as {0} + {1}.
 */
public class Operation extends FunctionFormat {

    private final String _symbol;

    public Operation(String name, String displayName, String symbol, String toolTip, String formatString, List args) {
        // The symbol also serves as the description, so getDescription gives the symbol.
        super(name, displayName, symbol, toolTip, formatString, args);
        _symbol = symbol;
    }

    public String getSymbol() {
        return _symbol;
    }
}

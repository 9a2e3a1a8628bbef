package com.ralnoro.iquery.metadata.serverprop;

import java.util.ArrayList;
import java.util.List;

/**
 * One form of a function: its parameters, result type and syntax template, in which {0}, {1}, ...
 * stand for the arguments (java.text.MessageFormat syntax).
 */
public class FunctionSignature {

    private final ParameterType _returnType;
    private final List _parameters;
    private final String _defaultSyntaxTemplate;

    FunctionSignature(ParameterType returnType, List parameters, String defaultSyntaxTemplate) {
        _returnType = returnType;
        // The list is kept as given. The catalogue reader passes an unmodifiable list.
        _parameters = parameters;
        _defaultSyntaxTemplate = defaultSyntaxTemplate;
    }

    public ParameterType getReturnType() {
        return _returnType;
    }

    /** The parameters, as Parameter objects. */
    public List getParameters() {
        return new ArrayList(_parameters);
    }

    public String getDefaultSyntaxTemplate() {
        return _defaultSyntaxTemplate;
    }

    /** True if the signature takes this many arguments. */
    boolean accepts(int argumentCount) {
        // A varying last parameter may appear zero or more times. With two parameters, the last
        // varying, counts 1, 2, 3 and up are accepted. An empty list accepts only 0.
        boolean varying = !_parameters.isEmpty() && ((Parameter)_parameters.get(_parameters.size() - 1)).isVarying();
        return argumentCount == _parameters.size() || (varying && argumentCount >= _parameters.size() - 1);
    }

    boolean isVarying() {
        return !_parameters.isEmpty() && ((Parameter)_parameters.get(_parameters.size() - 1)).isVarying();
    }
}

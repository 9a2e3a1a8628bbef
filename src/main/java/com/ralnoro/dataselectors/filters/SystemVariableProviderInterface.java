package com.ralnoro.dataselectors.filters;

import java.util.List;

/**
 * A filter model that offers system variables (the user's identity ...) as filter values.
 */
public interface SystemVariableProviderInterface {

    List getSystemVariableValueList(Object item) throws FilterException;

    /**
     * True when the value is one of the offered system variables.
     */
    boolean isSystemVariableValue(Object value);
}

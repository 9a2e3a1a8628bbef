package com.ralnoro.dataselectors.filters;

import java.util.List;
import java.util.Map;

/**
 * A filter model that offers prompts as filter values.
 */
public interface PromptValueProviderModelInterface {

    /** The prompts that can be values of the item. */
    List getPromptValueList(Object item);

    /** The prompts that can give a range of values of the item. */
    List getPromptRangeValueList(Object item);

    Map getPromptValueMap();

    /**
     * True when the value is a prompt rather than a literal filter value.
     */
    boolean isPromptedValue(Object value);
}

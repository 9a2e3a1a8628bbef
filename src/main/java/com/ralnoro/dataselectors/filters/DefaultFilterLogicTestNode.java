package com.ralnoro.dataselectors.filters;

/**
 * TODO
 */
public class DefaultFilterLogicTestNode extends AbstractFilterLogicBaseNode implements FilterLogicEditableTestNodeInterface {
}

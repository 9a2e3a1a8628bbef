package com.ralnoro.dataselectors.filters;

/**
 * TODO
 */
public abstract class AbstractFilterItemSimpleListBase extends java.util.AbstractList implements FilterLogicListInterface {
}

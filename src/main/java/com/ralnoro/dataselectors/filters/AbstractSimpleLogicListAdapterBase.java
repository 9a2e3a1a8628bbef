package com.ralnoro.dataselectors.filters;

/**
 * TODO
 */
public abstract class AbstractSimpleLogicListAdapterBase extends java.util.AbstractList implements SimpleLogicListAdapterInterface {
}

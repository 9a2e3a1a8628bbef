package com.ralnoro.dataselectors.filters;

/**
 * TODO
 */
public abstract class AbstractFilterItemListBase extends java.util.ArrayList implements FilterItemListInterface {
}

package com.ralnoro.dataselectors.filters;

/**
 * TODO
 */
public abstract class SimpleFilterListEditorModelBase {
}

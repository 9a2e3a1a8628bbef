package com.ralnoro.dataselectors.filters;

/**
 * TODO
 */
public class InformationMapToSimpleFilterListEditorModelAdapter extends SimpleFilterListEditorModelBase implements SimpleFilterListEditorModelInterface {
}

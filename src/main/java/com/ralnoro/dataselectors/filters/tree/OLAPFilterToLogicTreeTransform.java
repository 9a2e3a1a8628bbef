package com.ralnoro.dataselectors.filters.tree;

/**
 * TODO
 */
public class OLAPFilterToLogicTreeTransform implements com.ralnoro.util.transforms.TransformInterface {
}

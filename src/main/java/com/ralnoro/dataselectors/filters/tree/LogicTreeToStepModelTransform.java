package com.ralnoro.dataselectors.filters.tree;

/**
 * TODO
 */
public class LogicTreeToStepModelTransform implements com.ralnoro.util.transforms.TransformInterface {
}

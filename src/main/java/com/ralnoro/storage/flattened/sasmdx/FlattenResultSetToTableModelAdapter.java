package com.ralnoro.storage.flattened.sasmdx;

/** SKELETON */
public class FlattenResultSetToTableModelAdapter {
}

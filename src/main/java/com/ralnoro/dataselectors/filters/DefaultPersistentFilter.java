package com.ralnoro.dataselectors.filters;

/**
 * TODO
 */
public class DefaultPersistentFilter implements PersistentFilterInterface {
}

package com.ralnoro.dataselectors.filters;

/**
 * TODO
 */
public interface OLAPMemberTreePathFactoryInterface {
}

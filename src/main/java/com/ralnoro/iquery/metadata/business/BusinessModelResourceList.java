package com.ralnoro.iquery.metadata.business;

/**
 * Business model API: BusinessModelResourceList.
 */
public interface BusinessModelResourceList {
}

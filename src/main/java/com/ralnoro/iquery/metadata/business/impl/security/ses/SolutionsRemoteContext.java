package com.ralnoro.iquery.metadata.business.impl.security.ses;

/**
 * Context passed with a request to the solutions table-info service.
 */
public class SolutionsRemoteContext {
}

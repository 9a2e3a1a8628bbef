package com.ralnoro.iquery.metadata.business.impl;

/**
 * Identity, location and version of a business model that another model refers to.
 */
public class BusinessModelReferenceInfoImpl extends AbstractModelReference implements com.ralnoro.iquery.metadata.business.BusinessModelReferenceInfo {
}

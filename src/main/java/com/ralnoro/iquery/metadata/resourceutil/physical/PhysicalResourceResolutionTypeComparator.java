package com.ralnoro.iquery.metadata.resourceutil.physical;

/**
 * Orders physical resources so that containers resolve before their contents.
 */
public class PhysicalResourceResolutionTypeComparator implements java.util.Comparator {
}

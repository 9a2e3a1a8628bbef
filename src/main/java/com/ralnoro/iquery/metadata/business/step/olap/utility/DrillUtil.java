package com.ralnoro.iquery.metadata.business.step.olap.utility;

/**
 * Drill helpers for the navigation steps.
 */
public class DrillUtil {
}

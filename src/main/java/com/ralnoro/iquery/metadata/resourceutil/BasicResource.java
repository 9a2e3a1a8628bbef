package com.ralnoro.iquery.metadata.resourceutil;

/**
 * A resource that replacement may swap for another.
 */
public class BasicResource {
}

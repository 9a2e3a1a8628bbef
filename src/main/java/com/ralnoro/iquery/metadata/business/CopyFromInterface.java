package com.ralnoro.iquery.metadata.business;

/**
 * An object that can take the settings of another.
 */
public interface CopyFromInterface {

}

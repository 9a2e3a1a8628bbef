package com.ralnoro.iquery.metadata.business;

/**
 * A business item that can be put in a map folder.
 */
public interface FolderItem {

}

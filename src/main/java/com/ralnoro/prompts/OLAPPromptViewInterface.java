package com.ralnoro.prompts;

import com.ralnoro.storage.olap.MetadataInterface;

/**
 * A prompt view on OLAP members: it holds the cube metadata the members are read from.
 */
public interface OLAPPromptViewInterface extends PromptViewInterface {

    MetadataInterface getMetadata();
}

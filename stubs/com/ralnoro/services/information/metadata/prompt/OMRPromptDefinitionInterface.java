/*
 * Stand-in of the host platform's API: only the members that this code calls (see README, stubs/).
 */
package com.ralnoro.services.information.metadata.prompt;

/** The metadata of a prompt kept on the metadata server. */
public interface OMRPromptDefinitionInterface extends com.ralnoro.services.information.metadata.MetadataInterface {
}

package com.ralnoro.actionprovider;

/**
 * A command that tells whether it applies to the context of an action filter, so that a
 * viewer offers it (in a menu, for instance) only where it makes sense.
 */
public interface CommandSupportedInterface {

    /**
     * Returns true when the command applies to the context the filter describes.
     */
    boolean isSupported(ActionSupportFilter actionFilter);
}

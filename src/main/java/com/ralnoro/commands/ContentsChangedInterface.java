package com.ralnoro.commands;

import java.util.Map;

/**
 * A command that tells its host whether its last run changed the contents of the model it
 * acted on, and if so with which event information and from which source, so that the host
 * can refresh the views of that model.
 */
public interface ContentsChangedInterface {

    /**
     * Returns true when the last run of the command changed the contents of its model.
     */
    boolean isContentsChanged();

    /**
     * Returns the information about the change, such as "ROW" -> "INITIALIZE".
     */
    Map getEventInfo();

    /**
     * Returns the object whose contents changed.
     */
    Object getEventSource();
}

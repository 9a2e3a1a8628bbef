package com.ralnoro.actionprovider;

/**
 * A command that reports its status for the context of an action filter. The status values
 * the commands return are the constants below; a viewer enables the command only for
 * {@link #STATUS_ENABLED}.
 */
public interface CommandStatusInterface {

    /** The command can run. */
    int STATUS_ENABLED = 0;

    /** The model is not of a kind the command works on. */
    int STATUS_NOT_APPLICABLE = 1;

    /** The command is disabled (no model, totals, or the data set does not allow it). */
    int STATUS_DISABLED = 2;

    /** The item the command would act on does not allow the action. */
    int STATUS_ITEM_NOT_ALLOWED = 4;

    /** The data source is not of the structure the command needs (OLAP). */
    int STATUS_WRONG_SOURCE = 16;

    /**
     * Returns the status of the command for the context the filter describes.
     */
    int getCommandStatus(ActionSupportFilter filter);
}

package com.ralnoro.dataselectors;

/**
 * A selector dialog of the viewer: it shows and edits its model (a selector adapter) and
 * is opened and closed by its command. The viewer hands it to the command.
 */
public interface DataSelectorInterface {

    /** @return the selector's model */
    public Object getSelectorModel();

    /** Sets the model that the selector shows and edits. */
    public void setSelectorModel(Object model);

    /** Shows or hides the selector. */
    public void setVisible(boolean visible);
}

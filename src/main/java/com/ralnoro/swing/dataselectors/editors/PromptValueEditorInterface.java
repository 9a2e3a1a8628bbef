package com.ralnoro.swing.dataselectors.editors;

/**
 * An editor of a filter value given by a prompt.
 */
public interface PromptValueEditorInterface extends EditorInterface {

    /** Sets the data type of the prompt's values. */
    public void setPromptType(int promptType);

    /**
     * Sets the data to edit: a list of the test node, the current value, and Boolean.TRUE
     * for a range prompt.
     */
    public void setPromptData(Object promptData);

    /** @return the edited value, or null */
    public Object getPromptData();
}

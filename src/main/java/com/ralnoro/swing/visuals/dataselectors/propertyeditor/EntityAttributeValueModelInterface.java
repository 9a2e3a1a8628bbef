package com.ralnoro.swing.visuals.dataselectors.propertyeditor;

import com.ralnoro.entities.AttributeDescriptorInterface;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The model of a property editor over an entity's attributes: the properties and their
 * values, the editor and the values offered for each, and the checks and the commit of the
 * user's values.
 */
public interface EntityAttributeValueModelInterface {

    public Map getProperties(Locale locale);

    public String getEditor(String propertyName, String contextName);

    /**
     * Values set here are the user's values, which are checked with validateValue and committed
     * with commitChanges.
     */
    public void setValue(String property, Object value);

    /**
     * throwException chooses between two ways of reporting a value that fails the check: an
     * exception, or a false return.
     */
    public boolean validateValue(Object value, String propertyName, boolean throwException);

    public List getAvailableValues(String propertyName);

    public void commitChanges();

    public void cancel();

    public List getSelectedValues(String propertyName);

    public Object getApplicationData();

    public void setApplicationData(Object data);

    public Map getSupplementalProperties(String propertyName);

    public String getTextForEmptyStringLabel();

    public void setTextForEmptyStringLabel(String emptyStringText);

    public int getType(String propertyName);

    public void setEditorInstructionText(Map editorInformationTextMap);

    public String getEditorInstructionText(String propertyName);

    /**
     * Maps a data type and a context name to an editor class name.
     */
    public void setEditorMapping(int type, String contextName, String editorClassName);

    public AttributeDescriptorInterface getAttributeDescriptor(String attribute);

    public boolean isRequired(String propertyName);

}

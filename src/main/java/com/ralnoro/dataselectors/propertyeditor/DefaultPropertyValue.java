package com.ralnoro.dataselectors.propertyeditor;

import com.ralnoro.entities.AttributeDescriptor;
import com.ralnoro.swing.visuals.dataselectors.propertyeditor.PropertyValueInterface;

import java.util.Locale;

/**
 * Property value pairing a display string with its raw value; the locale is ignored when
 * formatting.
 */
public class DefaultPropertyValue
            implements PropertyValueInterface {

	private String formattedValue;
	private Object unformattedValue;

    /** Creates a new instance holding a formatted and an unformatted value */
    public DefaultPropertyValue(String formattedValue, Object unformattedValue) {
    	this.formattedValue = formattedValue;
    	this.unformattedValue = unformattedValue;
    }


    /** Creates a new instance for an attribute descriptor; no values are taken from the descriptor */
    public DefaultPropertyValue(AttributeDescriptor ad) {
    	this.formattedValue = formattedValue;
    	this.unformattedValue = unformattedValue;
    }


    /**
     * @see com.ralnoro.swing.visuals.dataselectors.propertyeditor.PropertyValueInterface#getFormattedValue()
     */
    public String getFormattedValue() {
    	return getFormattedValue(Locale.getDefault());
    }

	/**
	 * @see com.ralnoro.swing.visuals.dataselectors.propertyeditor.PropertyValueInterface#getFormattedValue(Locale)
	 */
    public String getFormattedValue(Locale locale) {
    	return formattedValue;
    }
    /**
     * @see com.ralnoro.swing.visuals.dataselectors.propertyeditor.PropertyValueInterface#getUnformattedValue()
     */
    public Object getUnformattedValue() {
    	return unformattedValue;
    }

   /**
    * Returns the formatted value.
    * */
    public String toString() {
    	return formattedValue;
    }


	/**
     * @see com.ralnoro.swing.visuals.dataselectors.propertyeditor.PropertyValueInterface#equals(PropertyValueInterface, Locale)
     */
    public boolean equals(PropertyValueInterface dvi, Locale locale) {
    	Object thisUnformattedValue = getUnformattedValue();
    	Object dviUnformattedValue = dvi.getUnformattedValue();

    	Object thisFormattedValue = getFormattedValue(locale);
    	Object dviFormattedValue = dvi.getFormattedValue(locale);

    	//if unformatted are present, then compare these
    	if(thisUnformattedValue != null && dviUnformattedValue != null) {
    		if(thisUnformattedValue.toString().equals(dviUnformattedValue.toString())) {
    			return true;
    		}
    		else {
    			return false;
    		}
    	//else if formatted are present, then compare these
    	}else if(thisFormattedValue != null && dviFormattedValue != null) {
    		if(getFormattedValue(locale).equals(dvi.getFormattedValue(locale))) {
    			return true;
    		}
    		else {
    			return false;
        	}
    	} else {
    		//neither unformatted nor formatted values are set in both objects
    		return false;
    	}

    }

}

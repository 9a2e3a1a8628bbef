package com.ralnoro.storage.valueprovider;

import com.ralnoro.datatypes.DataTypeInterface;
import com.ralnoro.util.xmlpersist.PersistenceInterface;

import java.util.Locale;

/**
 * Lists the choices of a prompt or filter: as a list of {@link com.ralnoro.util.ValueItem}s or,
 * where the values have levels, as a tree. An index and count give a page of the values (count
 * -1 for all of them from the index).
 */
public interface ValueProviderInterface extends PersistenceInterface {

    Object getValues(Locale locale) throws ValueProviderException;

    /**
     * count -1 takes every value from the index on.
     */
    Object getValues(Locale locale, int index, int count) throws ValueProviderException;

    Object getValues(Locale locale, ValueType returnType) throws ValueProviderException;

    Object getValues(Locale locale, ValueType returnType, int index, int count) throws ValueProviderException;

    /** The data type of the values. */
    DataTypeInterface getDataType() throws ValueProviderException;

    /** Whether a viewer shows the values beside their labels. */
    boolean isValueDisplayed();

    void setValueDisplayed(boolean displayValue);
}

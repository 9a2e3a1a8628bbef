package com.ralnoro.table;

import java.util.Locale;

/**
 * A table model that gives its values both formatted (as text) and unformatted.
 */
public interface FormattedInterface {

    String getFormattedValueAt(int rowIndex, int columnIndex);

    Object getUnformattedValueAt(int rowIndex, int columnIndex);

    Class getUnformattedColumnClass(int columnIndex);

    String getFormat(int columnIndex);

    boolean isFormattedDataReturned();

    /**
     * Chooses whether formatted data is used; isFormattedDataUsed reads the choice back, and
     * isFormattedDataReturned is asked separately.
     */
    void setFormattedDataUsed(boolean useFormattedData);

    boolean isFormattedDataUsed();

    void setFormatLocale(Locale locale);

    Locale getFormatLocale();
}

package com.ralnoro.swing.visuals.dataselectors.format;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The model of a format chooser: the categories of formats that fit a data type, and the
 * formats of a category.
 */
public interface FormatAdapterInterface {

    /**
     * @param dataType a java.sql.Types type
     * @return the categories of formats for the type, categories to their shown names
     */
    public Map getFormatTypes(int dataType, Locale locale);

    /** @return the formats (FormatDescription objects) of the category */
    public List getFormatByType(Object formatCategory, Locale locale);
}

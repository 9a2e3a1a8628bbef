/*
 * Adds setters to the OLAP member definition for where the members come from (data source,
 * hierarchy name or data item), the selection counts and order, the accepted special values, and
 * how a list of values reaches a macro variable.
 */
package com.ralnoro.prompts.definitions;

import com.ralnoro.models.datasources.DataSourceInterface;
import com.ralnoro.util.SupportedSpecialValues;

/**
 * The setters of an OLAP member prompt definition.
 */
public interface MutableOLAPMemberNameDefinitionInterface extends OLAPMemberNameDefinitionInterface {

    void setDataSource(DataSourceInterface dataSource);

    void setUniqueHierarchyName(String uniqueHierarchyName);

    void setDataItem(Object dataItem);

    void setMaximumValueCount(int maximumValueCount);

    void setMinimumValueCount(int minimumValueCount);

    void setSelectionOrdered(boolean selectionOrdered);

    void setSupportedSpecialValues(SupportedSpecialValues specialValuesSupported);

    void setMacroVariableListFormat(int listFormat);

    void setMacroVariableQuote(String quote);

    void setMacroVariableListDelimiter(String delimiter);
}

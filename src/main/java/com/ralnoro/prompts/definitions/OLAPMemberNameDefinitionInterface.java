package com.ralnoro.prompts.definitions;

import com.ralnoro.models.datasources.DataSourceInterface;
import com.ralnoro.util.SupportedSpecialValues;

import java.util.Collection;
import java.util.Locale;

/**
 * A prompt definition whose values are OLAP members of a hierarchy, taken from an OLAP data
 * item of an information map or from a hierarchy data source.
 */
public interface OLAPMemberNameDefinitionInterface extends SelectableDefinitionInterface, ValueProviderDefinitionInterface {

    DataSourceInterface getDataSource();

    String getUniqueHierarchyName();

    Object getDataItem();

    /**
     * Checks one member on its own, not a whole selection or its count.
     */
    boolean validIndividualValue(Object value);

    /**
     * The messages for one member; empty when the member is valid.
     */
    Collection getIndivdualPromptValueValidationErrors(Object value, Locale locale);

    boolean isAllowUserValues();

    int getPageSize();

    SupportedSpecialValues getSupportedSpecialValues();
}

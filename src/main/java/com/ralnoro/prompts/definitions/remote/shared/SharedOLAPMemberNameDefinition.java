package com.ralnoro.prompts.definitions.remote.shared;

import com.ralnoro.models.datasources.DataSourceInterface;
import com.ralnoro.prompts.SharedPromptFactory;
import com.ralnoro.prompts.definitions.MutableOLAPMemberNameDefinitionInterface;
import com.ralnoro.prompts.definitions.remote.OLAPMemberNameDefinition;
import com.ralnoro.prompts.definitions.shared.SharedPromptDefinition;
import com.ralnoro.storage.valueprovider.ValueProviderInterface;
import com.ralnoro.util.SupportedSpecialValues;

import java.util.Collection;
import java.util.Locale;
import java.util.prefs.BackingStoreException;

/**
 * Implementation of a shared OLAP member name prompt definition. All calls
 * are delegated to an internal {@link OLAPMemberNameDefinition}.
 */

public class SharedOLAPMemberNameDefinition extends SharedPromptDefinition implements MutableOLAPMemberNameDefinitionInterface {

    /**
     * Default constructor. The internal definition is created lazily.
     */
    public SharedOLAPMemberNameDefinition() {
    }

    /**
     * Construct a new instance of a shared OLAP member name prompt.
     * 
     * @param sharedPromptLocation
     *            location of shared prompts
     * @param sharedPromptFactory
     *            factory used to obtain server connections
     * @throws BackingStoreException
     *             if there is a problem obtaining the prompt definition
     */
    public SharedOLAPMemberNameDefinition(final String sharedPromptLocation, final SharedPromptFactory sharedPromptFactory) throws BackingStoreException {
        // The superclass constructor receives the same location and factory, and the location is
        // then set again through setSharedPromptLocation, so any work that setter does runs after
        // the superclass has finished its own setup.
        super(sharedPromptLocation, sharedPromptFactory);
        setSharedPromptLocation(sharedPromptLocation, sharedPromptFactory);
    }

    /**
     * Returns the fixed element name for this definition type; it is a literal, so renaming the
     * class does not change it.
     */
    public String getDefinitionElementName() {
        return "SharedOLAPMemberNameDefinition";
    }

    /**
     * Every accessor goes through here, so the internal definition exists before the first
     * delegated call; the cast assumes internalPromptDefinition holds a
     * MutableOLAPMemberNameDefinitionInterface, which init guarantees only when it created the
     * object itself.
     */
    private MutableOLAPMemberNameDefinitionInterface getInternalDefinition() {
        init();
        return (MutableOLAPMemberNameDefinitionInterface) internalPromptDefinition;
    }

    /**
     * Creates the internal OLAPMemberNameDefinition only when none is set yet, so a definition
     * already assigned is kept and repeated calls do not replace it or lose its state.
     */
    protected void init() {
        if (null == internalPromptDefinition) {
            internalPromptDefinition = new OLAPMemberNameDefinition();
        }
    }

    /**
     * Setters write straight through to the internal definition, so the values are held only there
     * and the getters read back the same object.
     */
    public void setDataSource(final DataSourceInterface dataSource) {
        getInternalDefinition().setDataSource(dataSource);
    }

    public DataSourceInterface getDataSource() {
        return getInternalDefinition().getDataSource();
    }

    /**
     * @param uniqueHierarchyName
     *            name of the hiearchy that this member is for
     */
    public void setUniqueHierarchyName(final String uniqueHierarchyName) {
        getInternalDefinition().setUniqueHierarchyName(uniqueHierarchyName);
    }

    /**
     * @return name of the hierarchy
     */
    public String getUniqueHierarchyName() {
        return getInternalDefinition().getUniqueHierarchyName();
    }

    /**
     * The hierarchy name will be derived from this object and this object will
     * not be used at run time. This object should be non-transitory enough to
     * be used for serialization.
     * 
     * @param dataItem
     *            the dataItem whose MetaData attribute will be used to derive
     *            the hierarchy name
     */
    public void setDataItem(final Object dataItem) {
        // Only the object is passed on; deriving the hierarchy name from it is left to the
        // internal definition.
        getInternalDefinition().setDataItem(dataItem);
    }

    /**
     * Non-transitory object used to derive the hierarchy name
     * 
     * @return object that will be used to retrive the hierarchy name
     */
    public Object getDataItem() {
        return getInternalDefinition().getDataItem();
    }

    public int getMaximumValueCount() {
        return getInternalDefinition().getMaximumValueCount();
    }

    public int getMinimumValueCount() {
        return getInternalDefinition().getMinimumValueCount();
    }

    public int getSelectionType() {
        return getInternalDefinition().getSelectionType();
    }

    /**
     * @return flag indicating whether ordered selections are supported
     */
    public boolean isSelectionOrdered() {
        return getInternalDefinition().isSelectionOrdered();
    }

    public boolean validIndividualValue(final Object value) {
        return getInternalDefinition().validIndividualValue(value);
    }

    /**
     * Very lightweight method to validate individual values.
     * 
     * @param value
     *            value to be validated
     * @param locale
     *            locale to be used in returned strings.
     * @return A collection of problems with the value specified. If the value
     *         is valid then an empty collection will be returned.
     */
    public Collection getIndivdualPromptValueValidationErrors(final Object value, final Locale locale) {
        // Validation is delegated unchanged, including the empty collection for a valid value and
        // the strings built for the given locale.
        return getInternalDefinition().getIndivdualPromptValueValidationErrors(value, locale);
    }

    public ValueProviderInterface getValueProvider() {
        return getInternalDefinition().getValueProvider();
    }

    public boolean isAllowUserValues() {
        return getInternalDefinition().isAllowUserValues();
    }

    /**
     * Returns the page size for retrieving values of a dynamic promptDef. When
     * this promptDef requests more than one page worth of values from the
     * DataProvider, it a series of "paging" calls are chained so as to provide
     * the user with a subset of values in the UI. The server-side developer
     * needs to specify the page size to be used.
     * 
     * @return page size tobe used when retrieving dynmacically updated prompt
     *         values from the value provider
     */
    public int getPageSize() {
        return getInternalDefinition().getPageSize();
    }

    public SupportedSpecialValues getSupportedSpecialValues() {
        return getInternalDefinition().getSupportedSpecialValues();
    }

    /**
     * @param maximumValueCount
     *            The maximumValueCount to set.
     */
    public void setMaximumValueCount(final int maximumValueCount) {
        // No range check happens here; whatever limits apply to the minimum and maximum counts are
        // enforced, if at all, by the internal definition.
        getInternalDefinition().setMaximumValueCount(maximumValueCount);
    }

    /**
     * @param minimumValueCount
     *            The minimumValueCount to set.
     */
    public void setMinimumValueCount(final int minimumValueCount) {
        getInternalDefinition().setMinimumValueCount(minimumValueCount);
    }

    /**
     * @param selectionOrdered
     *            The selectionOrdered to set.
     */
    public void setSelectionOrdered(final boolean selectionOrdered) {
        getInternalDefinition().setSelectionOrdered(selectionOrdered);
    }

    public void setSupportedSpecialValues(final SupportedSpecialValues specialValuesSupported) {
        getInternalDefinition().setSupportedSpecialValues(specialValuesSupported);
    }

    public int getMacroVariableListFormat() {
        return getInternalDefinition().getMacroVariableListFormat();
    }

    public String getMacroVariableQuote() {
        return getInternalDefinition().getMacroVariableQuote();
    }

    public String getMacroVariableListDelimiter() {
        return getInternalDefinition().getMacroVariableListDelimiter();
    }

    /**
     * The macro variable list format, quote and delimiter are stored on the internal definition
     * like every other property.
     */
    public void setMacroVariableListFormat(final int listFormat) {
        getInternalDefinition().setMacroVariableListFormat(listFormat);
    }

    public void setMacroVariableQuote(final String quote) {
        getInternalDefinition().setMacroVariableQuote(quote);
    }

    public void setMacroVariableListDelimiter(final String delimiter) {
        getInternalDefinition().setMacroVariableListDelimiter(delimiter);
    }

}

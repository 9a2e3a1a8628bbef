package com.ralnoro.prompts.definitions.remote;

import com.ralnoro.datatypes.CollectionType;
import com.ralnoro.datatypes.DataTypeInterface;
import com.ralnoro.datatypes.OLAPMemberNameType;
import com.ralnoro.iquery.metadata.InvalidIDException;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.models.OLAPMemberName;
import com.ralnoro.models.OLAPMemberNameInterface;
import com.ralnoro.models.datasources.BaseDataSource;
import com.ralnoro.models.datasources.DataSourceInterface;
import com.ralnoro.prompts.DynamicPromptValueContextInterface;
import com.ralnoro.prompts.DynamicValueProviderInterface;
import com.ralnoro.prompts.PromptUtil;
import com.ralnoro.prompts.datatypes.values.BasePersistedValue;
import com.ralnoro.prompts.datatypes.values.CollectionValue;
import com.ralnoro.prompts.datatypes.values.DataSourceValue;
import com.ralnoro.prompts.datatypes.values.OLAPMemberNameValue;
import com.ralnoro.prompts.datatypes.values.ValueUtil;
import com.ralnoro.prompts.definitions.MutableOLAPMemberNameDefinitionInterface;
import com.ralnoro.prompts.definitions.PromptDefinition;
import com.ralnoro.prompts.definitions.SelectableDefinitionSupport;
import com.ralnoro.prompts.definitions.SupportedSpecialValuesDefinitionSupport;
import com.ralnoro.prompts.definitions.ValueProviderDefinitionSupport;
import com.ralnoro.prompts.valueprovider.dynamic.DataProvider;
import com.ralnoro.prompts.valueprovider.dynamic.iq.OLAPDataItemValueProvider;
import com.ralnoro.prompts.valueprovider.dynamic.olap.PromptMemberValueProvider;
import com.ralnoro.services.user.UserContextInterface;
import com.ralnoro.storage.editableproperties.PropertyList;
import com.ralnoro.storage.editableproperties.PropertyMap;
import com.ralnoro.storage.exception.ServerConnectionException;
import com.ralnoro.storage.valueprovider.ValueProviderException;
import com.ralnoro.storage.valueprovider.ValueProviderInterface;
import com.ralnoro.text.Message;
import com.ralnoro.util.ListFactory;
import com.ralnoro.util.Strings;
import com.ralnoro.util.SupportedSpecialValues;
import com.ralnoro.util.Util;
import com.ralnoro.util.log.ComponentLogFactoryInterface;
import com.ralnoro.util.log.LoggerFactoryInterface;
import com.ralnoro.util.xmlpersist.AttributesProvider;
import com.ralnoro.util.xmlpersist.IntegratedWritingContext;
import com.ralnoro.util.xmlpersist.PersistenceInterface;
import com.ralnoro.util.xmlpersist.PromptsReadingContext;
import com.ralnoro.util.xmlpersist.PromptsWritingContext;
import com.ralnoro.util.xmlpersist.RelatedObjectListsHolder;
import com.ralnoro.util.xmlpersist.XmlUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.prefs.BackingStoreException;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * A prompt definition whose values are OLAP member names. The values are
 * sourced either from an OLAP <code>DataItem</code> of an information map
 * or from a legacy hierarchy <code>DataSource</code>.
 **/

public class OLAPMemberNameDefinition
    extends PromptDefinition
    implements MutableOLAPMemberNameDefinitionInterface
{
    /* Prefix to the resources in the resource bundle*/
    public static final String RB_KEY = "OLAPMemberNameDefinition.";

    private SelectableDefinitionSupport selectableSupport;

    private ValueProviderDefinitionSupport valueProviderSupport;

    private SupportedSpecialValuesDefinitionSupport specialValueSupport;

    private DataSourceInterface dataSource;

    private String uniqueHierarchyName;

    private String levelName;

    private DataItem dataItem;

    private String dataItemId;

    private int level;

    private boolean newVPNeeded;

    /**
     * Creates an instance of <code>OLAPMemberNameDefinition</code> with <code>null</code>
     * prompt name.
     **/
    public OLAPMemberNameDefinition()
    {
        init();
    }

    /**
     * Creates an instance with the given prompt name.
     *
     * @param promptName
     *  The name of the newly created definition.
     **/
    public OLAPMemberNameDefinition(String promptName)
    {
        super(promptName);
        init();
    }

    private void init()
    {
        this.selectableSupport = new SelectableDefinitionSupport(this);
        this.valueProviderSupport = new ValueProviderDefinitionSupport();
        this.specialValueSupport
            = new SupportedSpecialValuesDefinitionSupport();
        // Missing values are allowed among the special values by default.
        this.specialValueSupport.setAllowMissing(true);
        // -1 marks the descendent level as unset; it is also the value left out when writing the
        // level.
        this.level = -1;
        this.newVPNeeded = false;
    }

    /**
     * Returns <code>true</code> if <code>value</code> is a valid
     * <i>prompt value</i> of this <code>PromptDefinition</code>; Otherwise
     * returns <code>false</code>.
     *
     * @param value
     *    An object that is to be tested for registry as a valid
     *    <i>prompt value</i> for this <code>PromptDefinition</code>.
     *
     * @return     <code>true</code> if <code>value</code> is a valid
     *             <i>prompt value</i> for this <code>PromptDefinition</code>;
     *             otherwise <code>false</code>.
     **/
    public boolean isPromptValueValid(Object value)
    {
        return (super.isPromptValueValid(value)
                && selectableSupport.isPromptValueValid(value)
                && specialValueSupport.isPromptValueValid(value));
    }

    /**
     * Returns <code>true</code> if <code>value</code> is a valid
     * <i>prompt value</i> of this <code>PromptDefinition</code>; Otherwise
     * returns <code>false</code>.
     *
     * @param value
     *    An object that is to be tested for registry as a valid
     *    <i>prompt value</i> for this <code>PromptDefinition</code>.
     *
     * @return     <code>true</code> if <code>value</code> is a valid
     *             <i>prompt value</i> for this <code>PromptDefinition</code>;
     *             otherwise <code>false</code>.
     **/
    public boolean validIndividualValue(Object value) {
        long returnValue = validateIndividualValue(value);
        return (returnValue == 0) ? true : false;
    }

    public Collection getIndivdualPromptValueValidationErrors(Object value,
        Locale locale)
    {
        long returnValue = validateIndividualValue(value);
        return populateMapWithErrors(null, returnValue, value, false, locale);
    }

    /**
     * Validate the individual OLAPMemberName object against its definition and return a bitVector
     * indicating the validation errors
     * @param value
     * @return bitVector with individual bits set indicating individual validation errors
     */
    private long validateIndividualValue(Object value) {
        long returnValue = 0;
        // A null value sets no bit here; whether null is allowed is left to the selectable and
        // special value checks.
        if (value != null && !(value instanceof OLAPMemberNameInterface))
            returnValue |= 1L;
        else if (value instanceof OLAPMemberNameInterface){
            // check datasource validity
            OLAPMemberNameInterface olap = (OLAPMemberNameInterface)value;
            // A mismatch is flagged only when both sides have a data source; a member with no data
            // source passes, which matches the default values written without one.
            if (this.getDataSource() != null && olap.getDataSource() != null &&
                    !olap.getDataSource().equals(this.getDataSource())) {
                // Bit 0x20000000 marks a data source mismatch and bit 1 marks a non-member value;
                // populateMapWithErrors turns exactly these two bits into messages.
                returnValue |= 0x20000000L;
            }
        }
        return returnValue;
    }


    /**
     * Validate the value object against its definition and return a bitVector
     * indicating the validation errors – can occur for multi-cardinality objects
     * @param value
     * @return bitVector with individual bits set indicating individual or aggregated validation errors
     */
    private long validateValue(Object value) {
        long returnValue = 0;


        // Arrays and collections are checked element by element and their bits OR-ed, so each
        // error kind is reported once however many elements fail.
        if (value instanceof Object[]){
            Object[] array = (Object[])value;
            for (int i = 0; i < array.length; i++){
            	returnValue |= validateIndividualValue(array[i]);
            }
        }
        else if (value instanceof Collection){
            Collection collection = (Collection)value;
            for (Iterator iter = collection.iterator(); iter.hasNext();){
                Object element = iter.next();
            	returnValue |= validateIndividualValue(element);
            }
        }
        else {
        	returnValue |= validateIndividualValue(value);
        }
        return returnValue;
    }


    public Collection getPromptValueValidationErrors(Object value, Locale locale)
    {
        Collection errors = super.getPromptValueValidationErrors(value, locale);
        errors = PromptUtil.addErrors(errors,
            selectableSupport.getPromptValueValidationErrors(value, locale));
        errors = PromptUtil.addErrors(errors,
            specialValueSupport.getPromptValueValidationErrors(value, locale));

        long returnValue = validateValue(value);
        errors = populateMapWithErrors(errors, returnValue, value, false, locale);
        return errors;
    }
    
    /**
     * Maps the error bits to localized messages; defaultValue picks the wording that names the
     * default value instead of an entered value.
     */
    private Collection populateMapWithErrors(Collection errors, long errorCode, Object value, boolean defaultValue, Locale locale) {

        if ((errorCode & 1L) == 1L) {
            if (defaultValue)
                errors = PromptUtil.addError(errors, 1L,
                        Message.format(RB.getStringResource(RB_KEY, "defaultValueNotAnOLAPMemberName.fmt.txt", locale), value));
            else 
                errors = PromptUtil.addError(errors, 1L,
                   Message.format(RB.getStringResource(RB_KEY, "notAnOLAPMemberName.fmt.txt", locale), value)); 
        }
        if ((errorCode & 0x20000000L) == 0x20000000L){
            if (defaultValue)
                errors = PromptUtil.addError(errors, 0x20000000L,
                        Message.format(RB.getStringResource(RB_KEY, "defaultValueInvalidDataSource.fmt.txt", locale), value));
            else
                errors = PromptUtil.addError(errors, 0x20000000L,
                    Message.format(RB.getStringResource(RB_KEY, "invalidDataSource.fmt.txt", locale), value));
            }
        return errors;
    }

    public Collection validateDefinition(Locale locale)
    {
        Collection errors = super.validateDefinition(locale);
        Object dv = isDefaultValueSet() ? getDefaultValue() : null;
        errors = PromptUtil.addErrors(errors,
            selectableSupport.validateDefinition(dv, locale));
        errors = PromptUtil.addErrors(errors,
            specialValueSupport.validateDefinition(dv, locale));

        Object dataItem;
        dataItem = this.getDataItem();
        long returnValue = 0;

        DataSourceInterface dataSource;
        dataSource = this.getDataSource();
        if (dataSource != null)
        {
            String dataSourceLocation = dataSource.getDataSourceLocation();
            if (dataSourceLocation == null)
            {
                returnValue |= 0x20000L;
                errors = PromptUtil.addError(errors, 0x20000L,
                    RB.getStringResource(RB_KEY, "noDataSource.txt", locale));
            }
            else
            {
                if (dataItem == null)
                {
                    returnValue |= 0x10000000L;
                    errors = PromptUtil.addError(errors, 0x10000000L,
                            RB.getStringResource(RB_KEY, "noDataItems.txt", locale));
                }
            }
        }
        else
        {
            returnValue |= 0x20000L;
            errors = PromptUtil.addError(errors, 0x20000L,
                RB.getStringResource(RB_KEY, "noDataSource.txt", locale));
        }
        
        if (returnValue == 0) {
            // the default value is only checked once the source settings are valid
            returnValue = validateValue(dv);
            errors = populateMapWithErrors(errors, returnValue, dv, true, locale);
            
        }
        return errors;
    }

    public DataTypeInterface getPromptDataType()
    {
        // SELECTION_SINGLE gives a single member type; every other selection type is treated as
        // a collection of members.
        if (this.getSelectionType() == SELECTION_SINGLE)
            return OLAPMemberNameType.DEFAULT_INSTANCE;
        else
            return CollectionType.DEFAULT_INSTANCE_OLAPMEMBER;
    }

    /**
     * Set the data source type & location. Throws IllegalArgumentException if not a valid setting of
     * this property.
     *
     * @param dataSource - the data source type and location.
     */
    public void setDataSource(DataSourceInterface dataSource)
    {
        // Only data source types 2 and 8 are accepted; null is allowed and clears the source.
        if (dataSource != null
            && (dataSource.getDataSourceType() != 2L  && dataSource.getDataSourceType() != 8L))
        {
            throw new IllegalArgumentException(RB.getStringResource(RB_KEY,
                "invalidDataSourceType.txt"));
        }
        // Setting an equal source leaves the current provider in place.
        if (!Util.equal(this.dataSource, dataSource))
        {
            this.dataSource = dataSource;
            newVPNeeded = true;
        }

    }

    /**
     * Return the DataSource for this definition, if set. Note that if a DataItem is set, the data
     * item's parent information map is returned.
     *
     * @return DataSourceInterface - encapsulates the data source type and location.
     */
    public DataSourceInterface getDataSource()
    {
        // With no explicit source, one of type 8 is derived from the data item's path and cached
        // in the field, so later calls return the same instance.
        if (dataSource == null)
        {
            Object dataItem = getDataItem();
            if (dataItem != null)
            {
                String path = DataProvider.getPathUrl((DataItem)dataItem);
                if (path != null)
                {
                    // then create a new DataSourceInterface
                    dataSource = new BaseDataSource(8L, path);
                }

            }
        }
        return dataSource;
    }

    public String getUniqueHierarchyName()
    {
        return uniqueHierarchyName;
    }

    public void setUniqueHierarchyName(String uniqueHierarchyName)
    {
        if (!Strings.equal(this.uniqueHierarchyName, uniqueHierarchyName, true, false))
        {
            this.uniqueHierarchyName = uniqueHierarchyName;
            // clear data item name
            dataItem = null;
            newVPNeeded = true;
        }
    }

    /**
     * Return the descendent level to be used for this OLAPMemberName definition.
     *
     *
     * @return level - descendent level of this name to be displayed.
     */
    public int getLevel()
    {
        return this.level;
    }

    /**
     * Set the descendent level to be used for this OLAPMemberName definition. This must be a legal
     * value or -1, meaning an unset value.
     *
     *
     * @param level - descendent level from dataItem to show in the UI.
     */
    public void setLevel(int level)
    {
        if (this.level != level)
        {
            this.level = level;
            ValueProviderInterface vp = this.valueProviderSupport.getValueProvider();
            // An existing data item provider is updated in place; any other provider, or none, is
            // rebuilt on the next getValueProvider call.
            if (vp instanceof OLAPDataItemValueProvider)
                ((OLAPDataItemValueProvider) vp).setDescendentLevel(level);
            else {
            	newVPNeeded = true;
            }
        }
    }
        

    /**
     * Return the unique level name (as a string) to be used for this legacy / SAS server OLAP member name definition.
     *
     *
     * @return levelName - used as the "root" on prompt value fetch.
     */
    public String getLevelName()
    {
        return this.levelName;
    }

    /**
     * Set the unique level name of this legacy / SAS server OLAP member name definition. This must be a legal
     * value or null, meaning an unset value.
     *
     *
     * @param levelName - unique level name used as the "root" on prompt value fetch.
     */
    public void setLevelName(String levelName)
    {
        // This is a reference comparison, so an equal but distinct string still counts as a change
        // and updates the provider or marks it stale.
        if (this.levelName != levelName)
        {
            this.levelName = levelName;
            ValueProviderInterface vp = this.valueProviderSupport.getValueProvider();
            if (vp instanceof PromptMemberValueProvider)
                ((PromptMemberValueProvider) vp).setUniqueLevelName(levelName);
            else 
            	newVPNeeded = true;
            
        }
    }

    /**
     * Set the data item identifying an OLAP resource that this prompt is related to. This is only
     * valid for IQ (DataItem) based definitions. Setting a new value clears the unique
     * hierarchy name and sets the data source to the data item's information map.
     *
     * @param dataItem - the resource used to populate the prompt values.
     * @throws IllegalArgumentException -- if the value is not a DataItem!
     */
    public void setDataItem(Object dataItem)
    {
        if (dataItem instanceof DataItem)
        {
            if (!Util.equal(this.dataItem, dataItem))
            {
                this.dataItem = (DataItem) dataItem;
                String path = DataProvider.getPathUrl((DataItem)dataItem);
                // A new type 8 source is made only when the path differs from the current
                // location, compared without case; an unchanged location keeps the existing source
                // object.
                if (path != null
                    && (dataSource == null || !Strings.equal(dataSource.getDataSourceLocation(), path,
                                                             false, false)))
                {
                    // then create a new DataSourceInterface
                    dataSource = new BaseDataSource(8L, path);
                }
                else if (path == null)
                {
                    dataSource = null;
                }
                this.uniqueHierarchyName = null;
                newVPNeeded = true;
            }
        }
        else
        {
            // Null is rejected here as well, so a data item cannot be cleared through this setter.
            throw new IllegalArgumentException(RB.getStringResource(RB_KEY, "notADataItem.txt"));
        }
    }

    /**
     * Return the DataItem used by this definition to source the prompt values.
     *
     * @return DataItem - either an OLAP data item or null.
     */
    public Object getDataItem()
    {
        return this.dataItem;
    }

    /**
     * Consumes attributes corresponding to this definition from the provider.
     *
     * @param provider the AttributesProvider containing the attributes to be consumed.
     *
     *
     * @see AttributesProvider
     * @see com.ralnoro.prompts.definitions.PromptDefinition#consumeAttributes(com.ralnoro.util.xmlpersist.AttributesProvider)
     **/
    public void consumeAttributes(AttributesProvider provider)
    {
        super.consumeAttributes(provider);
        selectableSupport.consumeAttributes(provider);
        specialValueSupport.consumeAttributes(provider);
        // Each setter marks the provider stale, so reading attributes never builds a provider
        // itself.
        setUniqueHierarchyName(provider.consumeAttr("uniqueHierarchyName"));
        setLevel(provider.consumeIntAttr("descendentLevel", -1));
        setLevelName(provider.consumeAttr("uniqueLevelName"));
        // The raw id is kept until consumeRelatedObjects can resolve it against the data source
        // read later.
        dataItemId = provider.consumeAttr("dataItemId");

        /* Resolve a referenced DataItem through the reading context.
         */
        {
            // A referenceId means the data item was written by an outer context, and the reading
            // context maps it back to the same object.
            String refId = provider.consumeAttr("referenceId");

            if (null != refId)
            {
                PromptsReadingContext rc = provider.getReadingContext();
                if (null != rc)
                {
                    Object obj = rc.getObject(refId);
                    if (obj instanceof DataItem)
                    {
                        setDataItem(obj);
                        getLogger().debug("Found a DataItem for this id:",
                            refId);
                    }
                    else
                    {
                        final String msg = MessageFormat.format(RB
                            .getStringResource(RB_KEY + "noDataItem.log.fmt"),
                            new Object[] { refId });
                        getLogger().warn(msg);
                    }
                }
                else
                {
                    getLogger().warn(
                        RB.getStringResource(RB_KEY + "noReadingContext.log"));
                }
            }
        }
        getLogger().debug("consumeAttributes on ", getPromptName());
    }

    /* (non-Javadoc)
     * @see com.ralnoro.prompts.definitions.PromptDefinition#writeDefinition(org.w3c.dom.Element, com.ralnoro.util.xmlpersist.PromptsWritingContext)
     */
    protected void writeDefinition(Element element,
        PromptsWritingContext writingContext)
        throws BackingStoreException
    {
        super.writeDefinition(element, writingContext);
        selectableSupport.writeDefinition(element, writingContext);
        specialValueSupport.writeDefinition(element, writingContext);
        if (uniqueHierarchyName != null)
        {
            XmlUtil.setAttr(element, "uniqueHierarchyName",
                uniqueHierarchyName);
        }

        IntegratedWritingContext outer = writingContext.getOuterContext();
        // Within an outer context the data item is written as a reference plus the level;
        // otherwise the id and the data source are written so the definition can be rebuilt
        // without that context.
        if (null != outer && null != getDataItem())
        {
            String refId = outer.getReference(getDataItem());
            if (null != refId)
            {
                getLogger().debug("Writing DataItem reference:", refId);
                XmlUtil.setAttr(element, "referenceId", refId);
                XmlUtil.setIntAttr(element, "descendentLevel", level, -1);
            }
            else
            {
                getLogger().error(
                    RB.getStringResource(RB_KEY + "noRefID.log"));
            }
        }
        else
        {
            getLogger().debug(
                "Writing dataItemId and infoMapUrl for web service and shared prompt cases.");
            if (null != getDataItem())
            {
                try
                {
                    getLogger().debug("Writing id and url for real DataItem.");
                    XmlUtil.setAttr(element, "dataItemId", ((DataItem)getDataItem()).getID());
                }
                catch (InvalidIDException ide)
                {
                    getLogger().error(ide.getMessage(), ide);
                }
            }
            else if (dataItemId != null)
            {
                // just pass the stored id through
                XmlUtil.setAttr(element, "dataItemId", dataItemId);
            }
            if (dataSource != null)
            {
                // write the data source
                List valueObjects = new ArrayList();
                Object itemValue = ValueUtil.getPersistableValue(dataSource);
                valueObjects.add(itemValue);
                writeRelatedObjects(valueObjects, element, writingContext,
                                    "DataSource");
                // The level is written only for type 8 sources and the level name only for type 2,
                // matching the provider each type builds.
                if (dataSource.getDataSourceType() == 8L)
                    XmlUtil.setIntAttr(element, "descendentLevel", level, -1);
                if (dataSource.getDataSourceType() == 2L && levelName != null)
                    XmlUtil.setAttr(element, "uniqueLevelName", levelName);
            }
        }

    }
    /* (non-Javadoc)
     * @see com.ralnoro.prompts.definitions.PromptDefinition#writeDefaultValue()
     */
    protected List writeDefaultValue()
    {
        List list = new ArrayList();
        if (isDefaultValueSet())
        {
            Object defValue = getDefaultValue();

            if (defValue != null)
            {
                PersistenceInterface value = ValueUtil
                    .getPersistableValue(defValue);
                if (value == null)
                {
                    getLogger().error(
                        new StringBuffer().append(
                            "Unable to get persistable value for ").append(
                            defValue).toString(), new StringBuffer().append(
                            "class=").append(defValue.getClass().getName())
                            .toString());
                    getLogger().error(getPromptName());
                }
                else if (value instanceof OLAPMemberNameValue)
                {
                    // The data source of a single member is cleared in place, so the stored
                    // default value itself loses its data source.
                    OLAPMemberNameValue omnv = (OLAPMemberNameValue) value;
                    ((OLAPMemberName) omnv.getValue()).setDataSource(null);
                }
                else if (value instanceof CollectionValue)
                {
                    CollectionValue cv = (CollectionValue) value;
                    List values = (List) cv.getValue();
                    List newList = new ArrayList();
                    if (values != null)
                    {
                        for (Iterator iterator = values.iterator(); iterator.hasNext();)
                        {
                            Object item = iterator.next();
                            // Only OLAPMemberName items are kept in the written list; any other
                            // item is dropped.
                            if (item instanceof OLAPMemberName)
                            {
                                // Write a copy without data source, leaving the original member untouched.
                            	OLAPMemberName omn = (OLAPMemberName)item;                                
                            	OLAPMemberName copy = (OLAPMemberName) OLAPMemberNameType.DEFAULT_INSTANCE.copyValue(omn, Locale.getDefault());
                            	copy.setDataSource(null);
                            	newList.add(copy);
                            }
                        }
                    }
                    // The persisted collection is replaced by the copies, so the written default
                    // carries no data source on any member.
                    cv.setValue(newList);
                }
                list.add(value);
            }
        }
        return list;
    }

    /* (non-Javadoc)
     * @see com.ralnoro.prompts.definitions.PromptDefinition#consumeDefaultValue(java.util.List)
     */
    protected void consumeDefaultValue(List list)
    {
        if (!list.isEmpty())
        {
            // Only the first persisted value is used; an empty list leaves the default value as it
            // is.
            BasePersistedValue value = (BasePersistedValue) list.get(0);
            Object obj = value.getValue();
            setDefaultValue(obj);
        }
    }

    /* (non-Javadoc)
     * @see com.ralnoro.prompts.definitions.PromptDefinition#consumeRelatedObjects(com.ralnoro.util.xmlpersist.RelatedObjectListsHolder)
     */
    public void consumeRelatedObjects(RelatedObjectListsHolder roHolder)
        throws SAXException
    {
        selectableSupport.consumeRelatedObjects(roHolder); // NOPMD
        specialValueSupport.consumeRelatedObjects(roHolder); // NOPMD
        List list = roHolder.consumeObjects("DataSource");
        if (!list.isEmpty())
        {
            getLogger().debug("consumeRelObjects, DataSource ");
            DataSourceInterface dataSource = (DataSourceInterface)((DataSourceValue)list
                    .get(0)).getValue();
            setDataSource(dataSource);

            // A stored id can be resolved only against a type 8 source and only when no data item
            // was found by reference.
            if (dataItemId != null &&
                dataSource.getDataSourceType() == 8L)
            {
                if (null == this.dataItem)
                {
                    //  Resolve the DataItem from the stored dataItemId using the user context
                    //  supplied in the reading options.

                    PromptsReadingContext rc = roHolder.getReadingContext();
                    if (null != rc && null != rc.getOptionsMap())
                    {
                        Map optionsMap = rc.getOptionsMap();
                        UserContextInterface userContext =
                            (UserContextInterface) optionsMap.get(
                                "USER_CONTEXT");
                        // Without a user context in the reading options, the id stays stored and
                        // getValueProvider builds a provider from the id and the data source
                        // location.
                        if (null != userContext)
                        {
                            getLogger().debug(
                                "Found a user context, so can make a DataProvider.");
                            DataProvider dataProvider = new DataProvider(userContext);
                            try
                            {
                                DataItem di = dataProvider.getDataItemFromId(dataSource.getDataSourceLocation(), dataItemId);
                                // An id that the information map does not contain is an error
                                // rather than a silent fallback to the stored id.
                                if (di == null)
                                {
                                    final String msg =
                                        MessageFormat
                                            .format(
                                                RB
                                                    .getStringResource(RB_KEY + "invalidDataItemID.fmt.txt"),
                                                new Object[] { dataItemId });
                                   throw new IllegalStateException(msg);
                                }
                                setDataItem(di);
                                // The id is cleared once resolved so the data item stays the
                                // single source when writing and building the provider.
                                dataItemId = null;
                            }
                            catch (ServerConnectionException e)
                            {
                                getLogger().error(e.getMessage(), e);
                            }
                        }
                    }
                }
            }
        }

        // The superclass consumes its related objects last, after the data source and data item
        // are set.
        super.consumeRelatedObjects(roHolder);
    }

    /* (non-Javadoc)
     * @see com.ralnoro.prompts.definitions.PromptDefinition#getDefinitionElementName()
     */
    public String getDefinitionElementName()
    {
        return "OLAPMemberNameDefinition";
    }

    /**
     * Return the list of resources referenced by this definition.
     *
     * This is the ValueProvider's resources merged with <code>super</code>'s.
     *
     * @param type
     *            Perform only references of this type
     *
     * @param recursive
     *            If <code>recursive</code> is true, return the resources
     *            referenced by the value provider.
     *
     * @return A <code>List</code> containing all the resources referenced by
     *         this valueProvider.
     *
     * @see com.ralnoro.prompts.definitions.PromptDefinition#getReferencedResources()
     **/

    public List getReferencedResources(Class type, boolean recursive)
    {
        List list = super.getReferencedResources(type, recursive);
        List providerResources;

        // The provider may not be built yet after a change; this call creates it so its resources
        // are included.
        getValueProvider(); // to call factory method to be sure provider exists
        providerResources = valueProviderSupport.getReferencedResources(type, recursive);

        // With no resources on either side, the shared immutable empty list is returned, so
        // callers must not add to it.
        List resources = Collections.EMPTY_LIST;

        if (!list.isEmpty() || !providerResources.isEmpty())
        {
            resources = ListFactory.newList(list.size()
                + providerResources.size());
            resources.addAll(list);
            resources.addAll(providerResources);
        }

        return resources;
    }

    public boolean isRequired()
    {
        return selectableSupport.isRequired();
    }

    public int getMaximumValueCount()
    {
        return selectableSupport.getMaximumValueCount();
    }

    public int getMinimumValueCount()
    {
        return selectableSupport.getMinimumValueCount();
    }

    public int getSelectionType()
    {
        return selectableSupport.getSelectionType();
    }

    public boolean isSelectionOrdered()
    {
        return selectableSupport.isSelectionOrdered();
    }

    public void setMaximumValueCount(int maximumValueCount)
    {
        selectableSupport.setMaximumValueCount(maximumValueCount);
    }

    public void setMinimumValueCount(int minimumValueCount)
    {
        selectableSupport.setMinimumValueCount(minimumValueCount);
    }

    public void setSelectionOrdered(boolean selectionOrdered)
    {
        selectableSupport.setSelectionOrdered(selectionOrdered);
    }

    /* (non-Javadoc)
     * @see com.ralnoro.prompts.definitions.MutableOLAPMemberNameDefinitionInterface#getMacroVariableListFormat()
     */
    public int getMacroVariableListFormat()
    {
        return selectableSupport.getMacroVariableListFormat();
    }

    /* (non-Javadoc)
     * @see com.ralnoro.prompts.definitions.MutableOLAPMemberNameDefinitionInterface#getMacroVariableQuote()
     */
    public String getMacroVariableQuote()
    {
        return selectableSupport.getMacroVariableQuote();
    }

    /* (non-Javadoc)
     * @see com.ralnoro.prompts.definitions.MutableOLAPMemberNameDefinitionInterface#getMacroVariableListDelimiter()
     */
    public String getMacroVariableListDelimiter()
    {
        return selectableSupport.getMacroVariableListDelimiter();
    }

    /* (non-Javadoc)
     * @see com.ralnoro.prompts.definitions.MutableOLAPMemberNameDefinitionInterface#setMacroVariableListFormat(int)
     */
    public void setMacroVariableListFormat(int listFormat)
    {
        selectableSupport.setMacroVariableListFormat(listFormat);
    }

    /* (non-Javadoc)
     * @see com.ralnoro.prompts.definitions.MutableOLAPMemberNameDefinitionInterface#setMacroVariableQuote(java.lang.String)
     */
    public void setMacroVariableQuote(String quote)
    {
        selectableSupport.setMacroVariableQuote(quote);
    }

    /* (non-Javadoc)
     * @see com.ralnoro.prompts.definitions.MutableOLAPMemberNameDefinitionInterface#setMacroVariableListDelimiter(java.lang.String)
     */
    public void setMacroVariableListDelimiter(String delimiter)
    {
        selectableSupport.setMacroVariableListDelimiter(delimiter);
    }

    public ValueProviderInterface getValueProvider()
    {
    	// The provider is rebuilt lazily: setters only raise newVPNeeded, so a change to data
    	// source, hierarchy, data item or an unhandled level is picked up on the next call here
    	// rather than at set time.
    	if (newVPNeeded) {
            ValueProviderInterface vp = null;
            // A resolved DataItem takes precedence; the stored dataItemId plus a type 8 data
            // source is only used when the item itself could not be resolved while reading.
            if (getDataItem()!=null) {
                vp = new OLAPDataItemValueProvider();
                ((ComponentLogFactoryInterface) vp).setLoggerFactory(getLoggerFactory());
                if (getDataItem() != null)
                    ((OLAPDataItemValueProvider) vp).setDataItem(dataItem);
            }
            else if (dataItemId != null && dataSource != null &&
                     dataSource.getDataSourceType() == 8L)
            {
                vp = new OLAPDataItemValueProvider();
                ((ComponentLogFactoryInterface) vp).setLoggerFactory(getLoggerFactory());
                ((OLAPDataItemValueProvider) vp).setInfoMapUrl(dataSource.getDataSourceLocation());
                ((OLAPDataItemValueProvider) vp).setDataItemId(dataItemId);
            }
            else if (dataSource != null && dataSource.getDataSourceType() == 2L)
            {
                vp = new PromptMemberValueProvider(dataSource.getDataSourceLocation());
                ((PromptMemberValueProvider) vp).setUniqueHierarchyName(uniqueHierarchyName);
                if (this.getLevelName() != null)
                	((PromptMemberValueProvider) vp).setUniqueLevelName(this.getLevelName());
            }
            // A level of -1 means unset and is not passed on; only the data item provider
            // understands a descendent level.
            if (this.getLevel() != -1 && vp instanceof OLAPDataItemValueProvider)
                ((OLAPDataItemValueProvider) vp).setDescendentLevel(level);
            valueProviderSupport.setValueProvider(vp);
            // The flag is cleared even when vp is null, so a null provider is kept until a setter
            // raises the flag again.
            newVPNeeded = false;
    	}
        return valueProviderSupport.getValueProvider();
    }

    public boolean isAllowUserValues()
    {
        // Values must come from the provider; free-form entries are never accepted.
        return false;
    }

    public int getPageSize()
    {
        return 100;
    }

    public Collection getDependentPrompts(Locale locale,
        DynamicPromptValueContextInterface dynamicValueContext)
    {
        try
        {
            if (getValueProvider() instanceof DynamicValueProviderInterface)
                return ((DynamicValueProviderInterface) getValueProvider()).getDependentPrompts(
                    locale, dynamicValueContext);
        }
        catch (ValueProviderException ve)
        {
            // treated as having no dependent prompts
        }
        return Collections.EMPTY_LIST;
    }

    public SupportedSpecialValues getSupportedSpecialValues()
    {
        return specialValueSupport.getSupportedSpecialValues();
    }

    public void setSupportedSpecialValues(
        SupportedSpecialValues specialValuesSupported)
    {
        specialValueSupport.setSupportedSpecialValues(specialValuesSupported);

    }
    public void setLoggerFactory(LoggerFactoryInterface factory)
    {
        super.setLoggerFactory(factory);
        this.valueProviderSupport.setLoggerFactory(factory);
        this.specialValueSupport.setLoggerFactory(factory);
    }

    public PropertyList getLocalizableProperties(Locale locale)
    {
        PropertyList list =  super.getLocalizableProperties(locale);
        // Makes sure the provider exists so its localizable properties are read from the current
        // setup.
        this.getValueProvider();
        PromptUtil.addLocalizedPropertiesFromValueProvider(list,
                        this.valueProviderSupport, locale);
        return list;
    }

    public void setLocalizableProperties(Locale locale, PropertyMap map)
    {
        super.setLocalizableProperties(locale, map);
        // Makes sure the provider exists so the localized properties are applied to the current
        // provider and not to one that will be replaced.
        this.getValueProvider();
        PromptUtil.setLocalizedPropertiesOnValueProvider(map,
                        this.valueProviderSupport, locale);
    }
}

/*
 * Adapts one remote entity to the property-editor model, either given directly or taken from a
 * business query. It lists the entity's visible attributes as editable properties and keeps edited
 * values in currentValues until commitChanges writes them back. It also validates values, builds
 * lists of allowed values from each attribute's configuration XML, and picks an editor class by
 * display context and selection mode. getProperties must run before validateValue, isRequired or
 * getAttributeDescriptor, because only it fills attributesMap. Available values, selection modes,
 * supplemental properties and instruction text are cached per property name for the adapter's
 * lifetime, and cancel does not clear these caches.
 */
package com.ralnoro.dataselectors.propertyeditor;

import com.ralnoro.beans.PropertyChangeSupport;
import com.ralnoro.entities.AttributeDescriptorInterface;
import com.ralnoro.util.transforms.ObjectToStringTransform;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Every lookup keyed by property name uses the attribute name from the entity's descriptors, not
 * the localized label returned by getProperties.
 */
public class EntityAttributeValueSelectorAdapter implements com.ralnoro.swing.visuals.dataselectors.propertyeditor.EntityAttributeValueModelInterface {
    /**
     * Passed as the bundle prefix together with each resource key used here, such as the error and
     * label texts.
     */
    public static final String RB_KEY = "EntityAttributeValueSelectorAdapter.";

    protected PropertyChangeSupport propertyChangeSupport;
    /**
     * Set only by the business-query constructors; when non-null its entity becomes entity, and
     * its prompted filters feed the supplemental properties.
     */
    protected com.ralnoro.iquery.metadata.business.BusinessQuery query;
    protected com.ralnoro.entities.RemoteEntityInterface entity;
    /**
     * Pending values keyed by attribute name: loaded from the entity by getProperties, replaced by
     * setValue, written back by commitChanges and emptied by cancel.
     */
    protected java.util.Map currentValues;
    /**
     * Created on first use in getSelectionMode; it caches only modes 0, 1 and 2, so boolean and
     * date/time attributes are worked out again on every call.
     */
    protected java.util.Map selectionModeMap;
    /**
     * Cache of value lists per property; an attribute without configuration XML caches an empty
     * list, so it is never parsed again.
     */
    protected java.util.Map availableValues;
    protected Object applicationData;
    /**
     * For each visible attribute name, a map holding the prompting filter's name and a list of
     * data item labels; built only by the business-query constructor, so it is null otherwise.
     */
    protected java.util.Map businessQueryExtendedProperties;
    protected java.util.Map supplementalProperties;
    /**
     * Keyed by the Integer type code from getType, not by selection mode; defaults come from
     * createDefaultEditorInstructionText.
     */
    protected java.util.Map editorInstructionTextMap;
    // Cache of the editor instruction text already computed per property
    protected java.util.Map propertyEditorInstructionText;
    /**
     * Maps a context name, "JSPPanel" or "JavaPanel", to a map from Integer selection mode to
     * editor class name.
     */
    protected java.util.Map defaultEditorMap;
    /**
     * Keyed by the query type read from an attribute's configuration; the matching value is handed
     * to the dynamic values provider.
     */
    protected java.util.Map queryInfo;
    /**
     * Handed to the configuration XML parser each time an attribute's configuration is parsed.
     */
    protected java.util.Map dvHandlers;
    /**
     * Descriptors of visible attributes, filled only by getProperties; validateValue, isRequired
     * and getAttributeDescriptor read only this map.
     */
    protected java.util.Map attributesMap;
    /**
     * Substituted for blank labels in available-value lists; starts as two spaces.
     */
    protected String emptyStringText;

    /**  Creates an adapter for the
    * specified RemoteEntityInterface.
    * @param entity The entity to be edited
    */
    public EntityAttributeValueSelectorAdapter(com.ralnoro.entities.RemoteEntityInterface entity) {
        // With null handlers and query info, any dynamic values provider is asked for values with
        // a null argument.
        this(entity, null, null);
    }

    /**  Creates an adapter for the
    * specified RemoteEntityInterface.
    * @param entity The entity to be edited
    */
    public EntityAttributeValueSelectorAdapter(com.ralnoro.entities.RemoteEntityInterface entity, java.util.Map dvHandlers, java.util.Map queryInfo) {
        this.entity = entity;
        this.dvHandlers = dvHandlers;
        this.queryInfo = queryInfo;
        // No extended properties are built on this path, so getSupplementalProperties reports only
        // what the descriptors carry.
        initializeComponents();
    }

    /**  Creates an adapter for the
    * specified BusinessQuery.
    * @param businessQuery The BusinessQuery to be edited
    */
    public EntityAttributeValueSelectorAdapter(com.ralnoro.iquery.metadata.business.BusinessQuery businessQuery) {
        this(businessQuery, null, null);
    }

    /**  Creates an adapter for the
    * specified BusinessQuery.
    * @param businessQuery The BusinessQuery to be edited
    */
    public EntityAttributeValueSelectorAdapter(com.ralnoro.iquery.metadata.business.BusinessQuery businessQuery, java.util.Map dvHandlers, java.util.Map queryInfo) {
        this.dvHandlers = dvHandlers;
        this.queryInfo = queryInfo;
        query = businessQuery;
        // A null query leaves entity null, so getProperties returns an empty map and most lookups
        // return empty or null results.
        if(query != null) {
            entity = query.getEntity();
        }
        initializeComponents();
        // Must come after entity is taken from the query, because it reads that entity's attribute
        // descriptors.
        setBusinessQueryExtendedProperties();
    }

    /** Initialize the data structures used by this class.
    */
    protected void initializeComponents() {
        // Every cache is created per instance, so mappings changed with setEditorMapping affect
        // only this adapter.
        currentValues = new java.util.HashMap();
        availableValues = new java.util.HashMap();
        supplementalProperties = new java.util.HashMap();
        // Remembers which property editor text has been asked for
        propertyEditorInstructionText = new java.util.HashMap();
        attributesMap = new java.util.HashMap();
        createDefaultEditorInstructionText();
        createDefaultEditorMappings();
        emptyStringText = "  ";
    }

    /** Gets properties for the business query if possible.
    */
    protected void setBusinessQueryExtendedProperties() {
        // Created even when entity is null, so lookups in getSupplementalProperties find a map and
        // simply get null.
        businessQueryExtendedProperties = new java.util.HashMap();
        if(entity == null) {
            return;
        }
        try {
            com.ralnoro.entities.AttributeDescriptorInterface[] attributes = entity.getAttributeDescriptors();
            for (int i = 0; i < attributes.length; i++) {
                com.ralnoro.entities.AttributeDescriptorInterface adi = attributes[i];
                // Only visible attributes get a slot; a prompt is matched to a slot later only
                // when its label equals the attribute name.
                if(adi.isVisible()) {
                    businessQueryExtendedProperties.put(adi.getName(), new java.util.HashMap());
                }
            }
        }
        catch (java.rmi.RemoteException re) {
            // A remote failure leaves the slots filled so far with no filter information.
            return;
        }



        // Walks every test value of the filters the filter adapter understands and keeps only
        // those that are prompted values wrapping a Prompt.
        if(query != null) {
            com.ralnoro.dataselectors.filters.BusinessQueryToAdvancedFilterModelAdapter adapter = new com.ralnoro.dataselectors.filters.BusinessQueryToAdvancedFilterModelAdapter(query);
            java.util.Iterator filters = adapter.getSelectionTree().getUnderstoodTestNodeList().iterator();
            while(filters.hasNext()) {
                com.ralnoro.dataselectors.filters.FilterLogicTestNodeInterface filterItem = (com.ralnoro.dataselectors.filters.FilterLogicTestNodeInterface)filters.next();
                java.util.Iterator valuesIter = filterItem.getTestValuesList().iterator();
                while(valuesIter.hasNext()) {
                    Object value = valuesIter.next();
                    if(adapter.isPromptedValue(value)) {
                        if(value instanceof com.ralnoro.dataselectors.filters.FilterValueInterface) {
                            value = ((com.ralnoro.dataselectors.filters.FilterValueInterface)value).getData();
                            if(value instanceof com.ralnoro.iquery.metadata.business.Prompt) {
                                String promptName = ((com.ralnoro.iquery.metadata.business.Prompt)value).getLabel();
                                String dataItemLabel = filterItem.getFilterItem().getItemLabel();
                                // A prompt whose label names no visible attribute is ignored.
                                if(businessQueryExtendedProperties.containsKey(promptName)) {
                                    java.util.Map supMap = (java.util.Map)businessQueryExtendedProperties.get(promptName);
                                    String filterName = adapter.getFilterLabel();
                                    // The filter label comes from the one adapter built for the
                                    // whole query, so every matching prompt stores the same name.
                                    supMap.put("supplementalProperty_filterName", filterName);
                                    java.util.List dataItems = (java.util.List)supMap.get("supplementalProperty_dataItem");
                                    if(dataItems == null) {
                                        dataItems = new java.util.ArrayList();
                                        supMap.put("supplementalProperty_dataItem", dataItems);
                                    }
                                    // Keeps each data item once; for example, two filters
                                    // prompting "Region" on data item "Country" leave the list as
                                    // just "Country".
                                    if(!dataItems.contains(dataItemLabel)) {
                                        dataItems.add(dataItemLabel);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns attribute name to localized label for the visible attributes, and as a side effect
     * reloads currentValues from the entity, dropping pending edits, and fills attributesMap. On a
     * remote failure the entries gathered so far are returned.
     */
    public java.util.Map getProperties(java.util.Locale locale) {
        java.util.Map properties = new java.util.HashMap();
        if(entity != null) {
            try {
                com.ralnoro.entities.AttributeDescriptorInterface attributes[] = entity.getAttributeDescriptors();
                for (int i = 0; i < attributes.length; i++) {
                    com.ralnoro.entities.AttributeDescriptorInterface adi = attributes[i];
                    if(adi.isVisible()) {
                        properties.put(adi.getName(), adi.getLabel(locale));
                        currentValues.put(adi.getName(), entity.getAttribute(adi.getName()));
                        attributesMap.put(adi.getName(), adi);
                    }
                }
            }
            catch (java.rmi.RemoteException re) {
            }
        }
        return properties;
    }

    /**
     * An editor named by the descriptor for this context wins; otherwise the default for the
     * attribute's selection mode is used. For example, a multi-valued enumerated attribute in
     * "JavaPanel" has mode 2 and gets MultiSelectionListEditorPanel. An unknown context, a mode
     * with no entry, or a remote failure gives null.
     */
    public String getEditor(String propertyName, String contextName) {
        String editor = null;
        if(entity != null) {
            try {
                com.ralnoro.entities.AttributeDescriptorInterface attribute = entity.getAttributeDescriptor(propertyName);
                editor = attribute.getEditor(contextName);
                if(editor == null) {
                    int type = getSelectionMode(propertyName);
                    java.util.Map editors = (java.util.Map)defaultEditorMap.get(contextName);
                    if(editors != null) {
                        editor = (String)editors.get(new Integer(type));
                    }
                }
            }
            catch (java.rmi.RemoteException re) {
            }
        }
        return editor;
    }    

    public void setValue(String property, Object value) {
        // The caller's list is changed in place, with each wrapped value replaced by its
        // unformatted value, and that same list object is then stored.
        if(value instanceof List) {
            int listSize = ((List)value).size();
            for(int i = 0; i < listSize; i++) {
                Object o = ((List)value).get(i);
                if(o instanceof com.ralnoro.swing.visuals.dataselectors.propertyeditor.PropertyValueInterface) {
                    ((List)value).set(i, ((com.ralnoro.swing.visuals.dataselectors.propertyeditor.PropertyValueInterface)o).getUnformattedValue());
                }
            }
            // Validation throws on failure, so the put below is skipped and the earlier pending
            // value stays in place.
            validateValue(value, property, true);
            currentValues.put(property, value);
        }
        else if(value instanceof com.ralnoro.swing.visuals.dataselectors.propertyeditor.PropertyValueInterface) {
            // The wrapper is unwrapped both for validation and for storage, so currentValues never
            // holds PropertyValueInterface objects from this path.
            validateValue(((com.ralnoro.swing.visuals.dataselectors.propertyeditor.PropertyValueInterface)value).getUnformattedValue(), property, true);
            currentValues.put(property, ((com.ralnoro.swing.visuals.dataselectors.propertyeditor.PropertyValueInterface)value).getUnformattedValue());
        }
        else {
            validateValue(value, property, true);
            currentValues.put(property, value);
        }
    }

    /**
     * Checks run in three stages: selection-mode presence, type validation with a recovery path,
     * then required-text checks. With throwException false, most failures return false instead of
     * throwing. The descriptor comes from attributesMap, so getProperties must have loaded this
     * property first.
     */
    public boolean validateValue(Object value, String propertyName, boolean throwException) {
        com.ralnoro.entities.AttributeDescriptorInterface adi = (com.ralnoro.entities.AttributeDescriptorInterface)attributesMap.get(propertyName);
        int selectionMode = getSelectionMode(propertyName);
        // Mode 2 expects a List and rejects an empty one; mode 1 rejects null. Other modes skip
        // this presence check.
        if (selectionMode == 2) {
            int listSize = ((List)value).size();
            if(listSize == 0) {
            	if(throwException) {
            		throw new IllegalArgumentException(RB.getStringResource(RB_KEY, "noItemSelected.err.txt"));
            	}
            	else {
            		return false;
            	}
            }
        } else if (selectionMode == 1) {
            if (value == null) {
            	if(throwException) {
            		throw new IllegalArgumentException(RB.getStringResource(RB_KEY, "noItemSelected.err.txt"));
            	}
            	else {
            		return false;
            	}
            }		
		}
        
        try {
            // A false result from the type check ends validation at once; only an
            // IllegalArgumentException leads into the recovery below.
            if(!com.ralnoro.entities.AttributeTypeUtility.validateAttributeValue(value, adi, throwException)) {
                return false;
            }
        }
        catch(IllegalArgumentException iae) { 
            // Double and float attributes (type codes 2 and 3) may hold missing-value strings,
            // which the type check alone does not accept.
            if ((getType(propertyName) == 2) 
                || (getType(propertyName) == 3)) {
                // List elements that are valid missing-value strings are converted in place before
                // storage. If no other element fails, control falls through to the required checks
                // below.
                if(value instanceof List) {
                    List multiValues = (List)value;
                    int size = multiValues.size();
                    for(int i = 0; i < size; i++) {
                        Object o = multiValues.get(i);
                        // Each valid missing-value string in the list is replaced in place with
                        // its converted value. Every other element is validated on its own, and
                        // the first one that fails decides the result.
                        if(com.ralnoro.entities.AttributeTypeUtility.isValidMissingValueString(o)) {
                            multiValues.set(i, com.ralnoro.util.transforms.StringToMissingValuesTransform.defaultInstance.transform(o));
                        }
                        else if(!com.ralnoro.entities.AttributeTypeUtility.validateAttributeValue(o, adi, throwException)) {
                            return false;
                        }
                    }
                }
                else {
                    // A single missing-value string is accepted without conversion and skips the
                    // required checks; commitChanges converts it when writing.
                    if(com.ralnoro.entities.AttributeTypeUtility.isValidMissingValueString(value)) {
                        return true;
                    }
                    if(throwException) {
                        throw iae;
                    }
                    return false;
                }
            }
        	//the entity is required
        	else if(adi.isRequired()){
        	    if(throwException) {
            	    throw new IllegalArgumentException(iae.getLocalizedMessage());
            	}
        	    return false;
        	}
        	//the entity is not required
        	else {
        	    // An optional attribute may accept a blank entry only when nothing is stored yet.
        	    // Removing the pending value then makes commitChanges leave the attribute
        	    // untouched.
        	    if(validatePreviousValueForOptionalAttribute(value, adi)) {
        	        currentValues.remove(propertyName);
        	        return true;
        	    }
    	        throw new IllegalArgumentException(iae.getLocalizedMessage());
        	}
        }

        // Optional attributes need nothing beyond the type check.
        if(!adi.isRequired()){
            return true;
        }
 
        // Only plain text (type code 0) is checked for blanks; required numbers, dates, booleans
        // and colors pass here.
        if (getType(propertyName) != 0) {
	        return true;
        }

        // general entity value is required, cannot be "" or null.
        if (value == null || value.toString().trim().length() == 0) {
            if(throwException) {
                throw new IllegalArgumentException(java.text.MessageFormat.format(com.ralnoro.entities.EntityRB.getStringResource("blankValueNotValid.ex.txt"), propertyName));
            }
            return false;
        }
        return true;
    }

    /*If the entity is optional, check if a value exists already.
     * If a value exists allow a "" entry to be made effectively deleting the entry. */
    protected boolean validatePreviousValueForOptionalAttribute(Object value, com.ralnoro.entities.AttributeDescriptorInterface adi) {
        //if attribute has default value then value won't be null 
        if(!adi.isDefaultValueHasBeenSet()) {
            String attributeName = adi.getName();
            int type = getType(adi.getName());
            
            //value is null and existing value is new
            try {
                if(type == 5) {			
                	// Date entries are trimmed before comparison, so "  " counts as empty.
                	if(entity.getAttribute(attributeName) == null && (value == null || value.toString().trim().equals(""))) {
                		return true;
                	}
                    return false;
                }
                else if(type == 6) {
                	// Color entries are compared untrimmed, so "  " is not empty here, and the
                	// lookup passes the descriptor's string default.
                	if(entity.getStringAttribute(attributeName, adi.getStringDefault()) == null && (value == null || value.toString().equals(""))) {
                		return true;
                	}
                    return false;
                }
            }
            catch (java.rmi.RemoteException re) {
            }
        }
        return false;
    }

    /**
     * Builds a list of DefaultPropertyValue label/value pairs from the attribute's configuration,
     * then caches it. A dynamic values provider takes priority over a static enumeration, which is
     * read in the default locale.
     */
    public List getAvailableValues(String propertyName) {
        if(availableValues.containsKey(propertyName)) {
            return (List)availableValues.get(propertyName);
        }
        else {
            try {
                com.ralnoro.entities.AttributeDescriptorInterface adi = entity.getAttributeDescriptor(propertyName);
                String configXML = adi.getConfigurationXML();
                // With no configuration the property has no fixed choices, and the empty list is
                // cached.
                if(configXML == null) {
                    java.util.List list = new ArrayList();
                    availableValues.put(propertyName, list);
                    return list;
                }
                com.ralnoro.entities.persist.ParsedConfigurationXMLObject parsedObject = com.ralnoro.entities.persist.ConfigurationXMLPersistenceUtility.createParsedConfigurationXMLObject(configXML, dvHandlers);
                java.util.Map valuesLabelMap = null;
                if(parsedObject.getDynamicValuesProvider() != null) {
                    String queryType = parsedObject.getQueryType();
                    try {
                        if(queryInfo != null) {
                            // The provider receives the query info entry for its query type, which
                            // is null when no entry matches.
                            valuesLabelMap = parsedObject.getDynamicValuesProvider().getMapOfValues(queryInfo.get(queryType));
                        }
                        else {
                            valuesLabelMap = parsedObject.getDynamicValuesProvider().getMapOfValues(null);
                        }
                    }
                    catch (IllegalArgumentException iae) {
                        // Provider exceptions are rethrown as new exceptions of the same class,
                        // with the original set as the cause.
                        IllegalArgumentException newException = new IllegalArgumentException(iae.getMessage());
                        newException.initCause(iae);
                        throw newException;
                    } catch (IllegalStateException ise) {
                        IllegalStateException newException = new IllegalStateException(ise.getMessage());
                        newException.initCause(ise);
                        throw newException;
                    }
                }
                else {
                    valuesLabelMap = parsedObject.getEnumerationValuesLabelsMap(Locale.getDefault());
                }


                List propertyValuesList = new java.util.ArrayList();
                // A null map returns an empty list without caching it, so the next call parses the
                // configuration again.
                if(valuesLabelMap != null) {
                    java.util.Iterator iter = valuesLabelMap.keySet().iterator();
                    int sqlType = getType(propertyName);
                    while (iter.hasNext()) {
                        Object value = iter.next();
                        String label = (String)ObjectToStringTransform.defaultInstance.transform(valuesLabelMap.get(value));
                        //if the label is blank, get the text for empty string label
                        if(label != null && label.length() == 0) {
                            label = getTextForEmptyStringLabel();
                        }
                        Object transformedValue = null;
                        // Time and timestamp values (codes 7 and 8) are kept as-is; every other
                        // type goes through AttributeTypeUtility's format transform for the
                        // attribute type.
                        if ((sqlType == 8)
                            || (sqlType == 7)) {
                            transformedValue = value;
                        } else {
                            transformedValue = com.ralnoro.entities.AttributeTypeUtility.transformValueToSASFormat(value, adi.getType());
                        }
                        if(label != null) {
                            label = label.trim();
                        }
                        // getLabelForValue matches selected values against these unformatted
                        // values, so getSelectedValues must apply the same conversion.
                        propertyValuesList.add(new DefaultPropertyValue(label, transformedValue));
                    }	
                    availableValues.put(propertyName, propertyValuesList);
                }
                
                return propertyValuesList;
            }
            catch (java.rmi.RemoteException re) {
                // A remote failure returns an uncached empty list, so a later call tries again.
                return new java.util.ArrayList();
            }
        }
    }

    /**
     * Writes every pending value to the entity, using a fresh descriptor for validation. Values
     * whose check returns false are skipped silently, and currentValues is not cleared afterwards.
     */
    public void commitChanges() {
        if(entity != null) {
            java.util.Iterator iter = currentValues.keySet().iterator();
            while(iter.hasNext()) {
                String attributeName = (String)iter.next();
                Object value = currentValues.get(attributeName);
                // The descriptor cached by getProperties is used only in the recovery path below.
                com.ralnoro.entities.AttributeDescriptorInterface adi = (com.ralnoro.entities.AttributeDescriptorInterface)attributesMap.get(attributeName);

                // If the value does not validate, try to store missing value strings
                // of numeric attributes as missing values
                try {
                    if(com.ralnoro.entities.AttributeTypeUtility.validateAttributeValue(value, entity.getAttributeDescriptor(attributeName), true)) {
                        entity.setAttribute(attributeName, value);
                    }
                }
                catch(Exception ex) {
                    // If multiple values were used, the value is a list, so
                    // loop through and check each one for missing value strings
                    com.ralnoro.entities.AttributeTypeInterface ati = adi.getType();
                    if (ati != null && value != null) {
                        int sqlType = ati.getSQLType();
                        // Recovery is limited to DOUBLE and FLOAT SQL types; failed values of any
                        // other type are dropped without notice.
                        if ((sqlType == java.sql.Types.DOUBLE) || (sqlType == java.sql.Types.FLOAT)) {
                            // Missing-value strings in the list are converted in place, the whole
                            // list goes through the transform again, and a failing setAttribute is
                            // ignored.
                            if(value instanceof java.util.List) {
                                int listSize = ((java.util.List)value).size();
                                for(int i = 0; i < listSize; i++) {
                                    Object o = ((java.util.List)value).get(i);
                                    if(com.ralnoro.entities.AttributeTypeUtility.isValidMissingValueString(o)) {
                                        ((java.util.List)value).set(i, com.ralnoro.util.transforms.StringToMissingValuesTransform.defaultInstance.transform(o));
                                    }
                                }
                                try {
                                    entity.setAttribute(attributeName, com.ralnoro.util.transforms.StringToMissingValuesTransform.defaultInstance.transform(value));
                                }
                                catch(Exception e) {
                                }
                            }
                            else {
                                // A single value is written only when it is a valid missing-value
                                // string; otherwise it is dropped.
                                if(com.ralnoro.entities.AttributeTypeUtility.isValidMissingValueString(value)) {
                                    try {
                                        entity.setAttribute(attributeName, com.ralnoro.util.transforms.StringToMissingValuesTransform.defaultInstance.transform(value));
                                    }
                                    catch(Exception e2) {
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Discards pending edits and reloads them from the entity, which also refreshes attributesMap;
     * the value, mode and text caches stay as they are.
     */
    public void cancel() {
        currentValues.clear();
        getProperties(Locale.getDefault());
    }

    /**
     * Turns the pending value into DefaultPropertyValue entries labeled from the available values,
     * one entry per list element. A non-list value, including null, gives exactly one entry. Any
     * Throwable is swallowed, and the entries built so far are returned.
     */
    public List getSelectedValues(String propertyName) { 
        java.util.List selectedValuesList = new java.util.ArrayList();
        if(entity == null) {
            return selectedValuesList;
        }
        try {
            if(!availableValues.containsKey(propertyName)) {
                // Loads the available values first, so labels can be found for the current
                // selection.
                getAvailableValues(propertyName);
            }

            Object currentValue = currentValues.get(propertyName);
            com.ralnoro.entities.AttributeDescriptorInterface adi = entity.getAttributeDescriptor(propertyName);
            com.ralnoro.entities.AttributeTypeInterface ati = adi.getType();
            int sqlType = getType(propertyName);
			if(currentValue instanceof List) {
				java.util.Iterator iter = ((List)currentValue).iterator();
				while(iter.hasNext()) {
					Object value = iter.next();
                    Object transformedValue = null;
					// Uses the same time/timestamp exception as getAvailableValues, so converted
					// values equal the cached unformatted values.
					if ((sqlType == 8)
						|| (sqlType == 7)) {
                        transformedValue = value;
                    } else {
                        transformedValue = com.ralnoro.entities.AttributeTypeUtility.transformValueToSASFormat(value, adi.getType());
                    }
					selectedValuesList.add(new DefaultPropertyValue(getLabelForValue(propertyName, transformedValue), transformedValue));
				}
			}
			else {
                Object transformedValue = null;
					if ((sqlType == 8)
						|| (sqlType == 7)) {
                        transformedValue = currentValue;
                    } else {
                        transformedValue = com.ralnoro.entities.AttributeTypeUtility.transformValueToSASFormat(currentValue, adi.getType());
                    }
					selectedValuesList.add(new DefaultPropertyValue(getLabelForValue(propertyName, transformedValue), transformedValue));
			}
        }
         catch (java.rmi.RemoteException re) {
        }
        catch (Throwable e)
        {
        }
        return selectedValuesList;
    }    

    // Looks up the label of the value in the available values of the property
    private String getLabelForValue(String propertyName, Object value) {
        String label = null;
        if(!availableValues.containsKey(propertyName)) {
            getAvailableValues(propertyName);
        }
        java.util.List vals = (java.util.List)availableValues.get(propertyName);
        
        if(vals != null && vals.size() > 0) {
            Iterator i = vals.iterator();
            while(i.hasNext()) {
                DefaultPropertyValue val = (DefaultPropertyValue)i.next();
                if(val.getUnformattedValue().equals(value)) {
                    label = val.getFormattedValue();
                    if(label == null && value != null) {
                        label = value.toString();
                    }
                    return label;
                }
            }
        } else {
          label = (value != null ? value.toString() : "");
        }
        return label;
    }

    /** Selection modes: 0 text, 1 single selection, 2 multiple selection,
     * 3 radio buttons, 4 date/time.
     */
    private int getSelectionMode(String propertyName) {
        try {
            if(selectionModeMap == null) {
                selectionModeMap = new java.util.HashMap();
            }
            if(selectionModeMap.containsKey(propertyName)) {
                return ((Integer)selectionModeMap.get(propertyName)).intValue();
            }
            com.ralnoro.entities.AttributeDescriptorInterface adi = entity.getAttributeDescriptor(propertyName);
            com.ralnoro.entities.AttributeTypeInterface ati = adi.getType();
            int sqlType = ati.getSQLType();
            String configXML = adi.getConfigurationXML();
            if (sqlType == java.sql.Types.BOOLEAN) {
                return 3;
            }
            if(configXML == null) {
                if ((sqlType == java.sql.Types.DATE) || (sqlType == java.sql.Types.TIME) || (sqlType == java.sql.Types.TIMESTAMP)) {
                    return 4;
                }
                selectionModeMap.put(propertyName, new Integer(0));
                return 0;
            }
            com.ralnoro.entities.persist.ParsedConfigurationXMLObject parsedObject = com.ralnoro.entities.persist.ConfigurationXMLPersistenceUtility.createParsedConfigurationXMLObject(configXML, dvHandlers);
            if(parsedObject.hasEnumeration()) {
                if(com.ralnoro.entities.persist.EntityHelper.isMultipleValuesAllowed(adi, null)) {
                    selectionModeMap.put(propertyName, new Integer(2));
                    return 2;
                }
                selectionModeMap.put(propertyName, new Integer(1));
                return 1;
            }
            if ((sqlType == java.sql.Types.DATE) || (sqlType == java.sql.Types.TIME) || (sqlType == java.sql.Types.TIMESTAMP)) {
                return 4;
            }
            selectionModeMap.put(propertyName, new Integer(0));
            return 0;		
        }
        catch (java.rmi.RemoteException re) {
        }
        // Reached only after a remote failure; this value matches no editor mapping and no branch
        // in validateValue.
        return Integer.MAX_VALUE;
    }

    public Object getApplicationData() {
        return applicationData;
    }

    public void setApplicationData(Object data) {
        applicationData = data;
    }

    /**
     * Builds an ordered map: filter name first, then the joined data item labels, then any
     * extended properties from the descriptor. The result is cached per property, even when empty
     * or when a remote failure cut it short.
     */
    public Map getSupplementalProperties(final String propertyName) {
        if(supplementalProperties.containsKey(propertyName)) {
            return (Map)supplementalProperties.get(propertyName);
        }
        Map propMap = new java.util.LinkedHashMap();
        if(query != null) {
            Map props = (Map)businessQueryExtendedProperties.get(propertyName);
            if(props != null) {
                String filterName = (String)props.get("supplementalProperty_filterName");
                if(filterName != null && filterName.length() > 0) {
                    propMap.put(RB.getStringResource(RB_KEY, "filterName.txt"), filterName);
                }
                List dataItems = (List)props.get("supplementalProperty_dataItem");
                if(dataItems != null && dataItems.size() > 0) {
                    // Labels are joined with ", "; for example, "Country" and "City" become
                    // "Country, City".
                    String dataItemsString = "";
                    Iterator iter = dataItems.iterator();
                    while(iter.hasNext()) {
                        String element = (String)iter.next();
                        if(element != null && element.length() > 0) {
                            dataItemsString = dataItemsString + element;
                        }
                        if(iter.hasNext()) {
                            dataItemsString = dataItemsString + ", ";
                        }
                    }
                    if(dataItemsString.length() > 0) {
                        propMap.put(RB.getStringResource(RB_KEY, "dataItems.txt"), dataItemsString);
                    }
                }

            }
        }

        try {
            if(entity != null) {
                com.ralnoro.entities.AttributeDescriptorInterface adi = entity.getAttributeDescriptor(propertyName);
                if(com.ralnoro.entities.EntityUtil.attributeDescriptorHasSupplementalProperty(adi, "SASEditorExtendedProperties")) {
                    // Each key and value of the descriptor's map is turned into a string with
                    // toString, and it replaces any entry with the same text added above.
                    Object obj = adi.getSupplementalProperty("SASEditorExtendedProperties");
                    if(obj instanceof Map) {
                        Map userPropertyMap = (Map)obj; 
                        Iterator iter = userPropertyMap.keySet().iterator();
                        while(iter.hasNext()) {
                            Object propLabel = iter.next();
                            Object propValue = userPropertyMap.get(propLabel);
                            propMap.put(propLabel.toString(), propValue.toString());
                        }
                    }
                }
            }
        }
        catch (java.rmi.RemoteException ex) {
        }
        supplementalProperties.put(propertyName, propMap);
        return propMap;
    }

    /** Gets the text to be used for the empty string label
     * @return returns the text to be used for the empty string label
     */
    public String getTextForEmptyStringLabel() {
        // Labels only get this text when a value list is built, so a change reaches only lists
        // built afterwards, not cached ones.
        return emptyStringText;
    }
    
    /** Sets the text to be used for the empty string label
     * @param emptyStringText set the text for the empty string label
     */
    public void setTextForEmptyStringLabel(final String emptyStringText) {
    	this.emptyStringText = emptyStringText;
    }

    /** Maps the SQL type of the attribute to a property type code:
     * 0 text, 1 integer, 2 double, 3 float, 4 boolean, 5 date, 6 color,
     * 7 time, 8 timestamp.
     */
    public int getType(String propertyName) {
        int returnType = Integer.MAX_VALUE;
        try {
            com.ralnoro.entities.AttributeDescriptorInterface adi = entity.getAttributeDescriptor(propertyName);
            com.ralnoro.entities.AttributeTypeInterface ati = adi.getType();
            int sqlType = ati.getSQLType();
            if (sqlType == java.sql.Types.VARCHAR) {
				if (com.ralnoro.entities.AttributeTypeUtility.isColorStringClass(ati)) {
					returnType = 6; 
                } else {
                    returnType = 0;
                }
            }                    

            if (sqlType == java.sql.Types.DOUBLE) {
                returnType = 2;
            }
            if (sqlType == java.sql.Types.FLOAT) {
                returnType = 3;
            }
            if (sqlType == java.sql.Types.BOOLEAN) {
                returnType = 4;
            }
            if (sqlType == java.sql.Types.INTEGER) {
                returnType = 1;
            }
            if (sqlType == java.sql.Types.DATE) {
                returnType = 5;
            }
			if (sqlType == java.sql.Types.TIME) {
                returnType = 7;
            }
			if (sqlType == java.sql.Types.TIMESTAMP) {
                returnType = 8;
            }
        }
        catch (java.rmi.RemoteException re) {
        }
        return returnType;
    }  

    /**
     * Replaces the default map completely; text already cached in propertyEditorInstructionText is
     * kept, and the map must not be null because getEditorInstructionText reads it.
     */
    public void setEditorInstructionText(Map editorInformationTextMap) {
        this.editorInstructionTextMap = editorInformationTextMap;
    }

    /** Use the reused default editor instruction text for each property type, if there is no supplemental
      * property to modify it in some way
      * @param propertyName The name of the property being asked for
      * @return The editor instruction text to be shown if any. null otherwise
      */
    public String getEditorInstructionText(final String propertyName) {
        if (propertyEditorInstructionText.containsKey(propertyName))
        {
            // If the text has been calculated, no need to do it again.
            return (String)propertyEditorInstructionText.get (propertyName);
        }

        String instructionText = null;
        if(entity != null) {
            try {
                com.ralnoro.entities.AttributeDescriptorInterface adi = entity.getAttributeDescriptor(propertyName);
                // Text attached to the descriptor as a supplemental property overrides the default
                // text for the attribute's type code.
                if(com.ralnoro.entities.EntityUtil.attributeDescriptorHasSupplementalProperty(adi, "SASEditorInstructionText")) {
                    Object obj = adi.getSupplementalProperty("SASEditorInstructionText");
                    if(obj instanceof String) {
                        instructionText = (String)obj;
                    }
                }
            }
            catch (java.rmi.RemoteException re) {
            }
        }

        if(instructionText == null) {
            Integer type = new Integer(getType(propertyName));
            if(editorInstructionTextMap.containsKey(type)) {
                instructionText = editorInstructionTextMap.get(type).toString();
            }
        }

        // Only found text is cached, so a property with no text is looked up again on every call.
        if (instructionText != null)
        {
            propertyEditorInstructionText.put (propertyName, instructionText);
        }
        return instructionText;
    }

	/**
	 * Defaults exist only for color (6) and date (5) type codes; other types get no instruction
	 * text unless the map is replaced.
	 */
	protected void createDefaultEditorInstructionText() {
        editorInstructionTextMap = new java.util.HashMap();
        editorInstructionTextMap.put(new Integer(6), RB.getStringResource(RB_KEY, "colorHelp.txt"));
        editorInstructionTextMap.put(new Integer(5), RB.getStringResource(RB_KEY, "dateHelp.txt"));
    }

    /**
     * Keys are selection modes from getSelectionMode. "JSPPanel" has no editors for modes 3 and 4,
     * so getEditor returns null there unless a mapping is added.
     */
    protected void createDefaultEditorMappings() {
        defaultEditorMap = new java.util.HashMap(); 
        java.util.Map jspEditorMap = new java.util.HashMap();
        jspEditorMap.put(new Integer(0), "com.ralnoro.servlet.tbeans.dataselectors.propertyeditor.editors.html.TextEntryPropertyEditor");
        jspEditorMap.put(new Integer(2), "com.ralnoro.servlet.tbeans.dataselectors.propertyeditor.editors.html.CheckBoxListPropertyEditor");
        jspEditorMap.put(new Integer(1), "com.ralnoro.servlet.tbeans.dataselectors.propertyeditor.editors.html.ListBoxViewPropertyEditor");

        defaultEditorMap.put("JSPPanel", jspEditorMap);
        Map swingEditorMap = new java.util.HashMap();
        swingEditorMap.put(new Integer(0), "com.ralnoro.swing.visuals.dataselectors.propertyeditor.TextFieldEditorPanel");
        swingEditorMap.put(new Integer(2), "com.ralnoro.swing.visuals.dataselectors.propertyeditor.MultiSelectionListEditorPanel");
        swingEditorMap.put(new Integer(1), "com.ralnoro.swing.visuals.dataselectors.propertyeditor.SingleSelectionListEditorPanel");
        swingEditorMap.put(new Integer(3), "com.ralnoro.swing.visuals.dataselectors.propertyeditor.RadioButtonEditorPanel");
        swingEditorMap.put(new Integer(4), "com.ralnoro.swing.visuals.dataselectors.propertyeditor.DateEditorPanel");
        defaultEditorMap.put("JavaPanel", swingEditorMap);
    }

    public void setEditorMapping(final int type, final String contextName, final String editorClassName) {
        // Only the two built-in contexts can be changed; any other name throws before the map is
        // touched.
        if( !contextName.equals("JSPPanel") && !contextName.equals ("JavaPanel")) {
            throw new IllegalArgumentException(RB.getStringResource(RB_KEY, "editorMap.txt"));
        }

        Map editors = (Map)defaultEditorMap.get(contextName);
        editors.put(new Integer(type), editorClassName);
    }
    
    /** Method to get the AttributeDescriptorInterface for a given attribute
      * @return value AttributeDescriptorInterface for a given attribute
      */
    public AttributeDescriptorInterface getAttributeDescriptor(final String attribute) {
        // Returns null until getProperties has loaded the attribute; only visible attributes are
        // ever present.
        return (AttributeDescriptorInterface)attributesMap.get(attribute);
    }

	 /** Gets the required status of the specified property
	 * @param propertyName the property name to be checked for required value status
	  * @return returns the rqeuired status of the specified property
	  */
	public boolean isRequired(final String propertyName) {
        // The attribute must already be loaded by getProperties; otherwise the lookup gives null
        // and this call throws NullPointerException.
        return ((com.ralnoro.entities.AttributeDescriptorInterface)attributesMap.get(propertyName)).isRequired();
    }

	private Object ObjectToMissingValuesTransform(Object value, String propertyName) {
        if(value == null) {
        	return null;
        }
        
		if(getType(propertyName) == 2 
		   || getType(propertyName) == 3) {
			if(com.ralnoro.entities.AttributeTypeUtility.isValidMissingValueString(ObjectToStringTransform.defaultInstance.transform(value))) {
			    return com.ralnoro.util.transforms.StringToMissingValuesTransform.defaultInstance.transform(value);
			}
		}
		return value;
	}	
}

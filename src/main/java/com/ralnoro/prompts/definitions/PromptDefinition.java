/*
 * Holds the state shared by prompt definitions and reads and writes it as XML attributes and
 * related objects. Labels and descriptions are kept per locale string, with an empty key for no
 * locale, and lookup falls back from the full locale to its language and then to that empty key.
 * Writing keeps a single label and description, chosen by a lookup with no locale, and writes the
 * default value as DefaultValue related objects that consumeRelatedObjects reads back. Validation
 * returns error collections built with PromptUtil.addError, checking values against
 * getPromptDataType.
 */
package com.ralnoro.prompts.definitions;

import com.ralnoro.prompts.PromptUtil;
import com.ralnoro.prompts.datatypes.values.BasePersistedValue;
import com.ralnoro.prompts.datatypes.values.ValueUtil;
import com.ralnoro.storage.editableproperties.PropertyList;
import com.ralnoro.storage.editableproperties.PropertyMap;
import com.ralnoro.util.MutableUserInfoInterface;
import com.ralnoro.util.ResourceReferencesInterface;
import com.ralnoro.util.UserInfo;
import com.ralnoro.util.UserInfoInterface;
import com.ralnoro.util.xmlpersist.AttributesProvider;
import com.ralnoro.util.xmlpersist.PersistenceInterface;
import com.ralnoro.util.xmlpersist.PromptsWritingContext;
import com.ralnoro.util.xmlpersist.RelatedObjectListsHolder;
import com.ralnoro.util.xmlpersist.XmlUtil;
import com.ralnoro.util.xmlpersist.impl.AbstractPersistence;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.prefs.BackingStoreException;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Base of prompt definitions: id, name, labels and descriptions by locale, default value, the
 * fixed and hidden flags and user info, with their XML persistence. Subclasses give the data type
 * and add their own checks.
 */
public abstract class PromptDefinition extends AbstractPersistence implements PromptDefinitionInterface, ResourceReferencesInterface {

    private static final long serialVersionUID = 1L;

    public static final String RB_KEY = "PromptDefinition.";

    /** The keys of the localizable properties. */
    public static final String LABEL_PROPERTY = "label";
    public static final String DESCRIPTION_PROPERTY = "description";

    private String promptID;
    private String promptName;
    /**
     * Keys are Locale.toString() values, or "" for a null locale; values are Strings.
     */
    private Map labels = new HashMap();
    private Map descriptions = new HashMap();
    private Object defaultValue;
    /**
     * Kept apart from defaultValue so that a default explicitly set to null still counts as set;
     * clearDefaultValue resets both.
     */
    private boolean defaultValueSet;
    private boolean fixed;
    private boolean hidden;
    private UserInfo userInfo = new UserInfo();

    protected PromptDefinition() {
        this(null);
    }

    protected PromptDefinition(String promptName) {
        this.promptName = promptName;
        // Every new definition gets a random id with a "PD" prefix; consumeAttributes replaces it
        // only when the XML carries a promptID.
        this.promptID = "PD" + UUID.randomUUID().toString();
    }

    public String getPromptID() {
        return promptID;
    }

    public void setPromptID(String promptID) {
        this.promptID = promptID;
    }

    public String getPromptName() {
        return promptName;
    }

    public void setPromptName(String promptName) {
        this.promptName = promptName;
    }

    /** The label of the locale, else of its language, else of no locale, else the name. */
    public String getPromptLabel(Locale locale) {
        // Example: with a label stored only under "fr", Locale.CANADA_FRENCH misses "fr_CA" and
        // finds the "fr" entry; with no entry at all the name is returned, which may be null.
        String label = (String) lookup(labels, locale);
        return label != null ? label : promptName;
    }

    public void setPromptLabel(String label, Locale locale) {
        // A null locale stores under "", the key every lookup tries last.
        labels.put(key(locale), label);
    }

    public String getPromptDescription(Locale locale) {
        // Unlike the label there is no fallback to the name, so this returns null when nothing
        // matches.
        return (String) lookup(descriptions, locale);
    }

    public void setPromptDescription(String description, Locale locale) {
        descriptions.put(key(locale), description);
    }

    private static String key(Locale locale) {
        // Example: Locale.US gives "en_US", Locale.FRENCH gives "fr".
        return locale == null ? "" : locale.toString();
    }

    private static Object lookup(Map map, Locale locale) {
        // A null locale is looked up as the JVM default locale, but only a null locale also takes
        // the last step below.
        Locale l = locale == null ? Locale.getDefault() : locale;
        Object value = map.get(l.toString());
        if (value == null) {
            value = map.get(l.getLanguage());
        }
        if (value == null) {
            value = map.get("");
        }
        // With a null locale and none of the three keys present, whichever entry the HashMap
        // iterates first is taken. Example: labels only under "de" with a default locale of en_US
        // give the "de" label for null, but null for Locale.US.
        if (value == null && !map.isEmpty() && locale == null) {
            value = map.values().iterator().next();
        }
        return value;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(Object defaultValue) {
        // Marks the default as set even when the value is null.
        this.defaultValue = defaultValue;
        this.defaultValueSet = true;
    }

    public void clearDefaultValue() {
        this.defaultValue = null;
        this.defaultValueSet = false;
    }

    public boolean isDefaultValueSet() {
        return defaultValueSet;
    }

    public boolean isFixed() {
        return fixed;
    }

    public void setFixed(boolean fixed) {
        this.fixed = fixed;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public UserInfoInterface getUserInfo() {
        return userInfo;
    }

    public MutableUserInfoInterface getMutableUserInfo() {
        return userInfo;
    }

    public void addUserInfo(String key, String value) {
        userInfo.put(key, value);
    }

    /** True when the value is of the prompt's data type; subclasses add their checks. */
    public boolean isPromptValueValid(Object value) {
        // With no data type, any value is accepted.
        return getPromptDataType() == null || getPromptDataType().isValidValue(value);
    }

    public Collection getPromptValueValidationErrors(Object value, Locale locale) {
        Collection errors = new ArrayList();
        if (getPromptDataType() != null && !getPromptDataType().isValidValue(value)) {
            // The message format gets the value as argument 0 and the prompt name as argument 1.
            errors = PromptUtil.addError(errors, 0x40000000L,
                    java.text.MessageFormat.format(RB.getStringResource(RB_KEY, "invalidValueType.fmt.txt", locale),
                            new Object[] { value, getPromptName() }));
        }
        return errors;
    }

    /** A definition needs a name. */
    public Collection validateDefinition(Locale locale) {
        Collection errors = new ArrayList();
        // A name made only of whitespace counts as missing.
        if (promptName == null || promptName.trim().length() == 0) {
            errors = PromptUtil.addError(errors, 0x80000000L, RB.getStringResource(RB_KEY, "noPromptName.txt", locale));
        }
        return errors;
    }

    /** The resources of the given type that the definition refers to; none here. */
    public List getReferencedResources(Class type, boolean recursive) {
        return Collections.EMPTY_LIST;
    }

    public String getDefinitionElementName() {
        return "PromptDefinition";
    }

    /** The label and description of the locale, as localizable properties. */
    public PropertyList getLocalizableProperties(Locale locale) {
        PropertyList list = new PropertyList();
        // The label is always added, falling back through getPromptLabel to the name; the
        // description is added only when a lookup finds one.
        list.addProperty(LABEL_PROPERTY, getPromptLabel(locale));
        String description = getPromptDescription(locale);
        if (description != null) {
            list.addProperty(DESCRIPTION_PROPERTY, description);
        }
        return list;
    }

    public void setLocalizableProperties(Locale locale, PropertyMap map) {
        // Only properties present in the map are changed, so a map without a description leaves
        // the stored one as it is.
        if (map.containsProperty(LABEL_PROPERTY)) {
            setPromptLabel(map.getProperty(LABEL_PROPERTY), locale);
        }
        if (map.containsProperty(DESCRIPTION_PROPERTY)) {
            setPromptDescription(map.getProperty(DESCRIPTION_PROPERTY), locale);
        }
    }

    public void consumeAttributes(AttributesProvider provider) {
        super.consumeAttributes(provider);
        String id = provider.consumeAttr("promptID");
        if (id != null) {
            promptID = id;
        }
        // promptName takes whatever consumeAttr returns, unlike promptID, which keeps its
        // generated value when the attribute is absent.
        promptName = provider.consumeAttr("promptName");
        fixed = provider.consumeBooleanAttr("fixed", false);
        hidden = provider.consumeBooleanAttr("hidden", false);
        String label = provider.consumeAttr("label");
        if (label != null) {
            // The one persisted label and description go under the "" key, so after reading they
            // answer every locale through lookup's last fallback.
            labels.put("", label);
        }
        String description = provider.consumeAttr("description");
        if (description != null) {
            descriptions.put("", description);
        }
    }

    public void consumeRelatedObjects(RelatedObjectListsHolder holder) throws SAXException {
        super.consumeRelatedObjects(holder);
        // Reads back the DefaultValue related objects that writeDefinition writes.
        consumeDefaultValue(holder.consumeObjects("DefaultValue"));
    }

    protected void writeDefinition(Element element, PromptsWritingContext writingContext) throws BackingStoreException {
        super.writeDefinition(element, writingContext);
        XmlUtil.setAttr(element, "promptID", promptID);
        XmlUtil.setAttr(element, "promptName", promptName);
        XmlUtil.setBooleanAttr(element, "fixed", fixed, false);
        XmlUtil.setBooleanAttr(element, "hidden", hidden, false);
        // A null-locale lookup picks the default locale's entry, then its language, then "", then
        // any entry, so only one of several localized labels is written.
        XmlUtil.setAttr(element, "label", (String) lookup(labels, null));
        XmlUtil.setAttr(element, "description", (String) lookup(descriptions, null));
        List values = writeDefaultValue();
        // With no default value, no DefaultValue related objects are written at all.
        if (!values.isEmpty()) {
            writeRelatedObjects(values, element, writingContext, "DefaultValue");
        }
    }

    /** The default value as persisted values; empty when no default value is set. */
    protected List writeDefaultValue() {
        List list = new ArrayList();
        // A default set to null, or one ValueUtil cannot make persistable, writes nothing, so
        // after reading back isDefaultValueSet is false.
        if (isDefaultValueSet() && defaultValue != null) {
            PersistenceInterface value = ValueUtil.getPersistableValue(defaultValue);
            if (value != null) {
                list.add(value);
            }
        }
        return list;
    }

    /** Sets the default value from the first persisted value read, if any. */
    protected void consumeDefaultValue(List list) {
        if (!list.isEmpty()) {
            // Only the first entry is used, and it must be a BasePersistedValue, or the cast
            // throws ClassCastException.
            setDefaultValue(((BasePersistedValue) list.get(0)).getValue());
        }
    }

    public Object clone() throws CloneNotSupportedException {
        // Whatever super.clone copies, the label and description maps and the user info are then
        // replaced by new ones, so edits to the copy's maps or user info leave this definition
        // unchanged; the default value object is not copied here.
        PromptDefinition copy = (PromptDefinition) super.clone();
        copy.labels = new HashMap(labels);
        copy.descriptions = new HashMap(descriptions);
        copy.userInfo = new UserInfo(userInfo);
        return copy;
    }

    public String toString() {
        // String.valueOf gives "null" when there is no name.
        return String.valueOf(promptName);
    }
}

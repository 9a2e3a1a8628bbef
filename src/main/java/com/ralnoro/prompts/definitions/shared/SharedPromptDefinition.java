package com.ralnoro.prompts.definitions.shared;

import com.ralnoro.datatypes.DataTypeInterface;
import com.ralnoro.prompts.SharedPromptFactory;
import com.ralnoro.prompts.definitions.PromptDefinitionInterface;
import com.ralnoro.util.UserInfoInterface;
import com.ralnoro.util.xmlpersist.AttributesProvider;
import com.ralnoro.util.xmlpersist.PromptsWritingContext;
import com.ralnoro.util.xmlpersist.RelatedObjectListsHolder;
import com.ralnoro.util.xmlpersist.XmlUtil;
import com.ralnoro.util.xmlpersist.impl.AbstractPersistence;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.prefs.BackingStoreException;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * A prompt definition kept once at a shared location and used by several reports: it holds the
 * location and the definition read from there, and passes every call on to that definition.
 * Subclasses create an empty definition of their kind in {@link #init()} while none is read.
 */
public abstract class SharedPromptDefinition extends AbstractPersistence implements PromptDefinitionInterface {

    /**
     * Only objects of this exact class and version deserialize together.
     */
    private static final long serialVersionUID = 1L;

    /** The definition read from the shared location; created by init() while null. */
    protected PromptDefinitionInterface internalPromptDefinition;

    /**
     * May be null. toString then gives "null".
     */
    private String sharedPromptLocation;

    /**
     * Leaves location and definition null. init() supplies a definition on first use.
     */
    protected SharedPromptDefinition() {
    }

    protected SharedPromptDefinition(String sharedPromptLocation, SharedPromptFactory sharedPromptFactory)
            throws BackingStoreException {
        setSharedPromptLocation(sharedPromptLocation, sharedPromptFactory);
    }

    /** Creates the internal definition when there is none yet. */
    protected abstract void init();

    public String getSharedPromptLocation() {
        return sharedPromptLocation;
    }

    /** Sets the location and, with a factory, reads the definition kept there. */
    public void setSharedPromptLocation(String location, SharedPromptFactory factory) throws BackingStoreException {
        this.sharedPromptLocation = location;
        // Without a factory or a location only the location changes, and the definition read
        // before is kept. With both, that definition is replaced by the one read now.
        if (factory != null && location != null) {
            internalPromptDefinition = factory.getPromptDefinition(location);
        }
    }

    protected PromptDefinitionInterface getInternalPromptDefinition() {
        // Every delegated call runs init() first, so init() must do nothing once a definition
        // exists.
        init();
        return internalPromptDefinition;
    }

    public String getPromptID() {
        return getInternalPromptDefinition().getPromptID();
    }

    public String getPromptName() {
        return getInternalPromptDefinition().getPromptName();
    }

    public String getPromptLabel(Locale locale) {
        return getInternalPromptDefinition().getPromptLabel(locale);
    }

    public String getPromptDescription(Locale locale) {
        return getInternalPromptDefinition().getPromptDescription(locale);
    }

    public DataTypeInterface getPromptDataType() {
        return getInternalPromptDefinition().getPromptDataType();
    }

    public Object getDefaultValue() {
        return getInternalPromptDefinition().getDefaultValue();
    }

    public boolean isDefaultValueSet() {
        return getInternalPromptDefinition().isDefaultValueSet();
    }

    public boolean isFixed() {
        return getInternalPromptDefinition().isFixed();
    }

    public boolean isHidden() {
        return getInternalPromptDefinition().isHidden();
    }

    public UserInfoInterface getUserInfo() {
        return getInternalPromptDefinition().getUserInfo();
    }

    public boolean isPromptValueValid(Object value) {
        return getInternalPromptDefinition().isPromptValueValid(value);
    }

    public Collection getPromptValueValidationErrors(Object value, Locale locale) {
        return getInternalPromptDefinition().getPromptValueValidationErrors(value, locale);
    }

    public Collection validateDefinition(Locale locale) {
        return getInternalPromptDefinition().validateDefinition(locale);
    }

    /**
     * Writes the location and, as it was read from there, the definition, so that the prompt
     * can be read back where the shared location cannot be reached.
     */
    protected void writeDefinition(Element element, PromptsWritingContext writingContext) throws BackingStoreException {
        super.writeDefinition(element, writingContext);
        XmlUtil.setAttr(element, "sharedPromptLocation", sharedPromptLocation);
        // The field is read directly instead of through init(), so writing never creates a
        // definition that was not there.
        if (internalPromptDefinition != null) {
            writeRelatedObjects(Collections.singletonList(internalPromptDefinition), element, writingContext, "InternalDefinition");
        }
    }

    public void consumeRelatedObjects(RelatedObjectListsHolder holder) throws SAXException {
        super.consumeRelatedObjects(holder);
        // The key must match the one used in writeDefinition. Only the first object is used, and
        // with none the current definition stays.
        List list = holder.consumeObjects("InternalDefinition");
        if (!list.isEmpty()) {
            internalPromptDefinition = (PromptDefinitionInterface) list.get(0);
        }
    }

    public void consumeAttributes(AttributesProvider provider) {
        super.consumeAttributes(provider);
        // Read under the same attribute name that writeDefinition writes.
        sharedPromptLocation = provider.consumeAttr("sharedPromptLocation");
    }

    public String toString() {
        // String.valueOf gives "null" for a missing location instead of throwing.
        return String.valueOf(sharedPromptLocation);
    }
}

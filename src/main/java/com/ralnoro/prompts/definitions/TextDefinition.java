/*
 * Combines the base prompt definition with a selection part and a value provider part and passes
 * the matching calls on to them. The data type follows the selection: a single selection gives the
 * string type, any other gives a collection of strings. Validation and definition checks take the
 * base class's result first and then add the selection part's errors. When persisted, the
 * selection settings go into the definition element's attributes, and a value provider that
 * implements PersistenceInterface is written as a related object named ValueProvider, which
 * consumeRelatedObjects reads back.
 */
package com.ralnoro.prompts.definitions;

import com.ralnoro.datatypes.CollectionType;
import com.ralnoro.datatypes.DataTypeInterface;
import com.ralnoro.datatypes.StringType;
import com.ralnoro.storage.valueprovider.ValueProviderInterface;
import com.ralnoro.util.log.LoggerFactoryInterface;
import com.ralnoro.util.xmlpersist.AttributesProvider;
import com.ralnoro.util.xmlpersist.PersistenceInterface;
import com.ralnoro.util.xmlpersist.PromptsWritingContext;
import com.ralnoro.util.xmlpersist.RelatedObjectListsHolder;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.prefs.BackingStoreException;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * A prompt definition whose values are text: one string, or a list of strings when more than
 * one value may be chosen; the choices may come from a value provider.
 */
public class TextDefinition extends PromptDefinition implements SelectableDefinitionInterface, ValueProviderDefinitionInterface {

    private static final long serialVersionUID = 1L;

    private static final CollectionType STRING_COLLECTION = new CollectionType(StringType.DEFAULT_INSTANCE);

    /**
     * Passing this lets the selection part name the prompt in its messages; the part only stores
     * the reference while the object is still being built.
     */
    private final SelectableDefinitionSupport selectableSupport = new SelectableDefinitionSupport(this);
    private final ValueProviderDefinitionSupport valueProviderSupport = new ValueProviderDefinitionSupport();

    public TextDefinition() {
    }

    public TextDefinition(String promptName) {
        super(promptName);
    }

    public DataTypeInterface getPromptDataType() {
        // Example: maximum count 1 gives StringType, while maximum 3 or a negative maximum gives
        // the string collection type, so changing the maximum count changes the data type.
        return getSelectionType() == SELECTION_SINGLE ? (DataTypeInterface) StringType.DEFAULT_INSTANCE : STRING_COLLECTION;
    }

    public boolean isPromptValueValid(Object value) {
        // Both checks must pass; the base check runs first, and && skips the count check when it
        // fails.
        return super.isPromptValueValid(value) && selectableSupport.isPromptValueValid(value);
    }

    public Collection getPromptValueValidationErrors(Object value, Locale locale) {
        Collection errors = super.getPromptValueValidationErrors(value, locale);
        // Appends to the collection the base class returned, so that collection must be
        // modifiable.
        errors.addAll(selectableSupport.getPromptValueValidationErrors(value, locale));
        return errors;
    }

    public Collection validateDefinition(Locale locale) {
        Collection errors = super.validateDefinition(locale);
        // The default value is counted only when one is set; otherwise null is passed and the
        // selection part skips its default check.
        errors.addAll(selectableSupport.validateDefinition(isDefaultValueSet() ? getDefaultValue() : null, locale));
        return errors;
    }

    public String getDefinitionElementName() {
        return "TextDefinition";
    }

    public ValueProviderInterface getValueProvider() {
        return valueProviderSupport.getValueProvider();
    }

    public void setValueProvider(ValueProviderInterface valueProvider) {
        valueProviderSupport.setValueProvider(valueProvider);
    }

    public List getReferencedResources(Class type, boolean recursive) {
        return valueProviderSupport.getReferencedResources(type, recursive);
    }

    public void setLoggerFactory(LoggerFactoryInterface factory) {
        super.setLoggerFactory(factory);
        // Handed on so that a value provider set before or after this call gets the same logger
        // factory.
        valueProviderSupport.setLoggerFactory(factory);
    }

    public int getSelectionType() {
        return selectableSupport.getSelectionType();
    }

    public int getMaximumValueCount() {
        return selectableSupport.getMaximumValueCount();
    }

    public void setMaximumValueCount(int count) {
        selectableSupport.setMaximumValueCount(count);
    }

    public int getMinimumValueCount() {
        return selectableSupport.getMinimumValueCount();
    }

    public void setMinimumValueCount(int count) {
        selectableSupport.setMinimumValueCount(count);
    }

    public boolean isSelectionOrdered() {
        return selectableSupport.isSelectionOrdered();
    }

    public void setSelectionOrdered(boolean ordered) {
        selectableSupport.setSelectionOrdered(ordered);
    }

    public int getMacroVariableListFormat() {
        return selectableSupport.getMacroVariableListFormat();
    }

    public String getMacroVariableQuote() {
        return selectableSupport.getMacroVariableQuote();
    }

    public String getMacroVariableListDelimiter() {
        return selectableSupport.getMacroVariableListDelimiter();
    }

    public void consumeAttributes(AttributesProvider provider) {
        super.consumeAttributes(provider);
        // Reads the selection attributes from the same element the base class reads, as
        // writeDefinition writes them there.
        selectableSupport.consumeAttributes(provider);
    }

    protected void writeDefinition(Element element, PromptsWritingContext writingContext) throws BackingStoreException {
        super.writeDefinition(element, writingContext);
        selectableSupport.writeDefinition(element, writingContext);
        // A provider that does not implement PersistenceInterface is not written, so it is absent
        // after the definition is read back.
        if (getValueProvider() instanceof PersistenceInterface) {
            writeRelatedObjects(Collections.singletonList(getValueProvider()), element, writingContext, "ValueProvider");
        }
    }

    public void consumeRelatedObjects(RelatedObjectListsHolder holder) throws SAXException {
        super.consumeRelatedObjects(holder);
        List list = holder.consumeObjects("ValueProvider");
        // Only the first ValueProvider object is used; when there is none, the provider already
        // held is kept.
        if (!list.isEmpty()) {
            setValueProvider((ValueProviderInterface) list.get(0));
        }
    }
}

package com.ralnoro.prompts;

import com.ralnoro.prompts.definitions.PromptDefinitionInterface;
import com.ralnoro.prompts.definitions.ValueProviderDefinitionSupport;
import com.ralnoro.prompts.groups.PromptGroupInterface;
import com.ralnoro.storage.editableproperties.LocalizableProperties;
import com.ralnoro.storage.editableproperties.PropertyList;
import com.ralnoro.storage.editableproperties.PropertyMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Helpers of the prompt model: validation messages, prompt views and their dependencies, and
 * the localizable properties of value providers.
 */
public final class PromptUtil {

    /** The key under which the value provider's properties nest in a definition's properties. */
    public static final String VALUE_PROVIDER_PROPERTIES = "valueProvider";

    private PromptUtil() {
    }

    /**
     * Adds a validation message to the errors, creating the collection when it is null; the code
     * is the bit of the failed check. A message already there is not added twice.
     */
    public static Collection addError(Collection errors, long code, String message) {
        // Callers must keep the returned collection, because for null errors it is a new list and
        // not the argument.
        Collection result = errors == null ? new ArrayList() : errors;
        // Duplicates are found by equals, so the same text given for two failed checks is kept
        // once.
        if (!result.contains(message)) {
            result.add(message);
        }
        return result;
    }

    /** Adds the messages of more to the errors, creating the collection when it is null. */
    public static Collection addErrors(Collection errors, Collection more) {
        Collection result = errors == null ? new ArrayList() : errors;
        if (more != null) {
            for (Iterator it = more.iterator(); it.hasNext();) {
                Object message = it.next();
                // Same rule as addError: a message already present, or repeated within more, is
                // added once.
                if (!result.contains(message)) {
                    result.add(message);
                }
            }
        }
        return result;
    }

    /**
     * Gives the prompt values the group: definitions of the group that are not there yet are
     * added, values of definitions that left the group are dropped.
     */
    public static void applyPromptGroupToPromptValues(PromptValuesInterface promptValues, PromptGroupInterface group) {
        // Null prompt values are skipped. What is kept or dropped is decided by the values' own
        // setPromptGroup.
        if (promptValues != null) {
            promptValues.setPromptGroup(group);
        }
    }

    /**
     * A map of prompt names to values, from a map whose keys are prompt definitions or names;
     * lists and arrays of values become their values separated by commas.
     */
    public static Map convertMapToNameValueMap(Map definitionValueMap) {
        Map result = new HashMap();
        if (definitionValueMap == null) {
            return result;
        }
        for (Iterator it = definitionValueMap.entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            Object key = entry.getKey();
            // Keys that are not definitions go through String.valueOf, so a null key becomes
            // "null". Keys with the same name overwrite each other in the order the map gives.
            String name = key instanceof PromptDefinitionInterface ? ((PromptDefinitionInterface) key).getPromptName()
                    : String.valueOf(key);
            Object value = entry.getValue();
            // Arrays are turned into lists so they are joined like collections. For example
            // {"a","b"} gives "a,b", an empty array gives "", and a null element gives "null".
            if (value instanceof Object[]) {
                value = java.util.Arrays.asList((Object[]) value);
            }
            if (value instanceof Collection) {
                StringBuilder sb = new StringBuilder();
                for (Iterator v = ((Collection) value).iterator(); v.hasNext();) {
                    sb.append(v.next());
                    if (v.hasNext()) {
                        sb.append(',');
                    }
                }
                value = sb.toString();
            }
            result.put(name, value);
        }
        return result;
    }

    /** The view of the panel that shows the definition (the same one, or one of the same id). */
    public static PromptViewInterface findPromptView(PromptPropertiesPanelModelInterface model,
            PromptDefinitionInterface definition) {
        if (model == null || definition == null || model.getPromptViews() == null) {
            return null;
        }
        PromptViewInterface byID = null;
        for (Iterator it = model.getPromptViews().iterator(); it.hasNext();) {
            PromptViewInterface view = (PromptViewInterface) it.next();
            PromptDefinitionInterface pd = view.getPromptDefinition();
            // A view of the same object wins even when a view matching only by id came earlier. Of
            // the id matches, only the first is kept.
            if (pd == definition) {
                return view;
            }
            // A null prompt id never matches, so definitions without an id are found only by
            // identity.
            if (byID == null && pd != null && pd.getPromptID() != null && pd.getPromptID().equals(definition.getPromptID())) {
                byID = view;
            }
        }
        return byID;
    }

    /**
     * The views that the view depends on in the context; with recursive, also those they depend
     * on, each once. The view itself is in the result only when the dependencies form a loop.
     */
    public static Collection getAllDependentPrompts(PromptViewInterface view, DynamicPromptValueContext context,
            boolean recursive) {
        if (view == null || context == null) {
            // This shared empty list cannot be changed, so callers must not add to the result.
            return Collections.EMPTY_LIST;
        }
        List result = new ArrayList();
        // This is a copy because entries are removed from it. Views are visited breadth first,
        // nearest dependencies first.
        List todo = new ArrayList(context.getDependentPromptViews(view));
        while (!todo.isEmpty()) {
            Object next = todo.remove(0);
            // Skipping views already in the result ends the walk on loops and keeps each view
            // once.
            if (!result.contains(next)) {
                result.add(next);
                if (recursive) {
                    todo.addAll(context.getDependentPromptViews((PromptViewInterface) next));
                }
            }
        }
        return result;
    }

    /** Adds the localizable properties of the provider, nested under "valueProvider". */
    public static void addLocalizedPropertiesFromValueProvider(PropertyList list,
            ValueProviderDefinitionSupport support, Locale locale) {
        Object provider = support == null ? null : support.getValueProvider();
        // A provider without localizable properties adds nothing, and a null list or support is
        // ignored.
        if (list != null && provider instanceof LocalizableProperties) {
            list.addProperty(VALUE_PROVIDER_PROPERTIES, ((LocalizableProperties) provider).getLocalizableProperties());
        }
    }

    /** Gives the provider its localizable properties, nested under "valueProvider". */
    public static void setLocalizedPropertiesOnValueProvider(PropertyMap map,
            ValueProviderDefinitionSupport support, Locale locale) {
        Object provider = support == null ? null : support.getValueProvider();
        // A map without the nested key leaves the provider's properties as they were.
        if (map != null && provider instanceof LocalizableProperties && map.containsNestedProperty(VALUE_PROVIDER_PROPERTIES)) {
            ((LocalizableProperties) provider).setLocalizableProperties(map.getNestedProperties(VALUE_PROVIDER_PROPERTIES));
        }
    }
}

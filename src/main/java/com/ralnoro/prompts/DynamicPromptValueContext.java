/*
 * Holds a panel's data provider, prompt values and optional cube metadata, plus a map from each
 * prompt view to the views it depends on. add builds each list without duplicates or
 * self-references, getDependentPromptViews exposes it read-only, and
 * isValueSetForAllDependentPromptViews checks it against each view's current value.
 */
package com.ralnoro.prompts;

import com.ralnoro.storage.olap.MetadataInterface;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The dynamic context of a panel of prompts (see {@link DynamicPromptValueContextInterface}):
 * holds the data provider, the prompt values, the dependencies between the views and, for OLAP
 * prompts, the cube metadata.
 */
public class DynamicPromptValueContext implements DynamicPromptValueContextInterface {

    private DataProviderInterface dataProvider;
    private PromptValuesInterface promptValues;
    private MetadataInterface metadata;
    private final Map dependencies = new HashMap();

    public DynamicPromptValueContext() {
    }

    public DynamicPromptValueContext(DataProviderInterface dataProvider, PromptValuesInterface promptValues) {
        this.dataProvider = dataProvider;
        this.promptValues = promptValues;
    }

    public DataProviderInterface getDataProvider() {
        return dataProvider;
    }

    public void setDataProvider(DataProviderInterface dataProvider) {
        this.dataProvider = dataProvider;
    }

    public PromptValuesInterface getPromptValues() {
        return promptValues;
    }

    public void setPromptValues(PromptValuesInterface promptValues) {
        this.promptValues = promptValues;
    }

    public MetadataInterface getMetadata() {
        return metadata;
    }

    public void setMetadata(MetadataInterface metadata) {
        this.metadata = metadata;
    }

    /** Records that the view depends on the views of the list (added to those known already). */
    public void add(PromptViewInterface promptView, List dependentViews) {
        // Repeated calls merge. For example, add(A, [B, C]) followed by add(A, [C, D, A]) leaves A
        // depending on B, C and D, because C is already known and A itself is skipped.
        List known = (List) dependencies.get(promptView);
        if (known == null) {
            known = new ArrayList();
            dependencies.put(promptView, known);
        }
        for (Iterator it = dependentViews.iterator(); it.hasNext();) {
            Object view = it.next();
            if (view != promptView && !known.contains(view)) {
                known.add(view);
            }
        }
    }

    public void remove(PromptViewInterface promptView) {
        // Drops only what this view depends on. The view stays in the lists of any other views
        // that depend on it.
        dependencies.remove(promptView);
    }

    public Collection getDependentPromptViews(PromptViewInterface promptView) {
        List known = (List) dependencies.get(promptView);
        // The unmodifiable wrapper reads the stored list, so later add calls show through it.
        // Unknown views get the shared empty list.
        return known == null ? Collections.EMPTY_LIST : Collections.unmodifiableList(known);
    }

    public boolean isValueSetForAllDependentPromptViews(PromptViewInterface promptView) {
        for (Iterator it = getDependentPromptViews(promptView).iterator(); it.hasNext();) {
            PromptViewInterface view = (PromptViewInterface) it.next();
            Object value = view.getPromptValue();
            // A null value fails unless the view's definition is fixed. For example, dependencies
            // B (value 5) and C (null, not fixed) give false, and a view with no dependencies
            // gives true.
            if (value == null && !(view.getPromptDefinition() != null && view.getPromptDefinition().isFixed())) {
                return false;
            }
        }
        return true;
    }
}

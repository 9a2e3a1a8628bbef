/*
 * Adds to a bundle-keyed filter condition a flag that tells whether prompts may give its values.
 * The flag is set when built and can be changed later; label, format and equality come from the
 * base condition, so equals ignores the flag.
 */
package com.ralnoro.dataselectors.filters;

import java.util.Locale;

/**
 * A condition of the advanced filter selector, which also tells whether prompts may give its
 * values.
 */
public class DefaultAdvancedFilterCondition extends DefaultFilterCondition {

    private boolean promptsAllowed;

    protected DefaultAdvancedFilterCondition(String key, Object condition, boolean negated, boolean promptsAllowed, Locale locale) {
        super(key, condition, negated, locale);
        this.promptsAllowed = promptsAllowed;
    }

    /**
     * A null locale still falls back to the default, through the base setLocale.
     */
    public static FilterConditionInterface getAdvancedConditionFromRB(String key, Object condition, boolean negated,
            boolean promptsAllowed, Locale locale) {
        return new DefaultAdvancedFilterCondition(key, condition, negated, promptsAllowed, locale);
    }

    public boolean isPromptsAllowed() {
        return promptsAllowed;
    }

    public void setPromptsAllowed(boolean allowed) {
        promptsAllowed = allowed;
    }
}

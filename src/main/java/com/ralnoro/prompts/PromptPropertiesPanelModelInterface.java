package com.ralnoro.prompts;

import java.util.List;
import java.util.Locale;

/**
 * The model of a viewer's panel of prompts: the views of its prompts, in the panel's locale.
 */
public interface PromptPropertiesPanelModelInterface {

    /**
     * The locale of the panel.
     */
    Locale getLocale();

    /** The prompt views of the panel. */
    List getPromptViews();
}

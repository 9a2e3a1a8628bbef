package com.ralnoro.prompts.definitions;

import com.ralnoro.datatypes.DataTypeInterface;
import com.ralnoro.util.UserInfoInterface;
import com.ralnoro.util.xmlpersist.PersistenceInterface;

import java.util.Collection;
import java.util.Locale;

/**
 * A prompt definition: the name, labels, data type, default value and checks of a question put
 * to the user, whose answer (the prompt value) is kept in prompt values.
 */
public interface PromptDefinitionInterface extends PersistenceInterface {

    /** The id that stays the same when the definition is copied, saved and read again. */
    String getPromptID();

    String getPromptName();

    String getPromptLabel(Locale locale);

    String getPromptDescription(Locale locale);

    /**
     * PromptDefinition treats a null data type as no type check.
     */
    DataTypeInterface getPromptDataType();

    Object getDefaultValue();

    /**
     * Tells a default that was set to null apart from no default at all.
     */
    boolean isDefaultValueSet();

    /** A fixed prompt keeps its default value: users do not change it. */
    boolean isFixed();

    /** A hidden prompt is not shown to users. */
    boolean isHidden();

    UserInfoInterface getUserInfo();

    boolean isPromptValueValid(Object value);

    /** The messages of the checks that the value fails; empty when it is valid. */
    Collection getPromptValueValidationErrors(Object value, Locale locale);

    /** The messages of the checks that the definition itself fails; empty when it is valid. */
    Collection validateDefinition(Locale locale);
}

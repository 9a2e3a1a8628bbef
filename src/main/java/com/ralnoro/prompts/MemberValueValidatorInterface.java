package com.ralnoro.prompts;

import com.ralnoro.storage.valueprovider.ValueProviderException;

/**
 * A value provider of OLAP members that checks whether a member name is one of its members.
 */
public interface MemberValueValidatorInterface {

    /**
     * The context gives the values of the prompts the members depend on.
     */
    boolean isValid(String memberName, DynamicPromptValueContextInterface dynamicPromptValueContext)
            throws ValueProviderException;
}

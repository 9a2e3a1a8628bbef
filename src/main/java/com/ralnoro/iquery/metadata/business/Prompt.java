package com.ralnoro.iquery.metadata.business;

import com.ralnoro.entities.AttributeDescriptorInterface;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.prompts.definitions.PromptDefinitionInterface;

/**
 * A prompt of a business model: a value the user gives when the query runs.
 */
public interface Prompt extends BusinessItem, BusinessModelResource, ExpressionInterface {

    /**
     * The definition of the prompt. FilterCascade skips prompts that have none.
     */
    PromptDefinitionInterface getPromptDefinition();

    void setPromptDefinition(PromptDefinitionInterface definition) throws MetadataException;

    int getExpressionType();

    AttributeDescriptorInterface getAttributeDescriptor();
}

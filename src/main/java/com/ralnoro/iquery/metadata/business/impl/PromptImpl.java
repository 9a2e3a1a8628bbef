/*
 * Models a business-model prompt: a prompt definition, an int expression type and an optional
 * attribute descriptor. The setters for the definition and the type check that the object can be
 * changed and fire a definition-changed event; setAttributeDescriptor checks but fires no event.
 * The descriptor is not persisted. Writing stores the expression type as an attribute and the
 * definition as a foreign object, and the consume methods read both back.
 */
package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.entities.AttributeDescriptor;
import com.ralnoro.entities.AttributeDescriptorInterface;
import com.ralnoro.entities.AttributeTypeFactory;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.Prompt;
import com.ralnoro.iquery.metadata.expr.ExpressionUtil;
import com.ralnoro.prompts.definitions.PromptDefinitionInterface;

import java.util.List;
import java.util.Locale;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * A prompt of a business model: the prompt definition that asks the user for a value, and
 * the expression type of the value it yields.
 */
public class PromptImpl extends AbstractBusinessModelObject implements Prompt {

    private PromptDefinitionInterface _definition;
    private int _expressionType;
    private AttributeDescriptorInterface _attributeDescriptor;

    public PromptImpl() {}

    PromptImpl(AbstractBusinessModel model) {
        super(model);
    }

    protected String getDefaultIDPrefix() {
        return "Prompt";
    }

    protected String getDefinitionElementName() {
        return "Prompt";
    }

    public PromptDefinitionInterface getPromptDefinition() {
        return _definition;
    }

    public void setPromptDefinition(PromptDefinitionInterface definition) throws MetadataException {
        changeableCheck();
        _definition = definition;
        fireChangeEvent(EVENT_OBJECT_DEFINITION_CHANGED);
    }

    public int getExpressionType() {
        return _expressionType;
    }

    public void setExpressionType(int expressionType) throws MetadataException {
        changeableCheck();
        _expressionType = expressionType;
        fireChangeEvent(EVENT_OBJECT_DEFINITION_CHANGED);
    }

    /**
     * The prompt as an attribute of its query's entity: the descriptor set, else one made from
     * the definition (its name and label, and the type of the prompt's values).
     */
    public AttributeDescriptorInterface getAttributeDescriptor() {
        // When no descriptor is set, a new one is built on each call and not stored; with neither
        // a descriptor nor a definition the result is null.
        if (_attributeDescriptor == null && _definition != null) {
            List jdbcTypes = ExpressionUtil.getJdbcTypes(_expressionType);
            // The attribute type comes from the last JDBC type listed for the expression type, or
            // is a string type when no list is returned.
            AttributeDescriptor descriptor = new AttributeDescriptor(_definition.getPromptName(), jdbcTypes == null
                ? AttributeTypeFactory.STRING_ATTRIBUTE_TYPE
                : AttributeTypeFactory.getAttributeType(null, ((Integer) jdbcTypes.get(jdbcTypes.size() - 1)).intValue()));
            // The label is fetched and stored for the JVM's default locale only.
            descriptor.setLabel(_definition.getPromptLabel(Locale.getDefault()), Locale.getDefault());
            return descriptor;
        }
        return _attributeDescriptor;
    }

    public void setAttributeDescriptor(AttributeDescriptorInterface descriptor) throws MetadataException {
        changeableCheck();
        _attributeDescriptor = descriptor;
    }

    protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException {
        super.writeDefinition(thisElement, writingContext);
        setIntAttr(thisElement, "exprType", _expressionType);
        // Written under a PromptModel subelement, which consumeRelatedObjects reads back by the
        // same name.
        writeForeignObjectUnderNewSubelement(_definition, thisElement, writingContext, "PromptModel");
    }

    public void consumeAttributes(AttributesProvider attrsProvider) throws SAXException {
        super.consumeAttributes(attrsProvider);
        // A missing exprType attribute reads as 0.
        _expressionType = attrsProvider.consumeIntAttr("exprType", 0);
    }

    public void consumeRelatedObjects(RelatedObjectListsHolder riHolder) throws SAXException {
        super.consumeRelatedObjects(riHolder);
        _definition = (PromptDefinitionInterface)riHolder.consumeForeignObject("PromptModel");
    }
}

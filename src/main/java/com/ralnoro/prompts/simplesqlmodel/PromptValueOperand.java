/*
 * An operand of an SQL where clause that stands for the value of one prompt. At build time it
 * reads the values from the PromptValuesInterface found in the context map under
 * PROMPT_VALUES_OPERAND_CONTEXT. getPromptValues is the common path: getOperandAsString turns its
 * result into display text, and getSQLPieces turns each value into one SQL parameter. The prompt
 * definition is the only state. It is persisted as the related object "PromptDefinition" and
 * reported as a referenced resource.
 */
package com.ralnoro.prompts.simplesqlmodel;

import com.ralnoro.prompts.PromptValueNotFoundException;
import com.ralnoro.prompts.PromptValuesInterface;
import com.ralnoro.prompts.definitions.PromptDefinitionInterface;
import com.ralnoro.storage.simplesqlmodel.OperandInterface;
import com.ralnoro.storage.simplesqlmodel.SQLText;
import com.ralnoro.util.ResourceReferencesInterface;
import com.ralnoro.util.ValueItem;
import com.ralnoro.util.xmlpersist.PromptsWritingContext;
import com.ralnoro.util.xmlpersist.RelatedObjectListsHolder;
import com.ralnoro.util.xmlpersist.impl.AbstractPersistence;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.prefs.BackingStoreException;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * The value of a prompt as operand of a where clause. When the SQL is built, the prompt values
 * of the context (key {@link #PROMPT_VALUES_OPERAND_CONTEXT}) give the value; each of its values
 * goes into the SQL as a parameter.
 */
public class PromptValueOperand extends AbstractPersistence implements OperandInterface, ResourceReferencesInterface {

    private static final long serialVersionUID = 1L;

    /** Context key of the PromptValuesInterface that holds the prompt's value. */
    public static final String PROMPT_VALUES_OPERAND_CONTEXT = "PROMPT_VALUES_OPERAND_CONTEXT";

    /**
     * May be null, after the no-argument constructor or when nothing was read; each method here
     * checks for that.
     */
    private PromptDefinitionInterface promptDefinition;

    public PromptValueOperand() {
    }

    public PromptValueOperand(PromptDefinitionInterface promptDefinition) {
        this.promptDefinition = promptDefinition;
    }

    public PromptDefinitionInterface getPromptDefinition() {
        return promptDefinition;
    }

    public void setPromptDefinition(PromptDefinitionInterface promptDefinition) {
        this.promptDefinition = promptDefinition;
    }

    /** The values of the prompt in the context; empty when it has none. */
    public List getPromptValues(Map context) {
        // The context may be null or may lack the key; either way values is null.
        PromptValuesInterface values = context == null ? null : (PromptValuesInterface) context.get(PROMPT_VALUES_OPERAND_CONTEXT);
        // The result is the empty list when there are no values, no definition, or no value
        // available for this prompt.
        if (values == null || promptDefinition == null || !values.isPromptValueAvailable(promptDefinition)) {
            return Collections.EMPTY_LIST;
        }
        try {
            List list = new ArrayList();
            for (Iterator it = values.getPromptValueAsList(promptDefinition).iterator(); it.hasNext();) {
                Object value = it.next();
                // A ValueItem is unwrapped to its value; any other object is kept as it is.
                list.add(value instanceof ValueItem ? ((ValueItem) value).getValue() : value);
            }
            return list;
        } catch (PromptValueNotFoundException e) {
            // A value reported as available but then not found also yields the empty list rather
            // than an exception.
            return Collections.EMPTY_LIST;
        }
    }

    public String getOperandAsString(Map context) {
        List values = getPromptValues(context);
        // With no values this gives the prompt name, or null without a definition; the single
        // value 5 gives "5"; the values 1 and 2 give "[1, 2]".
        return values.isEmpty() ? (promptDefinition == null ? null : promptDefinition.getPromptName())
                : values.size() == 1 ? String.valueOf(values.get(0)) : values.toString();
    }

    /** One parameter a value of the prompt. */
    public List getSQLPieces(Map context) {
        // Only parameter pieces are added, with no separators between them, so two values give two
        // adjacent parameters and no values give an empty list.
        List pieces = new ArrayList();
        for (Iterator it = getPromptValues(context).iterator(); it.hasNext();) {
            pieces.add(SQLText.parameter(it.next()));
        }
        return pieces;
    }

    /** The prompt definition, when it is of the type. */
    public List getReferencedResources(Class type, boolean recursive) {
        // isInstance is false for null, so without a definition the list is empty; recursive is
        // not used.
        return type.isInstance(promptDefinition) ? Collections.singletonList(promptDefinition) : Collections.EMPTY_LIST;
    }

    public void consumeRelatedObjects(RelatedObjectListsHolder holder) throws SAXException {
        super.consumeRelatedObjects(holder);
        List list = holder.consumeObjects("PromptDefinition");
        // Only the first object is used; when nothing was read, the definition becomes null.
        promptDefinition = list.isEmpty() ? null : (PromptDefinitionInterface) list.get(0);
    }

    protected void writeDefinition(Element element, PromptsWritingContext writingContext) throws BackingStoreException {
        super.writeDefinition(element, writingContext);
        // Nothing is written for a null definition, which consumeRelatedObjects reads back as
        // null.
        if (promptDefinition != null) {
            writeRelatedObjects(Collections.singletonList(promptDefinition), element, writingContext, "PromptDefinition");
        }
    }

    public String toString() {
        // Prints "prompt null" when there is no definition.
        return "prompt " + (promptDefinition == null ? null : promptDefinition.getPromptName());
    }
}

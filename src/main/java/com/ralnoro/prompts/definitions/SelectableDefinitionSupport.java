/*
 * Keeps the selection settings of a prompt definition, checks the number of values in a value
 * against them, and reads and writes them as XML attributes. validateCount packs the failed checks
 * into a bit code (0x100 too few, 0x200 too many), and errors turns that code into localized
 * messages, so isPromptValueValid and getPromptValueValidationErrors agree. The owner is used only
 * for its prompt name in those messages. The defaults (minimum 0, maximum 1, single-variable list,
 * space delimiter) appear in the field initializers, in consumeAttributes and in writeDefinition,
 * and must be changed together.
 */
package com.ralnoro.prompts.definitions;

import com.ralnoro.prompts.PromptUtil;
import com.ralnoro.util.xmlpersist.AttributesProvider;
import com.ralnoro.util.xmlpersist.PromptsWritingContext;
import com.ralnoro.util.xmlpersist.RelatedObjectListsHolder;
import com.ralnoro.util.xmlpersist.XmlUtil;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;

import org.w3c.dom.Element;

/**
 * The selection part of a definition (see {@link SelectableDefinitionInterface}): how many values
 * may be chosen, whether their order counts, and how a list of values is handed to a macro
 * variable. A definition holds one and passes its calls on.
 */
public class SelectableDefinitionSupport implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String RB_KEY = "SelectableDefinitionSupport.";

    /** Macro variable list formats: one variable with all the values, or one variable a value. */
    public static final int LIST_FORMAT_SINGLE_VARIABLE = 0;
    public static final int LIST_FORMAT_NUMBERED_VARIABLES = 1;

    private final PromptDefinitionInterface owner;
    private int minimumValueCount = 0;
    /**
     * A maximum of 1 makes a new definition single-select (300); a negative maximum lifts the
     * upper limit in validateCount.
     */
    private int maximumValueCount = 1;
    private boolean selectionOrdered;
    private int macroVariableListFormat = LIST_FORMAT_SINGLE_VARIABLE;
    private String macroVariableQuote;
    /**
     * A delimiter missing from the XML falls back to this single space, and writeDefinition leaves
     * the attribute out when it equals the space.
     */
    private String macroVariableListDelimiter = " ";

    public SelectableDefinitionSupport(PromptDefinitionInterface owner) {
        this.owner = owner;
    }

    /** 300 for one value, 301 for several, 302 for several whose order counts. */
    public int getSelectionType() {
        // Only the maximum decides single or multiple: maximum 1 gives 300 whatever
        // selectionOrdered says; maximum 5 gives 302 when ordered and 301 otherwise; a negative
        // maximum also counts as multiple.
        if (maximumValueCount == 1) {
            return SelectableDefinitionInterface.SELECTION_SINGLE;
        }
        return selectionOrdered ? SelectableDefinitionInterface.SELECTION_MULTIPLE_ORDERED
                : SelectableDefinitionInterface.SELECTION_MULTIPLE;
    }

    public boolean isRequired() {
        // A minimum of 0 or below means an empty value is accepted.
        return minimumValueCount > 0;
    }

    public int getMaximumValueCount() {
        return maximumValueCount;
    }

    public void setMaximumValueCount(int maximumValueCount) {
        this.maximumValueCount = maximumValueCount;
    }

    public int getMinimumValueCount() {
        return minimumValueCount;
    }

    public void setMinimumValueCount(int minimumValueCount) {
        this.minimumValueCount = minimumValueCount;
    }

    public boolean isSelectionOrdered() {
        return selectionOrdered;
    }

    public void setSelectionOrdered(boolean selectionOrdered) {
        this.selectionOrdered = selectionOrdered;
    }

    public int getMacroVariableListFormat() {
        return macroVariableListFormat;
    }

    public void setMacroVariableListFormat(int listFormat) {
        this.macroVariableListFormat = listFormat;
    }

    public String getMacroVariableQuote() {
        return macroVariableQuote;
    }

    public void setMacroVariableQuote(String quote) {
        this.macroVariableQuote = quote;
    }

    public String getMacroVariableListDelimiter() {
        return macroVariableListDelimiter;
    }

    public void setMacroVariableListDelimiter(String delimiter) {
        this.macroVariableListDelimiter = delimiter;
    }

    /** The number of values in a value: the size of a collection or array, 0 for null, else 1. */
    public static int countValues(Object value) {
        if (value == null) {
            return 0;
        }
        if (value instanceof Collection) {
            return ((Collection) value).size();
        }
        if (value instanceof Object[]) {
            return ((Object[]) value).length;
        }
        // Any other object, a single string included, counts as one value; an empty collection or
        // array counts as 0.
        return 1;
    }

    public boolean isPromptValueValid(Object value) {
        return validateCount(value) == 0;
    }

    /**
     * Returns 0 when the count fits. Example: minimum 1 and maximum 3 give 0x200 for a list of 4,
     * and 0x100 for null (count 0). Both bits are set only when the minimum exceeds the maximum,
     * e.g. minimum 5, maximum 3, count 4.
     */
    private long validateCount(Object value) {
        int count = countValues(value);
        long code = 0;
        if (count < minimumValueCount) {
            code |= 0x100L;
        }
        // The >= 0 test makes a negative maximum unlimited, so maximum -1 never sets 0x200.
        if (maximumValueCount >= 0 && count > maximumValueCount) {
            code |= 0x200L;
        }
        return code;
    }

    public Collection getPromptValueValidationErrors(Object value, Locale locale) {
        return errors(new ArrayList(), validateCount(value), value, "", locale);
    }

    private Collection errors(Collection errors, long code, Object value, String prefix, Locale locale) {
        // Message arguments: {0} prompt name (null without an owner), {1} value count, {2}
        // minimum, {3} maximum.
        Object[] args = { owner == null ? null : owner.getPromptName(), Integer.valueOf(countValues(value)),
                Integer.valueOf(minimumValueCount), Integer.valueOf(maximumValueCount) };
        if ((code & 0x100L) != 0) {
            // The prefix is part of the key, so the "defaultValue." prefix from validateDefinition
            // selects separate texts, e.g.
            // SelectableDefinitionSupport.defaultValue.tooManyValues.fmt.txt.
            errors = PromptUtil.addError(errors, 0x100L,
                    MessageFormat.format(RB.getStringResource(RB_KEY, prefix + "tooFewValues.fmt.txt", locale), args));
        }
        if ((code & 0x200L) != 0) {
            errors = PromptUtil.addError(errors, 0x200L,
                    MessageFormat.format(RB.getStringResource(RB_KEY, prefix + "tooManyValues.fmt.txt", locale), args));
        }
        return errors;
    }

    /** Checks the counts, and the number of values of the default value when it is given. */
    public Collection validateDefinition(Object defaultValue, Locale locale) {
        Collection errors = new ArrayList();
        // Checked only when there is a maximum, so minimum 3 with maximum -1 passes.
        if (maximumValueCount >= 0 && minimumValueCount > maximumValueCount) {
            errors = PromptUtil.addError(errors, 0x400L, MessageFormat.format(
                    RB.getStringResource(RB_KEY, "minimumAboveMaximum.fmt.txt", locale),
                    new Object[] { Integer.valueOf(minimumValueCount), Integer.valueOf(maximumValueCount) }));
        }
        if (defaultValue != null) {
            // Only the too-many bit is kept for the default value; a default with fewer values
            // than the minimum is not reported here.
            long code = validateCount(defaultValue) & 0x200L;
            errors = errors(errors, code, defaultValue, "defaultValue.", locale);
        }
        return errors;
    }

    public void consumeAttributes(AttributesProvider provider) {
        minimumValueCount = provider.consumeIntAttr("minimumValueCount", 0);
        maximumValueCount = provider.consumeIntAttr("maximumValueCount", 1);
        selectionOrdered = provider.consumeBooleanAttr("selectionOrdered", false);
        macroVariableListFormat = provider.consumeIntAttr("macroVariableListFormat", LIST_FORMAT_SINGLE_VARIABLE);
        macroVariableQuote = provider.consumeAttr("macroVariableQuote");
        String delimiter = provider.consumeAttr("macroVariableListDelimiter");
        macroVariableListDelimiter = delimiter == null ? " " : delimiter;
    }

    /** Nothing is kept as related objects. */
    public void consumeRelatedObjects(RelatedObjectListsHolder holder) {
    }

    public void writeDefinition(Element element, PromptsWritingContext writingContext) {
        XmlUtil.setIntAttr(element, "minimumValueCount", minimumValueCount, 0);
        XmlUtil.setIntAttr(element, "maximumValueCount", maximumValueCount, 1);
        XmlUtil.setBooleanAttr(element, "selectionOrdered", selectionOrdered, false);
        XmlUtil.setIntAttr(element, "macroVariableListFormat", macroVariableListFormat, LIST_FORMAT_SINGLE_VARIABLE);
        XmlUtil.setAttr(element, "macroVariableQuote", macroVariableQuote);
        if (!" ".equals(macroVariableListDelimiter)) {
            XmlUtil.setAttr(element, "macroVariableListDelimiter", macroVariableListDelimiter);
        }
    }
}

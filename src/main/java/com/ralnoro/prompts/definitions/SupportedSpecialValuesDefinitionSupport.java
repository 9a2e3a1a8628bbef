/*
 * Keeps the set of special values a prompt accepts, exposes the missing-value and all-values flags
 * as adding to or removing from that set, and rejects values holding a special value the set does
 * not support. Both validity checks go through unsupported, which turns a collection, array or
 * single object into a list and collects its special entries that the set lacks, so
 * isPromptValueValid and getPromptValueValidationErrors agree. The two flags are read from and
 * written to XML as the allowMissing and allowAll attributes.
 */
package com.ralnoro.prompts.definitions;

import com.ralnoro.prompts.PromptUtil;
import com.ralnoro.util.SupportedSpecialValues;
import com.ralnoro.util.log.ComponentLogFactoryInterface;
import com.ralnoro.util.log.LoggerFactoryInterface;
import com.ralnoro.util.xmlpersist.AttributesProvider;
import com.ralnoro.util.xmlpersist.PromptsWritingContext;
import com.ralnoro.util.xmlpersist.RelatedObjectListsHolder;
import com.ralnoro.util.xmlpersist.XmlUtil;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Locale;

import org.w3c.dom.Element;

/**
 * The special values part of a definition: which of the special values (a missing value, all
 * values) a prompt accepts beside its ordinary values. A definition holds one and passes its
 * calls on.
 */
public class SupportedSpecialValuesDefinitionSupport implements ComponentLogFactoryInterface, Serializable {

    private static final long serialVersionUID = 1L;

    public static final String RB_KEY = "SupportedSpecialValuesDefinitionSupport.";

    /** The special values, as they stand among the values of a prompt. */
    public static final String MISSING_VALUE = "_MISSING_";
    public static final String ALL_VALUES = "_ALL_VALUES_";

    /**
     * Never null, because the setter replaces null with an empty set, so the flag methods use it
     * without a null check.
     */
    private SupportedSpecialValues supportedSpecialValues = new SupportedSpecialValues();
    private transient LoggerFactoryInterface loggerFactory;

    public void setLoggerFactory(LoggerFactoryInterface factory) {
        this.loggerFactory = factory;
    }

    public SupportedSpecialValues getSupportedSpecialValues() {
        return supportedSpecialValues;
    }

    public void setSupportedSpecialValues(SupportedSpecialValues values) {
        this.supportedSpecialValues = values == null ? new SupportedSpecialValues() : values;
    }

    public void setAllowMissing(boolean allow) {
        if (allow) {
            supportedSpecialValues.add(MISSING_VALUE);
        } else {
            supportedSpecialValues.remove(MISSING_VALUE);
        }
    }

    public boolean isAllowMissing() {
        return supportedSpecialValues.isSupported(MISSING_VALUE);
    }

    public void setAllowAll(boolean allow) {
        if (allow) {
            supportedSpecialValues.add(ALL_VALUES);
        } else {
            supportedSpecialValues.remove(ALL_VALUES);
        }
    }

    public boolean isAllowAll() {
        return supportedSpecialValues.isSupported(ALL_VALUES);
    }

    /**
     * Only these two exact strings are special; any other value, e.g. "ALL", is ordinary and is
     * never rejected here.
     */
    private static boolean isSpecial(Object v) {
        return MISSING_VALUE.equals(v) || ALL_VALUES.equals(v);
    }

    /** The special values among the value that the prompt does not accept. */
    private Collection unsupported(Object value) {
        Collection found = new ArrayList();
        // A null value becomes a one-element list holding null, which is not special, so null
        // passes.
        Collection values = value instanceof Collection ? (Collection) value
                : value instanceof Object[] ? java.util.Arrays.asList((Object[]) value) : java.util.Collections.singletonList(value);
        for (Iterator it = values.iterator(); it.hasNext();) {
            Object v = it.next();
            // Example: with only _MISSING_ supported, the list [a, _ALL_VALUES_, _MISSING_] yields
            // [_ALL_VALUES_]; an unsupported entry that occurs twice is collected twice.
            if (isSpecial(v) && !supportedSpecialValues.isSupported(v)) {
                found.add(v);
            }
        }
        return found;
    }

    public boolean isPromptValueValid(Object value) {
        return unsupported(value).isEmpty();
    }

    public Collection getPromptValueValidationErrors(Object value, Locale locale) {
        Collection errors = new ArrayList();
        for (Iterator it = unsupported(value).iterator(); it.hasNext();) {
            // One message for each unsupported entry, with the entry as {0}, so duplicated entries
            // give repeated messages.
            errors = PromptUtil.addError(errors, 0x800L, MessageFormat.format(
                    RB.getStringResource(RB_KEY, "unsupportedSpecialValue.fmt.txt", locale), new Object[] { it.next() }));
        }
        return errors;
    }

    /** The default value may hold only supported special values. */
    public Collection validateDefinition(Object defaultValue, Locale locale) {
        return defaultValue == null ? new ArrayList() : getPromptValueValidationErrors(defaultValue, locale);
    }

    public void consumeAttributes(AttributesProvider provider) {
        // A missing allowMissing attribute keeps the current flag, while a missing allowAll clears
        // the all-values flag.
        setAllowMissing(provider.consumeBooleanAttr("allowMissing", isAllowMissing()));
        setAllowAll(provider.consumeBooleanAttr("allowAll", false));
    }

    /** Nothing is kept as related objects. */
    public void consumeRelatedObjects(RelatedObjectListsHolder holder) {
    }

    public void writeDefinition(Element element, PromptsWritingContext writingContext) {
        // allowMissing is always written, as "true" or "false"; allowAll is passed with false as
        // its default, matching the default used when reading.
        XmlUtil.setAttr(element, "allowMissing", String.valueOf(isAllowMissing()));
        XmlUtil.setBooleanAttr(element, "allowAll", isAllowAll(), false);
    }
}

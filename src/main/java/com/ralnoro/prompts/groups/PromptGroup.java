/*
 * Holds a group's prompt definitions, its subgroups, its labels per locale and a hidden flag, and
 * moves them to and from XML through the persistence base class. Definitions are kept free of
 * duplicates, but subgroups are not. getPromptDefinitions can walk the subgroups depth first,
 * appending their definitions after the group's own. Labels are keyed by the locale's string form,
 * with "" standing for no locale, and a lookup falls back from the full locale to its language and
 * then to "". Reading and writing must agree on the names "Labels", "Definitions" and "Groups",
 * and on labels being stored as alternating key and text values.
 */
package com.ralnoro.prompts.groups;

import com.ralnoro.prompts.datatypes.values.StringValue;
import com.ralnoro.prompts.definitions.PromptDefinitionInterface;
import com.ralnoro.util.xmlpersist.AttributesProvider;
import com.ralnoro.util.xmlpersist.PromptsWritingContext;
import com.ralnoro.util.xmlpersist.RelatedObjectListsHolder;
import com.ralnoro.util.xmlpersist.XmlUtil;
import com.ralnoro.util.xmlpersist.impl.AbstractPersistence;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.prefs.BackingStoreException;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * A labelled group of prompt definitions and subgroups, in the order they were added; it is
 * written to XML with its definitions and subgroups.
 */
public class PromptGroup extends AbstractPersistence implements PromptGroupInterface {

    private static final long serialVersionUID = 1L;

    /**
     * The group's own definitions in the order added. addPromptDefinition keeps this list free of
     * duplicates by equals, but consumeRelatedObjects replaces it with whatever list was read.
     */
    private List definitions = new ArrayList();
    /**
     * Subgroups in the order added; addPromptGroup does no duplicate check, so the same group can
     * appear twice.
     */
    private List groups = new ArrayList();
    /**
     * Label texts keyed by Locale.toString(), for example "de_CH" or "de", with "" as the entry
     * for no locale.
     */
    private Map labels = new HashMap();
    private boolean hidden;

    /**
     * A definition already present by equals is ignored, so adding it twice leaves a single entry.
     */
    public void addPromptDefinition(PromptDefinitionInterface definition) {
        if (!definitions.contains(definition)) {
            definitions.add(definition);
        }
    }

    /**
     * Removes only the first equal entry and does nothing when the definition is absent; subgroups
     * are not searched.
     */
    public void removePromptDefinition(PromptDefinitionInterface definition) {
        definitions.remove(definition);
    }

    public void addPromptGroup(PromptGroupInterface group) {
        groups.add(group);
    }

    /**
     * Returns a copy, so changes to the returned list do not reach the group.
     */
    public List getPromptGroups() {
        return new ArrayList(groups);
    }

    public List getPromptDefinitions(boolean recursive) {
        // Own definitions come first, then each subgroup's full set in subgroup order, skipping
        // any already present: own [A] with a subgroup holding [B, A] gives [A, B].
        List result = new ArrayList(definitions);
        if (recursive) {
            for (Iterator it = groups.iterator(); it.hasNext();) {
                List sub = ((PromptGroupInterface) it.next()).getPromptDefinitions(true);
                for (Iterator s = sub.iterator(); s.hasNext();) {
                    Object pd = s.next();
                    if (!result.contains(pd)) {
                        result.add(pd);
                    }
                }
            }
        }
        return result;
    }

    /** The label of the locale, else of its language, else of no locale. */
    public String getPromptGroupLabel(Locale locale) {
        // A null locale means the JVM default locale, not the "" entry directly.
        Locale l = locale == null ? Locale.getDefault() : locale;
        // For de_CH the lookup tries "de_CH", then "de", then "", and the result is null when none
        // of the three is present.
        Object label = labels.get(l.toString());
        if (label == null) {
            label = labels.get(l.getLanguage());
        }
        if (label == null) {
            label = labels.get("");
        }
        return (String) label;
    }

    public void setPromptGroupLabel(String label, Locale locale) {
        // A null locale stores under "", which is the last fallback of getPromptGroupLabel;
        // storing again under the same key replaces the earlier text.
        labels.put(locale == null ? "" : locale.toString(), label);
    }

    public boolean isPromptGroupHidden() {
        return hidden;
    }

    public void setPromptGroupHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public void consumeAttributes(AttributesProvider provider) {
        super.consumeAttributes(provider);
        // A missing attribute reads as false, the same default passed to setBooleanAttr when
        // writing.
        hidden = provider.consumeBooleanAttr("hidden", false);
    }

    public void consumeRelatedObjects(RelatedObjectListsHolder holder) throws SAXException {
        super.consumeRelatedObjects(holder);
        // Both lists are replaced with fresh copies of what was read, dropping anything added
        // before.
        definitions = new ArrayList(holder.consumeObjects("Definitions"));
        groups = new ArrayList(holder.consumeObjects("Groups"));
        List texts = holder.consumeObjects("Labels");
        labels = new HashMap();
        // Labels arrive as pairs of key then text; the i + 1 bound drops a trailing unpaired
        // value, so 5 values yield the pairs (0,1) and (2,3).
        for (int i = 0; i + 1 < texts.size(); i += 2) {
            labels.put(((StringValue) texts.get(i)).getValue(), ((StringValue) texts.get(i + 1)).getValue());
        }
    }

    /** Writes the flag, the labels (locale and text in turn), the definitions and the subgroups. */
    protected void writeDefinition(Element element, PromptsWritingContext writingContext) throws BackingStoreException {
        super.writeDefinition(element, writingContext);
        XmlUtil.setBooleanAttr(element, "hidden", hidden, false);
        // Flattens the map into alternating key and text values, the layout consumeRelatedObjects
        // reads back; the order of pairs follows HashMap iteration.
        List texts = new ArrayList();
        for (Iterator it = labels.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry) it.next();
            texts.add(new StringValue((String) e.getKey()));
            texts.add(new StringValue((String) e.getValue()));
        }
        writeRelatedObjects(texts, element, writingContext, "Labels");
        writeRelatedObjects(definitions, element, writingContext, "Definitions");
        writeRelatedObjects(groups, element, writingContext, "Groups");
    }

    public Object clone() throws CloneNotSupportedException {
        // The copy gets its own containers, so adding to or removing from it leaves this group
        // unchanged, while the definitions and subgroups themselves are shared.
        PromptGroup copy = (PromptGroup) super.clone();
        copy.definitions = new ArrayList(definitions);
        copy.groups = new ArrayList(groups);
        copy.labels = new HashMap(labels);
        return copy;
    }

    public String toString() {
        // A group with no matching label prints as "null".
        return String.valueOf(getPromptGroupLabel(null));
    }
}

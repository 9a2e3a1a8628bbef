/*
 * Holds the values chosen for the prompts of a group, keyed by the definition objects themselves,
 * and answers lookups in a fixed order: a value set here, then the default of a definition in the
 * group, then each delegate in the order it was added. Setting a value goes to whichever object's
 * group holds the definition. Init parameters are passed down to the delegates. For XML,
 * writeDefinition writes the group, then the definitions and their persisted values as two lists
 * paired by index, then the delegates that can be written and the text user info.
 * consumeRelatedObjects rebuilds the same state in that order.
 */
package com.ralnoro.prompts;

import com.ralnoro.prompts.datatypes.values.BasePersistedValue;
import com.ralnoro.prompts.datatypes.values.StringValue;
import com.ralnoro.prompts.datatypes.values.ValueUtil;
import com.ralnoro.prompts.definitions.PromptDefinitionInterface;
import com.ralnoro.prompts.groups.PromptGroupInterface;
import com.ralnoro.util.MutableUserInfoInterface;
import com.ralnoro.util.xmlpersist.PersistenceInterface;
import com.ralnoro.util.xmlpersist.PromptsWritingContext;
import com.ralnoro.util.xmlpersist.RelatedObjectListsHolder;
import com.ralnoro.util.xmlpersist.impl.AbstractPersistence;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.prefs.BackingStoreException;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * The values of the prompts of a group (see {@link PromptValuesInterface}). A definition of the
 * group with no value set gives its default value, when it has one. Written to XML with the
 * group, the values (those of text, data source and OLAP member values), the delegates and the
 * texts of the user info.
 */
public class PromptValues extends AbstractPersistence implements PromptValuesInterface {

    private static final long serialVersionUID = 1L;

    private PromptGroupInterface promptGroup;
    /**
     * Identity keys: a definition that equals a key but is not the same object is not found, which
     * is why values read from XML are keyed through sameInGroup.
     */
    private Map values = new IdentityHashMap();
    private List delegates = new ArrayList();
    /**
     * Transient, so it is null after Java deserialization; the accessors check for that and
     * consumeRelatedObjects makes a new map.
     */
    private transient Map initParameters = new HashMap();
    /**
     * Insertion ordered, so the user info texts are written in the order they were put.
     */
    private UserInfoMap userInfo = new UserInfoMap();

    /** User info whose entries can be listed, so that its texts are written with the values. */
    private static class UserInfoMap extends LinkedHashMap implements MutableUserInfoInterface {
        private static final long serialVersionUID = 1L;

        public Object get(String key) {
            return super.get(key);
        }

        public boolean contains(String key) {
            return containsKey(key);
        }

        public void put(String key, Object value) {
            super.put(key, value);
        }

        public Object remove(String key) {
            return super.remove(key);
        }
    }

    /** For reading from XML. */
    protected PromptValues() {
    }

    public PromptValues(PromptGroupInterface promptGroup) {
        this.promptGroup = promptGroup;
    }

    /** Prompt values with the values of the map (definition to value) set, unchecked; null for none. */
    public PromptValues(PromptGroupInterface promptGroup, Map initialValues) {
        this.promptGroup = promptGroup;
        if (initialValues != null) {
            values.putAll(initialValues);
        }
    }

    public PromptGroupInterface getPromptGroup() {
        return promptGroup;
    }

    /** Sets the group; values of definitions that are no longer in it are dropped. */
    public void setPromptGroup(PromptGroupInterface promptGroup) {
        this.promptGroup = promptGroup;
        // The list is recursive, so values of definitions in subgroups are kept; with a null group
        // every value is dropped, including values set for definitions that no one held.
        List defs = ownDefinitions();
        for (Iterator it = values.keySet().iterator(); it.hasNext();) {
            if (!defs.contains(it.next())) {
                it.remove();
            }
        }
    }

    private List ownDefinitions() {
        // Recursive, so definitions of subgroups count as the group's own; a null group has none.
        return promptGroup == null ? Collections.EMPTY_LIST : promptGroup.getPromptDefinitions(true);
    }

    /**
     * True when a value is stored here, even for a definition outside the group, or when the group
     * holds the definition; delegates are not asked.
     */
    private boolean holds(PromptDefinitionInterface pd) {
        return values.containsKey(pd) || ownDefinitions().contains(pd);
    }

    public PromptDefinitionInterface getPromptDefinition(String promptName, boolean recursive) {
        if (promptName == null) {
            return null;
        }
        // Only the group's definitions are searched here, with subgroups when recursive; the first
        // with the name wins, and delegates are tried only when recursive.
        List defs = promptGroup == null ? Collections.EMPTY_LIST : promptGroup.getPromptDefinitions(recursive);
        for (Iterator it = defs.iterator(); it.hasNext();) {
            PromptDefinitionInterface pd = (PromptDefinitionInterface) it.next();
            if (promptName.equals(pd.getPromptName())) {
                return pd;
            }
        }
        if (recursive) {
            for (Iterator it = delegates.iterator(); it.hasNext();) {
                PromptDefinitionInterface pd = ((PromptValuesInterface) it.next()).getPromptDefinition(promptName, true);
                if (pd != null) {
                    return pd;
                }
            }
        }
        return null;
    }

    public boolean isPromptValueAvailable(PromptDefinitionInterface pd) {
        // containsKey rather than get, so a value set to null still counts as available.
        if (values.containsKey(pd)) {
            return true;
        }
        // A default counts only for a definition of this group; a delegate's definitions get their
        // defaults when that delegate is asked.
        if (pd != null && pd.isDefaultValueSet() && ownDefinitions().contains(pd)) {
            return true;
        }
        for (Iterator it = delegates.iterator(); it.hasNext();) {
            if (((PromptValuesInterface) it.next()).isPromptValueAvailable(pd)) {
                return true;
            }
        }
        return false;
    }

    public Object getPromptValue(PromptDefinitionInterface pd) throws PromptValueNotFoundException {
        // Same order as isPromptValueAvailable: the stored value (which may be null), then the own
        // default, then the delegates.
        if (values.containsKey(pd)) {
            return values.get(pd);
        }
        if (pd != null && pd.isDefaultValueSet() && ownDefinitions().contains(pd)) {
            return pd.getDefaultValue();
        }
        for (Iterator it = delegates.iterator(); it.hasNext();) {
            PromptValuesInterface delegate = (PromptValuesInterface) it.next();
            // Asking first keeps a delegate that lacks the value from throwing; the first delegate
            // that has it answers.
            if (delegate.isPromptValueAvailable(pd)) {
                return delegate.getPromptValue(pd);
            }
        }
        throw new PromptValueNotFoundException(MessageFormat.format(
                RB.getStringResource("PromptValues.noValue.fmt.txt"), new Object[] { pd == null ? null : pd.getPromptName() }));
    }

    public List getPromptValueAsList(PromptDefinitionInterface pd) throws PromptValueNotFoundException {
        Object value = getPromptValue(pd);
        if (value instanceof Collection) {
            // Always a fresh list, so callers may change it without touching the stored value; a
            // null value is neither collection nor array and gives [null].
            return new ArrayList((Collection) value);
        }
        if (value instanceof Object[]) {
            return new ArrayList(Arrays.asList((Object[]) value));
        }
        List list = new ArrayList();
        list.add(value);
        return list;
    }

    /**
     * Sets the value here when the group holds the definition, else in the delegate that does;
     * a definition that no one holds gets its value here.
     * @throws InvalidPromptValueException when the definition rejects the value
     */
    public void setPromptValue(PromptDefinitionInterface pd, Object value) throws InvalidPromptValueException {
        // Delegates are searched only for a definition that neither a stored value nor the group
        // holds here; the delegate that takes it validates and stores the value itself.
        if (!holds(pd)) {
            for (Iterator it = delegates.iterator(); it.hasNext();) {
                PromptValuesInterface delegate = (PromptValuesInterface) it.next();
                if (delegate.findPromptValuesForPromptDefinition(pd) != null) {
                    delegate.setPromptValue(pd, value);
                    return;
                }
            }
        }
        // Validation comes before the put, so a rejected value leaves the earlier value in place.
        if (!pd.isPromptValueValid(value)) {
            Collection errors = pd.getPromptValueValidationErrors(value, null);
            throw new InvalidPromptValueException(MessageFormat.format(
                    RB.getStringResource("PromptValues.invalidValue.fmt.txt"),
                    new Object[] { value, pd.getPromptName(), errors }), errors);
        }
        values.put(pd, value);
    }

    public PromptValuesInterface findPromptValuesForPromptDefinition(PromptDefinitionInterface pd) {
        // This object wins over any delegate; delegates are searched depth first in the order they
        // were added.
        if (holds(pd)) {
            return this;
        }
        for (Iterator it = delegates.iterator(); it.hasNext();) {
            PromptValuesInterface found = ((PromptValuesInterface) it.next()).findPromptValuesForPromptDefinition(pd);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public void addPromptValuesDelegate(PromptValuesInterface delegate) {
        // Null, this object itself and a delegate already listed (by equals) are ignored.
        if (delegate != null && delegate != this && !delegates.contains(delegate)) {
            delegates.add(delegate);
        }
    }

    public void removePromptValuesDelegate(PromptValuesInterface delegate) {
        delegates.remove(delegate);
    }

    public List getPromptValuesDelegates() {
        // A copy: changing it does not change the delegates.
        return new ArrayList(delegates);
    }

    public MutableUserInfoInterface getMutableUserInfo() {
        return userInfo;
    }

    /** Sets the parameter here and in the delegates. */
    public void setInitParameter(String name, Object value) {
        // Needed after Java deserialization, when the transient map is null.
        if (initParameters == null) {
            initParameters = new HashMap();
        }
        initParameters.put(name, value);
        // Each delegate gets the same call, so the parameter reaches the whole chain of delegates.
        for (Iterator it = delegates.iterator(); it.hasNext();) {
            ((PromptValuesInterface) it.next()).setInitParameter(name, value);
        }
    }

    public Object getInitParameter(String name) {
        return initParameters == null ? null : initParameters.get(name);
    }

    public void consumeRelatedObjects(RelatedObjectListsHolder holder) throws SAXException {
        super.consumeRelatedObjects(holder);
        // The group must be read before the values, because sameInGroup looks the read definitions
        // up among the group's definitions.
        List group = holder.consumeObjects("PromptGroup");
        promptGroup = group.isEmpty() ? null : (PromptGroupInterface) group.get(0);
        List defs = holder.consumeObjects("Definitions");
        List persisted = holder.consumeObjects("Values");
        values = new IdentityHashMap();
        // Definitions and values are two lists paired by index, as writeDefinition writes them;
        // when their lengths differ, the extra entries of the longer list are dropped.
        for (int i = 0; i < defs.size() && i < persisted.size(); i++) {
            values.put(sameInGroup((PromptDefinitionInterface) defs.get(i)), ((BasePersistedValue) persisted.get(i)).getValue());
        }
        delegates = new ArrayList(holder.consumeObjects("Delegates"));
        List texts = holder.consumeObjects("UserInfo");
        userInfo = new UserInfoMap();
        // Texts come as key, value pairs; a lone last text is dropped, e.g. [k1, v1, k2] gives
        // only k1 → v1.
        for (int i = 0; i + 1 < texts.size(); i += 2) {
            userInfo.put((String) ((StringValue) texts.get(i)).getValue(), ((StringValue) texts.get(i + 1)).getValue());
        }
        // Init parameters are not written, so they start empty.
        initParameters = new HashMap();
    }

    /** The definition of the group with the same prompt id as the one read, else the one read. */
    private PromptDefinitionInterface sameInGroup(PromptDefinitionInterface pd) {
        for (Iterator it = ownDefinitions().iterator(); it.hasNext();) {
            PromptDefinitionInterface own = (PromptDefinitionInterface) it.next();
            // Matching by prompt id puts the group's own definition object into the identity map,
            // so lookups with it find the value; a definition with a null id never matches.
            if (own.getPromptID() != null && own.getPromptID().equals(pd.getPromptID())) {
                return own;
            }
        }
        return pd;
    }

    protected void writeDefinition(Element element, PromptsWritingContext writingContext) throws BackingStoreException {
        super.writeDefinition(element, writingContext);
        // A group that cannot be written is left out and reads back as null.
        if (promptGroup instanceof PersistenceInterface) {
            writeRelatedObjects(Collections.singletonList(promptGroup), element, writingContext, "PromptGroup");
        }
        List defs = new ArrayList();
        List persisted = new ArrayList();
        // A definition and its value are added together, so index i of both lists stays one pair;
        // a value with no persisted form drops its definition too.
        for (Iterator it = values.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry) it.next();
            PersistenceInterface value = ValueUtil.getPersistableValue(e.getValue());
            if (value != null) {
                defs.add(e.getKey());
                persisted.add(value);
            } else {
                getLogger().warn("A value that cannot be written is left out: " + e.getValue());
            }
        }
        writeRelatedObjects(defs, element, writingContext, "Definitions");
        writeRelatedObjects(persisted, element, writingContext, "Values");
        List written = new ArrayList();
        for (Iterator it = delegates.iterator(); it.hasNext();) {
            Object delegate = it.next();
            // Delegates that cannot be written are left out and are not there after reading.
            if (delegate instanceof PersistenceInterface) {
                written.add(delegate);
            }
        }
        writeRelatedObjects(written, element, writingContext, "Delegates");
        List texts = new ArrayList();
        for (Iterator it = userInfo.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry) it.next();
            // Only entries with String values are written, each as a key text followed by its
            // value text; keys are cast to String.
            if (e.getValue() instanceof String) {
                texts.add(new StringValue((String) e.getKey()));
                texts.add(new StringValue((String) e.getValue()));
            }
        }
        writeRelatedObjects(texts, element, writingContext, "UserInfo");
    }

    public void acceptPromptValuesVisitor(FindPromptValuesByPromptDefinitionIDVisitor visitor) {
        // A visit that returns true ends the walk; otherwise the delegates are visited in order
        // until the visitor holds a definition.
        if (visitor.visit(this)) {
            return;
        }
        for (Iterator it = delegates.iterator(); it.hasNext();) {
            ((PromptValuesInterface) it.next()).acceptPromptValuesVisitor(visitor);
            if (visitor.getPromptDefinition() != null) {
                return;
            }
        }
    }
}

package com.ralnoro.iquery.metadata.business.impl;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;


/**
 * Base of the enumeration-like constant classes. Each constant has a visual (bundle) key, a
 * name and the persistent form that is written to and read from a model's XML. The constants
 * of each subclass are kept here by class, in declaration order (registerInstance()); a
 * subclass offers typed static lookups over them through the protected lookups below.
 */
public abstract class AbstractEnumerationObject implements Serializable {

    /** Class of the constants to the list of its constants, in declaration order. */
    private static final Map CONSTANTS_BY_CLASS = new HashMap();

    private final String _visualKey;
    private final String _name;
    private final String _persistentForm;

    protected AbstractEnumerationObject(String visualKey, String name, String persistentForm) {
        _visualKey = visualKey;
        _name = name;
        _persistentForm = persistentForm;
        // Constants register as they are built, so declaration order of the static fields sets the
        // enumeration order. A class's constants are listed only once that class has been
        // initialized.
        registerInstance();
    }

    /** Adds this constant to its class's list of constants. */
    protected void registerInstance() {
        // A HashMap is not thread-safe, and classes can be initialized on different threads.
        synchronized (CONSTANTS_BY_CLASS) {
            List all = (List)CONSTANTS_BY_CLASS.get(getClass());
            if (all == null) {
                all = new ArrayList();
                CONSTANTS_BY_CLASS.put(getClass(), all);
            }
            all.add(this);
        }
    }

    /** All constants of this constant's class, in declaration order. */
    public Enumeration enumerateSiblings() {
        return enumeration(getClass());
    }

    /** The constants of that class registered so far, in declaration order. */
    protected static Enumeration enumeration(Class enumClass) {
        synchronized (CONSTANTS_BY_CLASS) {
            List all = (List)CONSTANTS_BY_CLASS.get(enumClass);
            // The enumerator gets a snapshot array, so it needs no lock and does not see later
            // registrations.
            return new AEOEnumerator(all == null ? new AbstractEnumerationObject[0]
                : (AbstractEnumerationObject[])all.toArray(new AbstractEnumerationObject[all.size()]));
        }
    }

    /** The constant of that class whose persistent form this is, or null for null or an unknown form. */
    protected static AbstractEnumerationObject fromPersistentForm(Class enumClass, String persistentForm) {
        if (persistentForm != null) {
            for (Enumeration e = enumeration(enumClass); e.hasMoreElements();) {
                AbstractEnumerationObject aeo = (AbstractEnumerationObject)e.nextElement();
                // The match is exact and case-sensitive, so "union" does not find UNION.
                if (persistentForm.equals(aeo.getPersistentForm())) {
                    return aeo;
                }
            }
        }
        return null;
    }

    /** Reads the attribute of that name as a persistent form of that class; the default when it is absent or unknown. */
    protected static AbstractEnumerationObject consumeValue(Class enumClass, AttributesProvider attrsProvider,
                                                            String attrName, AbstractEnumerationObject defaultValue) {
        AbstractEnumerationObject value = fromPersistentForm(enumClass, attrsProvider.consumeAttr(attrName));
        return value == null ? defaultValue : value;
    }

    public String getPersistentForm() {
        return _persistentForm;
    }

    public String getName() {
        return _name;
    }

    public String getVisualKey() {
        return _visualKey;
    }

    /**
     * Because toString gives the persistent form, string concatenation writes the stored value.
     */
    public String toString() {
        return _persistentForm;
    }

    /**
     * Reads a comma separated list of persistent forms of the constants of the given class;
     * unknown forms are skipped, an absent attribute gives an empty list.
     */
    public static List consumeCommaList(AttributesProvider attrsProvider, String attrName, Class enumClass) {
        List out = new ArrayList();
        String value = attrsProvider.consumeAttr(attrName);
        if (value != null) {
            List all = allOf(enumClass);
            StringTokenizer st = new StringTokenizer(value, ",");
            while (st.hasMoreTokens()) {
                // Tokens are trimmed, so "UNION, EXCEPT" gives both constants. StringTokenizer
                // drops empty tokens such as the gap in "A,,B", and duplicates are kept.
                String form = st.nextToken().trim();
                for (int i = 0; i < all.size(); i++) {
                    AbstractEnumerationObject aeo = (AbstractEnumerationObject)all.get(i);
                    if (form.equals(aeo.getPersistentForm())) {
                        out.add(aeo);
                        break;
                    }
                }
            }
        }
        return out;
    }

    private static List allOf(Class enumClass) {
        List out = new ArrayList();
        try {
            Method m = enumClass.getMethod("enumeration", new Class[0]);
            Enumeration e = (Enumeration)m.invoke(null, new Object[0]);
            while (e.hasMoreElements()) {
                out.add(e.nextElement());
            }
        }
        catch (Exception e) {
            throw new IllegalArgumentException(enumClass.getName() + " has no enumeration() of its constants", e);
        }
        return out;
    }

    /** Enumerates an array of constants. */
    protected static class AEOEnumerator implements Enumeration {
        private final AbstractEnumerationObject[] _all;
        /**
         * Each enumerator is single-use and is not meant for sharing across threads.
         */
        private int _next = 0;

        public AEOEnumerator(AbstractEnumerationObject[] all) {
            _all = all;
        }

        public boolean hasMoreElements() {
            return _next < _all.length;
        }

        public Object nextElement() {
            if (_next >= _all.length) {
                throw new NoSuchElementException();
            }
            return _all[_next++];
        }
    }
}

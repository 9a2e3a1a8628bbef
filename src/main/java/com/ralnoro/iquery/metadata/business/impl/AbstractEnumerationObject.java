package com.ralnoro.iquery.metadata.business.impl;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;


/**
 * Base of the enumeration-like constant classes. Each constant has a visual (bundle) key, a
 * name and the persistent form that is written to and read from a model's XML. A subclass
 * keeps its constants in declaration order through registerInstance(), and offers a static
 * enumeration() of them.
 */
public abstract class AbstractEnumerationObject implements Serializable {

    private final String _visualKey;
    private final String _name;
    private final String _persistentForm;

    protected AbstractEnumerationObject(String visualKey, String name, String persistentForm) {
        _visualKey = visualKey;
        _name = name;
        _persistentForm = persistentForm;
        registerInstance();
    }

    /** Adds this constant to its class's list of constants. */
    protected abstract void registerInstance();

    /** All constants of this constant's class, in declaration order. */
    public abstract Enumeration enumerateSiblings();

    public String getPersistentForm() {
        return _persistentForm;
    }

    public String getName() {
        return _name;
    }

    public String getVisualKey() {
        return _visualKey;
    }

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

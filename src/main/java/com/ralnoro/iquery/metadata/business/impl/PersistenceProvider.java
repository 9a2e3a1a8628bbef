/*
 * Wraps one non-model value in a model item so that model-item persistence can write and read it.
 * The kind code, fixed at construction, selects both the element name and how the value is written
 * and read. Writers create a provider that holds the value. Readers create an empty provider of
 * the right kind, and consumeAttributes and consumeRelatedObjects leave the read value in _object.
 * A linked map is written as a list of map-entry providers, each carrying its key, and is rebuilt
 * from them in order on reading.
 */
package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.Base;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Reads and writes values that are not model items: a locale, a linked map of string keys to
 * values, one map entry, one OLAP query sort criteria (an array of member names, or a model item
 * such as a measure), and an associated prompt reference. Readers receive the value through
 * getObject().
 */
public class PersistenceProvider extends AbstractModelItem {

    /**
     * The kind codes index ELEMENT_NAMES, so their values must match the order of that array.
     */
    private static final int LOCALE = 0;
    private static final int LINKED_HASHMAP = 1;
    private static final int MAP_ENTRY = 2;
    private static final int SORT_CRITERIA = 3;
    private static final int ASSOCIATED_PROMPT = 4;

    private static final String[] ELEMENT_NAMES = {"Locale", "LinkedHashMap", "MapEntry", "SortCriteria", "AssociatedPrompt"};

    private final int _kind;
    private Object _object;
    /**
     * Used only by map entries: the entry's key, paired with _object as its value.
     */
    private Object _key;

    private PersistenceProvider(int kind, Object object) {
        _kind = kind;
        _object = object;
    }

    public static PersistenceProvider newProviderForReadingLocale() {
        return new PersistenceProvider(LOCALE, null);
    }

    public static PersistenceProvider newProviderForWritingLocale(Locale locale) {
        return new PersistenceProvider(LOCALE, locale);
    }

    public static PersistenceProvider newProviderForReadingLinkedHashMap() {
        return new PersistenceProvider(LINKED_HASHMAP, null);
    }

    public static PersistenceProvider newProviderForWritingLinkedHashMap(LinkedHashMap map) {
        return new PersistenceProvider(LINKED_HASHMAP, map);
    }

    public static PersistenceProvider newProviderForReadingMapEntry() {
        return new PersistenceProvider(MAP_ENTRY, null);
    }

    public static PersistenceProvider newProviderForReadingOneOlapQuerySortCriteria() {
        return new PersistenceProvider(SORT_CRITERIA, null);
    }

    /** Writes one sort criteria: an array of member unique names. */
    public static PersistenceProvider newProviderForWritingOneOlapQuerySortCriteria(Object criteria) {
        return new PersistenceProvider(SORT_CRITERIA, criteria);
    }

    public static PersistenceProvider newProviderForReadingAssociatedPrompt() {
        return new PersistenceProvider(ASSOCIATED_PROMPT, null);
    }

    /** The value read (or to write). */
    public Object getObject() {
        return _object;
    }

    public String getIdentityString() {
        // For example, a locale provider for en_US gives "Locale:en_US".
        return ELEMENT_NAMES[_kind] + ":" + _object;
    }

    protected String getDefinitionElementName() {
        return ELEMENT_NAMES[_kind];
    }

    protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException {
        switch (_kind) {
            case LOCALE:
                Locale locale = (Locale)_object;
                // Each part is read back through consumeAttrEmptyDefault under the same attribute
                // name.
                setAttrWithEmptyDefault(thisElement, "language", locale.getLanguage());
                setAttrWithEmptyDefault(thisElement, "country", locale.getCountry());
                setAttrWithEmptyDefault(thisElement, "variant", locale.getVariant());
                break;
            case LINKED_HASHMAP:
                List entries = new ArrayList();
                for (Iterator it = ((Map)_object).entrySet().iterator(); it.hasNext();) {
                    Map.Entry e = (Map.Entry)it.next();
                    // Each entry becomes a MAP_ENTRY provider with the value in _object and the
                    // key in _key, kept in the map's iteration order.
                    PersistenceProvider entry = new PersistenceProvider(MAP_ENTRY, e.getValue());
                    entry._key = e.getKey();
                    entries.add(entry);
                }
                writeRelatedObjects(entries, thisElement, writingContext, "Entries");
                break;
            case MAP_ENTRY:
                // The key is written with String.valueOf, so a non-string key comes back as its
                // string form.
                setAttr(thisElement, "name", String.valueOf(_key));
                if (_object instanceof String) {
                    setAttr(thisElement, "value", (String)_object);
                }
                else if (_object instanceof Base) {
                    writeRelatedObject((Base)_object, thisElement, writingContext, "Value");
                }
                else {
                    writeForeignObjectUnderNewSubelement(_object, thisElement, writingContext, "Value");
                }
                break;
            case SORT_CRITERIA:
                if (_object instanceof Base) {
                    // a criteria that is a model item (a measure) is written as the item
                    writeRelatedObject((Base)_object, thisElement, writingContext, "Criteria");
                    break;
                }
                // A list or an array gives one attribute per name, crit0, crit1 and so on, and any
                // other value is written as the single crit0; for example {"[A]","[B]"} gives
                // crit0="[A]" and crit1="[B]".
                Object[] names = _object instanceof List ? ((List)_object).toArray()
                        : _object instanceof Object[] ? (Object[])_object : new Object[] {_object};
                for (int i = 0; i < names.length; i++) {
                    setAttr(thisElement, "crit" + i, String.valueOf(names[i]));
                }
                break;
            default:
                // Only ASSOCIATED_PROMPT reaches this case; its value is stored as "name", which
                // consumeAttributes reads back.
                setAttr(thisElement, "name", String.valueOf(_object));
                break;
        }
    }

    public void consumeAttributes(AttributesProvider attrsProvider) throws SAXException {
        switch (_kind) {
            case LOCALE:
                _object = new Locale(attrsProvider.consumeAttrEmptyDefault("language"),
                                     attrsProvider.consumeAttrEmptyDefault("country"),
                                     attrsProvider.consumeAttrEmptyDefault("variant"));
                break;
            case MAP_ENTRY:
                _key = attrsProvider.consumeAttr("name");
                _object = attrsProvider.consumeAttr("value");
                break;
            case SORT_CRITERIA:
                List names = new ArrayList();
                // Reads crit0, crit1 and so on until the first missing index; names.size()
                // supplies the next index, so a gap ends the read.
                for (String s = attrsProvider.consumeAttr("crit0"); s != null; s = attrsProvider.consumeAttr("crit" + names.size())) {
                    names.add(s);
                }
                _object = names.toArray(new String[names.size()]);
                break;
            case ASSOCIATED_PROMPT:
                _object = attrsProvider.consumeAttr("name");
                break;
            default:
                break;
        }
    }

    public void consumeRelatedObjects(RelatedObjectListsHolder riHolder) throws SAXException {
        if (_kind == LINKED_HASHMAP) {
            LinkedHashMap map = new LinkedHashMap();
            List entries = riHolder.consumeObjects("Entries", PersistenceProvider.class);
            for (int i = 0; i < entries.size(); i++) {
                PersistenceProvider entry = (PersistenceProvider)entries.get(i);
                map.put(entry._key, entry._object);
            }
            _object = map;
        }
        else if (_kind == MAP_ENTRY && _object == null) {
            _object = riHolder.consumeForeignObject("Value");
        }
        else if (_kind == SORT_CRITERIA) {
            // A criteria written as a model item replaces the names read from attributes; when
            // there is none, the names array stays.
            Object item = riHolder.consumeForeignObject("Criteria");
            _object = item != null ? item : _object;
        }
    }

    protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List intoList) {
        // Only a model-item value, such as a map entry's item or a measure criteria, counts as a
        // referenced item.
        if (_object instanceof AbstractModelItem) {
            intoList.add(_object);
        }
    }
}

/*
 * Describes a ranking filter that keeps the TOP or BOTTOM entries by COUNT, PERCENT or SUM, with a
 * tie flag allowed only for COUNT, and ranks either by plain names or by expression qualifiers.
 * The constructors route through the setters, which validate their input, fire named change events
 * and, except setIncludeTies, call changeableCheck. writeDefinition emits attributes plus the
 * qualifier list, and consumeAttributes, consumeRelatedObjects and readDefinitionV1 read them back
 * straight into the fields through two int-to-string mappings. Resource replacement, reference
 * listing, cloning and the localized toString work on the names or the qualifier list.
 */
package com.ralnoro.iquery.metadata.business.step.olap;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.impl.AttributesProvider;
import com.ralnoro.iquery.metadata.business.impl.MonotonicIntegerToStringMapping;
import com.ralnoro.iquery.metadata.business.impl.ReadingContext;
import com.ralnoro.iquery.metadata.business.impl.RelatedObjectListsHolder;
import com.ralnoro.iquery.metadata.business.impl.WritingContext;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.util.Logger;
import com.ralnoro.iquery.util.impl.ArrayMessageFormatter;
import com.ralnoro.iquery.util.impl.ListUtils;
import com.ralnoro.iquery.util.impl.MessageFormatter;

import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class DataItemRankFilter extends BaseFilter {

    public static final String EVENT_BY_RANK_NAMES_CHANGED = "By rank names changed";
    public static final String EVENT_BY_RANK_ORDER_CHANGED = "By rank order changed";
    public static final String EVENT_BY_RANK_TYPE_CHANGED  = "By rank type changed";
    public static final String EVENT_VALUE_CHANGED         = "Value changed";
    
    /**
     * Ranking is by names or by qualifiers: every name setter sets the qualifier list to null and
     * setRankQualifiers sets the names to null, and toString prefers the names when both are
     * present.
     */
    private String[] _byRankNames;
    private List _byRankQualifiers = ListUtils.newList();
    private int _rankOrder = TOP;
    private int _rankType = COUNT;
    private int _value = 0;
    private boolean _includeTies = false;

    /**
     * These model values are also indexes into RANK_ORDER_PERSISTENCE_VALUES, and setRankOrder
     * checks its argument against that array's length.
     */
    public static final int TOP    = 0;
    public static final int BOTTOM = 1;

    /**
     * These are also indexes into RANK_TYPE_PERSISTENCE_VALUES, which bounds what setRankType
     * accepts.
     */
    public static final int COUNT   = 0;
    public static final int PERCENT = 1;
    public static final int SUM     = 2;

    /**
     * Position i holds the persisted spelling of model value i; the mappings below pair each
     * string array with its int array for writing and reading.
     */
    private static final String[] RANK_ORDER_PERSISTENCE_VALUES = {"TOP", "BOTTOM"};

    private static final int[] RANK_ORDER_MODEL_INT_VALUES = {
        TOP, BOTTOM
    };

    private static final String[] RANK_TYPE_PERSISTENCE_VALUES = {"COUNT", "PERCENT", "SUM"};

    private static final int[] RANK_TYPE_MODEL_INT_VALUES = {
        COUNT, PERCENT, SUM
    };

    private static final MonotonicIntegerToStringMapping rankOrderPersistor 
        = new MonotonicIntegerToStringMapping(RANK_ORDER_PERSISTENCE_VALUES,
                                              RANK_ORDER_MODEL_INT_VALUES);

    private static final MonotonicIntegerToStringMapping rankTypePersistor 
        = new MonotonicIntegerToStringMapping(RANK_TYPE_PERSISTENCE_VALUES,
                                              RANK_TYPE_MODEL_INT_VALUES);

    public DataItemRankFilter(
            int rankOrder
            ,int value
            ,String[] inByRankNames
            ,int rankType
    ) {
        // Skipping the setter on null keeps _byRankQualifiers at its initial list, since
        // setbyRankNames(null) would set it to null.
        if (inByRankNames != null) {
            setbyRankNames(inByRankNames);
        }
        setRankType(rankType);
        setRankOrder(rankOrder);
        setValue(value);
    }

    public DataItemRankFilter(
            int rankOrder
            ,int value
            ,List inByRankQualifiers
            ,int rankType
    ) {
        if (inByRankQualifiers != null) { 
            setRankQualifiers(inByRankQualifiers); 
        }
        setRankType(rankType);
        setRankOrder(rankOrder);
        setValue(value);
    }

    public DataItemRankFilter() {
    }

    public DataItemRankFilter(
            int rankOrder
            ,int value
            ,String[] inByRankNames
            ,int rankType
            ,boolean includeTies
    ) {
        if (inByRankNames != null) {
            setbyRankNames(inByRankNames);
        }
        // The rank type must be set first because setIncludeTies rejects true unless _rankType is
        // already COUNT; for example, PERCENT with includeTies true throws
        // IllegalArgumentException.
        setRankType(rankType);
        setIncludeTies(includeTies);
        setRankOrder(rankOrder);
        setValue(value);
    }

    public DataItemRankFilter(
            int rankOrder
            ,int value
            ,List inByRankQualifiers
            ,int rankType
            ,boolean includeTies
    ) {
        if (inByRankQualifiers != null) { 
            setRankQualifiers(inByRankQualifiers); 
        }
        setRankType(rankType);
        setIncludeTies(includeTies);
        setRankOrder(rankOrder);
        setValue(value);
    }

    /**
     * The rank type is fixed at COUNT, so the three-argument form below always accepts its tie
     * flag.
     */
    public DataItemRankFilter(int rankOrder, int value) {
        setRankType(COUNT);
        setRankOrder(rankOrder);
        setValue(value);
    }

    public DataItemRankFilter(int rankOrder, int value, boolean includeTies) {
        setRankType(COUNT);
        setIncludeTies(includeTies);
        setRankOrder(rankOrder);
        setValue(value);
    }

    /**
     * Wraps one name in a one-element array, or clears the names on null; either way the qualifier
     * list becomes null and EVENT_BY_RANK_NAMES_CHANGED fires.
     */
    public void setbyRankName(String byRankName) {
        changeableCheck();

        if (byRankName != null) {
            _byRankNames = new String[1];
            _byRankNames[0] = byRankName;
        } else {
            _byRankNames = null;
        }

        _byRankQualifiers = null;
        fireChangeEvent(EVENT_BY_RANK_NAMES_CHANGED);
    }

    public void setIncludeTies(boolean includeTies) {
        // Only COUNT accepts a tie flag; false under another type is ignored and leaves
        // _includeTies as it was, while true builds a label such as "1(Percent)" for the error
        // message.
        if (_rankType == COUNT) {
            _includeTies = includeTies;
        } else if (includeTies) {
            String rankType;
            switch(_rankType) {
            case COUNT:
                rankType = _rankType + "(Count)";
                break;
            case PERCENT:
                rankType = _rankType + "(Percent)";
                break;
            case SUM:
                rankType = _rankType + "(Sum)";
                break;
            default:
                rankType = Integer.toString(_rankType);
            }
            String str = getMessage("RankFilterIncludeTiesErrorWithRankType.txt",
                                    new Object[] { rankType });
            throw new IllegalArgumentException(str);
        }
    }

    /**
     * Returns the first name, or null when the names are null or an empty array.
     */
    public String getbyRankName() {
        String out = null;

        if ((_byRankNames != null) && 
            (_byRankNames.length >= 1)
           ) {
            out = _byRankNames[0];
        }

        return out;
    }

    public boolean isIncludeTies() {
        return _includeTies;
    }

    public void setRankQualifiers(List rankQuals) {
        changeableCheck();
        // The copy is what gets checked and stored, so later edits to the caller's list do not
        // reach this filter; every element must match VALID_TYPES_ANY_EXPRESSION.
        rankQuals = getDefensiveCopy(rankQuals);
        ensureProperArgumentTypes(rankQuals, VALID_TYPES_ANY_EXPRESSION);
        _byRankNames = null;
        _byRankQualifiers = rankQuals;
        fireChangeEvent(EVENT_BY_RANK_NAMES_CHANGED);
    }

    public void setbyRankNames(String[] byRankNames) {
        changeableCheck();

        if (byRankNames != null) {
            // defensive copy and also check for legal values
            byRankNames = byRankNames.clone(); 
            // A null entry rejects the whole array before anything is assigned, so the earlier
            // names and qualifiers stay as they were.
            for (int i = 0; i < byRankNames.length; i++) {
                if (byRankNames[i] == null) {
                    String msg = 
                    getMessage("DataItemRankFilter.NullArgAtIndexForByRankName.txt");
                    throw new IllegalArgumentException(msg);
                }
            }

            _byRankNames = byRankNames;
        } else {
            _byRankNames = null;
        }

        _byRankQualifiers = null;
        fireChangeEvent(EVENT_BY_RANK_NAMES_CHANGED);
    }

    /**
     * Return array in which the most recently set 
     * by-rank-names is contained.
     * (Note that it is possible that the most recent set
     * used the setRankQualifiers method, thereby leaving
     * the by-rank-names empty.)
     */
    public String[] getbyRankNames() {
        return  (_byRankNames == null) ? 
                null :
                _byRankNames.clone();
    }

    /**
     * Returns the stored list itself, unlike getbyRankNames, which clones; it is null after any
     * by-name setter.
     */
    public List getRankQualifiers() {
        return _byRankQualifiers;
    }

    public void setRankOrder(int rankOrder) {
        changeableCheck();

        // rankOrder is usually TOP or BOTTOM. Then caller knows any other value is wrong.
        if (rankOrder < 0 || rankOrder >= RANK_ORDER_PERSISTENCE_VALUES.length) {
            // Unlike setRankType, a bad order is logged and thrown rather than replaced with a
            // default.
            String msg = getMessage("DataItemRankBadRankOrder.txt");
            Logger.error(msg, this);
            throw new IllegalArgumentException(msg);
        }        

        _rankOrder = rankOrder;
        fireChangeEvent(EVENT_BY_RANK_ORDER_CHANGED);
    }

    public int getRankOrder() {
        return _rankOrder;
    }

    public void setRankType(int rankType) {
        changeableCheck();
        // An out-of-range type such as 3 or -1 is logged and replaced by COUNT, and no change
        // event fires.
        if (rankType >= 0 && rankType < RANK_TYPE_PERSISTENCE_VALUES.length) {
            _rankType = rankType;
            fireChangeEvent(EVENT_BY_RANK_TYPE_CHANGED);
        } else {
            Logger.error(getMessage("DataItemRankFilterBadRankType.txt"), this);
            _rankType = COUNT;
        }
    }

    public int getRankType() {
        return _rankType;
    }

    public void setValue(int value) {
        changeableCheck();

        // Listeners hear only about a real change, whereas setRankOrder fires on every valid call.
        if (_value != value) {
            _value = value;
            fireChangeEvent(EVENT_VALUE_CHANGED);
        }
    }

    public int getValue() {
        return _value;
    }

    public void replaceResource(BusinessModelResource oldResource, 
                                BusinessModelResource newResource,        
                                BusinessModel model) throws MetadataException {
        replaceResource(oldResource, newResource, model, true);
    }

    public void replaceResource(BusinessModelResource oldResource,        
                                BusinessModelResource newResource,         
                                BusinessModel model, boolean recursive)
    throws MetadataException {
        // Each expression qualifier is replaced in place by the result of singleReplaceResources;
        // entries of other types stay as they are, and the names are not touched.
        if (_byRankQualifiers != null && _byRankQualifiers.size() > 0) {
            for (int i = 0; i < _byRankQualifiers.size(); i++) {
                Object _obj = _byRankQualifiers.get(i);
                if (_obj instanceof ExpressionInterface) {
                    ExpressionInterface expression = (ExpressionInterface) _obj;
                    ExpressionInterface newExp = singleReplaceResources(expression, oldResource,  newResource,  model, recursive);
                    _byRankQualifiers.set(i, newExp);
                }
            }
        }
    }

    protected String getDefinitionElementName() {
        return "DataItemOLAPRankFilter";
    }

    protected void writeDefinition(
            Element thisElement,
            WritingContext writingContext)
    throws MetadataException {
        // The ints go through the persistors, so TOP is written as "TOP" and SUM as "SUM"; the tie
        // flag is written with false as its default.
        setAttr(thisElement, "rankOrder", rankOrderPersistor.stringValue(_rankOrder));
        setIntAttr(thisElement, "rankValue", _value);

        setAttr(thisElement, "rankType", rankTypePersistor.stringValue(_rankType));

        setBooleanAttr(thisElement, "includeTies", _includeTies, false);
        writeByRankNames(thisElement);

        // Qualifiers are written as related objects under RankByQualifiers, the same key
        // consumeRelatedObjects reads back.
        writeRelatedObjects(_byRankQualifiers, 
                            thisElement, 
                            writingContext,
                            "RankByQualifiers");

    }

    /**
     * Writes the by-rank names as the comma-separated 'rankBy' attribute.
     */
    private void writeByRankNames(Element thisElement) throws MetadataException  {       
        if (_byRankNames != null &&
            _byRankNames.length > 0) {
            // Names are written only when at least one is present; for example, {"Region","Year"}
            // becomes rankBy with both joined by commas.
            setCommaSeparatedStringAttr(thisElement, "rankBy", _byRankNames);
        }
    }

    public void consumeAttributes(AttributesProvider attrsProvider)
    throws SAXException {
        super.consumeAttributes(attrsProvider);
        // Uses the attribute names writeDefinition writes, with TOP, COUNT, 0 and false as
        // fallbacks; the fields are assigned directly, so the setters' checks and change events
        // are skipped.
        _rankOrder = attrsProvider.consumeIntWrittenAsString("rankOrder", rankOrderPersistor, TOP);
        _rankType = attrsProvider.consumeIntWrittenAsString("rankType", rankTypePersistor, COUNT);
        _value = attrsProvider.consumeIntAttr("rankValue", 0);
        _includeTies = attrsProvider.consumeBooleanAttr("includeTies", false);
        _byRankNames = attrsProvider.consumeCommaSeparatedString("rankBy");
    }

    public void consumeRelatedObjects(RelatedObjectListsHolder riHolder)
    throws SAXException {
        super.consumeRelatedObjects(riHolder);
        _byRankQualifiers = riHolder.consumeObjects("RankByQualifiers", ExpressionInterface.class);
    }

    protected void readDefinitionV1(Element thisElement,
                                  ReadingContext readingContext)
    throws MetadataException {

        super.readDefinitionV1(thisElement, readingContext);

        String rankOrderStr = getAttr(thisElement, "rankOrder");
        // A missing or unmapped order string falls back to TOP, and the rank type likewise falls
        // back to COUNT.
        _rankOrder = rankOrderPersistor.intValue(rankOrderStr, TOP);

        String rankTypeStr = getAttr(thisElement, "rankType");
        _rankType = rankTypePersistor.intValue(rankTypeStr, COUNT);

        _value = getIntAttr(thisElement, "rankValue", 0);

        _includeTies = getBooleanAttr(thisElement, "rankIncludeTies", false);

        String rankByList = getAttr(thisElement, "rankBy");
        if (rankByList != null) {
           int sizeOfList = rankByList.length();
           if (sizeOfList > 0) {
               // StringTokenizer drops empty tokens, so "Region,,Year" yields two names, and a
               // value made only of commas yields none and leaves _byRankNames unchanged.
               StringTokenizer st = new StringTokenizer(rankByList, ",");
               String[] temp = new String[st.countTokens()];
               int i = 0;
               while (st.hasMoreTokens()) {
                   temp[i] = st.nextToken();
                   i++;
               }
               if (temp.length > 0) {
                   _byRankNames = temp;
               }
           }
        }

        // Unlike the setters, this reader can leave both names and qualifiers set at once.
        _byRankQualifiers = v1_readItemListUnderSubelement(thisElement,
                                                           readingContext,
                                                           "rankQualBy",
                                                           VALID_TYPES_ANY_EXPRESSION
                                                          );
    }

    protected void accumulateReasonsItemItselfIsUnusable(List reasons) {
        super.accumulateReasonsItemItselfIsUnusable(reasons);
    }

    protected void accumulateDirectlyReferencedItemsInDownwardDefinition(
            List intoList) {
        // Only qualifiers count as direct references; the names are plain strings.
        if (_byRankQualifiers != null) {
            intoList.addAll(_byRankQualifiers);
        }
    }

    protected void replaceDirectReferences(Object oldObject, Object newObject) {
        replaceInList(_byRankQualifiers, oldObject, newObject);
    }

    public Object clone() throws CloneNotSupportedException {
        DataItemRankFilter clone = (DataItemRankFilter)super.clone();
        if (_byRankQualifiers != null) {
            // setRankQualifiers stores a copy of the cloned expressions on the clone, and it also
            // sets the clone's names to null and fires a change event.
            clone.setRankQualifiers(cloneReferencedExpressionList(_byRankQualifiers));
        }
        return clone;
    }

    public String toString(Locale locale) {
        if (locale == null) {
            locale = Locale.getDefault();
        }

        int rankQualifierSize;
        Object rankQualifier; // for fmt, can either be a single object or an array of objects  
        // Names win over qualifiers: {"A","B"} gives size 2 with an array formatter, a single
        // qualifier is passed as itself, and an empty or null list gives size 0 with null.
        if (_byRankNames != null) {
            rankQualifierSize = _byRankNames.length;
            rankQualifier = new ArrayMessageFormatter(0, (Object[])_byRankNames);
        } else if (_byRankQualifiers == null) {
            rankQualifierSize = 0;
            rankQualifier = null;
        } else {
            rankQualifierSize = _byRankQualifiers.size();
            if (rankQualifierSize == 0) {
                rankQualifier = null;
            } else if (_byRankQualifiers.size() == 1) {
                rankQualifier = _byRankQualifiers.get(0);
            } else {
                rankQualifier = new ArrayMessageFormatter(0, _byRankQualifiers.toArray());
            }        
        }
        // Order, value and type go in as their raw ints, and the tie flag as 1 or 0, for the
        // format resource to render.
        MessageFormatter msg = getMessageFormatter("DataItemRankFilterOlap.toString.fmt.txt",
                                                   new Object[] {
                                                       actionTypeMessageFormatter(),
                                                       new Integer(_rankOrder),
                                                       new Integer(_value),
                                                       new Integer(_rankType),
                                                       new Integer(rankQualifierSize),
                                                       rankQualifier,
                                                       new Integer(_includeTies ? 1 : 0),
                                                   }
        );
        return msg.getMessage(locale);
    }
}

package com.ralnoro.dataselectors.exceptionhighlighting;

import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.DataItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The exception highlighting selector model of a query: the rules the user has made, and
 * the handler that applies the client's requests (add, update, delete, load a rule) to them.
 */
public class ExceptionHighlightingSelectorBQAdapter implements ExceptionHighlightingSelectorInterface {

    /** The handler of the client's requests; its request fields are set before process. */
    protected ExceptionHighlightingRemoteScriptingHandler rsHandler;
    /** The query (a BusinessQuery). */
    protected Object model;
    /**
     * Rules are keyed by id in insertion order. Adding a rule whose id is already present replaces
     * it but keeps its first place.
     */
    private final Map rules = new LinkedHashMap();
    private Locale locale;

    public ExceptionHighlightingSelectorBQAdapter() {
        // The handler gets this adapter, so its requests change these rules.
        rsHandler = new ExceptionHighlightingRemoteScriptingHandler(this);
    }

    public Object getModel() {
        return model;
    }

    public void setModel(Object model) {
        this.model = model;
    }

    /** @return the handler of the client's requests */
    public ExceptionHighlightingRemoteScriptingHandler getRemoteScriptingHandler() {
        return rsHandler;
    }

    public boolean isOLAP() {
        return false;
    }

    /**
     * Returns the held map itself, not a copy. Changes made through it change the rules.
     */
    public Map getRules() {
        return rules;
    }

    public void addRule(ExceptionHighlightingRuleInterface rule) {
        rules.put(rule.getId(), rule);
    }

    public void removeRule(String id) {
        rules.remove(id);
    }

    /** @return the numeric result items of the query, result set ids to labels */
    public Map getMeasureNames() {
        Map measures = new LinkedHashMap();
        // The model must be a BusinessQuery, set before this call.
        Iterator it = ((BusinessQuery) getModel()).getResultItems().iterator();
        while (it.hasNext()) {
            DataItem dataItem = (DataItem) it.next();
            // Keeps only items of expression type 2, in result item order. A repeated result set
            // id keeps its first place and takes the last label.
            if (dataItem.getExpressionType() == 2) {
                measures.put(dataItem.getResultSetID(), dataItem.getLabel());
            }
        }
        return measures;
    }

    public Locale getLocale() {
        // A null locale falls back to the default locale, read on every call.
        return locale == null ? Locale.getDefault() : locale;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    /**
     * Applies the client's request to the rules.
     * @return the event information of the request (see the handler)
     */
    public Map process() {
        return rsHandler.process();
    }

    /**
     * @return the event information of the commit: the rules, in order, under "rules"
     */
    public Map commit() {
        Map info = new HashMap();
        // The rules are copied into a new list, so later changes to the rules do not change the
        // committed list.
        info.put("rules", new ArrayList(rules.values()));
        return info;
    }
}

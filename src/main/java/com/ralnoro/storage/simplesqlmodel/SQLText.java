package com.ralnoro.storage.simplesqlmodel;

import java.util.ArrayList;
import java.util.List;

/**
 * A piece of SQL text with the values of its '?' markers, in order, so that the statement is
 * run as a prepared statement with its values as parameters.
 */
public class SQLText {

    /**
     * The text and the parameters must stay in step: every '?' marker comes in with its value, in
     * order. append(String) adds no parameter, so a '?' written as plain text would have no value.
     */
    private final StringBuffer text = new StringBuffer();
    private final List parameters = new ArrayList();

    public SQLText() {
    }

    public SQLText(String text) {
        this.text.append(text);
    }

    /** A '?' marker with its value. */
    public static SQLText parameter(Object value) {
        SQLText sql = new SQLText("?");
        sql.parameters.add(value);
        return sql;
    }

    public SQLText append(String more) {
        text.append(more);
        return this;
    }

    public SQLText append(SQLText more) {
        text.append(more.text);
        parameters.addAll(more.parameters);
        return this;
    }

    public String getText() {
        return text.toString();
    }

    /**
     * Returns this object's own list, not a copy, so any change to it changes this SQLText.
     */
    public List getParameters() {
        return parameters;
    }

    public String toString() {
        return text + (parameters.isEmpty() ? "" : " " + parameters);
    }
}

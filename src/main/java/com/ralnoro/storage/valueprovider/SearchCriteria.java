/*
 * Holds one text search over a provider's values: the text, an operator naming how the text is
 * compared, and whether case matters. Each provider reads it and does the matching itself. It is
 * Serializable and compares by value, so two searches with the same three settings are equal.
 */
package com.ralnoro.storage.valueprovider;

import com.ralnoro.util.Util;

import java.io.Serializable;

/**
 * What a user searches for among a provider's values: the text, how it is compared (one of the
 * OPERATOR_ constants) and whether case counts.
 */
public class SearchCriteria implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String OPERATOR_EQUAL = "EQUAL";
    public static final String OPERATOR_NOT_EQUAL = "NOT_EQUAL";
    public static final String OPERATOR_CONTAINS = "CONTAINS";
    public static final String OPERATOR_NOT_CONTAINS = "NOT_CONTAINS";
    public static final String OPERATOR_STARTS_WITH = "STARTS_WITH";
    public static final String OPERATOR_ENDS_WITH = "ENDS_WITH";
    /** The text is a pattern: '*' stands for any characters, '?' for one. */
    public static final String OPERATOR_MATCH_PATTERN = "MATCH_PATTERN";

    private Object operator;
    private String textToMatch;
    private boolean caseSensitiveSearch;

    /**
     * A new search looks for values that contain the match text, with case ignored and no text set
     * yet.
     */
    public SearchCriteria() {
        this(OPERATOR_CONTAINS, null, false);
    }

    public SearchCriteria(Object operator, String textToMatch, boolean caseSensitiveSearch) {
        this.operator = operator;
        this.textToMatch = textToMatch;
        this.caseSensitiveSearch = caseSensitiveSearch;
    }

    public Object getOperator() {
        return operator;
    }

    public void setOperator(Object operator) {
        this.operator = operator;
    }

    public String getTextToMatch() {
        return textToMatch;
    }

    public void setTextToMatch(String textToMatch) {
        this.textToMatch = textToMatch;
    }

    public boolean isCaseSensitiveSearch() {
        return caseSensitiveSearch;
    }

    public void setCaseSensitiveSearch(boolean caseSensitiveSearch) {
        this.caseSensitiveSearch = caseSensitiveSearch;
    }

    public boolean equals(Object o) {
        // The class must match exactly, so a SearchCriteria never equals an OLAPSearchCriteria
        // with the same settings, and a subclass can cast after calling this.
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        SearchCriteria other = (SearchCriteria) o;
        return Util.equal(operator, other.operator) && Util.equal(textToMatch, other.textToMatch)
                && caseSensitiveSearch == other.caseSensitiveSearch;
    }

    public int hashCode() {
        // The case flag is left out of the hash, so searches that differ only in it share a hash
        // but are not equal, which the equals/hashCode contract allows.
        return (textToMatch == null ? 0 : textToMatch.hashCode()) ^ (operator == null ? 0 : operator.hashCode());
    }

    public String toString() {
        return operator + " " + textToMatch;
    }
}

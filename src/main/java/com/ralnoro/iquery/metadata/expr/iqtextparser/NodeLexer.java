/*
 * Reads the whole input into one string up front, then hands out one token at a time. The
 * constructor scans the first token, getToken returns the current one and next replaces it. scan
 * skips whitespace and tries, in a fixed order, delimited forms, numbers, words and finally the
 * operator table. Each token records its start offset for error messages, and _position is the
 * only state that moves.
 */
package com.ralnoro.iquery.metadata.expr.iqtextparser;

import java.io.IOException;
import java.io.Reader;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Cuts an expression text into the tokens that NodeParserImpl reads. Quoted strings, resources
 * (&lt;&lt;name&gt;&gt;), tuple names ([name]) and comments come without their marks; a string
 * ends at its first closing quote, so a doubled quote gives two tokens that the parser joins.
 * Comments are tokens only when enabled, and tuple names are accepted only when enabled. A word
 * directly followed by an opening parenthesis is a function name.
 */
class NodeLexer implements Tokenizer {

    /**
     * Token codes are negative and grouped by hundreds: punctuation and arithmetic, comparisons,
     * keywords, text-bearing tokens, resources, tuples. Several spellings share one code, such as
     * the five not-equal operators.
     */
    static final int LPAREN = -101, RPAREN = -102, COMMA = -103, TYPECAST = -104, DOT = -105,
            LBRACE = -106, RBRACE = -107, COLON = -108, PLUS = -110, MINUS = -111, DIVIDE = -112,
            TIMES = -113, CONCAT = -114, POWER = -116, CONCAT2 = -120, OR1 = -121, OR2 = -122,
            AMPERSAND = -130, QUESTION = -140, NOT1 = -150, NOT2 = -151, EQ = -200, NE = -201,
            LT = -202, LE = -203, GT = -204, GE = -205, IS = -300, LIKE = -301, BETWEEN = -302,
            IN = -303, EXISTS = -304, NOT = -306, AND = -307, OR = -308, NULL = -309, ESCAPE = -310,
            ALL = -311, DISTINCT = -312, UNIQUE = -313, PUT = -314, CONTAINS = -315, INPUT = -316,
            CASE = -320, WHEN = -321, THEN = -322, ELSE = -323, END = -324, CAST = -330, AS = -331,
            PHYSICAL = -340, BUSINESS = -341, DQ_STRING = -401, SQ_STRING = -402, COMMENT = -403,
            FUNCTION = -404, WORD = -405, NUMBER = -406, MARKUP_COMMENT = -407, RESOURCE = -500,
            TUPLE = -600;

    /**
     * Upper-case keyword text mapped to its Integer code, filled once by the static block.
     */
    private static final Map KEYWORDS = new HashMap();

    /** Operators, longest first so that the longest one that matches is taken. */
    private static final String[] OPERATORS = { "**", "||", "!!", "::", "<=", ">=", "^=", "~=", "!=", "<>",
            "\u00ac=", "=", "<", ">", "+", "-", "*", "/", "(", ")", ",", ".", "{", "}", ":", "|", "!", "&", "?",
            "^", "~", "\u00ac" };

    /**
     * Parallel to OPERATORS: each index holds the code for the operator at the same index, so both
     * arrays are edited together and stay at 32 entries each.
     */
    private static final int[] OPERATOR_VALUES = { POWER, CONCAT, CONCAT2, TYPECAST, LE, GE, NE, NE, NE, NE,
            NE, EQ, LT, GT, PLUS, MINUS, TIMES, DIVIDE, LPAREN, RPAREN, COMMA, DOT, LBRACE, RBRACE, COLON, OR1,
            OR2, AMPERSAND, QUESTION, NOT1, NOT2, NOT1 };

    static {
        // "MISSING" is a second spelling of NULL, so both words yield the NULL code while the
        // token keeps the text as written.
        String[] words = { "IS", "LIKE", "BETWEEN", "IN", "EXISTS", "NOT", "AND", "OR", "NULL", "MISSING",
                "ESCAPE", "ALL", "DISTINCT", "UNIQUE", "PUT", "CONTAINS", "INPUT", "CASE", "WHEN", "THEN",
                "ELSE", "END", "CAST", "AS" };
        int[] values = { IS, LIKE, BETWEEN, IN, EXISTS, NOT, AND, OR, NULL, NULL, ESCAPE, ALL, DISTINCT,
                UNIQUE, PUT, CONTAINS, INPUT, CASE, WHEN, THEN, ELSE, END, CAST, AS };
        for (int i = 0; i < words.length; i++) {
            KEYWORDS.put(words[i], Integer.valueOf(values[i]));
        }
    }

    private final String _text;

    /**
     * When false, next discards COMMENT and MARKUP_COMMENT tokens before the parser sees them.
     */
    private final boolean _commentsEnabled;

    private final boolean _tuplesEnabled;

    /**
     * This flag and _objRefsEnabled are only reported through accessors; the scanning code never
     * reads them.
     */
    private final boolean _setsEnabled;

    private final boolean _objRefsEnabled;

    private int _position = 0;

    private Token _token;

    NodeLexer(Reader reader, boolean enableComments, boolean enableTuples, boolean enableSets,
            boolean enableObjRefs) throws TokenError {
        StringBuffer sb = new StringBuffer();
        try {
            char[] buf = new char[1024];
            for (int n = reader.read(buf); n >= 0; n = reader.read(buf)) {
                sb.append(buf, 0, n);
            }
        } catch (IOException e) {
            // The IOException becomes a TokenError with the reader's message as argument and the
            // exception as cause.
            TokenError error = new TokenError(Messages.getBundleName(), "NodeLexer.Error.CouldNotRead.fmt.txt",
                    new Object[] { e.getLocalizedMessage() });
            error.initCause(e);
            throw error;
        }
        _text = sb.toString();
        _commentsEnabled = enableComments;
        _tuplesEnabled = enableTuples;
        _setsEnabled = enableSets;
        _objRefsEnabled = enableObjRefs;
        // Scans the first token so that getToken and isEOF are valid at once; a lexical error
        // there surfaces from the constructor.
        next();
    }

    public Token getToken() {
        return _token;
    }

    public boolean isEOF() {
        return _token.getValue() == Token.EOF;
    }

    public boolean isSetsSupportEnabled() {
        return _setsEnabled;
    }

    public boolean isObjRefsSupportEnabled() {
        return _objRefsEnabled;
    }

    /**
     * Positions are 1-based; at end of input the position is one past the last character, e.g. 11
     * for a 10-character text.
     */
    public String tokenizerStatus(Token token) {
        if (token == null || token.getValue() == Token.EOF) {
            return Messages.format(Messages.getBundleName(), "NodeLexer.Status.AtEnd.fmt.txt",
                    new Object[] { Integer.valueOf(_text.length() + 1) });
        }
        return Messages.format(Messages.getBundleName(), "NodeLexer.Status.AtToken.fmt.txt",
                new Object[] { token.getString(), Integer.valueOf(token.getPosition() + 1) });
    }

    public void next() throws TokenError {
        _token = scan();
        while (!_commentsEnabled && (_token.getValue() == COMMENT || _token.getValue() == MARKUP_COMMENT)) {
            _token = scan();
        }
    }

    /**
     * Quotes up to 20 characters from the failing start, fewer near the end, with the 1-based
     * position.
     */
    private TokenError error(String key, int start) {
        return new TokenError(Messages.getBundleName(), key,
                new Object[] { _text.substring(start, Math.min(_text.length(), start + 20)), Integer.valueOf(start + 1) });
    }

    /** The text from the position up to a closing mark, moving past the mark. */
    private String upTo(int start, int contentStart, String close, String errorKey) {
        // The search starts after the opening mark so that a quote never closes itself: for "ab"
        // in double quotes, the content starts at 1, the close is at 3, and _position becomes 4.
        int end = _text.indexOf(close, contentStart);
        if (end < 0) {
            throw error(errorKey, start);
        }
        _position = end + close.length();
        return _text.substring(contentStart, end);
    }

    private Token scan() throws TokenError {
        int n = _text.length();
        while (_position < n && Character.isWhitespace(_text.charAt(_position))) {
            _position++;
        }
        int start = _position;
        if (start >= n) {
            return new Token(Token.EOF, "", null, start);
        }
        char c = _text.charAt(start);
        if (_text.startsWith("/*", start)) {
            return new Token(COMMENT, upTo(start, start + 2, "*/", "NodeLexer.Error.UnclosedComment.fmt.txt"), null, start);
        }
        if (_text.startsWith("<!--", start)) {
            return new Token(MARKUP_COMMENT, upTo(start, start + 4, "-->", "NodeLexer.Error.UnclosedComment.fmt.txt"), null, start);
        }
        if (_text.startsWith("<<", start)) {
            return new Token(RESOURCE, upTo(start, start + 2, ">>", "NodeLexer.Error.UnclosedResource.fmt.txt"), null, start);
        }
        if (c == '"') {
            return new Token(DQ_STRING, upTo(start, start + 1, "\"", "NodeLexer.Error.UnclosedString.fmt.txt"), null, start);
        }
        if (c == '\'') {
            return new Token(SQ_STRING, upTo(start, start + 1, "'", "NodeLexer.Error.UnclosedString.fmt.txt"), null, start);
        }
        if (c == '[') {
            if (!_tuplesEnabled) {
                throw error("NodeLexer.Error.TuplesNotEnabled.fmt.txt", start);
            }
            return new Token(TUPLE, upTo(start, start + 1, "]", "NodeLexer.Error.UnclosedTuple.fmt.txt"), null, start);
        }
        // A leading dot counts as a number only when a digit follows, so '.5' is a number and a
        // lone '.' falls through to DOT.
        if (Character.isDigit(c) || (c == '.' && start + 1 < n && Character.isDigit(_text.charAt(start + 1)))) {
            return scanNumber(start);
        }
        if (Character.isLetter(c) || c == '_' || c == '$') {
            return scanWord(start);
        }
        // The list is searched in order, longest first: '<=1' gives LE and then 1, not LT, EQ and
        // 1.
        for (int i = 0; i < OPERATORS.length; i++) {
            if (_text.startsWith(OPERATORS[i], start)) {
                _position = start + OPERATORS[i].length();
                return new Token(OPERATOR_VALUES[i], OPERATORS[i], null, start);
            }
        }
        throw error("NodeLexer.Error.InvalidCharacter.fmt.txt", start);
    }

    private Token scanNumber(int start) {
        int n = _text.length();
        int i = start;
        while (i < n && Character.isDigit(_text.charAt(i))) i++;
        // A trailing dot is taken even with no digits after it, so '3.' scans as the text '3.'.
        if (i < n && _text.charAt(i) == '.') {
            i++;
            while (i < n && Character.isDigit(_text.charAt(i))) i++;
        }
        // An exponent is consumed only when a digit follows the 'e' or its sign. In '2ex' or '2e+'
        // the number ends at '2' and the 'e' starts the next token.
        if (i + 1 < n && (_text.charAt(i) == 'e' || _text.charAt(i) == 'E')) {
            int j = i + 1;
            if (_text.charAt(j) == '+' || _text.charAt(j) == '-') j++;
            if (j < n && Character.isDigit(_text.charAt(j))) {
                i = j;
                while (i < n && Character.isDigit(_text.charAt(i))) i++;
            }
        }
        _position = i;
        String text = _text.substring(start, i);
        // The token text keeps the number as written, while the value is built from '3' for '3.'
        // and from '0.5' for '.5'.
        String digits = text.endsWith(".") ? text.substring(0, text.length() - 1) : text;
        return new Token(NUMBER, text, new BigDecimal(digits.startsWith(".") ? "0" + digits : digits), start);
    }

    private Token scanWord(int start) {
        int n = _text.length();
        int i = start + 1;
        while (i < n && (Character.isLetterOrDigit(_text.charAt(i)) || _text.charAt(i) == '_')) i++;
        _position = i;
        String word = _text.substring(start, i);
        // Looks past whitespace without moving _position, so 'f (x)' is still a FUNCTION and
        // 'physical ::' still sees the '::'.
        int after = i;
        while (after < n && Character.isWhitespace(_text.charAt(after))) after++;
        String upper = word.toUpperCase(Locale.ENGLISH);
        // Keywords are checked before the function test, so 'IN (1, 2)' gives IN, not FUNCTION.
        // Matching ignores case, and Locale.ENGLISH keeps upper-casing independent of the default
        // locale.
        Integer keyword = (Integer) KEYWORDS.get(upper);
        if (keyword != null) {
            return new Token(keyword.intValue(), word, null, start);
        }
        // PHYSICAL and BUSINESS get their own codes only before '::'; elsewhere they are ordinary
        // words or function names.
        if (_text.startsWith("::", after) && (upper.equals("PHYSICAL") || upper.equals("BUSINESS"))) {
            return new Token(upper.equals("PHYSICAL") ? PHYSICAL : BUSINESS, word, null, start);
        }
        if (after < n && _text.charAt(after) == '(') {
            return new Token(FUNCTION, word, null, start);
        }
        return new Token(WORD, word, null, start);
    }
}

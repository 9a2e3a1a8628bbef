package com.ralnoro.iquery.util.impl;

import com.ralnoro.util.RBBase;

import java.text.MessageFormat;
import java.util.Locale;

/**
 * A message of a resource bundle with its arguments, put into words in the locale asked for.
 * Arguments that are formatters themselves are localized in the same locale.
 */
public class RBMessageFormatter extends MessageFormatter {

    private static final long serialVersionUID = 1L;

    private final RBBase _bundle;
    private final String _key;
    private final Object[] _args;

    public RBMessageFormatter(RBBase bundle, String key) {
        this(bundle, key, null);
    }

    public RBMessageFormatter(RBBase bundle, String key, Object[] args) {
        _bundle = bundle;
        _key = key;
        // A copy, so the caller's array can change afterwards. A null array stays null.
        _args = args == null ? null : args.clone();
    }

    public String getKey() {
        return _key;
    }

    public Object[] getArgs() {
        // A copy, so callers cannot change the stored arguments.
        return _args == null ? null : _args.clone();
    }

    /**
     * @throws java.util.MissingResourceException when the bundle has no such key
     */
    public String getMessage(Locale locale) {
        // A null locale falls back to the default locale.
        if (locale == null) {
            locale = Locale.getDefault();
        }
        String pattern = _bundle.getString(_key, locale);
        // With no arguments the pattern is returned as it stands, not run through MessageFormat,
        // so quotes and braces in it are left untouched.
        if (_args == null || _args.length == 0) {
            return pattern;
        }
        Object[] texts = new Object[_args.length];
        for (int i = 0; i < _args.length; i++) {
            Object arg = _args[i];
            // Numbers and dates stay objects so the pattern's number and date elements format them
            // in the locale. For example, {0,number} with 1234.5 in Locale.GERMANY gives
            // "1.234,5".
            texts[i] = (arg instanceof Number || arg instanceof java.util.Date) ? arg : localize(arg, locale);
        }
        return new MessageFormat(pattern, locale).format(texts);
    }

    public String getMessageInfo() {
        // String.valueOf prints a null key as "null". Key "err" with arguments 3 and "x" gives
        // "err: 3, x".
        StringBuffer sb = new StringBuffer(String.valueOf(_key));
        if (_args != null) {
            for (int i = 0; i < _args.length; i++) {
                sb.append(i == 0 ? ": " : ", ").append(_args[i]);
            }
        }
        return sb.toString();
    }
}

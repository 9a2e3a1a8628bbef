package com.ralnoro.iquery.util.impl;

import java.util.Locale;

/**
 * A message made of a list of parts (strings, other formatters, reasons ...), joined in one of
 * three styles: 0 as a comma separated list, 1 as words separated by a space, 2 one part a line.
 */
public class ArrayMessageFormatter extends MessageFormatter {

    private static final long serialVersionUID = 1L;

    public static final int STYLE_COMMA_LIST = 0;
    public static final int STYLE_SPACED = 1;
    public static final int STYLE_LINES = 2;

    private final int _style;
    private final Object[] _items;

    public ArrayMessageFormatter(int style, Object[] items) {
        _style = style;
        // A copy, so later changes to the caller's array do not change the message. A null array
        // gives an empty message.
        _items = items == null ? new Object[0] : items.clone();
    }

    public String getMessage(Locale locale) {
        String separator;
        switch (_style) {
            case STYLE_COMMA_LIST: separator = ", "; break;
            case STYLE_SPACED:     separator = " "; break;
            // Every style other than 0 and 1 is joined by lines, using the platform's line
            // separator.
            default:               separator = System.getProperty("line.separator", "\n"); break;
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < _items.length; i++) {
            if (i > 0) {
                sb.append(separator);
            }
            Object item = _items[i];
            // Such parts localize themselves. All other parts go through localize(), so nested
            // formatters are put into the same locale.
            if (item instanceof com.ralnoro.util.LocalizableToStringInterface) {
                sb.append(((com.ralnoro.util.LocalizableToStringInterface) item).toString(locale));
            } else {
                sb.append(localize(item, locale));
            }
        }
        return sb.toString();
    }

    public String getMessageInfo() {
        // Gives only the style and the number of parts, so it never builds any part.
        return "ArrayMessageFormatter/" + _style + "/" + _items.length;
    }
}

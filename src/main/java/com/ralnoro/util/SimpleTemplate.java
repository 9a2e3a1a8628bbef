package com.ralnoro.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A text with named places, written {name}, that are filled from a map of values.
 */
public class SimpleTemplate {

    private final String template;

    public SimpleTemplate(String template) {
        this.template = template == null ? "" : template;
    }

    /**
     * Returns the names of the places in the template, in order, each with the number of times it
     * appears.
     */
    public Map getNameDictionary() {
        Map names = new LinkedHashMap();
        int at = 0;
        // An unclosed "{" ends the scan. Names are trimmed and "{}" is skipped, so "{a} {b} { a }"
        // gives a=2, b=1.
        while ((at = template.indexOf('{', at)) >= 0) {
            int close = template.indexOf('}', at + 1);
            if (close < 0) {
                break;
            }
            String name = template.substring(at + 1, close).trim();
            if (name.length() > 0) {
                Integer count = (Integer) names.get(name);
                names.put(name, Integer.valueOf(count == null ? 1 : count.intValue() + 1));
            }
            at = close + 1;
        }
        return names;
    }

    /**
     * Returns the template with each place replaced by its value in the map; a place with no
     * value stays as it is.
     */
    public String format(Map values) {
        StringBuffer sb = new StringBuffer(template.length());
        int at = 0;
        while (true) {
            int open = template.indexOf('{', at);
            // When there is no "{", or no "}" after it, the rest of the text is copied as it is,
            // including any lone "{".
            int close = open < 0 ? -1 : template.indexOf('}', open + 1);
            if (close < 0) {
                sb.append(template.substring(at));
                return sb.toString();
            }
            String name = template.substring(open + 1, close).trim();
            sb.append(template, at, open);
            if (values != null && values.containsKey(name)) {
                // A key mapped to null is written as "null". Unlike getNameDictionary, "{}" is
                // looked up under the key "".
                sb.append(values.get(name));
            } else {
                sb.append(template, open, close + 1);
            }
            at = close + 1;
        }
    }
}

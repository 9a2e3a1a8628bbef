package com.ralnoro.iquery.strategies.sas.oma.relational.saslanguage;

import java.util.Map;

/**
 * Fills a code template: each {name} whose name is a key of the argument map is
 * replaced by the value; other braces are left as they are.
 */
public class TemplateFormatter {

    private TemplateFormatter() {
    }

    public static String format(String template, Map args) {
        StringBuffer result = new StringBuffer();
        int pos = 0;
        while (pos < template.length()) {
            int open = template.indexOf('{', pos);
            // The closing brace is searched for after the opening one. Without a full pair the
            // loop ends and the rest is copied unchanged.
            int close = open < 0 ? -1 : template.indexOf('}', open);
            if (open < 0 || close < 0) {
                break;
            }
            String name = template.substring(open + 1, close);
            result.append(template, pos, open);
            if (args.containsKey(name)) {
                result.append(args.get(name));
                pos = close + 1;
            }
            else {
                // For an unknown name only '{' is copied and the scan resumes just after it. So
                // "{{a}" with a=1 gives "{1", and "{a}{b}" gives "1{b}".
                result.append('{');
                pos = open + 1;
            }
        }
        result.append(template.substring(pos));
        return result.toString();
    }
}

package com.ralnoro.storage.valueprovider;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers of the value providers.
 */
public final class ValueProviderUtil {

    private ValueProviderUtil() {
    }

    /**
     * The path of the parents of an OLAP member: the parts of its unique name
     * ("[Dimension].[Hierarchy].[Parent].[Member]") without the brackets and without the member's
     * own part. A "]]" inside brackets stands for one "]".
     */
    public static List splitOLAPName(String uniqueName) {
        List parts = new ArrayList();
        // A null name gives an empty list.
        if (uniqueName == null) {
            return parts;
        }
        StringBuilder part = new StringBuilder();
        boolean inBrackets = false;
        int n = uniqueName.length();
        for (int i = 0; i < n; i++) {
            char c = uniqueName.charAt(i);
            if (inBrackets) {
                if (c == ']') {
                    // "]]" inside brackets stands for one ']'; the second bracket is skipped.
                    if (i + 1 < n && uniqueName.charAt(i + 1) == ']') {
                        part.append(']');
                        i++;
                    } else {
                        inBrackets = false;
                    }
                } else {
                    part.append(c);
                }
            } else if (c == '[') {
                inBrackets = true;
            } else if (c == '.') {
                parts.add(part.toString());
                part.setLength(0);
            } else {
                part.append(c);
            }
        }
        parts.add(part.toString());
        // Drops the member's own part. For example, "[Geo].[Europe].[France]" gives ["Geo",
        // "Europe"]. A name with one part, or an empty name, gives an empty list.
        parts.remove(parts.size() - 1);
        return parts;
    }
}

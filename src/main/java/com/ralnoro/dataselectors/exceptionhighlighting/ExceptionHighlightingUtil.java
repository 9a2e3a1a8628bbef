package com.ralnoro.dataselectors.exceptionhighlighting;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the parts of a level's unique name, "[dimension].[hierarchy].[level]" (or
 * "[dimension].[level]" where the hierarchy has the dimension's name), without brackets.
 */
public class ExceptionHighlightingUtil {

    /** @return the bracketed parts of the unique name, without their brackets */
    static List getParts(String uniqueName) {
        List parts = new ArrayList();
        if (uniqueName == null) {
            return parts;
        }
        int i = 0;
        while (i < uniqueName.length()) {
            int open = uniqueName.indexOf('[', i);
            if (open < 0) {
                break;
            }
            // "]]" stands for a "]" inside a name
            StringBuffer part = new StringBuffer();
            int j = open + 1;
            while (j < uniqueName.length()) {
                char ch = uniqueName.charAt(j);
                if (ch == ']') {
                    // For example, "[A]]B]" gives the part "A]B".
                    if (j + 1 < uniqueName.length() && uniqueName.charAt(j + 1) == ']') {
                        part.append(']');
                        j += 2;
                        continue;
                    }
                    // A single ']' ends the part. A '[' with no closing bracket takes the rest of
                    // the text.
                    break;
                }
                part.append(ch);
                j++;
            }
            parts.add(part.toString());
            // Continues after the closing bracket. Text between parts, such as the dots, is
            // skipped.
            i = j + 1;
        }
        // A name without brackets is kept whole as its only part. For example, "Sales" gives
        // "Sales" as the dimension, hierarchy and level.
        if (parts.isEmpty()) {
            parts.add(uniqueName);
        }
        return parts;
    }

    public static String getDimensionName(String uniqueLevelName) {
        return (String) getParts(uniqueLevelName).get(0);
    }

    public static String getHierarchyName(String uniqueLevelName) {
        List parts = getParts(uniqueLevelName);
        // With two parts, the hierarchy is the dimension. For example, "[Time].[Year]" gives
        // "Time", and "[Time].[Fiscal].[Year]" gives "Fiscal".
        return (String) parts.get(parts.size() > 2 ? 1 : 0);
    }

    public static String getLevelName(String uniqueLevelName) {
        List parts = getParts(uniqueLevelName);
        // The last part is the level, for any number of parts.
        return (String) parts.get(parts.size() - 1);
    }
}

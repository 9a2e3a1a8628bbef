package com.ralnoro.util;

/**
 * String helpers: replacing, comparing, quoting for XML.
 */
public final class Strings {

    private Strings() {
    }

    /** Replaces every occurrence of find in the text. */
    public static String replace(String text, String find, String replacement) {
        // An empty find returns the text unchanged; String.replace would instead insert the
        // replacement between every character. A null replacement deletes each occurrence.
        if (text == null || find == null || find.length() == 0) {
            return text;
        }
        return text.replace(find, replacement == null ? "" : replacement);
    }

    /** Replaces every occurrence of find in the buffer, and returns the buffer. */
    public static StringBuffer replace(StringBuffer text, String find, String replacement) {
        if (text == null || find == null || find.length() == 0) {
            return text;
        }
        String r = replacement == null ? "" : replacement;
        int at = text.indexOf(find);
        while (at >= 0) {
            text.replace(at, at + find.length(), r);
            // The search resumes after the inserted text, so a replacement that contains find,
            // such as "a" to "aa", does not loop.
            at = text.indexOf(find, at + r.length());
        }
        return text;
    }

    /**
     * Replaces the occurrences of find that lie between the indexes start and end (inclusive;
     * an end below 0 means the end of the text).
     */
    public static String replace(String text, int start, int end, String find, String replacement) {
        if (text == null || find == null || find.length() == 0) {
            return text;
        }
        // Start is clamped to 0 and end to the last index. Only occurrences lying wholly inside
        // the range change: "aXaXa" with 1 to 3 and "a" changes just index 2.
        int last = end < 0 || end >= text.length() ? text.length() - 1 : end;
        int from = Math.max(0, start);
        if (from > last) {
            return text;
        }
        return text.substring(0, from) + replace(text.substring(from, last + 1), find, replacement)
            + text.substring(last + 1);
    }

    /** Replaces each of the characters with the string at the same index. */
    public static String replace(String text, char[] chars, String[] replacements) {
        if (text == null) {
            return null;
        }
        StringBuffer sb = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            int k = 0;
            // The first match in chars wins. replacements needs an entry for every index of chars.
            while (k < chars.length && chars[k] != c) {
                k++;
            }
            if (k < chars.length) {
                sb.append(replacements[k]);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Compares two strings, with or without case; with nullEqualsEmpty, null and "" are equal.
     */
    public static boolean equal(String a, String b, boolean caseSensitive, boolean nullEqualsEmpty) {
        if (nullEqualsEmpty) {
            a = a == null ? "" : a;
            b = b == null ? "" : b;
        }
        // Without nullEqualsEmpty, null equals only null.
        if (a == null || b == null) {
            return a == b;
        }
        return caseSensitive ? a.equals(b) : a.equalsIgnoreCase(b);
    }

    /** Escapes the characters that XML gives a meaning to. */
    public static String quoteForXML(String text) {
        if (text == null) {
            return null;
        }
        // Each character is replaced in one pass, so the "&" of an inserted entity is never
        // escaped again.
        return replace(text, new char[] {'&', '<', '>', '"', '\''},
            new String[] {"&amp;", "&lt;", "&gt;", "&quot;", "&apos;"});
    }
}

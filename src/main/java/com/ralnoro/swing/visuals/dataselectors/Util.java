package com.ralnoro.swing.visuals.dataselectors;

import java.text.MessageFormat;
import java.util.Locale;

/**
 * Texts shared by the selector dialogs.
 */
public class Util {

    static final String RB_KEY = "Util.";

    /**
     * @param rankOrder the shown order ("Top", "Bottom")
     * @param rankValue the number (or percent, or sum) ranked
     * @param rankType the shown kind of rank ("count", "percent", "sum")
     * @param includeTies "1" if ties are included
     * @param basedOnDesc what the rank is based on, or null
     * @return the readable text of a rank, such as "Top 10 by count"
     */
    public static String localizeRankStatus(String rankOrder, int rankValue, String rankType,
            String includeTies, String basedOnDesc, Locale locale) {
        // Only the exact string "1" selects the text with ties; anything else, null included,
        // gives the plain text.
        String key = "1".equals(includeTies) ? "rankStatusWithTies.txt" : "rankStatus.txt";
        String text = MessageFormat.format(RB.getStringResource(RB_KEY, key, locale),
            new Object[] {rankOrder, String.valueOf(rankValue), rankType});
        // A null or empty basis leaves the text as it is; otherwise the text becomes argument {0}
        // and the basis argument {1}.
        if (basedOnDesc != null && basedOnDesc.length() > 0) {
            text = MessageFormat.format(RB.getStringResource(RB_KEY, "rankStatusBasedOn.txt", locale),
                new Object[] {text, basedOnDesc});
        }
        return text;
    }

    /**
     * @param rankOrder "T" for top, else bottom
     * @param rankType "P" percent, "S" sum, else count
     * @return the readable text of a rank (see {@link #localizeRankStatus})
     */
    public static String getLocalizedRankStatus(String rankOrder, int rankValue, String rankType,
            String includeTies, String basedOnDesc, Locale locale) {
        // Any order other than "T" or "t", null included, is shown as bottom.
        String order = RB.getStringResource(RB_KEY, "T".equalsIgnoreCase(rankOrder) ? "top.txt" : "bottom.txt", locale);
        String type;
        if ("P".equalsIgnoreCase(rankType)) {
            type = RB.getStringResource(RB_KEY, "percent.txt", locale);
        } else if ("S".equalsIgnoreCase(rankType)) {
            type = RB.getStringResource(RB_KEY, "sum.txt", locale);
        } else {
            // Null or any other kind of rank is shown as count.
            type = RB.getStringResource(RB_KEY, "count.txt", locale);
        }
        return localizeRankStatus(order, rankValue, type, includeTies, basedOnDesc, locale);
    }
}

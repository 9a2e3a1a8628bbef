/*
 * Offers a format chooser the compute server's format categories and formats that fit a data type.
 * getFormatTypes records whether the type holds characters, then lists each category that has at
 * least one fitting format. getFormatByType returns the fitting formats of one category as
 * FormatDescription objects. Both read the shared character flag, so getFormatByType filters by
 * the type of the last getFormatTypes call, or as non-character before any such call. Lookup
 * failures are logged and give empty or partial results.
 */
package com.ralnoro.dataselectors.format;

import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.serverprop.formats.SASFormatCategory;
import com.ralnoro.iquery.metadata.serverprop.formats.SASFormatDescription;
import com.ralnoro.iquery.metadata.serverprop.formats.SASFormatDescriptionUtil;
import com.ralnoro.iquery.metadata.serverprop.formats.SASFormatDescriptions;
import com.ralnoro.iquery.metadata.serverprop.formats.SASFormatException;
import com.ralnoro.models.formats.FormatDescription;
import com.ralnoro.swing.visuals.dataselectors.format.FormatAdapterInterface;
import com.ralnoro.util.log.LoggerRepository;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The format chooser of a business model: the compute server's formats, by category,
 * that fit a data type (character formats, whose names begin with '$', for character
 * types; the others for the rest).
 */
public class BusinessModelFormatAdapter implements FormatAdapterInterface {

    protected BusinessModel businessModel;

    /** Whether the last categories asked for were those of a character type. */
    private boolean character;

    public BusinessModelFormatAdapter(BusinessModel businessModel) {
        this.businessModel = businessModel;
    }

    public BusinessModel getBusinessModel() {
        return businessModel;
    }

    /** @return true for the java.sql.Types types that hold characters */
    protected static boolean isCharacterType(int dataType) {
        // Any other type code, such as a number or date, counts as non-character and gets the
        // formats without '$'.
        return dataType == Types.CHAR || dataType == Types.VARCHAR || dataType == Types.LONGVARCHAR
            || dataType == Types.NCHAR || dataType == Types.NVARCHAR;
    }

    private static boolean isCharacterFormat(SASFormatDescription format) {
        String name = format.getBaseName();
        // A format with no base name counts as non-character.
        return name != null && name.startsWith("$");
    }

    public Map getFormatTypes(int dataType, Locale locale) {
        // Set before the lookup, so it drives this call's filtering and every later
        // getFormatByType call.
        character = isCharacterType(dataType);
        // Keeps categories in the order the descriptions return them. Keys are the category
        // objects that getFormatByType expects; values are display texts.
        Map map = new LinkedHashMap();
        try {
            SASFormatDescriptions descriptions = SASFormatDescriptionUtil.getFormatDescriptions();
            for (Iterator it = descriptions.getCategories().iterator(); it.hasNext();) {
                SASFormatCategory category = (SASFormatCategory) it.next();
                // A category is listed only if it has a fitting format; its whole list is built
                // just for this test.
                if (!formatsOf(descriptions, category, locale).isEmpty()) {
                    map.put(category, category.getLabel() != null ? category.getLabel() : category.getName());
                }
            }
        } catch (SASFormatException e) {
            // Categories added before the failure stay in the returned map.
            LoggerRepository.getLogger(getClass().getName(), null).error(e.getMessage(), e);
        }
        return map;
    }

    public List getFormatByType(Object formatCategory, Locale locale) {
        List formats = new ArrayList();
        // Anything other than a category, such as null or a label text, gives an empty list.
        if (formatCategory instanceof SASFormatCategory) {
            try {
                formats = formatsOf(SASFormatDescriptionUtil.getFormatDescriptions(),
                    (SASFormatCategory) formatCategory, locale);
            } catch (SASFormatException e) {
                LoggerRepository.getLogger(getClass().getName(), null).error(e.getMessage(), e);
            }
        }
        return formats;
    }

    /** The formats of the category that fit the last data type, as FormatDescription objects. */
    private List formatsOf(SASFormatDescriptions descriptions, SASFormatCategory category, Locale locale) {
        List formats = new ArrayList();
        for (Iterator it = descriptions.getFormats(category).iterator(); it.hasNext();) {
            SASFormatDescription format = (SASFormatDescription) it.next();
            // Keeps '$' formats for a character type and the rest otherwise.
            if (isCharacterFormat(format) == character) {
                FormatDescription fd = new FormatDescription(format.getBaseName(), format.getExample(),
                    format.getDescription(locale));
                // A maximum width of zero or less marks the format as taking no width.
                fd.setWidthSupported(format.getMaxWidth() > 0);
                formats.add(fd);
            }
        }
        return formats;
    }
}

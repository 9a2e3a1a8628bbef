package com.ralnoro.iquery.metadata.serverprop.formats;

import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses and builds format specifications, and looks formats up in the format catalogue.
 */
public class SASFormatDescriptionUtil {

    /** Base name (letters, digits, underscores, optional leading $, not ending in a digit), width, dot, decimals. */
    private static final Pattern FORMAT_PATTERN =
        Pattern.compile("^(\\$?(?:[A-Za-z_][A-Za-z0-9_]*[A-Za-z_]|[A-Za-z_])?)(\\d*)\\.(\\d*)$"); //$NON-NLS-1$

    /**
     * Built on first use and guarded by the class lock.
     */
    private static SASFormatDescriptions _descriptions;

    private SASFormatDescriptionUtil() {
    }

    /** The format catalogue, built once. */
    public static synchronized SASFormatDescriptions getFormatDescriptions() throws SASFormatException {
        // If build throws, nothing is cached and the next call tries again.
        if (_descriptions == null) {
            _descriptions = SASFormatDescriptionsBuilderImpl.getInstance().build();
        }
        return _descriptions;
    }

    /** The catalogue's description of a base name, or null when the catalogue lacks it. */
    public static SASFormatDescription getFormatDescription(String baseName) throws SASFormatException {
        return getFormatDescriptions().getFormatDescription(baseName);
    }

    /**
     * Parses a format specification such as DOLLAR12.2, DATE9., $20. or BEST.
     *
     * @throws SASFormatException if the text is no format specification
     */
    public static SASFormatAttributes getFormatAttributes(String format) throws SASFormatException {
        // Null becomes empty text, which fails the match. The error message still shows the
        // argument as given.
        String text = format == null ? "" : format.trim(); //$NON-NLS-1$
        Matcher m = FORMAT_PATTERN.matcher(text);
        // The pattern alone accepts a bare "." with neither name nor width. Requiring one of them
        // rejects it while $20. and BEST. still pass.
        if (!m.matches() || (m.group(1).length() == 0 && m.group(2).length() == 0)) {
            throw new SASFormatException(IQMetadataResourceBundle.getMessageString(
                "SASFormatDescriptionUtil.InvalidFormat.fmt.txt", new Object[] {format})); //$NON-NLS-1$
        }
        // Locale.ROOT keeps the result the same under locales with special casing rules, such as
        // Turkish.
        String baseName = m.group(1).toUpperCase(Locale.ROOT);
        // -1 marks an absent part: DATE9. gives width 9 and decimals -1, and BEST. gives -1 and
        // -1. Digits beyond int range make parseInt throw NumberFormatException.
        int width = m.group(2).length() == 0 ? -1 : Integer.parseInt(m.group(2));
        int decimalWidth = m.group(3).length() == 0 ? -1 : Integer.parseInt(m.group(3));
        // May build the catalogue, so even well-formed text can throw SASFormatException here.
        SASFormatDescription description = getFormatDescription(baseName);
        SASFormatCategory type = description == null ? SASFormatCategory.USER_DEFINED_CATEGORY : description.getCategory();
        return new SASFormatAttributes(baseName, width, decimalWidth, type);
    }

    /** The specification of a format with no width: NAME. */
    public static String getFormatDescriptionString(String baseName) {
        return baseName + "."; //$NON-NLS-1$
    }

    /** The specification of a format with a width: NAMEw. */
    public static String getFormatDescriptionString(String baseName, int width) {
        return baseName + width + "."; //$NON-NLS-1$
    }

    /** The specification of a format with a width and decimals: NAMEw.d */
    public static String getFormatDescriptionString(String baseName, int width, int decimalWidth) {
        // DOLLAR, 12, 2 gives DOLLAR12.2, which getFormatAttributes parses back to the same parts.
        return baseName + width + "." + decimalWidth; //$NON-NLS-1$
    }
}

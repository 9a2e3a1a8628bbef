package com.ralnoro.iquery.metadata.serverprop.formats;

/**
 * The parts of a format specification such as DOLLAR12.2 or $CHAR20.: base name, width and
 * decimal width (-1 when absent), and the category of the base name.
 */
public class SASFormatAttributes {

    private final String _baseFormatName;
    private final int _width;
    private final int _decimalWidth;
    private final SASFormatCategory _type;

    /**
     * Built by SASFormatDescriptionUtil.getFormatAttributes, which passes an upper-cased base name
     * and -1 for a missing width or decimal width.
     */
    SASFormatAttributes(String baseFormatName, int width, int decimalWidth, SASFormatCategory type) {
        _baseFormatName = baseFormatName;
        _width = width;
        _decimalWidth = decimalWidth;
        _type = type;
    }

    public String getBaseFormatName() {
        return _baseFormatName;
    }

    public int getWidth() {
        return _width;
    }

    public int getDecimalWidth() {
        return _decimalWidth;
    }

    /** The catalogue's category of the base name; user-defined when the catalogue lacks it. */
    public SASFormatCategory getType() {
        return _type;
    }

    public boolean isCharacter() {
        // Only a leading $ makes a format character. An empty base name, as in 20., counts as
        // numeric.
        return _baseFormatName.startsWith("$"); //$NON-NLS-1$
    }
}

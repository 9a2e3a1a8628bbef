package com.ralnoro.models.formats;

/**
 * A format offered to the user: its base name (without width), an example of its output, a
 * description, and whether a width may be given.
 */
public class FormatDescription {

    private String baseFormatName;
    private String example;
    private String description;
    /**
     * True unless it is set to false; neither constructor changes it.
     */
    private boolean widthSupported = true;

    public FormatDescription() {
    }

    public FormatDescription(String baseFormatName, String example, String description) {
        this.baseFormatName = baseFormatName;
        this.example = example;
        // The description may be empty; SASFormatModel always passes "".
        this.description = description;
    }

    public String getBaseFormatName() {
        return baseFormatName;
    }

    public void setBaseFormatName(String baseFormatName) {
        this.baseFormatName = baseFormatName;
    }

    public String getExample() {
        return example;
    }

    public void setExample(String example) {
        this.example = example;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isWidthSupported() {
        return widthSupported;
    }

    public void setWidthSupported(boolean widthSupported) {
        this.widthSupported = widthSupported;
    }

    public String toString() {
        // Lists show the base name. This gives null when no base name is set.
        return baseFormatName;
    }
}

package com.ralnoro.swing.visuals.dataselectors.format;

/**
 * A format chooser for one item: the item's data type, its label and its format.
 */
public interface FormatTypeAdapterInterface extends FormatAdapterInterface {

    /** @return the item's java.sql.Types type */
    public int getType();

    /** @return the item's format, or null */
    public String getFormat();

    /**
     * Sets the format text that getFormat returns; getFormat may return null.
     */
    public void setFormat(String format);

    /** @return the item's label */
    public String getDataItemLabel();
}

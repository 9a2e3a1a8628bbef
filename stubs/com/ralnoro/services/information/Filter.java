/*
 * Stand-in of the host platform's API: only the members that this code calls (see README, stubs/).
 */
package com.ralnoro.services.information;

/** A search of a repository: the type of the objects and the condition they meet. */
public class Filter implements java.io.Serializable {
    private String type;
    private FilterComponent component;
    private int omrFlags;
    private String omrTemplate;

    public void setType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public void setFilterComponent(FilterComponent component) {
        this.component = component;
    }

    public FilterComponent getFilterComponent() {
        return component;
    }

    /** The flags of the metadata server request; the in-process server reads everything always. */
    public void setOMRFlags(int flags) {
        this.omrFlags = flags;
    }

    /** The template of the associations to read; the in-process server reads them all. */
    public void setOMRTemplate(String template) {
        this.omrTemplate = template;
    }
}

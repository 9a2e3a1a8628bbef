package com.ralnoro.dataselectors.dataitems;

/**
 * What a node of a data item selector's tree shows: an item's (or a folder's or role's)
 * id, name and label, its description and category, whether it is enabled and expanded,
 * and its images (by name, under an image path) when enabled and disabled.
 */
public class DataItemTreeNodeInfo {

    private String id;
    private String name;
    private String label;
    private boolean branch;
    private boolean allowsChildren;
    /**
     * Nodes start enabled, so getImage gives the default image until setEnabled(false) is called.
     */
    private boolean enabled = true;
    private boolean expanded;
    private String itemDescription;
    private String category;
    /**
     * defaultImage and disabledImage are names under this path, not full paths.
     */
    private String imagePath;
    private String defaultImage;
    private String disabledImage;

    /**
     * Makes a leaf: the node is neither a folder nor allowed to have children.
     */
    public DataItemTreeNodeInfo(String id, String name, String label) {
        this(id, name, label, false, false);
    }

    /**
     * @param branch true for a folder (a node that groups items)
     * @param allowsChildren true if the node may have children
     */
    public DataItemTreeNodeInfo(String id, String name, String label, boolean branch, boolean allowsChildren) {
        this.id = id;
        this.name = name;
        this.label = label;
        this.branch = branch;
        this.allowsChildren = allowsChildren;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getLabel() {
        return label;
    }

    public boolean isBranch() {
        return branch;
    }

    public boolean getAllowsChildren() {
        return allowsChildren;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public String getItemDescription() {
        return itemDescription;
    }

    public void setItemDescription(String itemDescription) {
        this.itemDescription = itemDescription;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public String getDefaultImage() {
        return defaultImage;
    }

    public void setDefaultImage(String defaultImage) {
        this.defaultImage = defaultImage;
    }

    public String getDisabledImage() {
        return disabledImage;
    }

    public void setDisabledImage(String disabledImage) {
        this.disabledImage = disabledImage;
    }

    /** @return the image to show: the default one when enabled, else the disabled one */
    public String getImage() {
        return enabled ? defaultImage : disabledImage;
    }

    /**
     * Gives the label, so a tree that shows user objects by toString shows the label. Gives null
     * if no label was given.
     */
    public String toString() {
        return label;
    }
}

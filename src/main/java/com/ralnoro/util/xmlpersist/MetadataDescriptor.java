package com.ralnoro.util.xmlpersist;

import java.util.HashMap;
import java.util.Map;

/**
 * Describes a metadata object (such as an information map) that written objects depend on: its
 * type, and more information (such as its URL) by name.
 */
public class MetadataDescriptor {

    private String type;
    private Map additionalInfo = new HashMap();

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Map getAdditionalInfo() {
        // Returns the kept map itself, and the setter keeps the map passed. The setter turns null
        // into an empty map, so this never returns null.
        return additionalInfo;
    }

    public void setAdditionalInfo(Map additionalInfo) {
        this.additionalInfo = additionalInfo == null ? new HashMap() : additionalInfo;
    }

    public String toString() {
        return type + additionalInfo;
    }
}

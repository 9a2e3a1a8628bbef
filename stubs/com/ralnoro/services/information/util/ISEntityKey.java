/*
 * Stand-in of the host platform's API: only the members that this code calls (see README, stubs/).
 */
package com.ralnoro.services.information.util;

/** The parts of an entity key "OMSOBJ:Type/id": the repository is the part of the id before the dot. */
public class ISEntityKey {
    private final String key;

    public ISEntityKey(String key) {
        this.key = key;
    }

    public String getRepository() {
        String id = key.substring(key.indexOf('/') + 1);
        return id.indexOf('.') < 0 ? id : id.substring(0, id.indexOf('.'));
    }
}

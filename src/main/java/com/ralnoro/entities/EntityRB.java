package com.ralnoro.entities;

import com.ralnoro.util.RBBase;

import java.util.Locale;

/**
 * The messages of the entities, from the bundle com.ralnoro.entities.Resources.
 */
public class EntityRB extends RBBase {

    /**
     * One bundle, shared by all callers.
     */
    private static final EntityRB bundle = new EntityRB();

    private EntityRB() {
        super("com.ralnoro.entities.Resources");
    }

    /** The text of the key in the default locale. */
    public static String getStringResource(String key) {
        // Always the default locale, not the caller's.
        return bundle.getString(key, Locale.getDefault());
    }
}

package com.ralnoro.iquery.metadata.expr;

/**
 * Which resources the text of an expression may name: business model resources (data items,
 * prompts), physical resources (columns, levels, measures), or both.
 */
public final class ResourceScope {

    /**
     * The constructor is private, so these three are the only instances and the identity tests
     * below hold.
     */
    public static final ResourceScope BUSINESS_SCOPE = new ResourceScope("business");

    public static final ResourceScope PHYSICAL_SCOPE = new ResourceScope("physical");

    public static final ResourceScope BUSINESS_AND_PHYSICAL_SCOPE = new ResourceScope("businessAndPhysical");

    private final String _persistentForm;

    private ResourceScope(String persistentForm) {
        _persistentForm = persistentForm;
    }

    /** Whether business model resources may be named. */
    public boolean includesBusiness() {
        return this != PHYSICAL_SCOPE;
    }

    /** Whether physical resources may be named. */
    public boolean includesPhysical() {
        return this != BUSINESS_SCOPE;
    }

    public String getPersistentForm() {
        return _persistentForm;
    }

    /** Returns the scope written as the given text, or null. */
    public static ResourceScope fromPersistentForm(String form) {
        if (BUSINESS_SCOPE._persistentForm.equals(form)) return BUSINESS_SCOPE;
        if (PHYSICAL_SCOPE._persistentForm.equals(form)) return PHYSICAL_SCOPE;
        if (BUSINESS_AND_PHYSICAL_SCOPE._persistentForm.equals(form)) return BUSINESS_AND_PHYSICAL_SCOPE;
        return null;
    }

    public String toString() {
        return _persistentForm;
    }
}

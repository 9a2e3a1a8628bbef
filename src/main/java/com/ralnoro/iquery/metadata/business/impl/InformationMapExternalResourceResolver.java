package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.MetadataException;

/**
 * Resolves the external resources that an information map refers to (the models it is based
 * on and their items), unless resolution is switched off; what stays unresolved is reported by
 * the map as its unresolved resources.
 */
public class InformationMapExternalResourceResolver {

    private final ReadingContext _context;
    /**
     * Resolution is on unless switched off.
     */
    private boolean _doResolve = true;

    public InformationMapExternalResourceResolver(ReadingContext context) {
        _context = context;
    }

    public void setDoResolve(boolean doResolve) {
        _doResolve = doResolve;
    }

    public void bindExternalResources() throws MetadataException {
        // Switched off, nothing is bound and the map's external references stay unresolved.
        if (_doResolve) {
            // A new resolver is made on every call.
            new DataSelectionExternalResourceResolver(_context).bindExternalResources();
        }
    }
}

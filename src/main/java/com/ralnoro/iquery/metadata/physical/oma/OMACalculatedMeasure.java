package com.ralnoro.iquery.metadata.physical.oma;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.metadata.remote.CalculatedMeasure;
import com.ralnoro.services.information.MetadataServerInterface;
import com.ralnoro.services.session.SessionContextInterface;

/**
 * A measure that the cube calculates from other measures; the OLAP server knows it by its
 * unique name.
 */
public class OMACalculatedMeasure extends OMAMeasure {

    private static final long serialVersionUID = 1L;

    public OMACalculatedMeasure() {
    }

    public OMACalculatedMeasure(CalculatedMeasure omrMeasure, SessionContextInterface session,
        MetadataServerInterface metadataServer) throws MetadataException {
        // Only the saved element name is overridden here; everything else is OMAMeasure's.
        super(omrMeasure, session, metadataServer);
    }

    protected String getDefinitionElementName() {
        return "ReposCalculatedMeasure"; //$NON-NLS-1$
    }
}

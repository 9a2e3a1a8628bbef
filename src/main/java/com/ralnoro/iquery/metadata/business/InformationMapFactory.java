package com.ralnoro.iquery.metadata.business;

import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceInterface;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.impl.InformationMapImpl;
import com.ralnoro.services.session.SessionContextInterface;

import java.util.Collection;

/**
 * Makes the full information map of a repository entry, by reading the map that the entry
 * holds.
 */
public class InformationMapFactory {

    /** What reading a map gives: the map, and the data source tables changed while reading it. */
    public interface Results {
        Collection getDataSourceTableMods();
        InformationMap getMap();
    }

    /**
     * One shared factory. The protected constructor leaves room only for subclasses to make
     * others.
     */
    private static final InformationMapFactory _instance = new InformationMapFactory();

    protected InformationMapFactory() {
    }

    public static InformationMapFactory getInstance() {
        return _instance;
    }

    /**
     * Reads the information map of the repository entry.
     */
    public InformationMap newInformationMap(SessionContextInterface session,
                                            IntelligentQueryMetadataServiceInterface metadataService,
                                            BriefInformationMap briefMap) throws MetadataException {
        // Only the map is returned. The data source tables changed while reading are dropped here.
        Results results = InformationMapImpl.readInNewMap(briefMap, metadataService, session);
        return results.getMap();
    }
}

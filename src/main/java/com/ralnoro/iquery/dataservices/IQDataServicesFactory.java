package com.ralnoro.iquery.dataservices;

import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceInterface;

/** Makes data services objects. */
public class IQDataServicesFactory {

    /**
     * Only the static methods are used.
     */
    private IQDataServicesFactory() {
    }

    /**
     * The service stays null; newService(service) sets it.
     */
    public static IQDataServices newService() throws DataServicesException {
        return new IQDataServices();
    }

    /** @param service the metadata service the data services work with */
    public static IQDataServices newService(IntelligentQueryMetadataServiceInterface service) throws DataServicesException {
        // The service is stored as given, null included.
        IQDataServices dataServices = new IQDataServices();
        dataServices.setService(service);
        return dataServices;
    }
}

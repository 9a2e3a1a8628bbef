package com.ralnoro.iquery.metadata.business;

import com.ralnoro.iquery.metadata.StructureOfData;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.RepositoryInterface;
import com.ralnoro.services.information.metadata.FolderInterface;
import com.ralnoro.services.information.metadata.MetadataInterface;
import java.rmi.RemoteException;
import java.util.List;

/**
 * The repository entry of an information map, read without reading the whole map.
 */
public interface BriefInformationMap extends MetadataInterface {

    /** True when this software can read the map, though it may not save it unchanged. */
    boolean isReadCompatible() throws RemoteException;

    List getKeywords() throws ServiceException, RemoteException;

    /**
     * The repository the entry was read from.
     */
    RepositoryInterface getRepository();

    void setPrompts(List prompts) throws ServiceException, RemoteException;

    void update() throws ServiceException, RemoteException;

    /**
     * The repository folder that holds the map's entry.
     */
    FolderInterface getOwningFolder() throws ServiceException, RemoteException;

    /**
     * Whether the map reads relational data, OLAP data or both, without reading the whole map.
     */
    StructureOfData getStructure() throws ServiceException, RemoteException;
}

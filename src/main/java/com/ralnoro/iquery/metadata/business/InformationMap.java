/*
 * Declares the operations an information map adds to a business model: reading its brief form,
 * folders, identity-driven prompts, resources and repository; removing rules and data sources;
 * saving it; and writing it under an XML element. Every method except getResources declares
 * MetadataException.
 */
package com.ralnoro.iquery.metadata.business;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.services.information.RepositoryInterface;
import com.ralnoro.services.information.metadata.FolderInterface;
import java.util.List;
import java.util.Map;
import org.w3c.dom.Element;

/**
 * An information map: a business view over tables or cubes, kept on the metadata server.
 */
public interface InformationMap extends BusinessModel {

    BriefInformationMap getBriefMap() throws MetadataException;

    List getBusinessItemsNotInMapFolders() throws MetadataException;

    List getIdentityDrivenPropertyPrompts() throws MetadataException;

    MapFolder getMapFolderContaining(BusinessItem item) throws MetadataException;

    RepositoryInterface getRepository() throws MetadataException;

    List getResources(Class resourceClass, int flags);

    MapFolder getRootMapFolder() throws MetadataException;

    void removeBusinessRule(BusinessRule rule) throws MetadataException;

    /**
     * Unlike removeBusinessRule, this returns a list.
     */
    List removeDataSource(DataSource dataSource) throws MetadataException;

    BriefInformationMap save(String changeHistoryDescription) throws MetadataException;

    /**
     * Unlike the other save, this takes a target folder and a map of options, and returns a map
     * rather than a BriefInformationMap.
     */
    java.util.Map save(FolderInterface folderToSaveInto, String changeHistoryDescription, java.util.Map saveOptions) throws MetadataException;

    Element write(Element parentElement) throws MetadataException;
}

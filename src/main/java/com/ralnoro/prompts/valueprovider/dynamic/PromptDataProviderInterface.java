/*
 * Declares what a prompt data provider supplies beyond DataProviderInterface: logical servers,
 * workspace and server connections, lookups of physical tables, cubes and information maps by id,
 * connection state for a prompt definition, file validation and file models, and a test for
 * measure data items.
 */
package com.ralnoro.prompts.valueprovider.dynamic;

import com.ralnoro.iom.SAS.IWorkspace;
import com.ralnoro.iquery.metadata.business.InformationMap;
import com.ralnoro.models.datasources.BaseDataSource;
import com.ralnoro.models.datasources.DataSourceInterface;
import com.ralnoro.prompts.DataProviderInterface;
import com.ralnoro.prompts.definitions.PromptDefinitionInterface;
import com.ralnoro.services.information.metadata.LogicalServerInterface;
import com.ralnoro.services.information.metadata.MetadataInterface;
import com.ralnoro.services.information.metadata.PhysicalTableInterface;
import com.ralnoro.storage.exception.ServerConnectionException;
import com.ralnoro.util.FileValidatorInterface;

import java.util.List;

public interface PromptDataProviderInterface extends DataProviderInterface {
    String RB_KEY = "PromptDataProviderInterface.";

    /**
     * Both untitled data sources use the same label, built from RB_KEY and currentInfoMap.txt, and
     * differ only in their numeric id, 4L or 8L.
     */
    static DataSourceInterface UNTITLED_RELATIONAL_INFORMATION_MAP =
            new BaseDataSource( 4L, RB.getStringResource(RB_KEY, "currentInfoMap.txt" ));
    static DataSourceInterface UNTITLED_OLAP_INFORMATION_MAP =
            new BaseDataSource( 8L, RB.getStringResource(RB_KEY, "currentInfoMap.txt" ));


    List getLogicalServers() throws ServerConnectionException;

    IWorkspace getIWorkspace(String serverName) throws ServerConnectionException;

    /**
     * Both overloads return Object, whether given a logical server or a server name, so callers
     * cast to the connection type they expect.
     */
    Object getConnection(LogicalServerInterface logicalServer) throws ServerConnectionException;

    Object getConnection(String serverName) throws ServerConnectionException;

    PhysicalTableInterface getPhysicalTable(String physicalTableId) throws ServerConnectionException;

    MetadataInterface getPhysicalCube(String physicalCubeId) throws ServerConnectionException;

    InformationMap getInformationMap(String informationMapId) throws ServerConnectionException;

    /**
     * Unlike the lookups, the connection check and the file methods declare no checked exception.
     */
    boolean isConnected(PromptDefinitionInterface promptDef);

    FileValidatorInterface getFileValidator(String serverName);

    Object getRemoteFileModel();

    Object getIFileModel(String serverId);

    boolean isMeasureDataItem(String infoMapId, String dataItemName) throws ServerConnectionException;

}

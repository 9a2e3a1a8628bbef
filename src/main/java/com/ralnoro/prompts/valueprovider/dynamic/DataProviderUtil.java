/*
 * Collects static helpers for dynamic data providers: threshold setting names with default list
 * limits, tests that classify a logical server by comparing its class identifier with fixed
 * identifiers, a check of a physical table's DBMS naming properties, and a lookup of the SAS
 * library that holds a table. The server tests and the quoting check pass remote and service
 * failures straight to the caller. getLibrary instead logs such failures and rethrows them as
 * ServerConnectionException. The class is abstract and has no instance members, so it is used
 * through its static members.
 */
package com.ralnoro.prompts.valueprovider.dynamic;

import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.metadata.LogicalServerInterface;
import com.ralnoro.services.information.metadata.PhysicalTableInterface;
import com.ralnoro.services.information.metadata.PropertyInterface;
import com.ralnoro.services.information.metadata.PropertySetInterface;
import com.ralnoro.services.information.metadata.RelationalSchemaInterface;
import com.ralnoro.services.information.metadata.SASLibraryInterface;
import com.ralnoro.storage.exception.ServerConnectionException;
import com.ralnoro.text.Message;
import com.ralnoro.util.log.LoggerRepository;

import java.rmi.RemoteException;
import java.util.List;

public abstract class DataProviderUtil {

    /**
     * Threshold setting names; the DEFAULT_ values below give 2500 for OLAP, 1000 for relational
     * and 5000 for static lists.
     */
    public static String OLAP_LIST_THRESHOLD = "OLAP_LIST_THREHOLD";
    public static String RELATIONAL_LIST_THRESHOLD = "RELATIONAL_LIST_THRESHOLD";
    public static String STATIC_LIST_THRESHOLD = "STATIC_LIST_THRESHOLD";
    public static Integer DEFAULT_OLAP_THRESHOLD = 2500;
    public static Integer DEFAULT_RELATIONAL_THRESHOLD = 1000;
    public static Integer DEFAULT_STATIC_THRESHOLD = 5000;
    /**
     * -1 is also the count that the getValues overloads in BasePromptDynamicValueProvider pass
     * when no range is given.
     */
    public static Integer ALL_VALUES = -1;

    /**
     * The comparison ignores case, so an identifier returned in upper case still matches this
     * lower-case literal.
     */
    public static boolean isOLAPServer( LogicalServerInterface logicalServer ) throws RemoteException, ServiceException {
        String serverId = "f3f46472-1e31-11d5-87c2-00c04f38f9f6";
        return (logicalServer.getClassIdentifier().equalsIgnoreCase( serverId )) ? true : false;
    }

    /**
     * Same test as isOLAPServer with another identifier; any class identifier other than this
     * literal gives false.
     */
    public static boolean isWorkspaceServer( LogicalServerInterface logicalServer ) throws RemoteException, ServiceException {
        String serverId = "440196d4-90f0-11d0-9f41-00a024bb830c";
        return (logicalServer.getClassIdentifier().equalsIgnoreCase( serverId )) ? true : false;
    }

    public static boolean isStoredProcessServer( LogicalServerInterface logicalServer ) throws RemoteException, ServiceException {
        String serverId = ("15931e31-667f-11d5-8804-00c04f35ac8c").toLowerCase();
        return (logicalServer.getClassIdentifier().equalsIgnoreCase( serverId )) ? true : false;
    }


    // True when the table's DBMSNAMES property set asks for case-sensitive or special-character names.
    public static boolean needQuoting( PhysicalTableInterface physicalTable ) throws RemoteException,
            ServiceException {

        com.ralnoro.services.information.metadata.PropertyInterface prop;
        com.ralnoro.services.information.metadata.PropertySetInterface li;
        // Every property set is scanned, but properties are checked only in sets whose role equals
        // DBMSNAMES, ignoring case.
        List l = physicalTable.getPropertySets();
        for( int i = 0; i < l.size(); i++ ) {
            li = (PropertySetInterface) l.get(i);
            String setRole = li.getSetRole();
            if( setRole.equalsIgnoreCase( "DBMSNAMES" )) {
                List ls = li.getObjectProperties();
                for( int j = 0; j < ls.size(); j++ ) {
                    prop = (PropertyInterface) ls.get(j);
                    // Either property name qualifies, and the value must be Y in either case; for
                    // example, a set holding case=N and SpecChar=y returns true on its second
                    // property.
                    if( (prop.getName().equalsIgnoreCase( "case" ) || prop.getName().equalsIgnoreCase( "SpecChar" )) && prop.getValue().equalsIgnoreCase("Y")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Resolves the library through the table's schema: the schema itself when it is a SAS library,
     * otherwise the last SASLibraryInterface among the schema's used-by packages, or null if there
     * is none.
     */
    public static SASLibraryInterface getLibrary(PhysicalTableInterface physicalTable) throws ServerConnectionException {
        SASLibraryInterface library = null;
        try{
            // The exceptions thrown here are caught by the ServerConnectionException handler
            // below, logged, and wrapped in a new ServerConnectionException.
            if(physicalTable == null){
                throw new ServerConnectionException(RB.getStringResource("DataProviderUtil.noTable.txt"));
            }
            RelationalSchemaInterface schema = physicalTable.getSchema();
            if(schema == null) {
                throw new ServerConnectionException(Message.format(RB.getStringResource("DataProviderUtil.noLibrary.fmt")
                    , physicalTable.getName()));
            }
            if(schema instanceof SASLibraryInterface) library = (SASLibraryInterface)schema;
            else {
                List dl = schema.getUsedByPackages();
                int size = dl.size();
                // The loop does not stop at a match, so when the list holds two libraries the
                // second one is returned.
                for (int j = 0; j < size; j++) {
                    Object lib = dl.get(j);
                    if(lib instanceof SASLibraryInterface) library = (SASLibraryInterface)dl.get(j);
                }
            }
        }
        catch( ServiceException e ) {
            LoggerRepository.getLogger(DataProviderUtil.class.getName(), null).error(e.getMessage(), e);
            throw new ServerConnectionException(e, e.getMessage() );
        }
        catch(ServerConnectionException re){
            LoggerRepository.getLogger(DataProviderUtil.class.getName(), null).error(re.getMessage(), re);
            throw new ServerConnectionException(re, re.getMessage());
        }
        catch(RemoteException re){
            LoggerRepository.getLogger(DataProviderUtil.class.getName(), null).error( re.getMessage(), re);
            throw new ServerConnectionException(re, re.getMessage());
        }
        return library;
    }


}

/*
 * Decides whether a query can use SPDS explicit pass-through and which temporary library its temp
 * tables go into. populateTempLibnames drives the decision. It builds a relational data source to
 * list the query's libraries. If every library that is not preassigned uses the SASSPDS engine
 * with the same connect statement, it names an SPDTEMP library and builds its libname statement.
 * Another engine, a different connect statement, a complex sort order or a library without
 * LIBGEN=YES clears all of that state. The getters then report the result, and isTempTable
 * separately decides which set operations become temp tables.
 */
package com.ralnoro.iquery.strategies.sas.oma.relational.subqueries;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.generation2.MetadataDataSource;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessQueryProperty;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.DataSource;
import com.ralnoro.iquery.metadata.business.SetOperationDataSelection;
import com.ralnoro.iquery.metadata.physical.SASLibrary;
import com.ralnoro.iquery.metadata.physical.SASWorkspaceServer;
import com.ralnoro.iquery.metadata.physical.SoftwareServer;
import com.ralnoro.iquery.strategies.sas.oma.relational.DataSelectionProcessorAbstract;
import com.ralnoro.iquery.util.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class TempLibnameGeneration {

    /**
     * Matched against upper-cased libname statements, so the check ignores case.
     */
    private static final String LIBGEN_OPTIONS = "LIBGEN=YES";
    /** The default temporary libname */
    public static final String WORK = "WORK";

    /**
     * The libname statement to issue for the temp library; it is null when none is needed,
     * including when the chosen temp library is preassigned.
     */
    private String _tempLibnameStatement;
    /**
     * Null means no SPDS temp library was chosen, and getTempLibname then reports WORK.
     */
    private String _tempLibname;
    /**
     * True only after a qualifying SPDS library produced a temp libname statement and no later
     * check turned pass-through off.
     */
    private boolean _isSPDS = false;
    /**
     * Holds the connect statement of the first SPDS library checked; every later SPDS library must
     * match it exactly.
     */
    private String _connectStatement = null;
    /**
     * Added to derived temp libname statements, and required in metadata-defined ones that are not
     * preassigned.
     */
    private static final String SPDS_TEMP_OPTIONS = "TEMP=YES";

    DataSelectionProcessorAbstract _processor;

    public TempLibnameGeneration(DataSelectionProcessorAbstract processor) {
        this._processor = processor;

    }

    /**
     * The fields are not reset on entry, so a second call starts from whatever state the first
     * call left.
     */
    public void populateTempLibnames(DataSelection dataSelection) throws GenerationException {
        
        try {
            MetadataDataSource metadataDataSource = new RelationalMetadataDataSource(_processor);
            metadataDataSource.initializeData();
        
            List libraryList = metadataDataSource.getLibraryList();
    
            for (Iterator iter = libraryList.iterator(); iter.hasNext();) {
                SASLibrary sasLibrary = (SASLibrary) iter.next();
                // A preassigned library neither enables nor blocks pass-through.
                if(sasLibrary.isPreassigned()){
                    continue;
                }
                String engineName = sasLibrary.getEngine().toUpperCase();
                // The connect check runs only for SASSPDS libraries, so the first SPDS library
                // seeds _connectStatement.
                if (engineName.equals("SASSPDS") && isSameConnectStatement(sasLibrary)) {
    
                    // The temp library is set up only once, on the first qualifying library; later
                    // SPDS libraries reuse it.
                    if (_tempLibname == null) {
                        String tempLibName = "SPDTEMP";
                        _tempLibname = tempLibName;
                        generateTempLibnameStatement(dataSelection, tempLibName, sasLibrary);
                    }
    
                    // If the temp library proved to be preassigned, no statement exists and
                    // pass-through stays off, even though _tempLibname remains SPDTEMP.
                    if (_tempLibnameStatement == null) {
                        _isSPDS = false;
                    }
                    else {
                        _isSPDS = true;
                    }
                }
                else {
                    // A single non-SPDS library, or an SPDS library with a different connect
                    // statement, turns pass-through off for the whole query and ends the scan.
                    disableExplicitPassThrough();
                    break;
                }
            }
    
            // The later checks run only when pass-through survived the library scan.
            if (_isSPDS && isOrderByComplex(dataSelection)) {
                disableExplicitPassThrough();
            }
    
            // Every library that is not preassigned must carry LIBGEN=YES for pass-through to stay
            // on.
            if (_isSPDS && isLibgenEqualNoForAnyLibrary(libraryList)) {
                disableExplicitPassThrough();
            }
        }
        catch (MetadataException e) {
            // A metadata failure anywhere in the scan becomes a GenerationException with a
            // resource message.
            GenerationException ge = new GenerationException(e,
                IQDataServicesResourceBundle.getStringResource(
                    "RelationalDataSelectionProcessor.getTempTablename.MetadataException.txt"));
            ge.initCause(e);
            throw ge;
        }
    }

    private boolean isSameConnectStatement(SASLibrary sasLibrary) throws MetadataException {

        String localStatement = sasLibrary.getConnectStatementForExplicitPassThru(null);
        if (_connectStatement == null) {
            _connectStatement = localStatement;
        }
        // For example, a first library with statement A seeds the field, and a second library with
        // statement B then returns false.
        boolean isCompatibleServer = localStatement.equals(_connectStatement);

        return isCompatibleServer;
    }
    
    private boolean isSameDBMSServer(SASLibrary tempLibrary, SASLibrary dataLibrary) 
                                                throws MetadataException {
        boolean isSameServer = false;
        
        String tempHost = tempLibrary.getDBMSHost();
        String dataHost = dataLibrary.getDBMSHost();
        String tempPort = tempLibrary.getDBMSPort();
        String dataPort = dataLibrary.getDBMSPort();
        
        // Host and port must both be non-null and equal on both sides; a missing value on either
        // side means the servers are not the same.
        boolean isSameHost = tempHost!=null && dataHost!=null && tempHost.equals(dataHost);
        boolean isSamePort = tempPort!=null && dataPort!=null && tempPort.equals(dataPort);
        if (isSameHost && isSamePort) {
            isSameServer = true;
        }
        return isSameServer;
    }

    /**
     * Clears every pass-through field, so the getters fall back to WORK, no libname statement and
     * no connect statement.
     */
    private void disableExplicitPassThrough() {

        _isSPDS = false;
        _connectStatement = null;
        _tempLibname = null;
        _tempLibnameStatement = null;
    }

    private boolean isOrderByComplex(DataSelection dataSelection) {

        boolean isComplex = false;
        List sortByItems = dataSelection.getEffectiveSortOrderPrecedence();
        for (Iterator it = sortByItems.iterator(); it.hasNext();) {
            DataItem item = (DataItem) it.next();
            // Any calculated sort item, or any sort item with forced formatting, makes the order
            // complex; once set, the flag never goes back to false.
            if (item.isCalculatedItem()) {
                isComplex = true;
            }
            if (item.isFormattingForced()) {
                isComplex = true;
            }
        }

        return isComplex;
    }

    private boolean isLibgenEqualNoForAnyLibrary(List libraryList) throws MetadataException {

        boolean isLibgenEqualNo = false;

        for (Iterator iter = libraryList.iterator(); iter.hasNext();) {
            SASLibrary sasLibrary = (SASLibrary) iter.next();
            if(sasLibrary.isPreassigned()){
                continue;
            }
            String tempLibname = sasLibrary.getLibnameStatement();
            // A statement that contains libgen=yes in any case passes. A statement that lacks that
            // text counts as LIBGEN=NO, even with no explicit LIBGEN=NO option.
            if (tempLibname.toUpperCase().indexOf(LIBGEN_OPTIONS) == -1) {
                isLibgenEqualNo = true;
                break;
            }
        }

        return isLibgenEqualNo;
    }

    private void generateTempLibnameStatement(DataSelection query, String tempLibName,
                                                        SASLibrary dataLibrary) 
                                                throws MetadataException, GenerationException {
        SASLibrary omrDefinedTempLibrary = null;
        // This is the server of the query's first DataSource. When it is null or not a workspace
        // server, the search is skipped and the statement is derived from the data library.
        SoftwareServer server = getServer(query);
        if (server instanceof SASWorkspaceServer) {
            SASWorkspaceServer workspaceServer = (SASWorkspaceServer) server;
            List serverLibraries = workspaceServer.getSasLibraries();
            SASLibrary firstSpdTempLib = null;
            boolean compatibleServer = false;
            for (Iterator libsIt = serverLibraries.iterator(); libsIt.hasNext();) {
                SASLibrary testLibrary = (SASLibrary) libsIt.next();
                // A candidate is a SASSPDS library on the server whose libref equals the temp
                // name, ignoring case.
                if (testLibrary.getEngine().equalsIgnoreCase("SASSPDS")
                                    && testLibrary.getLibref().equalsIgnoreCase(tempLibName)) {
                    
                    //store this one if it is the first one we found but keep looking
                    //in case there is a temp library that has the same dbms host and port
                    //as the library containing our data
                    if (isSameDBMSServer(testLibrary, dataLibrary)) {
                        // A temp library on the same DBMS host and port as the data library wins
                        // at once.
                        omrDefinedTempLibrary = testLibrary; 
                        compatibleServer = true;
                        break;
                    }
                    else {
                        if (firstSpdTempLib == null) {
                            firstSpdTempLib = testLibrary;
                        }
                    }
                }
            }
            //fall back to the first SPDS temp library found, which may be null
            if (!compatibleServer) {
                omrDefinedTempLibrary = firstSpdTempLib;
            }
        }
    
        if (omrDefinedTempLibrary == null) {
            // For example, "libname DATA sasspds 'x';" becomes "libname SPDTEMP sasspds 'x'
            // TEMP=YES;". The first occurrence of the data libref is replaced, and TEMP=YES is
            // inserted before the first semicolon.
            String libnameStatement = dataLibrary.getLibnameStatement().replaceFirst(dataLibrary.getLibref(), tempLibName);
            libnameStatement = libnameStatement.replaceFirst(";", " " + SPDS_TEMP_OPTIONS + ";");
            _tempLibnameStatement = libnameStatement;
        }
        else {
            if (!omrDefinedTempLibrary.isPreassigned()) {
                _tempLibnameStatement = omrDefinedTempLibrary.getLibnameStatement();
                // A metadata-defined temp library must already carry TEMP=YES; otherwise
                // generation fails with a message that names the library's label.
                if (_tempLibnameStatement.toUpperCase().indexOf(SPDS_TEMP_OPTIONS) == -1) {
                    Object[] args = { omrDefinedTempLibrary.getLabel(), SPDS_TEMP_OPTIONS};
                    throw new GenerationException(
                        IQDataServicesResourceBundle.getMessageString(
                            "TempLibnameGeneration.generateLibnameStatement.notTempLibname.fmt.txt", 
                            args));
                }
            }
            else { // Pre-Assigned Temporary SASLibrary
                Logger.warn(new StringBuffer()
                              .append("Temporary library ")
                              .append(omrDefinedTempLibrary.getLabel())
                              .append(" cannot be verified to have TEMP=YES because it is pre-assigned.")
                        .toString(), this);
                // With no statement, populateTempLibnames leaves _isSPDS false.
                _tempLibnameStatement = null;
            }
        }
    }

    public boolean isSPDS() {
        return _isSPDS;
    }

    /**
     * Get the temporary libname for this collection.
     * @return The libname.
     * @throws GenerationException Occurs when there is an issue generating the libname. 
     */
    public String getTempLibname() throws GenerationException {
        // WORK is the fallback whenever no SPDS temp library was chosen or pass-through was
        // cleared.
        if (_tempLibname == null) {
            return WORK;
        }
        else {
            return _tempLibname;
        }
    }
    /**
     * Gets all the libnames that need to be defined
     * @return  A collection of libname
     * statements.
     */
    public Collection getLibnameStatements() {
        // The result is either empty or holds only the temp library statement.
        Collection list = new ArrayList();
        if (_tempLibnameStatement != null) {
            list.add(_tempLibnameStatement);
        }
        return list;
    }

    /**
     * Determines whether the data selection is run as a temp table.
     * @param dataSelection The data selection.
     * 
     */
    public boolean isTempTable(DataSelection dataSelection) {

        // A selection becomes a temp table only if it is a set operation that is not flagged to be
        // inlined.
        boolean createTable = 
            (dataSelection instanceof SetOperationDataSelection && 
             !dataSelection.getQueryProperty(
                BusinessQueryProperty.INLINE_SETOPERATIONDATASELECTION));
        
        return createTable;
    }

    public String getSPDSConnectStatement() {
        return _connectStatement;
    }

    private SoftwareServer getServer(BusinessModel bm) {
        SoftwareServer out = null;
        // The DataSource class is loaded on first use and cached in the static field.
        List dataSources = 
            bm.getObjects(
                true, 
                dataSourceClass == null ? 
                    (dataSourceClass = loadClass("com.ralnoro.iquery.metadata.business.DataSource")):
                    dataSourceClass);
        // Only the first data source's server is used; with no data sources the result is null.
        if (dataSources.size() > 0) {
            DataSource ds = (DataSource) dataSources.get(0);
            out = ds.getServer();
        }
        return out;
    }

    /**
     * Set lazily by getServer on its first call.
     */
    static Class dataSourceClass;
    /**
     * Loads the class by its class name.
     * 
     * @param className The class name.
     * @return The Class object. 
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        }
        catch (ClassNotFoundException cnfe) {
            // A ClassNotFoundException is rethrown as an unchecked NoClassDefFoundError carrying
            // the cause, so callers need no checked handling.
            throw (NoClassDefFoundError)(new NoClassDefFoundError()).initCause(cnfe);
        }
    }
}

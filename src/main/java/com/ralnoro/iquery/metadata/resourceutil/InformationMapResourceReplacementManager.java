/*
 * Reads or takes an information map, collects its replaceable external resources for the chosen
 * replacement mode, decides whether the map is relational or OLAP, and builds a
 * MediatedResourceManager over those resources. Callers then validate the replacement selections
 * through a DataSourceReplacementMediator, which is built from the map's data sources and
 * qualified columns, and run the replacements through that same mediator. getMapOfReplacments
 * turns the resource manager's mediators into source-to-target pairs. dispose clears the external
 * resource list, and most public methods call pulseCheck, which rebuilds that list and the
 * resource manager when it is null.
 */
package com.ralnoro.iquery.metadata.resourceutil;

import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceInterface;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BriefInformationMap;
import com.ralnoro.iquery.metadata.business.DataSourceTable;
import com.ralnoro.iquery.metadata.business.InformationMap;
import com.ralnoro.iquery.metadata.business.InformationMapFactory;
import com.ralnoro.iquery.metadata.business.QualifiedColumn;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.business.impl.InformationMapImpl;
import com.ralnoro.iquery.metadata.physical.PhysicalResource;
import com.ralnoro.iquery.metadata.physical.oma.OMASASOlapServer;
import com.ralnoro.iquery.metadata.physical.oma.OMASASWorkspaceServer;
import com.ralnoro.iquery.metadata.physical.oma.OMASoftwareServer;
import com.ralnoro.iquery.metadata.physical.oma.OMATable;
import com.ralnoro.iquery.metadata.resourceutil.physical.BasicResourceReplacementMediator;
import com.ralnoro.iquery.metadata.resourceutil.physical.DataSourceReplacementMediator;
import com.ralnoro.iquery.metadata.resourceutil.physical.ExternalResourceType;
import com.ralnoro.iquery.util.Logger;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.logging.LoggerInterface;
import com.ralnoro.services.session.SessionContextInterface;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

public class InformationMapResourceReplacementManager
{

    // variables 
    private BriefInformationMap                      _briefMap                = null;
    private IntelligentQueryMetadataServiceInterface _iqService               = null;
    private InformationMap                           _map                     = null;
    private SessionContextInterface                  _session                 = null;

    /**
     * Replaceable objects of the map, filtered by mode in populateReplaceableResources; null after
     * dispose, which pulseCheck treats as the signal to initialize again.
     */
    private List                                     _mapExternalResources    = null;
    /**
     * Global mode drops DataSourceTable and QualifiedColumn entries from the external resources
     * and builds the replacement map from mediator mapping values instead of per-type hierarchies.
     */
    private boolean                                  _useGlobalReplacement    = false;
    private boolean                                  _relationalDataStructure = false;

    private MediatedResourceManager                  _resourceManager         = null;

    /**
     * When true, initialize does not build the data source list, so that work waits until
     * validateReplacementSelections.
     */
    private boolean                                  _lightMapRead            = false;
    private boolean                                  _doResolveExternalResources = true;
    /**
     * True when the map was read with only its external resources, which makes
     * validateReplacementSelections read the full map before validating.
     */
    private boolean                                  _externalResourcesOnlyRead  = false;

    /**
     * Data sources followed by qualified columns; stays null until populateDataSourceList runs.
     */
    private List                                     _dataSourceResources;

    private LoggerInterface                          _logger                  = null;

    /**
     * Set true only after a validation that reports no reasons; cleared at the start of every
     * validation, so a failed validation leaves it false.
     */
    private boolean                                  _validatedSelections     = false;
    //used when replacing data sources
    private DataSourceReplacementMediator            _dataSourceMediator      = null;

    /**
     * Delegates with externalResourcesOnly false, so the whole map is read.
     */
    public InformationMapResourceReplacementManager( BriefInformationMap briefMap, SessionContextInterface session, IntelligentQueryMetadataServiceInterface service, LoggerInterface logger, boolean useGlobalReplacement, boolean doResolveExternalResources ) throws MetadataException
    {
        this( briefMap, session, service, logger, useGlobalReplacement, doResolveExternalResources, false );
    }

    /**
     * @param briefMap                   Use getBriefInformationMap in BusinessObject
     * @param session                    session context used to read the map
     * @param service                    Use getMetadataService in BusinessObject
     * @param logger                     cannot be null
     * @param useGlobalReplacement       whether resources are replaced globally
     * @param doResolveExternalResources whether external resources are resolved when reading the map
     * @param externalResourcesOnly      whether only the external resources of the map are read
     */
    public InformationMapResourceReplacementManager( BriefInformationMap briefMap, SessionContextInterface session, IntelligentQueryMetadataServiceInterface service, LoggerInterface logger, boolean useGlobalReplacement, boolean doResolveExternalResources, boolean externalResourcesOnly ) throws MetadataException
    {
        _useGlobalReplacement = useGlobalReplacement;
        _logger = logger;
        _briefMap = briefMap;
        _iqService = service;
        _session = session;

        // Light reading follows the replacement mode here, so in global mode the data source list
        // is not built during initialization.
        _lightMapRead = useGlobalReplacement;
        _doResolveExternalResources = doResolveExternalResources;

        try {
            // Structure taken from the brief map; determineMapType can still change it, but only
            // while it is false.
            _relationalDataStructure = briefMap.getStructure().isRelational();
        }
        catch ( RemoteException re ) {
            // The message is null and the remote failure is kept as the cause.
            MetadataException me = new MetadataException( null, re );
            me.initCause( re );
            throw me;
        }
        catch ( ServiceException e ) {
            MetadataException me = new MetadataException( null, e );
            me.initCause( e );
            throw me;

        }

        // With externalResourcesOnly true the map read here may be partial; the flag stored below
        // lets a later validation read it again in full.
        InformationMapFactory.Results results = InformationMapImpl.readInNewMap( briefMap, service, session, externalResourcesOnly, doResolveExternalResources );
        _map = results.getMap();
        _externalResourcesOnlyRead = externalResourcesOnly;

        // Must run after _map is set, because initialization reads the map's replaceable objects
        // and repository.
        initialize();
    }

    /**
     * @param map                   information map
     * @param service               Use getMetadataService in BusinessObject
     * @param logger                cannot be null
     */
    public InformationMapResourceReplacementManager( InformationMap map, SessionContextInterface session, IntelligentQueryMetadataServiceInterface service, LoggerInterface logger, boolean useGlobalReplacement ) throws MetadataException
    {
        _useGlobalReplacement = useGlobalReplacement;
        _logger = logger;
        _briefMap = map.getBriefMap();
        _iqService = service;
        _session = session;

        _lightMapRead = useGlobalReplacement;

        // This constructor leaves _externalResourcesOnlyRead false, so validation never reads the
        // map again.
        _relationalDataStructure = map.getStructure().isRelational();

        _map = map;

        initialize();
    }

    /**
     * Order matters: determineMapType fills _mapExternalResources before the resource manager is
     * built from that list.
     */
    private void initialize() throws MetadataException
    {
        determineMapType();

        _resourceManager = new MediatedResourceManager( _session, _iqService, _map.getRepository(), _mapExternalResources, _useGlobalReplacement, _logger );
        _resourceManager.setRelationalData( _relationalDataStructure );

    }

    /**
     * Reads the external resources and determines whether the map has a relational or OLAP structure.
     */
    private void determineMapType() throws MetadataException
    {
        try {

            populateReplaceableResources();
            // Skipped on a light read; validateReplacementSelections builds the list later.
            if ( !_lightMapRead )
                populateDataSourceList();

            // A map already known as relational is left as it is; only a non-relational flag is
            // checked further.
            if ( !_relationalDataStructure ) {
                //check for data structure on briefMap first
                if ( _briefMap != null && _briefMap.getStructure().isOLAP() ) {
                    _relationalDataStructure = false;
                }
                else {
                    // The first workspace server or OLAP server in list order decides, and the
                    // loop stops there; for a list holding an OLAP server before a workspace
                    // server the map is treated as OLAP.
                    boolean bfoundStructure = false;
                    Iterator iter = _mapExternalResources.iterator();
                    while ( iter.hasNext() && !bfoundStructure ) {
                        PhysicalResource res = (PhysicalResource) iter.next();
                        if ( res instanceof OMASoftwareServer ) {
                            // derive the structure from the type of server the map uses
                            if ( res instanceof OMASASWorkspaceServer ) {
                                _relationalDataStructure = true;
                                bfoundStructure = true;
                            }
                            else
                                if ( res instanceof OMASASOlapServer ) {
                                    _relationalDataStructure = false;
                                    bfoundStructure = true;
                                }
                        }
                    }
                    // With no such server, for example a list holding only tables, the map is
                    // assumed relational.
                    if ( !bfoundStructure ) {
                        if ( _logger != null )
                            _logger.debug( "InformationMapResourceReplacement: Assuming Relational Structure for map" );
                        _relationalDataStructure = true;
                    }
                }
            }
        }
        catch ( RemoteException re ) {
            MetadataException me = new MetadataException( null, re );
            me.initCause( re );
            throw me;
        }
        catch ( ServiceException e ) {
            MetadataException me = new MetadataException( null, e );
            me.initCause( e );
            throw me;
        }

    }

    /**
     * @param infoMap                    The map whose resources are replaced
     * @param service                    Use getMetadataService in BusinessObject
     * @param logger                     Must not be null
     */
    public InformationMapResourceReplacementManager( InformationMap infoMap, IntelligentQueryMetadataServiceInterface service, LoggerInterface logger, boolean useGlobalReplacement, boolean lightMapRead, boolean doResolveExternalResources ) throws MetadataException
    {

        // This constructor does not read the structure from the map, so _relationalDataStructure
        // starts false and determineMapType decides it from the brief map or the servers; light
        // reading is set by the caller rather than by the mode.
        _logger = logger;
        _map = infoMap;
        _useGlobalReplacement = useGlobalReplacement;
        _briefMap = infoMap.getBriefMap();
        _iqService = service;
        _session = infoMap.getSession();
        _lightMapRead = lightMapRead;
        _doResolveExternalResources = doResolveExternalResources;

        initialize();

    }

    /**
     * get the external resources
     * 
     */
    private void populateReplaceableResources() throws MetadataException
    {
        // get external resources
        _mapExternalResources = ( (InformationMapImpl) _map ).getReplaceableObjects();

        // Drop the resources that do not apply to the chosen replacement mode
        ListIterator it = _mapExternalResources.listIterator();
        // In global mode DataSourceTable and QualifiedColumn entries are dropped, otherwise
        // OMATable entries; removal goes through the iterator so the loop can keep walking the
        // list it changes.
        while ( it.hasNext() ) {
            Object obj = it.next();
            boolean remove;
            if ( _useGlobalReplacement )
                remove = obj instanceof DataSourceTable || obj instanceof QualifiedColumn;
            else
                remove = obj instanceof OMATable;

            if ( remove )
                it.remove();
        }
    }

    // Pulls out a list of data sources and qualified columns
    // for use with the DataSourceReplacementMediator
    private void populateDataSourceList() throws MetadataException
    {

        // The Class object is looked up once and cached in a static field; both queries pass the
        // same second argument to getResources.
        List dsResources = _map.getResources( dataSourceClass == null ? (dataSourceClass = classForName( "com.ralnoro.iquery.metadata.business.DataSource" )) : dataSourceClass, 65535 );
        List qcResources = _map.getResources( qualifiedColumnClass == null ? (qualifiedColumnClass = classForName( "com.ralnoro.iquery.metadata.business.QualifiedColumn" )) : qualifiedColumnClass, 65535 );
        // Sized for both lists so the two additions fit without growing; data sources come first.
        _dataSourceResources = new ArrayList( dsResources.size() + qcResources.size() );
        _dataSourceResources.addAll( dsResources );
        _dataSourceResources.addAll( qcResources );
    }

    public void validateReplacementSelections() throws MetadataException
    {
        // Rebuilds the external resources and resource manager if dispose cleared them.
        pulseCheck();
        _validatedSelections = false;

        // On a light read the full map may not have been loaded yet,
        // so read it in now.
        if ( _lightMapRead && _externalResourcesOnlyRead ) {
            // Inside this branch _lightMapRead is true, so the flag passed is false and the full
            // map is read rather than only its external resources.
            InformationMapFactory.Results results = InformationMapImpl.readInNewMap( _briefMap, _iqService, _session, !_lightMapRead, _doResolveExternalResources );

            _map = results.getMap();
            _externalResourcesOnlyRead = false;
            // The data source list is rebuilt from the newly read map so the mediator validates
            // against it.
            populateDataSourceList();

            if ( _logger != null )
                _logger.warn( IQMetadataResourceBundle.getStringResource( "InformationMapResourceReplacementManager.reloadingmap.txt" ) ); //$NON-NLS-1$
        }

        // Builds the list when initialization skipped it on a light read.
        if ( _dataSourceResources == null )
            populateDataSourceList();

        // A new mediator is made on every validation and kept for replaceMapExternalDependencies.
        _dataSourceMediator = new DataSourceReplacementMediator( _map, _dataSourceResources, _logger, _resourceManager );

        _dataSourceMediator.validateDataSources();

        List reasons = _dataSourceMediator.getReasonsUnableToProcess();
        // Any reason fails validation; each reason is logged when debugging is enabled, and the
        // thrown exception is worded from the first reason plus the formatted list, with all
        // reasons attached.
        if ( reasons.size() > 0 ) {
            if ( Logger.isDebugEnabled( this ) ) {
                Iterator iter = reasons.iterator();
                while ( iter.hasNext() ) {
                    Reason reason = (Reason) iter.next();
                    _logger.debug( reason.getReasonString() );
                }
            }

            MessageFormatter baseMessage = IQMetadataResourceBundle.getMessageFormatter( "InformationMapResourceReplacementManager.unableToProcessReasons.fmt.txt", new Object[] { reasons.get( 0 ) } ); //$NON-NLS-1$
            MessageFormatter reasonListFormatter = Reason.getMessageFormatter( baseMessage, reasons, true );
            MetadataException me = new MetadataException( reasonListFormatter );
            me.setReasons( reasons );
            throw me;
        }

        _validatedSelections = true;
    }

    public List replaceMapExternalDependencies() throws MetadataException
    {
        // Validates first when needed, so a failed validation throws before any replacement is
        // processed.
        if ( !_validatedSelections )
            validateReplacementSelections();

        // Returns the result the mediator gives for processing its replacements.
        return _dataSourceMediator.processReplacements();
    }

    /**
     * Retrieves the map of physical replacement objects
     * 
     * In the map:
     * 
     * key   = PhysicalResource
     * value = PhysicalResource    
     * 
     * @return map  Map of the users' selection for replacement.
     * 
     * @throws MetadataException
     */
    public Map getMapOfReplacments() throws MetadataException
    {
        pulseCheck();
        Map replacements = new HashMap();

        // Global mode reads each mediator's mapping value, where index 0 is the source and index 1
        // the target; any pair with either side null is skipped.
        if ( _useGlobalReplacement ) {
            List resources = _resourceManager.getIncreasingImportanceMediatedResourceList();

            Iterator iter = resources.iterator();
            while ( iter.hasNext() ) {
                List objects = (List) iter.next();

                Iterator oIter = objects.iterator();
                while ( oIter.hasNext() ) {
                    BasicResourceReplacementMediator med = (BasicResourceReplacementMediator) oIter.next();

                    PhysicalResource[] values = med.getMappingValue();

                    PhysicalResource source = values[0];
                    if ( source == null )
                        continue;

                    PhysicalResource target = values[1];
                    if ( target == null )
                        continue;

                    // HashMap replaces an existing key, so a later mediator with the same source
                    // overwrites an earlier target.
                    replacements.put( source, target );
                }
            }
        }
        else {
            // Outside global mode each external resource type gives hierarchy lists, and only the
            // last mediator in each list is used; empty lists are skipped.
            Enumeration types = ExternalResourceType.enumeration();
            while ( types.hasMoreElements() ) {
                ExternalResourceType type = (ExternalResourceType) types.nextElement();

                List typeList = _resourceManager.getListOfReplacementHierarchyByLowestType( type );

                Iterator iter = typeList.iterator();
                while ( iter.hasNext() ) {
                    List items = (List) iter.next();
                    int lastIndex = items.size() - 1;
                    if ( lastIndex < 0 )
                        continue;

                    BasicResourceReplacementMediator brrm = (BasicResourceReplacementMediator) items.get( lastIndex );
                    PhysicalResource source = brrm.getPhysicalSourceObject();
                    if ( source == null )
                        continue;

                    // The target is taken from the replacement object's physical resource; a
                    // missing replacement or missing physical resource skips the entry.
                    BasicResource targetResource = brrm.getReplacementObject();
                    if ( targetResource == null )
                        continue;

                    PhysicalResource target = targetResource.getPhysicalResource();
                    if ( target == null )
                        continue;

                    replacements.put( source, target );
                }
            }
        }

        return replacements;
    }

    /**
     * Returns the manager of the mediated resources used for the replacement.
     * 
     * @return resourceManager
     * 
     * @throws MetadataException
     */
    public MediatedResourceManager getResourceManager() throws MetadataException
    {

        pulseCheck();
        return _resourceManager;
    }

    /**
     * No pulseCheck here; the value is fixed during construction and initialization.
     */
    public boolean isRelationalDataStructure() throws MetadataException
    {
        return _relationalDataStructure;
    }

    public boolean isOLAPDataStructure() throws MetadataException
    {
        return !isRelationalDataStructure();
    }

    /**
     * Returns null when there is no map to save.
     */
    public BriefInformationMap save( String description ) throws MetadataException
    {
        BriefInformationMap briefMap = null;
        if ( _map != null ) {
            briefMap = _map.save( description );
        }
        return briefMap;
    }

    /**
     * Returns the replaceable external resources of the InfoMap.
     *
     * @param doRefreshExternalResources whether the list is read again from the map first
     * @return {@link java.util.List} of the external resources
     */
    public List getMapExternalResources( boolean doRefreshExternalResources ) throws MetadataException
    {
        // A refresh reads and filters the replaceable objects again but does not rebuild the
        // resource manager.
        pulseCheck();

        if ( doRefreshExternalResources )
            populateReplaceableResources();

        return _mapExternalResources;
    }

    /**returns a list of all objects which are dependencies of the InfoMap and that cannot be resolved to an actual metadata object
     * @param doRefreshExternalResources boolean the list external resource has to be refreshed with read map
     * @return {@link java.util.List} of {@link Object}
     * @throws MetadataException
     */
    public List getMapUnresolvedResources( boolean doRefreshExternalResources ) throws MetadataException
    {
        pulseCheck();
        List urRes;

        // A refresh asks the map for physical resources and keeps those that report being
        // unresolved; otherwise the map's own unresolved list is returned.
        if ( doRefreshExternalResources ) {
            urRes = new ArrayList();
            List resources = _map.getResources( physicalResourceClass == null ? (physicalResourceClass = classForName( "com.ralnoro.iquery.metadata.physical.PhysicalResource" )) : physicalResourceClass, 65535 );
            if ( resources != null && !resources.isEmpty() )
                for ( int i = 0; i < resources.size(); i++ ) {
                    Object obj = resources.get( i );
                    if ( obj instanceof PhysicalResource ) {
                        PhysicalResource ph = (PhysicalResource) obj;
                        if ( ph.isUnresolved() )
                            urRes.add( ph );
                    }
                }

        }
        else
            urRes = _map.getUnresolvedResources();
        // In the refresh branch an empty or null query result yields an empty list.
        return urRes;
    }

    /**returns a list of all objects which are dependencies of the InfoMap and that cannot be resolved to an actual metadata object
     * @return {@link java.util.List} of the unresolved resources
     * @throws MetadataException
     */
    public List getMapUnresolvedResources() throws MetadataException
    {
        pulseCheck();
        return _map.getUnresolvedResources();
    }

    /**
     * Releases the external resource list and the resource manager.
     * 
     */
    public void dispose() throws MetadataException
    {
        // Logs through the given logger, or through the static Logger when none was given.
        if ( _logger != null ) {
            _logger.debug( "dispose has been called on " + this.toString() );
        }
        else {
            Logger.debug( "dispose has been called on " + this.toString(), this );
        }
        // After this, methods that call pulseCheck rebuild both fields, while save and the
        // structure checks use existing state without rebuilding.
        _mapExternalResources = null;
        _resourceManager = null;
    }

    private void pulseCheck() throws MetadataException
    {
        // The external resource list is the only field checked, so a cleared resource manager
        // alone would not trigger rebuilding.
        if ( _mapExternalResources == null ) {
            initialize();
        }
    }

    /** Class instance loaded during populateDataSourceList */
    private static Class dataSourceClass;

    /** Class instance loaded during populateDataSourceList */
    private static Class qualifiedColumnClass;

    /** Class instance loaded during getMapUnresolvedResources */
    private static Class physicalResourceClass;

    /** Load a class. */
    static Class classForName( String className )
    {
        try {
            // A missing class is rethrown as NoClassDefFoundError with the original exception as
            // cause, so callers handle no checked exception.
            return Class.forName( className );
        }
        catch ( ClassNotFoundException cnfe ) {
            throw (NoClassDefFoundError) ( new NoClassDefFoundError() ).initCause( cnfe );
        }
    }
}

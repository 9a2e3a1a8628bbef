package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.IQueryServicesRuntimeException;
import com.ralnoro.iquery.metadata.DuplicateMetadataException;
import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceInterface;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.NamedObjectInterface;
import com.ralnoro.iquery.metadata.StructureOfData;
import com.ralnoro.iquery.metadata.business.BriefInformationMap;
import com.ralnoro.iquery.metadata.business.BusinessItem;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelObject;
import com.ralnoro.iquery.metadata.business.BusinessModelReferenceInfo;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.BusinessRule;
import com.ralnoro.iquery.metadata.business.CompoundFilter;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.DataItemReference;
import com.ralnoro.iquery.metadata.business.DataSource;
import com.ralnoro.iquery.metadata.business.DataSourceCube;
import com.ralnoro.iquery.metadata.business.DataSourceRelationalQuery;
import com.ralnoro.iquery.metadata.business.DataSourceTable;
import com.ralnoro.iquery.metadata.business.DrillThroughToDetail;
import com.ralnoro.iquery.metadata.business.FilterCascadeRule;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.Governing;
import com.ralnoro.iquery.metadata.business.InformationMapFactory;
import com.ralnoro.iquery.metadata.business.Join;
import com.ralnoro.iquery.metadata.business.ModelItem;
import com.ralnoro.iquery.metadata.business.Prompt;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.business.RequiredDataSources;
import com.ralnoro.iquery.metadata.business.RootDataItem;
import com.ralnoro.iquery.metadata.business.RunStoredProcess;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.OLAPResourceAwareStringExpression;
import com.ralnoro.iquery.metadata.expr.ResourceAwareStringExpression;
import com.ralnoro.iquery.metadata.expr.ResourceScope;
import com.ralnoro.iquery.metadata.expr.StringExpressionUtil;
import com.ralnoro.iquery.metadata.impl.Utils;
import com.ralnoro.iquery.metadata.physical.AccessPathToOlapData;
import com.ralnoro.iquery.metadata.physical.AccessPathToRelationalData;
import com.ralnoro.iquery.metadata.physical.Cube;
import com.ralnoro.iquery.metadata.physical.Dimension;
import com.ralnoro.iquery.metadata.physical.Hierarchy;
import com.ralnoro.iquery.metadata.physical.Level;
import com.ralnoro.iquery.metadata.physical.Measure;
import com.ralnoro.iquery.metadata.physical.OlapSchema;
import com.ralnoro.iquery.metadata.physical.OlapServer;
import com.ralnoro.iquery.metadata.physical.PhysicalResource;
import com.ralnoro.iquery.metadata.physical.RelationalSchema;
import com.ralnoro.iquery.metadata.physical.RelationalServer;
import com.ralnoro.iquery.metadata.physical.SASLibrary;
import com.ralnoro.iquery.metadata.physical.SoftwareServer;
import com.ralnoro.iquery.metadata.physical.StoredProcess;
import com.ralnoro.iquery.metadata.physical.Table;
import com.ralnoro.iquery.metadata.physical.oma.OMACube;
import com.ralnoro.iquery.metadata.physical.oma.OMADimension;
import com.ralnoro.iquery.metadata.physical.oma.OMAHierarchy;
import com.ralnoro.iquery.metadata.physical.oma.OMASoftwareServer;
import com.ralnoro.iquery.metadata.serverprop.ServerProperties;
import com.ralnoro.iquery.util.Logger;
import com.ralnoro.iquery.util.impl.ArrayMessageFormatter;
import com.ralnoro.iquery.util.impl.ListUtils;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.metadata.LogicalServerInterface;
import com.ralnoro.services.information.metadata.MetadataInterface;
import com.ralnoro.services.information.metadata.ServerContextInterface;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.services.storedprocess.metadata.StoredProcessInterface;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Base implementation of a business model holding data sources, business rules,
 * business items and private queries.
 */
public abstract class AbstractBusinessModel extends AbstractModel
	implements BusinessModel {

	/**
	 * Characters reported as invalid in labels.
	 */
	public static final String INVALID_LABEL_CHARS = "\\ /";

	// we need to know the service that creates this model so we can re-read for a different session
	private IntelligentQueryMetadataServiceInterface metadataService;

	// If set to null, will be dynamically computed from data found inside
	private ServerProperties serverProperties;
	private StructureOfData _structureDuringRead;

	// Maybe want to create a DataSourceList so easier to add a new field to them.
	//! Should disallow duplicate data sources.
	private List dataSources = new ArrayList();

	//! could have an accumulator if centrally managing updates to joins
	private List businessRules = new ArrayList();

	private List businessItems = new ArrayList();

	private List _unresolvedReferencedItemsWhenUnresolved = new ArrayList();

	/**
	 * ID of the server properties for this business model, written on save and used on read.
	 */
	private String serverPropertiesID;

	private List _queries = new ArrayList();

	// default Business Model prefix for ID...used by the corresponding information map impl
	private static final String DEFAULT_BMID_PREFIX = "GenericBusinessModelID";

	// marker value stored for each ID while detecting conflicting IDs
	private static final String USED = "used";

	private static final String INPUT_STRUCTURE_RELATIONAL = "Relational";

	private static final String INPUT_STRUCTURE_OLAP = "OLAP";

	// Used in read processing to ensure all model reference elements have been processed
	private boolean externalReferencesRead = false;
	
	static Class businessItemClass;
	
	static Class businessRuleClass;
	
	static Class runStoredProcessClass;
	
	static Class dataSourceClass;
	
	static Class businessModelObjectClass;
	
	static Class businessModelResourceClass;
	
	static Class abstractModelItemWithIdentityClass;
	
	static Class businessQueryClass;
	
	static Class dataItemImplClass;
	
	static Class qualifiedColumnClass;
	
	static Class qualifiedLevelClass;
	
	static Class dataSourceTableClass;
	
	static Class dataSourceCubeClass;
	
	/**
	 * Package-private constructor; session and service are supplied later.
	 */
	AbstractBusinessModel() {

	}
	
	/**
	 * Constructor for information maps.  Must be associated with a particular session.
	 *
	 * @param session the session context for this <code>BusinessModelImpl</code>.
	 * @param service the metadata service that creates this model
	 * @throws IllegalArgumentException when the session or service is <code>null</code>.
	 * @see #getSession()
	 *
	 */
	public AbstractBusinessModel(SessionContextInterface session, IntelligentQueryMetadataServiceInterface service) {
		super(session);

		// Both checks report the same session-null message, including when only the service is
		// null.
		if (session == null)
			throw new IllegalArgumentException(getMessage("BusinessModelImplSessionNull.txt"));
		
		if ( service == null )
			throw new IllegalArgumentException(getMessage("BusinessModelImplSessionNull.txt"));
		
        this.metadataService = service;
	}
	
	/**
	 * Constructor for query models.
	 *
	 * @param newParentModel the base model of this model
	 * @throws IllegalArgumentException when the parent model is <code>null</code>. 
	 */
	public AbstractBusinessModel(AbstractBusinessModel newParentModel) {
		super(newParentModel);
		if (newParentModel==null)
			throw new IllegalArgumentException(getMessage("BusinessModelImplParentNull.txt"));
        this.metadataService = newParentModel.getMetadataService();
	}
	
	/**
	 * Getter for the Business Model's parent model.
	 * 
	 * @return the Business Model's parent model  
	 */
    public BusinessModel getParentBusinessModel() {
		return (BusinessModel)getParent();
    }
    
	private AbstractBusinessModel getParentModel() {
		return (AbstractBusinessModel)getParent();
	}
	
    public void removeChild( BusinessModel child ) {
    	if ( child instanceof AbstractBusinessModel ) {
    		super.removeChild( (AbstractBusinessModel) child );
    	}
    }
    
	protected void reParentLinkage(AbstractBusinessModel newParent) throws MetadataException {
		super.reParentLinkage(newParent);
		
	}
    
	/**
	 * Getter for the default ID prefix for the business model.
	 * 
	 * @return the business model's default ID prefix
	 */
	protected String getDefaultIDPrefix() {
		return DEFAULT_BMID_PREFIX;
	}

	public abstract BusinessModelReferenceInfo getReferenceInfo();

	/**
	 * Used by implementations to determine of one model is directly or indirectly based upon another.
	 * 
	 * @param anotherBusinessModel business model that is being tested as being a base model
	 * @return boolean "true" if anotherBusinessModel is this model, the base model or the base of the base model, etc.
	 */
	boolean isBasedUpon( BusinessModel anotherBusinessModel ) {
		BusinessModel prevModel = this;
		// Follows parent links by identity until the given model is reached or the chain ends. It
		// also returns true when the argument is this model itself.
		while ( prevModel != null && anotherBusinessModel != prevModel ) {
			prevModel = prevModel.getParentBusinessModel();
		}
		return ( prevModel != null );
	}

	/* (non-Javadoc)
	 * @see com.ralnoro.iquery.metadata.model.BusinessModelObject#setLabel(java.lang.String)
	 */
	public void setLabel(String label) throws MetadataException {
		changeableCheck();

		if (isValidLabel(label)) {
			super.setLabel(label.trim());
		} else {
			throw new MetadataException( getMessageFormatter( "MapFolder.InvalidLabel.txt", 
					new Object[] { label, INVALID_LABEL_CHARS } ) );
		}
	}

	/**
	 * Return <code>true</code> if the specified label is valid, return
	 * <code>false</code> if it is invalid.
	 */
	public boolean isValidLabel(String label) {
		if (label == null) {
			return false;
		}
		
		label = label.trim();
		
		for (int i = 0; i < label.length(); i++) {
			char cur = label.charAt(i);
			if (cur == '/' || cur == '\\') {
				return false;
			}
		}
		return true;
	}

	/* (non-Javadoc)
	 * @see com.ralnoro.iquery.metadata.model.AbstractModel#isReadOnly()
	 */
	public boolean isReadOnly() {
		return !isChangeable();
	}

	/* (non-Javadoc)
	 * @see com.ralnoro.iquery.metadata.model.AbstractModel#setReadOnly()
	 */
	public void setReadOnly() {
		// Exceptions from individual objects are ignored so the model still becomes read-only.
		try {
			setReadOnly(true);
		} catch (MetadataException ignored) {
			// The business model is going to be read-only. Ask objects in the model to become read-only
			// and ignore any exceptions thrown.
		}
	}

	/**
	 * Sets all objects contained in this model to be changeable or not.
	 */
	public void setReadOnly(boolean inputReadOnly) throws MetadataException {
		List allObjects = this.getAllContainedObjects();
		Iterator it = allObjects.iterator();
		while (it.hasNext()) {
			AbstractBusinessModelObject bmo = (AbstractBusinessModelObject)it.next();
			bmo.setIsChangeable(!inputReadOnly);
		}
	}

	/* (non-Javadoc)
	 * @see com.ralnoro.iquery.metadata.model.BusinessModel#getBaseModel()
	 */
	public BusinessModel getBaseModel() {
		return getParentBusinessModel();
	}
	
	/**
	 * @return whether this model is able to be saved (as is)
	 */
	public boolean isPersistable() {
		return getReasonsNotPersistable().size()==0;
	}

	protected void accumulateReasonsNotPersistable(List reasons) {
		super.accumulateReasonsNotPersistable(reasons);

		// Find any objects in this model that don't have IDs or do have conflicting IDs
		List objsWithInvalidIDs = getObjectsWithConflictingIDs();
		int invalidIDsCount = objsWithInvalidIDs.size();
		for (int i = 0; i < invalidIDsCount; ++i) {
			BusinessModelObject bmo = (BusinessModelObject)objsWithInvalidIDs.get(i);
			String[] msgArgs = { bmo.getLabel() };
			Reason reason = new Reason(bmo, Reason.REASON_NOT_PERSISTABLE, Reason.SUBREASON_OBJECT_HAS_INVALID_ID, "BusinessModelImplIDNullOrConflicts.fmt.txt", msgArgs);
			reasons.add(reason);
		}

		// Add any reasons found on child objects
		List allbmos = getAllContainedObjects();
		int allCount = allbmos.size();
		for (int i = 0; i < allCount; ++i) {
			AbstractBusinessModelObject abmo = (AbstractBusinessModelObject)allbmos.get(i);
			List childReasons = abmo.getReasonsNotPersistable();
			if (childReasons.size() > 0)
				reasons.addAll(childReasons);
		}
	}
	
	/**
	 * Return the business model that has the specified ID.
	 * 
	 * @param ID ID of a business model
	 * @throws DuplicateMetadataException if more than one model in the chain has the given ID
	 * @return the business model with the specified ID, starting at this one and going up the base models, or null.
	 * @throws MetadataException 
	 * @throws IllegalArgumentException 
	 */
	BusinessModel getBusinessModelWithID(String ID) throws MetadataException, IllegalArgumentException {
		if (ID==null)
			throw new IllegalArgumentException(getMessage("BusinessModelImplNullId.txt"));

		// Search this and base models up the chain
		BusinessModel foundBM = null;
		BusinessModel currentBM = this;
		while (currentBM != null) {
			String currentBMID = currentBM.getID();
			// Walks the whole chain, not just to the first match, so that a duplicate ID further
			// up is still reported.
			if (currentBMID!=null && currentBMID.equals(ID)) {
				if (foundBM != null) {
					String[] msgArgs = { ID };
					MessageFormatter msg = getMessageFormatter("BusinessModelImplMultipleModelsInChain.fmt.txt", msgArgs);
					DuplicateMetadataException e = new DuplicateMetadataException(msg, 1);
					e.setReason(new Reason(this, Reason.REASON_INVALID_MODELING, Reason.SUBREASON_DUPLICATE_BUSINESS_MODEL_ID_USE, e));
					throw e;
				} else
					foundBM = currentBM;
			}
			currentBM = currentBM.getBaseModel();
		}
		return foundBM;
	}

	/* (non-Javadoc)
	 * @see com.ralnoro.iquery.metadata.model.BusinessModel#getDataLocale()
	 */
	public Locale getDataLocale() {
		Locale result = null;
		BusinessModel parent = getParentBusinessModel();
		if ( parent != null ) {
			result = parent.getDataLocale();
		}
		return result;
	}

    //-- START data source create/read etc

	public DataSourceTable newDataSourceTable(RelationalServer accessViaThisRelationalServer, 
		RelationalSchema accessViaThisRelationalSchema, Table table) throws MetadataException {
		return newDataSourceTable(new AccessPathToRelationalData(accessViaThisRelationalServer, accessViaThisRelationalSchema), table);
	}

	public DataSourceTable newDataSourceTable(AccessPathToRelationalData accessPath, Table table) throws MetadataException {
		changeableCheck();
		DataSourceTable dst = new DataSourceTableImpl(this, accessPath, table);
		//! check compatibility here and throw exception...
		return dst;
	}

	public DataSourceRelationalQuery newDataSourceRelationalQuery(BusinessQuery businessQuery) throws MetadataException {
		changeableCheck();
		DataSourceRelationalQuery dsrq = new DataSourceRelationalQueryImpl(this, businessQuery);
		//! check compatibility here and throw exception...
		return dsrq;
	}

	public DataSourceCube newDataSourceCube(OlapServer server,
										   OlapSchema schema,
										   Cube       cube) throws MetadataException {
		return newDataSourceCube(new AccessPathToOlapData(server, schema), cube);
	}

	public DataSourceCube newDataSourceCube(AccessPathToOlapData accessPath, Cube cube) throws MetadataException {
		changeableCheck();
		DataSourceCube dsc = new DataSourceCubeImpl(this, accessPath, cube);
		//! check compatibility here and throw exception...
		return dsc;
	}

	public DataSourceCube newDataSourceCube() {
		DataSourceCube dsc = new DataSourceCubeImpl(this);
		return dsc;
	}

    public void addDataSource(DataSource dataSource) throws MetadataException {
    	addDataSource(dataSources.size(), dataSource);
    }

    public void addDataSource(int index, DataSource dataSource) throws MetadataException {
    	if (dataSource==null)
    		throw new IllegalArgumentException(getMessage("BusinessModelImplNullDataSource.txt"));			
		changeableCheck();
		if (!dataSources.contains(dataSource)) {
			if (isDataSourceCompatible(dataSource)) {
				// An index out of range (including negative) appends instead of failing. Adding a
				// data source that is already present is silently ignored.
				if (index >= 0 && index <= dataSources.size()) {
					dataSources.add(index, dataSource);
				} else {
					dataSources.add(dataSource);
				}
				fireChangeEvent("data sources changed");
			} else {
				throw new MetadataException( getMessageFormatter("BusinessModelImplDataSourceNotAdded.txt") );
			}
		}
	}

    /**
     * A data source is compatible if every data source already in the model is compatible with it.
     * 
     * @see BusinessModel#isDataSourceCompatible
     */
	public boolean isDataSourceCompatible(DataSource dataSource) {
		boolean compatible = true;

		Iterator it = dataSources.iterator();
		// Stops at the first existing data source that rejects the new one. With no data sources
		// in the model, any source is compatible.
		while (compatible && it.hasNext() ) {
			DataSourceImpl ds = (DataSourceImpl)it.next();
			compatible = ds.isCompatibleWith(dataSource);
		}

		return compatible;
	}

	/**
	 * A business rule may be incompatible with a business model if it refers to an
	 * OMA stored process which is not set or not available.
	 */
	public boolean isBusinessRuleCompatible(BusinessRule rule) throws MetadataException {
		boolean compatible = true;

		// Only RunStoredProcess rules are checked. A rule whose stored process is null is treated
		// as not found, so it is incompatible.
		if (rule instanceof RunStoredProcess) {
			RunStoredProcess process = (RunStoredProcess)rule;
			StoredProcess physicalStoredProcess = process.getStoredProcess();
			boolean found = false;
			if ( physicalStoredProcess != null ) {
				StoredProcessInterface omaStoredProcess = process.getStoredProcess().getStoredProcessInterface();
				
				List processes = getAvailableStoredProcesses();
				Iterator it = processes.iterator();
				while (it.hasNext()) {
					StoredProcessInterface spi = (StoredProcessInterface)it.next();
					// Match on repository ID.
					try {
						// Repository IDs are compared here because the available processes are
						// separate metadata objects, not the same instances. A RemoteException for
						// one candidate is logged, and the search moves on to the next.
						if (same(spi.getReposId(), omaStoredProcess.getReposId())) {
							found = true;
							break;
						}
					} catch (RemoteException e) {
						Logger.debug("RemoteException while testing for stored process compatibility.", this, e);
					}
				}
			}
			if (!found)
				compatible = false;
		}
		return compatible;
	}

	/**
	 * 
	 * @return the business items and business rules that depended on the removed data source.
	 * @throws MetadataException
	 */
	public List removeDataSource(DataSource dataSource) throws MetadataException {
		changeableCheck();		
		
		Utils.ensureNonNullArgument(dataSource);
		
		List dependentObjects = new ArrayList();
		
		if (dataSources.contains(dataSource)) {
			// Must also remove dependent objects e.g. data items and business rules linked to this source.
			dependentObjects.addAll(getObjectsBasedOn( dataSource, businessItemClass==null?(businessItemClass=classForName("com.ralnoro.iquery.metadata.business.BusinessItem")):businessItemClass) );
			dependentObjects.addAll(getObjectsBasedOn( dataSource, businessRuleClass==null?(businessRuleClass=classForName("com.ralnoro.iquery.metadata.business.BusinessRule")):businessRuleClass) );
			
			// When the last data source is removed, every stored process rule goes too, since
			// available stored processes are looked up through a data source's server.
			if (dataSources.size() == 1) {
				List storedProcesses = getObjects( false, runStoredProcessClass==null?(runStoredProcessClass=classForName("com.ralnoro.iquery.metadata.business.RunStoredProcess")):runStoredProcessClass );
				dependentObjects.addAll( storedProcesses );
			}
	
			dataSources.remove( dataSource );
			// The collected dependents are removed from both lists, even those of the other kind;
			// removeAll ignores elements that aren't present.
			businessRules.removeAll( dependentObjects );
			businessItems.removeAll( dependentObjects );
			
			fireChangeEvent( "data sources changed" );
		}
		
		// With no data sources left, cached server properties are dropped so the next call to
		// getServerProperties recomputes them. This also runs when the given source was not in the
		// model.
		if (dataSources.size()==0)
			serverProperties = null;

		return dependentObjects;
	}

	public StructureOfData getStructure() {
		StructureOfData structure = null;
		
		// If the business model already contains data sources, try getting the structure from the first one.
		if( dataSources.size() > 0 ){//!What's best when conflicts?
		
			DataSource ds = (DataSource)dataSources.get( 0 );
			structure = ds.getStructure();
		
		} else {
			// try getting the structure from the base model, if there is one.
			AbstractBusinessModel baseModel = getParentModel();
		
			if ( baseModel != null ) {
				// An unresolved base model cannot report its structure, so the value recorded in
				// the XML during read is used instead. If none was recorded, an empty structure is
				// returned.
				if ( baseModel.isUnresolved() ) {
					structure = new StructureOfData();
					// returns what structure was found on read, if anything. 
					if (_structureDuringRead != null) {
						structure.setIsRelational(_structureDuringRead.isRelational());
						structure.setIsOLAP(_structureDuringRead.isOLAP());
					}
				} else {
					structure = baseModel.getStructure();
				}
			} else
				structure = new StructureOfData();
		}
		
		return structure;
	}

	// Structure that was recorded in the XML during read, if any.
	StructureOfData trustedGetStructureDuringRead() {
		return _structureDuringRead;
	}
	
    /**
     * Get the server properties for this business model, computing them from the data sources
     * or the base model when not yet known.
     * 
     * @return the server properties for this business model, or null if none could be found
     * @throws MetadataException 
     */
	public ServerProperties getServerProperties() throws MetadataException {

		// A null value is recomputed on every call until a non-null result is found, so a model
		// that has no server keeps retrying.
		if (serverProperties == null) {
			serverProperties = computeServerProperties();
		}
		return serverProperties;
	}

	/**
	 * Get the stored processes available through the server of the first data source.
	 * For OLAP models, the stored processes come from the matching logical servers within
	 * the server context.
	 * 
	 * @return the list of available stored processes
	 * @throws MetadataException
	 */
	public List getAvailableStoredProcesses() throws MetadataException {
		List returnList = new ArrayList();

		try {
			List sources = getObjects( true, dataSourceClass==null?(dataSourceClass=classForName("com.ralnoro.iquery.metadata.business.DataSource")):dataSourceClass );

			if(sources.size() > 0 ) {
				DataSource source = (DataSource)sources.get(0);

				SoftwareServer softServer = source.getServer();
				
				if( softServer instanceof OMASoftwareServer ) {
					OMASoftwareServer omaSoftServer = (OMASoftwareServer)softServer;
					LogicalServerInterface logicalServer = omaSoftServer.getNonPooledLogicalServerInterface();
					if (logicalServer != null) {
						StructureOfData struct = getStructure();
						
						if (struct.isOLAP()) {
							List serverContextServers = logicalServer.getServed();
							// OLAP stored processes are looked up only when the logical server
							// serves exactly one server context. Otherwise the result is empty.
							if (serverContextServers.size() == 1) {
								ServerContextInterface server = (ServerContextInterface)serverContextServers.get(0);
								List servers = server.getServers();
								
								Iterator iter = servers.iterator();
								while (iter.hasNext()) {
									LogicalServerInterface element = (LogicalServerInterface)iter.next();
									// Only logical servers whose class identifier matches one of
									// these two values are searched. The comparison ignores case.
									if (element.getClassIdentifier().equalsIgnoreCase("440196d4-90f0-11d0-9f41-00a024bb830c") ||
											element.getClassIdentifier().equalsIgnoreCase("15931e31-667f-11d5-8804-00c04f35ac8c")) {
										List stps = getAvailableStoredProcesses(element);
										Iterator iterator = stps.iterator();
										while (iterator.hasNext()) {
											MetadataInterface c = (MetadataInterface)iterator.next();
											// The same stored process can be reached through more
											// than one logical server, so duplicates are skipped.
											if (!returnList.contains(c)) {
												returnList.add(c);
											}
										}
									}
								}
							}
						} else {
							// Replaces the accumulated list with the relational server's
							// processes. This is safe because in this branch nothing has been
							// added yet.
							returnList = getAvailableStoredProcesses(logicalServer);
						}
					}
				}
			}
		} catch (ServiceException e) {
			throw new MetadataException( getMessageFormatter("BusinessModelImplUnableToGetStoredProcesses.txt"), e );
		} catch (RemoteException e) {
			throw new MetadataException( getMessageFormatter("BusinessModelImplUnableToGetStoredProcesses.txt"), e );
		} catch (MdException e) {
			throw new MetadataException( getMessageFormatter("BusinessModelImplUnableToGetStoredProcesses.txt"), e );
		}
		return returnList;
    }
	
	private ServerProperties computeServerProperties() throws MetadataException {
		ServerProperties sp = null;
		
		// Get the server from the data source(s) and return the current server properties for that server:
		List dsList = getObjects( true, dataSourceClass==null?(dataSourceClass=classForName("com.ralnoro.iquery.metadata.business.DataSource")):dataSourceClass );
		
		if( dsList.size() > 0 ) {
			// TODO: do we need to ensure they are all the same?
			Iterator dsIter = dsList.iterator();
			while( dsIter.hasNext() ) {
				DataSource ds = (DataSource)dsIter.next();
	
				sp = metadataService.getPropertiesForServer( getSession(), ds.getServer());
				
				// The first data source whose server yields properties wins. Later sources are not
				// checked for agreement.
				if( sp != null )
					// Returns first OK set of properties
					return sp;
			}
		} else {
			Logger.warn( getMessage("BusinessModelImplNoDataSources.txt"), this);
		}
		
		// If there was no data source, fall back to the base model:
		if( sp == null && getParentBusinessModel() != null ) {
			sp = getParentBusinessModel().getServerProperties();
		}
		return sp;
	}
  //--- END Data Source / Available SPs
    
	//--- START BusinessRule create/read etc 
	public Join newJoin() throws MetadataException {
		changeableCheck();
		Join join = new JoinImpl(this);
		return join;
	}

	public Governing newGoverning() throws MetadataException {
		changeableCheck();
		Governing governing = new GoverningImpl(this);
		return governing;
		
	}
	
	public RunStoredProcess newRunStoredProcess() throws MetadataException {
		changeableCheck();
		RunStoredProcess rStoredProcess = new RunStoredProcessImpl(this);
		return rStoredProcess;
	}

	public DrillThroughToDetail newDrillThroughToDetail() throws MetadataException {
		changeableCheck();
		DrillThroughToDetail dttd = new DrillThroughToDetailImpl(this);
		return dttd;
	}

	public void addBusinessRule(BusinessRule rule) throws MetadataException {
		addBusinessRule( businessRules.size(), rule );
	}
	
	public void addBusinessRule(int index, BusinessRule rule) throws MetadataException {
		if (rule==null)
			throw new IllegalArgumentException(getMessage("BusinessModelImpl.NullBusinessRule.txt"));
		changeableCheck();
		if (!businessRules.contains(rule)) {
			if( isBusinessRuleCompatible(rule) ) {
				if( index >= 0 && index <= businessRules.size() ) {
					businessRules.add(index, rule);
				} else {
					businessRules.add(rule);
				}
				
				fireChangeEvent("business rules changed");
			} else {
				throw new MetadataException( getMessageFormatter("BusinessModelImplBusinessRuleNotAdded.txt") );
			}
		}
	}
	
	public void removeBusinessRule(BusinessRule rule) throws MetadataException {
		if (rule==null)
			throw new IllegalArgumentException(getMessage("BusinessModelImpl.NullBusinessRule.txt"));
		changeableCheck();
		if (businessRules.contains(rule)) {
			businessRules.remove(rule);
			fireChangeEvent("business rules changed");
		}
	}

    //--- END BusinessRule create/read etc
	
	//--- START DataItem create/read etc

	/**
	 * Create a data item for this business model.
	 * 
	 * @return the data item that is created for the business model
	 * @throws MetadataException 
	 */
	public RootDataItem newDataItem() throws MetadataException {
		changeableCheck();
		return new DataItemImpl(this);
	}
	
	public DataItemReference newDataItemReference(DataItem baseDataItem) throws MetadataException {
		changeableCheck();
		DataItemReferenceImpl diRefImpl = new DataItemReferenceImpl(this, baseDataItem);				
		return diRefImpl;
	}
	
	public FilterItem newFilterItem() throws MetadataException {
		changeableCheck();
		return new FilterItemImpl(this);
	}
	
	public CompoundFilter newCompoundFilter() throws MetadataException {
		changeableCheck();
		return new CompoundFilterImpl(this);
	}

	public Prompt newPrompt() throws MetadataException {
		changeableCheck();
		return new PromptImpl(this);
	}
	
	/**
	 * Add a business item to the business model.
	 *  
	 * @see BusinessModel#addBusinessItem(BusinessItem)
	 */
    public synchronized void addBusinessItem(BusinessItem businessItem) throws MetadataException {
    	// An item already present keeps its position. Only the indexed overload moves an existing
    	// item.
    	if ( !businessItems.contains(businessItem) ) {
    		this.addBusinessItem( businessItems.size(), businessItem );
    	}
    }
    
	/*
	 * @see com.ralnoro.iquery.metadata.business.BusinessModel#addBusinessItem(int, com.ralnoro.iquery.metadata.business.BusinessItem)
	 */
    public synchronized void addBusinessItem(int index, BusinessItem businessItem) throws MetadataException {
		if (businessItem==null)
			throw new IllegalArgumentException(getMessage("BusinessModelImplNoBusinessItem.txt"));
		if (businessItem.getBusinessModel()!=this)
			throw new MetadataException(getMessageFormatter("BusinessModelImplBusinessItemNotCreated.txt"));
			
		changeableCheck();
		
		// -1 if not found; an item already in the list is moved to the new index.
		int alreadyAtIndex = businessItems.indexOf(businessItem);
		// Moving an item to its current index is a no-op and fires no event.
		if (alreadyAtIndex!=index) {
			if (alreadyAtIndex != -1) {
				businessItems.remove(alreadyAtIndex);
			}

			try {
				businessItems.add(index, businessItem);
			} catch (IndexOutOfBoundsException e) {
				// If the target index is invalid after removal, the item is put back where it was
				// so the list is unchanged before the exception propagates.
				if (alreadyAtIndex != -1) {
					businessItems.add(alreadyAtIndex, businessItem);
				}
				throw e;
			}
			fireChangeEvent("business items changed");
		}
	}

	public synchronized List removeBusinessItem(BusinessItem businessItem) throws MetadataException {
		if (businessItem==null)
			throw new IllegalArgumentException(getMessage("BusinessModelImplNoBusinessItem.txt"));
		if (businessItem.getBusinessModel() != this) {
			throw new MetadataException(getMessageFormatter("BusinessModelImplBusinessItemNotCreated.txt"));
		}

		changeableCheck();

		// Must also remove dependent business items.
		List dependentItems = getObjectsBasedOn( businessItem, businessItemClass==null?(businessItemClass=classForName("com.ralnoro.iquery.metadata.business.BusinessItem")):businessItemClass );
		// Dependents are found through resource references before the item is removed, because the
		// search walks the model's current contents.
		if( dependentItems.size() > 0 ) {
			businessItems.removeAll( dependentItems );
		}
		businessItems.remove( businessItem );

		fireChangeEvent("business items changed");
		
		return dependentItems;
    	
	}

	public boolean contains( BusinessModelObject businessModelObject ){
		if (businessModelObject==null)
			throw new IllegalArgumentException(getMessage("BusinessModelImplIllegalAPI.txt"));
		
		return _contains(businessModelObject);
	}

	protected boolean contains( Object obj ){
		return _contains(obj);
	}
		
	private boolean _contains( Object obj ){
		boolean found = false;
		// Membership is tested by identity, not equals, so an equal but distinct object is not
		// considered contained.
		if (firstIndexOfUsingEqualsEquals(businessItems, obj) >= 0) {
			found = true;
		} else if (firstIndexOfUsingEqualsEquals(dataSources, obj) >= 0) {
			found = true;
		} else if (firstIndexOfUsingEqualsEquals(businessRules, obj) >= 0) {
			found = true;
		}
		return found;
	}
	
	public boolean contains( boolean includeBaseModels, BusinessModelObject businessModelObject ) {
		return super.contains( includeBaseModels, businessModelObject );
	}
	
	public synchronized void setBusinessItems(List items) throws MetadataException {
		changeableCheck();

		// Create a defensive copy to avoid dealing with modifications of the list passed in during processing.
		items = getDefensiveCopy(items);

		Iterator it = items.iterator();
		while (it.hasNext()) {
			Object obj = it.next();
			if( !(obj instanceof BusinessItem) ) {
				throw new MetadataException( getMessageFormatter("BusinessModelImplNonBusinessItem.txt") );
			}
			
			BusinessItem bi = (BusinessItem)obj;

			if( bi.getBusinessModel() != this ) {
				throw new MetadataException( getMessageFormatter("BusinessModelImplGivenBusinessItemNotCreated.txt") );
			}
		}
		
		businessItems.clear();
		businessItems.addAll( items );
		fireChangeEvent("business items changed");
	}

	/**
	 * @param baseObject a business model object to find dependencies on.
	 * @param classToReturn BusinessModelObject class type to limit search to, or if null all.
	 * @return a list of all the business model objects found to be either
	 * 		directly referencing the baseObject or based upon other objects that
	 * 		directly or indirectly do.
	 * @see BusinessModelObject#getObjectsBasedOn(Class)
	 * @throws MetadataException 
	 */
	public List getObjectsBasedOn( BusinessModelObject baseObject, Class classToReturn ) throws MetadataException {
	    return getObjectsBasedOn((ModelItem)baseObject, classToReturn);
    }
	
	public List getObjectsBasedOn(PhysicalResource baseResource, Class classToReturn) throws MetadataException {
		return getObjectsBasedOn((ModelItem)baseResource, classToReturn);
	}
	
	/**
	 * @param classToReturn BusinessModelObject class type to limit search to, or if null all.
	 * @return a list of all the business model objects found to be either
	 * 		directly referencing the modelItem or based upon other objects that
	 * 		directly or indirectly do.
	 * @throws MetadataException 
	 * @see BusinessModelObject#getObjectsBasedOn(Class)
	 */
	private List getObjectsBasedOn(ModelItem modelItem, Class classToReturn) throws MetadataException {
		ArrayList results = new ArrayList();
		
		Class targetClass;
		if (classToReturn == null) {
			if (businessModelObjectClass==null)
				businessModelObjectClass = targetClass = classForName("com.ralnoro.iquery.metadata.business.BusinessModelObject");
			else 
			    targetClass = businessModelObjectClass;
		} else {
			targetClass = classToReturn;
		}		   
		classToReturn = targetClass;
		
		// An empty list is returned when modelItem is null or the requested class is not a
		// BusinessModelObject type.
		if (modelItem != null && (businessModelObjectClass==null?(businessModelObjectClass=classForName("com.ralnoro.iquery.metadata.business.BusinessModelObject")):businessModelObjectClass).isAssignableFrom(classToReturn)) {
			boolean isDataSource = modelItem instanceof DataSource;
			ArrayList basedOnResources = new ArrayList();
			basedOnResources.add(modelItem);

			// Objects depend on the resources contained in a data source, so those are searched for as well.
			if (isDataSource) {
				// Objects may reference a column, dimension, hierarchy, level or measure rather
				// than the data source itself, so those count as dependencies too.
				if (modelItem instanceof DataSourceTable) {
					basedOnResources.addAll(((DataSourceTable)modelItem).getColumns());
				} else if (modelItem instanceof DataSourceCube) {
					final DataSourceCube cubeResource = ((DataSourceCube)modelItem);
					final Iterator iter = cubeResource.getDimensions().iterator();
					while (iter.hasNext()) {
						final Dimension dim = (Dimension)iter.next();
						basedOnResources.add(dim);
						final Iterator hierarchyIter = dim.getHierarchies().iterator();
						while (hierarchyIter.hasNext()) {
							final Hierarchy hierarchy = (Hierarchy)hierarchyIter.next();
							basedOnResources.add(hierarchy);
							basedOnResources.addAll(hierarchy.getLevels());
						}
					}
					basedOnResources.addAll(cubeResource.getMeasures());
				}
			}
			
			final List bmObjects = getAllContainedObjects();
			final Iterator it = bmObjects.iterator();
			while (it.hasNext()) {
				final BusinessModelObject bmObject = (BusinessModelObject)it.next();
				if (classToReturn.isInstance(bmObject)) {
					List resources = null;
					if (bmObject instanceof AbstractModelItem) {
						resources = ((AbstractModelItem)bmObject).getResources((businessModelResourceClass==null?(businessModelResourceClass=classForName("com.ralnoro.iquery.metadata.business.BusinessModelResource")):businessModelResourceClass), 65535, true);
					} else {
						resources = bmObject.getResources((businessModelResourceClass==null?(businessModelResourceClass=classForName("com.ralnoro.iquery.metadata.business.BusinessModelResource")):businessModelResourceClass), 65535);
					}
					boolean found = false;
					final Iterator iter = basedOnResources.iterator();
					// Each object is added at most once, on its first matching resource.
					while (!found && iter.hasNext()) {
						final Object basedOnResource = iter.next();
						if (resources.contains(basedOnResource)) {
							results.add(bmObject);
							found = true;
						}
					}
				}
			}
	    }
		
		return results;
    }
	
	public String getID(){
		return getIdentity();
	}
	
	public void setID(String ID) throws MetadataException {
		if (!isLegalID(ID)) {
			// The message lists the characters not allowed in an ID.
			Object[] args = { new String(INVALID_ID_CHARS) };
			throw new MetadataException( getMessageFormatter("BusinessModelImplBadID.txt", args) );
		}

		super.setIdentity(ID);
		this.fireChangeEvent("ID changed");		
	}
	
	/**
	 * Accessor for IDs of the given business Model's base models.
	 */
	public List getBaseModelIDs(){
		List outList = new ArrayList();
		
		if( getParentModel() != null ) {
			String baseModelID = getParentModel().getID();
			
			if( baseModelID != null ) {
				outList.add( baseModelID );
			}
			
			// IDs are ordered nearest base model first. A base model without an ID is skipped, but
			// its own bases are still included.
			outList.addAll( getParentModel().getBaseModelIDs() );
		}
		return outList;
	}
	
	public DataSource getDataSourceByID( String id ) throws MetadataException {
	    final DataSource foundObject = (DataSource)getBusinessModelObjectByID( id, (dataSourceClass==null?(dataSourceClass=classForName("com.ralnoro.iquery.metadata.business.DataSource")):dataSourceClass) );
	    return foundObject;
    }
	
	public BusinessRule getBusinessRuleByID( String id ) throws MetadataException {
	    final BusinessRule foundObject = (BusinessRule)getBusinessModelObjectByID(id, (businessRuleClass==null?(businessRuleClass=classForName("com.ralnoro.iquery.metadata.business.BusinessRule")):businessRuleClass));
	    return foundObject;
	}
	
	public BusinessItem getBusinessItemByID( String id ) throws MetadataException {
	    final BusinessItem foundObject = (BusinessItem)getBusinessModelObjectByID( id, (businessItemClass==null?(businessItemClass=classForName("com.ralnoro.iquery.metadata.business.BusinessItem")):businessItemClass));
	    return foundObject;
	}
	
	/**
	 * Retrieve <b>an</b> object from this BusinessModel that has the given intra-model ID.
	 * 
	 * @param objectIdentity intra-model ID of the desired object
	 * @return the first object in this model with the given ID
	 */
	AbstractBusinessModelObject getItemByID(String objectIdentity) {
		AbstractBusinessModelObject out = null;
		// Searches business items, then data sources, then business rules, stopping at the first
		// match.
		for (int i=0; i<this.businessItems.size() && out==null; ++i) {
			AbstractBusinessModelObject abmo = (AbstractBusinessModelObject)this.businessItems.get(i);
			if (same(abmo.getIntraModelID(), objectIdentity)) {
				out = abmo;
			}
		}
		for (int i=0; i<this.dataSources.size() && out==null; ++i) {
			AbstractBusinessModelObject abmo = (AbstractBusinessModelObject)this.dataSources.get(i);
			if (same(abmo.getIntraModelID(), objectIdentity)) {
				out = abmo;
			}
		}
		for (int i=0; i<this.businessRules.size() && out==null; ++i) {
			AbstractBusinessModelObject abmo = (AbstractBusinessModelObject)this.businessRules.get(i);
			if (same(abmo.getIntraModelID(), objectIdentity)) {
				out = abmo;
			}
		}
		return out;
	}

	/**
	 * Looks up an object by intra-model or inter-model ID; an inter-model ID naming a base model
	 * is resolved in that base model.
	 * @param id intra-model or inter-model ID
	 * @param ofThisClass class the object must be an instance of
	 * @return the object found, or null
	 */
	BusinessModelObject getBusinessModelObjectByID( String id, Class ofThisClass ) throws MetadataException {
		if (id==null)
			throw new IllegalArgumentException(getMessage("BusinessModelImplNullId.txt"));
		if (ofThisClass==null)
			throw new IllegalArgumentException(getMessage("BusinessModelImplNoClass.txt"));

		BusinessModelObject foundBmo = null;
		boolean localGet = !isInterModelID(id);
		String intraModelID = id;
		if (!localGet) {
			String givenBmid = getBusinessModelID(id);
			intraModelID = getIntraModelID(id);
			// An inter-model ID that names this model is resolved locally using only its
			// intra-model part.
			if (same(getIdentity(), givenBmid)) {
				localGet = true;
			} else {
				// Searches this model and its base models; this throws DuplicateMetadataException
				// if more than one model in the chain has the ID.
				AbstractBusinessModel otherBusinessModel = (AbstractBusinessModel)getBusinessModelWithID( givenBmid );
				
				if( otherBusinessModel != null ) {
					foundBmo = otherBusinessModel.getBusinessModelObjectByID( intraModelID, ofThisClass );
				} else {
					if (Logger.isDebugEnabled(this))
						Logger.debug("No " + ofThisClass + " class with the id " + intraModelID, this);
				}
			}
		}
		
		// Find local objects if appropriate
		if (localGet) {
			List containedObjects = this.getAllContainedObjects();
			Iterator it = containedObjects.iterator();
			while (it.hasNext()) {
				final BusinessModelObject bmo = (BusinessModelObject)it.next();
				if (ofThisClass.isInstance(bmo)) {
					final String bmoID = bmo.getIntraModelID();
					if (bmoID!=null && intraModelID.equals(bmoID)) {
						// Two contained objects of the requested class sharing the intra-model ID
						// make the lookup ambiguous, so it fails instead of picking one.
						if (foundBmo != null) {
							throw new MetadataException(getMessageFormatter("BusinessModelImplDuplicateIds.txt", new Object[] { bmoID }));
						} else {
							foundBmo = bmo;
						}
					}
				}
			}
		}
		
		return foundBmo;
	}

	/**
	 * An inter-model ID contains exactly one ".", which is neither the first nor the last character.
	 */
	private static boolean isInterModelID(String id) {
		boolean isInterModelID = false;
		if (id != null) {
			int firstIndex = id.indexOf(".");
			if (firstIndex != -1) {
				int lastIndex = id.lastIndexOf(".");
				// Exactly one "." that is neither first nor last makes an inter-model ID. Example:
				// "BM1.item" qualifies, but ".item", "BM1." and "a.b.c" do not, so those are
				// looked up as local intra-model IDs.
				if (firstIndex==lastIndex && firstIndex!=0 && firstIndex!=id.length()-1) {
					isInterModelID = true;
				}
			}
		}
		return isInterModelID;
	}

	/**
	 * @return the business model ID part of the given inter-model ID.
	 * @throws MetadataException if the ID does not contain exactly one "."
	 * @throws IllegalArgumentException 
	 */
	public static String getBusinessModelID(String interModelID) throws MetadataException {
		if (interModelID==null)
			throw new IllegalArgumentException(getMessage("BusinessModelImplNullInterID.txt"));

		// ! This should use regex so that if the ID is SPACE + "." SPACE then it will not get goobed up
		final int index = interModelID.indexOf(".");
		// Unlike isInterModelID, this accepts a "." at either end. "BM1." yields "BM1", and
		// ".item" yields an empty business model ID.
		if (index==-1 || interModelID.indexOf(".", index+1)!=-1) {
			throw new MetadataException(getMessageFormatter("BusinessModelImplBadInterID.txt"));
		}
		final String bmid = interModelID.substring(0,index);
		return bmid;
	}
	
	/**
	 * @return the intra-model ID part of the given inter-model ID.
	 * @throws MetadataException if the ID does not contain exactly one "."
	 * @throws IllegalArgumentException 
	 */
	public static String getIntraModelID(String interModelID) throws MetadataException {
		if (interModelID==null)
			throw new IllegalArgumentException(getMessage("BusinessModelImplNullInterID.txt"));
		
		// ! This should use regex so that if the ID is SPACE + "." SPACE then it will not get goobed up
		final int index = interModelID.indexOf(".");
		if (index==-1 || interModelID.indexOf(".", index+1)!=-1)
			throw new MetadataException(getMessageFormatter("BusinessModelImplBadInterID.txt"));
		final String intraModelID = interModelID.substring(index+1);

		return intraModelID;
	}

	/**
	 * Generates an inter-model ID.
	 * @throws IllegalArgumentException 
	 */
	public static String getInterModelID(String bmid, String intraModelID) {
		if (bmid==null)
			throw new IllegalArgumentException(getMessage("BusinessModelImplNullBusinessID.txt"));
		if (intraModelID==null)
			throw new IllegalArgumentException(getMessage("BusinessModelImplNullInterID.txt"));
		return bmid + "." + intraModelID;
	}
	
	/**
	 * Returns whether the given ID is used by one of the objects in the model.
	 */
	public boolean isIntraModelIDInUse(String ID) {
		if (ID==null)
			throw new IllegalArgumentException(getMessage("BusinessModelImplNullId.txt"));
		
		//! do this more efficiently
		List idsInUse = getAllContainedIntraModelIDs();
		return idsInUse.contains(ID);
	}
	
	List getAllContainedIntraModelIDs() {
		List outIDs = new ArrayList();
		List objs = getAllContainedObjects();
		for (int i=0; i<objs.size(); ++i) {
			BusinessModelObject bmo = (BusinessModelObject)objs.get(i);
			String thisID = bmo.getIntraModelID();
			if (thisID!=null) {
				outIDs.add(thisID);
			}
		}
		return outIDs;
	}
	
    /* (non-Javadoc)
     * @see com.ralnoro.iquery.metadata.model.BusinessModel#isLegalID(java.lang.String)
     */
    public boolean isLegalID(String ID) {
    	
		boolean isLegal = true;
		
		if (ID==null || ID.trim().length()==0) {
				isLegal = false;	
		} else {
			for (int i=0; i<INVALID_ID_CHARS.length; ++i) {
				if (ID.indexOf(INVALID_ID_CHARS[i])!=-1) {
					isLegal = false;
					break;
				}
			}
		}
		return isLegal;
	}

    private static String makeLegalID(String ID) {
    	
    	// A blank ID becomes "_". Otherwise each illegal character is replaced with "_".
    	if (ID.trim().length()==0) {
    		ID = "_";
    	} else {
    		for (int i=0; i<INVALID_ID_CHARS.length; ++i) {
    			ID = ID.replace(INVALID_ID_CHARS[i], '_');
    		}
    	}
		return ID; 
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoro.iquery.metadata.model.BusinessModel#generateIntraModelID(java.lang.String)
	 */    
	public String generateIntraModelID(String proposedID) {
		if (proposedID==null)
			throw new IllegalArgumentException(getMessage("BusinessModelImplNullId.txt"));
		if (!isLegalID(proposedID))
			proposedID = makeLegalID(proposedID);

		List idsInUse = getAllContainedIntraModelIDs();
		return getUniqueIntraModelID( proposedID, idsInUse, 2 );
	}
	
	protected String getUniqueIntraModelID(String proposedID, List idsInUse, int seed) {
		
		char separator = '_';
		String result = proposedID;
		if (isIntraModelIDUsed(idsInUse, result)) {
			// Append "_<seed>" with an increasing seed until an unused ID is found.
			StringBuffer newID = null;
			final int maxLength = 32;
			// The seed increases on each pass until an ID not already in use is found. The loop
			// ends only when such a value exists, and any finite list of used IDs guarantees one
			// will be reached.
			while (isIntraModelIDUsed(idsInUse, result)) {
				if (newID==null) {
					newID = new StringBuffer();
				} else {
					newID.setLength(0);
				}
				newID.append(separator);
				newID.append(Integer.toString(seed++));
				int length = newID.length();
				// Keeps the suffixed ID within 32 characters when possible. Example: proposed
				// "Sales" with seed 2 becomes "Sales_2", 7 characters, so the suffix is appended
				// as is.
				if (proposedID.length()+length <= maxLength) {
					result = newID.insert(0, proposedID).toString();
				} else {
					// Put the suffix within the first maxLength characters, followed by the rest of the proposed ID.
					newID.insert(0, proposedID.substring(0,maxLength-length));
					newID.append(separator);
					newID.append(proposedID.substring(maxLength-length));
					result = newID.toString();
				}
			}
		}
		return result;
	}

	// IDs are compared case-insensitively on their first 32 characters.
	protected boolean isIntraModelIDUsed(List ids, String newID) {
		boolean isUsed = false;
		// Only the first 32 characters take part in the comparison. Two IDs are treated as the
		// same only when their compared lengths are equal and those regions match, ignoring case.
		// Example: "Sales" and "SALES" count as used, but "Sales" and "Sales_2" do not.
		final int newIDLength = Math.min(32, newID.length());
		for (int i=0, size=ids.size(); !isUsed && i<size; ++i ) {
			final String usedID = (String)ids.get(i);
			final int usedIDLength = Math.min(32, usedID.length());
			if (newIDLength==usedIDLength)
				isUsed = usedID.regionMatches(true, 0, newID, 0, newIDLength);
		}
		return isUsed;
	}
	
    /**
     * Returns a list of the data sources, business rules and business items of this model.
     */
	public List getAllContainedObjects() {
		// The order is data sources, then business rules, then business items. Callers that take
		// the first data source rely on data sources coming first.
		List outList = new ArrayList(dataSources);
		outList.addAll(businessRules);
		outList.addAll(businessItems);
		return outList;
	}
	
	/**
	 * Clears all references to other items within this business model.
	 */
	protected void clearReferencesToModelItems() {
		super.clearReferencesToModelItems();
		
		businessItems = (List)clearItemUsages(businessItems);
		businessRules = (List)clearItemUsages(businessRules);
		dataSources = (List)clearItemUsages(dataSources);
	}
	
	/**
	 * Unlike <code>getObjects(int, Class)</code>, this includes hidden objects.
	 * 
	 * @see BusinessModel#getObjects(boolean, Class)
	 */
	public synchronized List getObjects( boolean includeBaseModels, Class objectType ) {
		List outList = getAllContainedObjects();

		// remove all elements not of type
		Iterator iter = outList.iterator();
		while (iter.hasNext()) {
			BusinessModelObject bmo = (BusinessModelObject)iter.next();
			// A null type keeps every object.
			if (objectType!=null && !objectType.isInstance(bmo)) {
				iter.remove();
			}
		}

		if( includeBaseModels && getParentModel() != null ) {
			outList.addAll( getParentModel().getObjects(includeBaseModels,objectType) );
		}		

		return outList;
	}
	
	/**
	 * Get a list of <code>BusinessModelObject</code>s of this model.
	 * 
	 * @param flags Flags that define the objects that are returned.  Use bitwise
	 * combinatorics to request more than one type.
	 * 		<ul><li>1: include objects from base business models</li>
	 * 		<li>2: include objects that are hidden</li></ul>
	 * @param objectType class the objects must be instances of, or null for all
	 */
	public List getObjects(int flags, Class objectType) {
		final List outList = getAllContainedObjects();
		
		boolean includeBaseModels, includeHiddenObjects;
		// Zero means neither base model objects nor hidden objects are included.
		if (flags==0) {
		    includeBaseModels = false; 
		    includeHiddenObjects = false;
		} else {
		    includeBaseModels = (flags & 1)!=0;
		    includeHiddenObjects = (flags & 2) != 0;
		}

		// remove all elements not of type
		Iterator iter = outList.iterator();
		while (iter.hasNext()) {
			final BusinessModelObject bmo = (BusinessModelObject)iter.next();
			if (objectType!=null && !objectType.isInstance(bmo)) {
				iter.remove();
			} else if (!includeHiddenObjects && bmo.isHidden()) {
				iter.remove();
			}
		}

		if (includeBaseModels && getParentModel()!=null) {
			outList.addAll( getParentModel().getObjects(flags, objectType) );
		}		

		return outList;
	}
	
	/**
	 * @param objectType class of the objects to check, or null for all
	 * @return the objects of this model with a null ID or an ID used more than once
	 */
	public synchronized List getObjectsWithInvalidIDs(Class objectType) {
		List outList = new ArrayList();
		List allIdList = getAllContainedIntraModelIDs();
		
		// 1. get list of objects to be checked (if any)
		List objList = getObjects(false, objectType);

		// 2. look for objects with bad IDs
		for (int i=0; i<objList.size(); ++i) {
			BusinessModelObject bmo = (BusinessModelObject)objList.get(i);
			String thisID = bmo.getIntraModelID();
			if (thisID==null) {
				outList.add(bmo);
			} else {
				// remove one occurence of the ID
				List tempList = new ArrayList(allIdList);
				tempList.remove(thisID);
				// if still contained then there is more than one
				if (tempList.contains(thisID)) {
					outList.add(bmo);
				}
			}
		}
		
		return outList;
    }

	/**
	 * The set of business items, data sources and business rules shouldn't have
	 * any of their objects with conflicting IDs.
	 * 
	 * @return list of those objects found to have an ID already used by an earlier object
	 */
	private List getObjectsWithConflictingIDs() {
		List outList = new ArrayList();
		
		// 1. get list of objects to be checked
		List objectsWithIDs = new ArrayList();
		if( businessItems != null ) {
			objectsWithIDs.addAll( businessItems );
		}
		if( dataSources != null ) {
			objectsWithIDs.addAll( dataSources );
		}
		if( businessRules != null ) {
			objectsWithIDs.addAll( businessRules );
		}
		
		// 2. get set of conflicting IDs
		HashMap usedIDs = new HashMap();
		int size = objectsWithIDs.size();
		for ( int i=0; i<size; ++i) {
			AbstractModelItemWithIdentity itemWithIdentity = (AbstractModelItemWithIdentity)objectsWithIDs.get(i);
			String thisID = itemWithIdentity.getIntraModelIdentity();
			// Only the second and later objects with an ID are reported. A null ID is treated as a
			// key too, so a repeated null also counts as a conflict.
			Object previousValue = usedIDs.put(thisID, USED);
			if (previousValue!=null) {
				outList.add(itemWithIdentity);
			}
		}
		return outList;
    }

	/**
	 * @see BusinessModel#isUsableInQuery()
	 */
	public boolean isUsableInQuery() {
		return getReasonsUnusable().size() == 0;
	}
	
	public List getReasonsUnusable() {
		List reasons = new ArrayList();

		return reasons;
	}

	protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException {
		super.writeDefinition(thisElement, writingContext);
			
		StructureOfData struct = getStructure();
		// A model cannot be saved as both relational and OLAP, because only one inputStructure
		// value can be written.
		if (struct.isRelational() && struct.isOLAP()) {
			final String msg = getMessage("AbstractBusinessModel.InvalidStructureOnSave.txt");
			throw new UnsupportedOperationException(msg);
		} else if (struct.isRelational()) {
			this.setAttr(thisElement, "inputStructure", INPUT_STRUCTURE_RELATIONAL);
		} else if (struct.isOLAP()){
			this.setAttr(thisElement, "inputStructure", INPUT_STRUCTURE_OLAP);
		}
		
		if (dataSources.size()!=0) {
			// Save the server properties ID for future reference by unconnected models.
			getServerProperties();
			if( serverProperties != null ) {
				serverPropertiesID = serverProperties.getID();
				setAttr(thisElement, "serverPropsID", serverPropertiesID );
			}
		}

		DataItemActionType missingDIUsage = writeMissingDataItemUsageMeaning(thisElement);
		if (missingDIUsage != null) {
			writingContext.setMissingDataItemUsage(missingDIUsage);
		}

		// Write data sources first, then business items, then business rules.
		List orderedListOfContents = new ArrayList();
		orderedListOfContents.addAll(dataSources);
		orderedListOfContents.addAll(businessItems);
		orderedListOfContents.addAll(businessRules);
		writeRelatedObjects(orderedListOfContents, thisElement, writingContext, "ContainedItems");

		writeRelatedObjects(_queries, thisElement, writingContext, "Queries");
	}
    
    public void consumeAttributes(AttributesProvider attrsProvider) throws SAXException {
    	super.consumeAttributes(attrsProvider);

		serverPropertiesID = attrsProvider.consumeAttr("serverPropsID");
		
		DataItemActionType missingDIUsage = DataItemActionType.consumeValue(attrsProvider, "missingUsageOnDataItems", null);
		if (missingDIUsage != null) {
			attrsProvider.setDataItemUsageWhenMissing(missingDIUsage);
		}
	
		String struct = attrsProvider.consumeAttr("inputStructure");
		_structureDuringRead = null;
		if (struct!=null) {
			_structureDuringRead = new StructureOfData();
			if (INPUT_STRUCTURE_RELATIONAL.equals(struct)) {
				_structureDuringRead.setIsRelational(true);
			} else if (INPUT_STRUCTURE_OLAP.equals(struct)) {
				_structureDuringRead.setIsOLAP(true);
			} else {
				// Any inputStructure value other than the two known ones is rejected during read.
				throw new NumberFormatException(struct);
			}
		}

		if (serverPropertiesID != null) {
			try {
				this.serverProperties = metadataService.getPropertiesForServer(getSession(), serverPropertiesID);
			} catch (MetadataException e) {
				SAXException se = new SAXException(e);
				// Sets the cause explicitly only when wrapping did not already set it, so getCause
				// reports the metadata exception.
				if (se.getCause() == null) {
					se.initCause(e);
				}
				throw se;
			}			
		}
    }
    
    public void consumeRelatedObjects(RelatedObjectListsHolder riHolder) throws SAXException {
		super.consumeRelatedObjects(riHolder);
		List contents = riHolder.consumeObjects("ContainedItems", abstractModelItemWithIdentityClass==null?(abstractModelItemWithIdentityClass=classForName("com.ralnoro.iquery.metadata.business.impl.AbstractModelItemWithIdentity")):abstractModelItemWithIdentityClass);
		int size = contents.size();
		for (int i=0; i<size; ++i) {
			AbstractModelItemWithIdentity obj = (AbstractModelItemWithIdentity)contents.get(i);
			if (obj instanceof BusinessItem) {
				businessItems.add(obj);
			} else if (obj instanceof DataSource) {
				dataSources.add(obj);
			} else if (obj instanceof BusinessRule) {
				businessRules.add(obj);
			} else {
				throw new IQueryServicesRuntimeException(getMessageFormatter("AbstractBusinessModel.UnknownObjectInXML.fmt.txt", new Object[] { obj.getIdentityString() } ));
			}
		}
		
		this._queries = riHolder.consumeObjects("Queries", businessQueryClass==null?(businessQueryClass=classForName("com.ralnoro.iquery.metadata.business.BusinessQuery")):businessQueryClass);
    }
    
	protected void postPopulationProcessing(ReadingContextV2 readingContext) throws MetadataException {
		long startTimePostPopulationProcessing = 0;
		if (_debugLogReadFlowSummary) {
			debugLogReadFlowSummary("begin post model population processing");
			startTimePostPopulationProcessing = System.currentTimeMillis();
		}
		
		// External resources must be replaced before data items initialise their actions, since
		// those depend on resolved resources.
		List remainingUnresolvedObjects = readingContext.replaceExternalResourcesWithinModel();
		setUnresolvedResources(remainingUnresolvedObjects);

		if( _debugLogReadFlowSummary ) {
			debugLogReadFlowSummary("begin data item valid actions & aggregations initialization");
		}

		// Initialize data item actions + aggregations after all data items are read
		List dataItems = getObjects(false, dataItemImplClass==null?(dataItemImplClass=classForName("com.ralnoro.iquery.metadata.business.impl.DataItemImpl")):dataItemImplClass);
		for ( int i = 0, dataItemCount = dataItems.size(); i < dataItemCount; ++i ) {
			DataItemImpl dii = (DataItemImpl)dataItems.get(i);
			dii.initializeValidActionsAndAggregations();
		}
		
		if (_debugLogReadFlowSummary) {
			debugLogReadFlowSummary("end   data item valid actions & aggregations initialization");
			debugLogReadFlowSummary("begin adding unreferenced columns in data sources");
		}
		List dstReadMods = fixupDataSourceTables();
		readingContext.setDSTReadMods(dstReadMods);
		
		if (_debugLogReadFlowSummary) {
			debugLogReadFlowSummary("end   adding unreferenced columns in data sources");
			debugLogReadFlowSummary("begin setting up listeners in model");
		}
		setUpListenersWithinModel( readingContext.trustedGetObjsCreatedDuringRead() );
		
		if (_debugLogReadFlowSummary) {
			long elapsedTimePostPopulationProcessing = System.currentTimeMillis() - startTimePostPopulationProcessing;
			debugLogReadFlowSummary("end   setting up listeners in model");
			debugLogReadFlowSummary("end   post model population processing (includes any waiting for metadata server): "+ elapsedTimePostPopulationProcessing + "ms");
		}
		// Runs last, after resources are resolved and the data items are initialised.
		convertOLAPResource(dataItems);
	}
	
	/**
	 * For OLAP models, re-creates business-scope expressions of resolved data items that reference
	 * OLAP resources so they use the business and physical scope.
	 * @param dataItems
	 */
	private void convertOLAPResource(final List dataItems) {
		final Iterator dimIter = dataItems.iterator();
		final BusinessModel businessModel = this;
		// Conversion applies only to OLAP models.
		if (!businessModel.getStructure().isOLAP()) {
			return;
		}
		while (dimIter.hasNext()) {
			boolean isUnresolved = false;
			final DataItemImpl dataItem = (DataItemImpl) dimIter.next();
			final Iterator iteratorU = businessModel.getUnresolvedResources().iterator();
			while (iteratorU.hasNext()) {
				final Object objectU = iteratorU.next();
				if (objectU instanceof OMAHierarchy || objectU instanceof OMADimension || objectU instanceof OMACube) {
					isUnresolved = true;
					break;
				}
			}
			// The unresolved-resource scan above is overridden here. The flag finally depends only
			// on the data item's own usability and resolution.
			if (!dataItem.isUsableInQuery()) {
				isUnresolved = true;
			} else {
				isUnresolved = dataItem.isUnresolved();
			}
			if (!isUnresolved) {
				final ExpressionInterface expression = dataItem.getExpression();
				// Expressions that are already OLAP-aware are left unchanged.
				if (expression instanceof ResourceAwareStringExpression && !(expression instanceof OLAPResourceAwareStringExpression)) {
					final ResourceAwareStringExpression raseOld = (ResourceAwareStringExpression) expression;
					ResourceScope raseScope = raseOld.getResourceScope();
					if (raseScope.equals(ResourceScope.BUSINESS_SCOPE)) {
					    final List resources = raseOld.getResources((businessModelResourceClass==null?(businessModelResourceClass=classForName("com.ralnoro.iquery.metadata.business.BusinessModelResource")):businessModelResourceClass), 65535);
						final Iterator iterator = resources.iterator();
						while (iterator.hasNext()) {
							final BusinessModelResource bmaResource = (BusinessModelResource) iterator.next();
							// A business-scope expression that refers to any dimension, hierarchy,
							// level or measure is rebuilt with business and physical scope.
							if (bmaResource instanceof Dimension || bmaResource instanceof Hierarchy || bmaResource instanceof Level || bmaResource instanceof Measure) {
								raseScope = ResourceScope.BUSINESS_AND_PHYSICAL_SCOPE;
							}
						}
					}
					try {
						final ExpressionInterface raseConverted = StringExpressionUtil.getInstance().newExpression(businessModel, raseOld.getText(), expression.getExpressionType(), raseScope);
						if (Logger.isDebugEnabled(this)) {
							Logger.debug(new StringBuffer().append("Expression converted during read").append(raseOld.getText()).toString(), this);
						}
						dataItem.replaceDirectReferences(raseOld, raseConverted);
					} catch (MetadataException me) {
						if (Logger.isDebugEnabled(this)) {
							final Object[] msgArgs2 = { "Expression could not be converted during read. ", me.getLocalizedMessage()};
							final ArrayMessageFormatter msF = new ArrayMessageFormatter(2, msgArgs2);
							Logger.debug(msF.toString(), this);
						}
					}
				}
			}
		}
	}
	
	public void consumeExternalReferenceRelatedItems(RelatedObjectListsHolder rilsHolder) throws SAXException {
		super.consumeExternalReferenceRelatedItems(rilsHolder);

		_unresolvedReferencedItemsWhenUnresolved = rilsHolder.consumeObjects("ReferencedItems", businessModelObjectClass==null?(businessModelObjectClass=classForName("com.ralnoro.iquery.metadata.business.BusinessModelObject")):businessModelObjectClass);
		setBMOsToModelLink(_unresolvedReferencedItemsWhenUnresolved);
	}
	
	/**
	 * Links the given unresolved objects to this model.
	 * @param unresolvedBMOs
	 */
	private void setBMOsToModelLink(List unresolvedBMOs) {
		for (int i=0; i<unresolvedBMOs.size(); ++i) {
			AbstractModelItemWithIdentity ami = (AbstractModelItemWithIdentity)unresolvedBMOs.get(i);
			ami.setModel(this); 
		}
		
	}

	protected void addRelationshipsToUnresolvedResources(IdentityHashMap mapping) {
		noteRelationshipsWithOtherUnresolvedResources(mapping, "ReferencedItems", this._unresolvedReferencedItemsWhenUnresolved);
	}
	
	/**
	 * Writes the most common data item usage as the usage to assume when a data item has none,
	 * if that usage is held by more than 3 data items.
	 * @param thisElement
	 * @return the usage written, or null if none was written
	 */
	private DataItemActionType writeMissingDataItemUsageMeaning(Element thisElement) {
		DataItemActionType missingDIUsage;
		
		int measureCount=0;
		int categoryCount=0;
		int detailCount=0;
		
		for (int i=0, biSize=businessItems.size(); i<biSize; ++i) {
			Object businessItem = businessItems.get(i);
			if (businessItem instanceof DataItemImpl) {
				final DataItem di = (DataItem)businessItem;
				final DataItemActionType u = di.getUsage();
				if (u == DataItemActionType.USAGE_AGGREGATE) {
					++measureCount;
				} else if (u == DataItemActionType.USAGE_CATEGORY) {
					++categoryCount;
				} else if (u == DataItemActionType.USAGE_DETAIL) {
					++detailCount;
				}
			}
		}
		
		// Ties go to category first, then aggregate, then detail, because a later count must be
		// strictly greater to replace it.
		int max = categoryCount;
		missingDIUsage = DataItemActionType.USAGE_CATEGORY;
		if (measureCount>max) {
			max = measureCount;
			missingDIUsage = DataItemActionType.USAGE_AGGREGATE;
		}
		if (detailCount>max) {
			max = detailCount;
			missingDIUsage = DataItemActionType.USAGE_DETAIL;
		}
		final int EVENLY_DIVIDED_ROLES_THRESHOLD = 3;
		// The usage is written only when more than 3 data items have it. Example: 4 category, 2
		// aggregate, 1 detail writes category; 3 each writes nothing.
		if (max>EVENLY_DIVIDED_ROLES_THRESHOLD) {
			setEnumAttr(thisElement, "missingUsageOnDataItems", missingDIUsage);
		} else {
			missingDIUsage = null;
		}
		
		return missingDIUsage;
	}
	
	/**
	 * This function converts the business Model to a readable XML string and pretty prints it.
	 * 
	 * @param spacesPerIndentation
	 * @return the XML text of this model
	 */
	public String toXML(int spacesPerIndentation) throws MetadataException {
		// The write method needs a parent element, so a throwaway document root is used.
		Element bogusParent = newDocumentWithElementName("BogusElement");
		
		if (_debugLogWriteFlowDetails) {
			debugLogWriteFlowDetails("start writing model to a DOM");
		}
		Element element = write(bogusParent);
		if (_debugLogWriteFlowDetails) {
			debugLogWriteFlowDetails("end   writing model to a DOM");
			debugLogWriteFlowDetails("start creating XML String from DOM");
		}

		StringBuffer buf = new StringBuffer();
		buf.append("<?xml version='1.0' encoding='UTF-8'?>");
		// if in pretty format and not in single-line format
		if (spacesPerIndentation != 0) {
			buf.append('\n');
		}

		buf.append(toPrettyString(element, spacesPerIndentation));
		String exportedXml = buf.toString();
		
		if (_debugLogWriteFlowDetails) {
			debugLogWriteFlowDetails("end   creating XML String from DOM");
		}
		
		return exportedXml;
	}
	
    /* (non-Javadoc)
     * @see com.ralnoro.iquery.metadata.business.AbstractBusinessModelObject#write(org.w3c.dom.Element)
     */
    public Element write(Element parentElement) throws MetadataException {
		if (parentElement==null)
			throw new IllegalArgumentException(getMessage("BusinessQueryImplMapItemNull.txt"));
		return writeAsInlineXMLUnder(parentElement).getElement();
    }
    
    protected void readDefinitionV1(Element thisElement, ReadingContext readingContext) throws MetadataException {
        super.readDefinitionV1(thisElement, readingContext); 

        serverPropertiesID = getAttr(thisElement, "serverPropsID");

        readExternalReferencesV1(thisElement, readingContext);
        
		dataSources = v1_readItemListUnderSubelement(thisElement, readingContext,
													"DataSourceList",
													new Class[] { dataSourceClass==null?(dataSourceClass=classForName("com.ralnoro.iquery.metadata.business.DataSource")):dataSourceClass });

		// Fall back to the stored server properties ID if none can be computed from the data sources
		if( dataSources.size() > 0 && getServerProperties() == null ) {
		    this.serverProperties = metadataService.getPropertiesForServer(getSession(), serverPropertiesID);
		}

		v1_readItemListUnderSubelement(
				thisElement
				, readingContext
				, "QualifiedResourceList"
				, new Class[] { qualifiedColumnClass==null?(qualifiedColumnClass=classForName("com.ralnoro.iquery.metadata.business.QualifiedColumn")):qualifiedColumnClass
		      		    , qualifiedLevelClass==null?(qualifiedLevelClass=classForName("com.ralnoro.iquery.metadata.business.QualifiedLevel")):qualifiedLevelClass
		      			} );

		businessRules = v1_readItemListUnderSubelementIgnoreElementNamed(
													thisElement,
													readingContext,
													"BusinessRuleList",
													new Class[] { businessRuleClass==null?(businessRuleClass=classForName("com.ralnoro.iquery.metadata.business.BusinessRule")):businessRuleClass }
													, "ModelIsNewerThanRelease_912");
		

		businessItems = v1_readItemListUnderSubelement( thisElement,
													readingContext,
													"BusinessItemList",
													new Class[] { businessItemClass==null?(businessItemClass=classForName("com.ralnoro.iquery.metadata.business.BusinessItem")):businessItemClass } );
		
    }
    
    protected void readExternalReferencesV1(Element thisElement, ReadingContext readingContext) throws MetadataException {
		// External references are read at most once per model instance.
		if (!externalReferencesRead) {
			externalReferencesRead = true;
			
			Element externalResourcesElement = getSpecificKidElement(thisElement, "ExternalResourceList");
			if (externalResourcesElement!=null) {
				List subelements = getSubelements(externalResourcesElement);
				Iterator it = subelements.iterator();
				while (it.hasNext()) {
					Element xrefElement = (Element)it.next();
					readingContext.readExternalReferenceElement(xrefElement);
				}
			}
		}	    		
    }
    
	protected void postReadV1(ReadingContext readingContext) throws MetadataException {
		super.postReadV1(readingContext);
		
		fixupDataSourceTables();
	}

	/**
	 * 
	 * @throws MetadataException
	 * @return a List of read modifications for data source tables that were modified in ways to tell the API user about
	 */
	private List fixupDataSourceTables() throws MetadataException {
		List dstMods = ListUtils.newList();
		
		Iterator it = dataSources.iterator();
		while (it.hasNext()) {
			Object ds = it.next();
			if (ds instanceof DataSourceTableImpl) {
				DataSourceTableImpl dst = (DataSourceTableImpl)ds;
				
				dst.resolveColumnManagerOmittedColumns();				
				
				DataSourceTableImpl.ReadModification dstMod = dst.addUnusedColumns();
				if (dstMod.hasModsToTellAPIUser()) {
					dstMods.add(dstMod);
				}
			}
		}
		return dstMods;
	}
	
	public IntelligentQueryMetadataServiceInterface getMetadataService(){
		return metadataService;
	}
	
	IntelligentQueryMetadataServiceInterface getService() {
		return metadataService;
	}
	
	void setService(IntelligentQueryMetadataServiceInterface service) {
		metadataService = service;
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoro.iquery.metadata.model.BusinessModel#getResources(java.lang.Class)
	 */
	public List getResources(Class resourceClass) {
    	return getResources(resourceClass, 65535);
	}

	/* (non-Javadoc)
	 * @see com.ralnoro.iquery.metadata.model.BusinessModel#getResources(java.lang.Class, int)
	 */
	public List getResources(Class resourceClass, int flags) {
		resourceClass = Utils.verifyResourceClass(resourceClass);
		List outList = new ArrayList();
		// optimize: can just get business items, rules and data sources for this.
		List bmos = getObjects(false, businessModelObjectClass==null?(businessModelObjectClass=classForName("com.ralnoro.iquery.metadata.business.BusinessModelObject")):businessModelObjectClass);
		
		Iterator it = bmos.iterator();
		while (it.hasNext()) {
			BusinessModelObject bmo = (BusinessModelObject)it.next();

			Utils.addResource(outList, bmo, resourceClass, flags);
		}
		return outList;
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoro.iquery.metadata.model.BusinessModel#replaceResource(com.ralnoro.iquery.metadata.model.BusinessModelResource, com.ralnoro.iquery.metadata.model.BusinessModelResource)
	 */
	public void replaceResource(BusinessModelResource oldResource,
			BusinessModelResource newResource) throws MetadataException {
		replaceResource(oldResource, newResource, true);
	}

	/* (non-Javadoc)
	 * @see com.ralnoro.iquery.metadata.model.BusinessModel#replaceResource(com.ralnoro.iquery.metadata.model.BusinessModelResource, com.ralnoro.iquery.metadata.model.BusinessModelResource, boolean)
	 */
	public void replaceResource(BusinessModelResource oldResource,
			BusinessModelResource newResource, boolean recursive) throws MetadataException {
		changeableCheck();
		
		Utils.ensureNonNullArgument(oldResource);
		Utils.ensureNonNullArgument(newResource);
		
		List allObjects = getAllContainedObjects();
		Iterator it = allObjects.iterator();
		while (it.hasNext()) {
			BusinessModelObject bmo = (BusinessModelObject)it.next();
			bmo.replaceResource(oldResource, newResource, this, recursive);
		}		
	}

	/* (non-Javadoc)
	 * @see com.ralnoro.iquery.metadata.model.BusinessModel#replaceResource(com.ralnoro.iquery.metadata.model.BusinessModelResource, com.ralnoro.iquery.metadata.model.BusinessModelResource, com.ralnoro.iquery.metadata.model.BusinessModel)
	 */
	public void replaceResource(BusinessModelResource oldResource,
			BusinessModelResource newResource, BusinessModel businessModel)
			throws MetadataException {
		replaceResource(oldResource, newResource, businessModel, true);
	}

	/* (non-Javadoc)
	 * @see com.ralnoro.iquery.metadata.model.BusinessModel#replaceResource(com.ralnoro.iquery.metadata.model.BusinessModelResource, com.ralnoro.iquery.metadata.model.BusinessModelResource, com.ralnoro.iquery.metadata.model.BusinessModel, boolean)
	 */
	public void replaceResource(BusinessModelResource oldResource,
			BusinessModelResource newResource, BusinessModel businessModel,
			boolean recursive) throws MetadataException {
		// check to see if the businessModel is this model
		if (businessModel!=this) {			
			throw new IllegalArgumentException(getMessage("BusinessModelImplInvalidBusinessModel.txt"));
		}
		
		replaceResource(oldResource, newResource, recursive);
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoro.iquery.metadata.model.BusinessModel#ruleBasedResourceReplacement(com.ralnoro.iquery.metadata.NamedObjectInterface, com.ralnoro.iquery.metadata.NamedObjectInterface, java.util.Map, boolean)
	 */
	public void ruleBasedResourceReplacement(NamedObjectInterface oldItem,
			NamedObjectInterface newItem, Map relinkRules, boolean recursive)
			throws MetadataException {
		Utils.ruleBasedResourceReplacement(this, oldItem, newItem, relinkRules, recursive);
	}

	protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List intoList) {
	}
		
	protected void accumulateDirectlyReferencedItemsInNonDownwardDefinition(List intoList) {
		super.accumulateDirectlyReferencedItemsInNonDownwardDefinition(intoList);
		if (this.businessItems!=null) {
			intoList.addAll(this.businessItems);
		}
		if (this.businessRules!=null) {
			intoList.addAll(this.businessRules);
		}
		if (this.dataSources!=null) {
			intoList.addAll(this.dataSources);
		}
	}
	
	/**
	 * Also replaces references in the business item, business rule and data source lists.
	 */
	protected void replaceDirectReferences(Object replaceThis, Object withThis) {
		super.replaceDirectReferences(replaceThis, withThis);
		replaceInList(businessItems, replaceThis, withThis);
		replaceInList(businessRules, replaceThis, withThis);
		replaceInList(dataSources, replaceThis, withThis);
	}
	
	protected AbstractModel readFromLocationV1(AbstractModelReference modelRef, ReadingContext readingContext) throws MetadataException {
		AbstractModel outModel = null;
		if (modelRef instanceof BusinessModelReferenceInfoImpl) {
			BusinessModelReferenceInfoImpl brRef = (BusinessModelReferenceInfoImpl)modelRef;
			final String absolutePathToMap = brRef.getAbsolutePathPersistentLocation();
			final InformationMapFactory factory = InformationMapFactory.getInstance();
			SessionContextInterface session = getSession();
			MetadataInterface mi = absolutePathToMetadataInterface(session, absolutePathToMap, readingContext.getMetadataServer(), true);
			if (!(mi instanceof BriefInformationMap)) {
				Object[] args = { absolutePathToMap };
				throw new MetadataException( getMessageFormatter("V2ResourceResolver.NonInformationMapFoundAtPath.fmt.txt", args ) );
			}
			outModel = (AbstractModel)factory.newInformationMap(session, this.metadataService, (BriefInformationMap)mi);
		}
		
		return outModel;
	}
	
	/**
	 * Create a <code>RequiredDataSources</code> rule for this model.
	 */
	public RequiredDataSources newRequiredDataSources() throws MetadataException {
		changeableCheck();
		RequiredDataSources requiredDataSources = new RequiredDataSourcesImpl(this);
		return requiredDataSources;
	}
	
	/*
	 * @see com.ralnoro.iquery.metadata.business.AbstractModel#getResourceConstraints()
	 * 
	 * Adds constraints for the libraries, tables, schemas, cubes and stored processes used by this model.
	 */
	protected IdentityHashMap getResourceConstraints() throws MetadataException {
		IdentityHashMap out = super.getResourceConstraints();

		List dsts = getObjects(false, dataSourceTableClass==null?(dataSourceTableClass=classForName("com.ralnoro.iquery.metadata.business.DataSourceTable")):dataSourceTableClass);
		for (int i=0; i<dsts.size(); ++i) {
			DataSourceTable dst = (DataSourceTable)dsts.get(i);
			SoftwareServer server = dst.getServer();
			
			SASLibrary lib = (SASLibrary)dst.getAccessPath().getRelationalSchema();
			
			Table table = dst.getTable();
			notePotentialRepositoryResourceConstraint(out, server, "SASLibraries", lib);
			notePotentialRepositoryResourceConstraint(out, lib, "Tables", table);
		}

		// Unlike the table query above, cubes from base models are included here.
		List dscs = getObjects(true, dataSourceCubeClass==null?(dataSourceCubeClass=classForName("com.ralnoro.iquery.metadata.business.DataSourceCube")):dataSourceCubeClass);
		for (int i=0; i<dscs.size(); ++i) {
			DataSourceCube dsc = (DataSourceCube)dscs.get(i);
			AccessPathToOlapData accessPath = dsc.getAccessPath();
			SoftwareServer server = accessPath.getServer();
			OlapSchema schema = accessPath.getOlapSchema();
			
			Cube cube = dsc.getCube();
			
			notePotentialRepositoryResourceConstraint(out, server, "Schemas", schema);
			notePotentialRepositoryResourceConstraint(out, schema, "Cubes", cube);
		}

		// Stored process constraints use the first data source's server.
		List rsps = getObjects(false, runStoredProcessClass==null?(runStoredProcessClass=classForName("com.ralnoro.iquery.metadata.business.RunStoredProcess")):runStoredProcessClass );
		SoftwareServer server = null;
		// Stored process constraints are tied to the server of the first data source, base models
		// included. With no server, none are recorded.
		if(rsps.size()>0) {
			server = getServer();
			if(server != null) {
				for(int i=0; i<rsps.size(); ++i) {
					notePotentialRepositoryResourceConstraint(out, server, "StoredProcesses", ((RunStoredProcess)rsps.get(i)).getStoredProcess() );
				}
			}
		}
		
		return out;
	}

	/**
	 * @return the server of the first data source, including base models, or null
	 */
	private SoftwareServer getServer() {
		SoftwareServer out = null;

		List dataSources = getObjects( true, dataSourceClass==null?(dataSourceClass=classForName("com.ralnoro.iquery.metadata.business.DataSource")):dataSourceClass );
		if (dataSources.size()>0) {
			DataSource ds = (DataSource)dataSources.get(0);
			out = ds.getServer();			
		}
		
		return out;
	}

	/**
	 * Gets the appropriate software server for OMA metadata resolution.
	 * @return the OMA server of the first data source, or null
	 */
	OMASoftwareServer getServerProvidingMetadataResourcesForResolution() throws MetadataException {
		SoftwareServer server = getServer();
		if (!(server instanceof OMASoftwareServer)) {
			server = null;
		}
		return (OMASoftwareServer)server;
	}

	/* (non-Javadoc)
	 * @see com.ralnoro.iquery.metadata.business.BusinessModel#setQueries(java.util.List)
	 */
	public void setQueries(List queries) throws MetadataException {
		if( queries == null )
		{
			queries = new ArrayList();
		}
		else
		{
			// The copy means later changes to the caller's list do not affect the model.
			queries = ListUtils.newList( queries );
		}
		ensureProperArgumentTypes(queries, new Class[]{businessQueryClass==null?(businessQueryClass=classForName("com.ralnoro.iquery.metadata.business.BusinessQuery")):businessQueryClass});

		// A query that is this model or one of its ancestors cannot be used as a private query.
		final List lineageAndThis = getLineage();
		lineageAndThis.add(this);
		for (int i=0; i<queries.size(); ++i ) {
			BusinessQuery query = (BusinessQuery)queries.get(i);
			if (lineageAndThis.contains(query)) {
				throw new MetadataException(getMessageFormatter("AbstractBusinessModel.InvalidToUseQueryAsPrivateQuery.fmt.txt", new Object[] { ((AbstractModel)query).getIdentityString() }));
			}
		}
		this._queries = queries;
	}

	/* (non-Javadoc)
	 * @see com.ralnoro.iquery.metadata.business.BusinessModel#getQueries()
	 */
	public List getQueries() throws MetadataException {
		return ListUtils.newList( this._queries );
	}

	/* (non-Javadoc)
	 * @see com.ralnoro.iquery.metadata.business.BusinessModel#getObjectsBasedOn(com.ralnoro.iquery.metadata.business.BusinessQuery, java.lang.Class)
	 */
	public List getObjectsBasedOn(BusinessQuery query, Class classToReturn) throws MetadataException {
	    Class targetClass;
	    if (classToReturn == null) {
	    	if (businessModelObjectClass==null)
	    		targetClass = businessModelObjectClass=classForName("com.ralnoro.iquery.metadata.business.BusinessModelObject");
	    	else
	    		targetClass = businessModelObjectClass;
	    } else {
	    	targetClass = classToReturn;
	    }
	    classToReturn = targetClass;
		final IdentityList out = new IdentityList();

		final List containedObjs = getObjects(false, businessModelObjectClass==null?(businessModelObjectClass=classForName("com.ralnoro.iquery.metadata.business.BusinessModelObject")):businessModelObjectClass);
		for (int i=0, count=containedObjs.size(); i<count; ++i) {
			AbstractBusinessModelObject abmo = (AbstractBusinessModelObject)containedObjs.get(i);
			if (classToReturn.isInstance(abmo) && abmo.isBasedOn(query)) {
				out.add(abmo);
			}
		}
		
		return out.toList();
	}

	/**
	 * @return a cascading filter rule for this model
	 * @throws MetadataException
	 */
	public FilterCascadeRule newFilterCascadeRule() throws MetadataException {
		changeableCheck();
		FilterCascadeRule cascade = new FilterCascadeRuleImpl(this);
		return cascade;		
	}
	
	static Class classForName(String className) {
		
		Class result = null;
		
		try {
	            result = Class.forName(className);
            } catch (ClassNotFoundException cnfe) {
	            // A missing class here is a packaging error, so it is raised as an Error rather
	            // than a checked exception.
	            throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(cnfe);
            }
	                
		return result;
	}
}

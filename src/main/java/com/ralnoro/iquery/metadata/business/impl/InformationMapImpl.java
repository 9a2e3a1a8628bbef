package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.entities.EntityInterface;
import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceInterface;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.StructureOfData;
import com.ralnoro.iquery.metadata.business.BriefInformationMap;
import com.ralnoro.iquery.metadata.business.BusinessItem;
import com.ralnoro.iquery.metadata.business.BusinessModelReferenceInfo;
import com.ralnoro.iquery.metadata.business.BusinessModelResourceList;
import com.ralnoro.iquery.metadata.business.BusinessRule;
import com.ralnoro.iquery.metadata.business.ChangeHistoryItem;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSource;
import com.ralnoro.iquery.metadata.business.DataSourceCube;
import com.ralnoro.iquery.metadata.business.DataSourceTable;
import com.ralnoro.iquery.metadata.business.FilterCascadeRule;
import com.ralnoro.iquery.metadata.business.FilterSet;
import com.ralnoro.iquery.metadata.business.FilterSetMember;
import com.ralnoro.iquery.metadata.business.FilterSetRuleItems;
import com.ralnoro.iquery.metadata.business.FilterSetRulesContainer;
import com.ralnoro.iquery.metadata.business.InformationMap;
import com.ralnoro.iquery.metadata.business.InformationMapFactory;
import com.ralnoro.iquery.metadata.business.KeyRelationships;
import com.ralnoro.iquery.metadata.business.MapFolder;
import com.ralnoro.iquery.metadata.business.ModelVersion;
import com.ralnoro.iquery.metadata.business.Prompt;
import com.ralnoro.iquery.metadata.business.QualifiedColumn;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.business.RootDataItem;
import com.ralnoro.iquery.metadata.impl.OMRBriefInformationMap;
import com.ralnoro.iquery.metadata.impl.cache.TextStoreMgr;
import com.ralnoro.iquery.metadata.physical.Column;
import com.ralnoro.iquery.metadata.physical.Cube;
import com.ralnoro.iquery.metadata.physical.Dimension;
import com.ralnoro.iquery.metadata.physical.ForeignKey;
import com.ralnoro.iquery.metadata.physical.Hierarchy;
import com.ralnoro.iquery.metadata.physical.Key;
import com.ralnoro.iquery.metadata.physical.Measure;
import com.ralnoro.iquery.metadata.physical.OlapSchema;
import com.ralnoro.iquery.metadata.physical.PhysicalResource;
import com.ralnoro.iquery.metadata.physical.SASLibrary;
import com.ralnoro.iquery.metadata.physical.SASOlapServer;
import com.ralnoro.iquery.metadata.physical.SASWorkspaceServer;
import com.ralnoro.iquery.metadata.physical.Table;
import com.ralnoro.iquery.metadata.physical.UniqueKey;
import com.ralnoro.iquery.metadata.physical.jfs.JFSStoredProcess;
import com.ralnoro.iquery.metadata.physical.oma.OMACube;
import com.ralnoro.iquery.metadata.physical.oma.OMAPrimaryKey;
import com.ralnoro.iquery.metadata.physical.oma.OMAResourceImpl;
import com.ralnoro.iquery.metadata.physical.oma.OMATable;
import com.ralnoro.iquery.metadata.resourceutil.physical.ExternalResourceType;
import com.ralnoro.iquery.metadata.resourceutil.physical.PhysicalResourceResolutionTypeComparator;
import com.ralnoro.iquery.metadata.resourceutil.physical.ResourceReplacementProxy;
import com.ralnoro.iquery.util.Logger;
import com.ralnoro.iquery.util.impl.ListUtils;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.metadata.remote.AssociationList;
import com.ralnoro.metadata.remote.CMetadata;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.Root;
import com.ralnoro.metadata.remote.Text;
import com.ralnoro.metadata.remote.TextStore;
import com.ralnoro.metadata.remote.Transformation;
import com.ralnoro.prompts.definitions.PromptDefinitionInterface;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.AuthResult;
import com.ralnoro.services.information.FilterComponent;
import com.ralnoro.services.information.MetadataServerInterface;
import com.ralnoro.services.information.OMIRepositoryInterface;
import com.ralnoro.services.information.RepositoryInterface;
import com.ralnoro.services.information.metadata.FolderInterface;
import com.ralnoro.services.information.metadata.MetadataInterface;
import com.ralnoro.services.information.metadata.PathUrl;
import com.ralnoro.services.logging.LoggerInterface;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.services.user.UserContextInterface;
import com.ralnoro.util.UsageVersion;

import java.io.IOException;
import java.io.StringReader;
import java.net.JarURLConnection;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class InformationMapImpl extends AbstractBusinessModel
	implements InformationMap, FilterSetRulesContainer
{
	/**
	 * Maximum number of characters of the map description stored in OMR.
	 */
	private static final int MAX_OMR_DESC_LENGTH = 200;

	/**
	 * Template used to fetch tables together with their keys and indexes.
	 */
	private static final String KEY_INDEX_TEMPLATE = "<TEMPLATES><PhysicalTable>    <Columns/>    <Indexes/>    <UniqueKeys/>    <ForeignKeys/></PhysicalTable><Column>    <ForeignKeyAssociations/>    <Indexes/>    <Keys/>    <UniqueKeyAssociations/></Column><Index>    <Columns/></Index><ForeignKey>    <KeyAssociations/>    <PartnerUniqueKey/>    <KeyedColumns/></ForeignKey><UniqueKey>    <ForeignKeys/>    <KeyedColumns/></UniqueKey><KeyAssociation>    <ForeignKeyColumn/>    <OwningForeignKey/>    <UniqueKeyColumn/></KeyAssociation></TEMPLATES>";

	private static final String linesep = System.getProperty("line.separator");

	static final String INFORMATION_MAP_TRANSFORM_ROLE = "InformationMap";

	protected static final String READ_TEMPLATE_LATE_BINDING = "<TEMPLATES><Transformation><Prompts/><SourceCode/><Keywords/></Transformation></TEMPLATES>";

	private static final String READ_TEMPLATE_LATE_BINDING_NO_SOURCE = "<TEMPLATES><Transformation><Prompts/><Keywords/></Transformation></TEMPLATES>";

	public static final String XML_PERSISTENCE_SYNTAX_VERSION_LATER_THAN_912 = "00000007";

	InformationMapImpl()
	{
	}

	/**
	 * Creates a new, empty information map using the locale obtained from
	 * Locale.getDefault().
	 *
	 * @param iqService
	 * @param session
	 * @return
	 */
	public static InformationMap newInformationMap(
		IntelligentQueryMetadataServiceInterface iqService,
		SessionContextInterface session)
	{
		return new InformationMapImpl(iqService, session);
	}

	/**
	 * Creates a new, empty information map.
	 * <p>
	 * @param dataLocale This specifies the locale type which describes the user's
	 * language and country preference.
	 * @throws IllegalArgumentException if locale is null.
	 */
	public static InformationMap newInformationMap(
		IntelligentQueryMetadataServiceInterface iqService,
		SessionContextInterface session,
		Locale dataLocale)
	{
		return new InformationMapImpl(iqService, session, dataLocale);
	}

	/**
	 * Creates a new, empty information map.
	 * @param iqService
	 * @param session
	 */
	protected InformationMapImpl(
		IntelligentQueryMetadataServiceInterface iqService,
		SessionContextInterface session)
	{
		this(iqService, session, Locale.getDefault());
	}

	/**
	 * Creates a new, empty information map.
	 * @param iqService
	 * @param session
	 * @param locale This specifies the locale type which describes the user's
	 * language and country preference.
	 */
	protected InformationMapImpl(
		IntelligentQueryMetadataServiceInterface iqService,
		SessionContextInterface session,
		Locale locale)
	{
		super(session, iqService);

		// The locale is checked after super, so any setup in the superclass has already run before
		// the exception.
		if (locale == null)
		{
			String errorMsg = getMessage("InformationMap.NullLocale.txt");
			throw new IllegalArgumentException(errorMsg);
		}
		dataLocale = locale;

		extendedAttributes = null;
		// The root folder is registered like any other folder, with an empty item list.
		rootMapFolder = new MapFolderImpl(this, null);
		addMapFolder(rootMapFolder);
	}

	// Saves a reference to the InformationService handle to be returned
	// by getBriefMap()
	private BriefInformationMap briefMap;

	/**
	 * Gets the BriefInformationMap object representing this information map
	 * in the OMR Metadata Repository.  May be null if the map has never been
	 * saved.
	 */
	public BriefInformationMap getBriefMap() throws MetadataException
	{
		return briefMap;
	}

	/**
	 * Sets the BriefInformationMap object representing this information map
	 * in the OMR Metadata Repository.
	 */
	public void setBriefMap(BriefInformationMap bmap)
	{
		briefMap = bmap;
	}

	/**
	 * @see InformationMap#getModelReference()
	 */
	public AbstractModelReference getModelReference()
		throws MetadataException
	{
		return (AbstractModelReference)getReferenceInfo();
	}

	public BusinessModelReferenceInfo getReferenceInfo()
	{
		String businessModelID = getID();
		String location = null;
		String locationType = "InformationService PathUrl";
		PathUrl path = null;

		if (isUnresolved())
		{
			// Unresolved maps report the location they were read from. Otherwise the brief map's
			// path is used, and failures to get it leave the location null.
			location = getLocationWhenUnresolved();
		}
		else if (briefMap != null)
		{
			try
			{
				path = briefMap.getPathUrl();
				if (path != null)
				{
					location = path.toString();
				}
			}
			catch (ServiceException ex)
			{
				//ignore
			}
			catch (RemoteException ex)
			{
				//ignore.
			}
		}

		return new BusinessModelReferenceInfoImpl(
			this, businessModelID, location, locationType);
	}

	/**
	 * A MapFolder that can own other MapFolders.
	 */
	private MapFolderImpl rootMapFolder;

	/**
	 * Gets the root map folder in the information map's tree of map folders.
	 */
	public MapFolder getRootMapFolder() throws MetadataException
	{
		return rootMapFolder;
	}

	/**
	 * Gets the MapFolder which directly contains the specified Business Item.
	 */
	public MapFolder getMapFolderContaining(BusinessItem item)
		throws MetadataException
	{
		return (MapFolder)items.get(item);
	}

	/**
	 * @return a <code>List</code> containing all <code>BusinessItems</code>
	 * in the Information Map that do not belong to a MapFolder.
	 */
	public List getBusinessItemsNotInMapFolders() throws MetadataException
	{
		List resultList = ListUtils.newList();
		List itemsInTheModel = getObjects(false, BusinessItem.class);
		int count = itemsInTheModel.size();
		for (int index = 0; index < count; index++)
		{
			BusinessItem item = (BusinessItem)itemsInTheModel.get(index);
			// Items are in a folder exactly when they are keys of the items table, so everything
			// else is reported as unfoldered.
			if (!items.containsKey(item))
			{
				resultList.add(item);
			}
		}

		return resultList;
	}
	/**
	 * List of keywords attached to this object.  May be empty, never null.
	 */
	private java.util.List keywords = ListUtils.newList();

	/**
	 * Adds a keyword.
	 */
	public void addKeyword(String keyword)
	{
		keywords.add(keyword);
	}

	/**
	 * Gets a list of keywords for this object. May be empty, never null.
	 */
	public java.util.List getKeywords()
	{
		return ListUtils.newList(keywords);
	}

	public void setKeywords(java.util.List keywords)
	{
		this.keywords = ListUtils.newList(keywords);
	}

	/**
	 * Removes a keyword.  Does nothing if the keyword is not present in
	 * the list.
	 */
	public void removeKeyword(String keyword)
	{
		keywords.remove(keyword);
	}

	/**
	 * Map of user-defined attributes.  These are key-value pairs for information
	 * not already accounted for elsewhere in the information map definition.
	 * Possibly empty, never null.
	 */
	private StringOnlyKeyValuesMapping _attributes;

	{
		_attributes = new StringOnlyKeyValuesMapping();
	}

	/**
	 * Gets the map of attributes. (key=String labelling the attribute,
	 * value=Object holding the value).
	 * The Map object should be modifiable.  i.e. The following pattern should
	 * work:
	 * <pre>
	 * Map myMap = myInfoMap.getAttributes();  // actually retrieve the ones on the map
	 * myMap.put(myKey, myValue);              // modify the map.
	 * myInfoMap.setAttributes(myMap);         // write the attributes back onto the map.
	 * </pre>
	 * @return
	 * @throws MetadataException
	 */
	public Map getAttributes() throws MetadataException
	{
		return _attributes.get();
	}

	/**
	 * Sets the map of attributes.  This attribute is a Map with the
	 * following characteristics:
	 * <ul>
	 * <li> key is a String, either empty or non-null.</li>
	 * <li> value is a String, either empty or non-null.</li>
	 * </ul>
	 * A null map clears the attributes.
	 */
	public void setAttributes(Map attributeMap)
		throws MetadataException
	{
		if (attributeMap != null)
		{
			_attributes.set(attributeMap);
		}
		else
		{
			_attributes.set(new HashMap());
		}
	}

	/**
	 * Sets the label (i.e. name) of the information map.
	 * @param label
	 * @throws MetadataException if the label contains control characters
	 */
	public void setLabel(String label) throws MetadataException
	{
		if (label != null)
		{
			for (int i = 0; i < label.length(); i++)
			{
				// Control characters are rejected. The message reports a 1-based position, so a
				// tab in "a\tb" is reported as 2.
				if (Character.isISOControl(label.charAt(i)))
				{
					String[] msgArgs = { Integer.toString(i + 1) };
					MessageFormatter reasonMsg = getMessageFormatter(
						"InformationMapImpl.InvalidLabelChars.fmt.txt",
						msgArgs);
					throw new MetadataException(reasonMsg);
				}
			}
		}
		super.setLabel(label);
	}

	private Locale dataLocale;
	/**
	 * Gets the data locale.
	 * <p>
	 * @return This specifies the locale type which describes the user's
	 * language and country preference.
	 */
	public Locale getDataLocale()
	{
		return dataLocale;
	}

	public void setDataLocale(Locale newLocale)
	{
		dataLocale = newLocale;
	}

	private EntityInterface extendedAttributes;

	/**
	 * Sets the collection of extended attributes of the BusinessModelObject
	 * to the specified EntityInterface object.
	 */
	public void setExtendedAttributes(EntityInterface attrEntity) throws MetadataException
	{
		extendedAttributes = attrEntity;
	}

	/**
	 * Gets the collection of extended attributes of the BusinessModelObject,
	 * expressed as an EntityInterface object.  Extended attributes
	 * are additional attributes beyond those defined by java type BusinessModelObject.
	 */
	public EntityInterface getExtendedAttributes()
	{
		return this.extendedAttributes;
	}

	/**
	 * A hashtable of map folders, where the keys are folders and the values
	 * are the lists of business items in each folder.
	 */
	private Hashtable folders = new java.util.Hashtable();

	/**
	 * A hashtable of business items, where the keys are business items and
	 * the values are folders.
	 */
	private Hashtable items = new java.util.Hashtable();

	/**
	 * Registers a folder with the information map, with an empty item list.
	 */
	void addMapFolder(MapFolder newFolder)
	{
		// Registering a folder that is already present replaces its item list with an empty one.
		folders.put(newFolder, ListUtils.newList());
	}

	java.util.List getMapFolderItems(MapFolder folder)
	{
		Object itemsList = folders.get(folder);
		return (List)itemsList;
	}

	void addBusinessItemToMapFolder(
		BusinessItem item,
		MapFolder folder)
	{
		// A business item may only be in one map folder
		// at any given time
		if (items.containsKey(item) == true)
		{
			Object bif = items.get(item);
			java.util.List fil = (java.util.List)folders.get(bif);
			fil.remove(item);
		}
		items.put(item, folder);
		java.util.List folderItems =
			(java.util.List)folders.get(folder);
		folderItems.add(item);
	}

	void removeMapFolder(MapFolder folder)
	{
		if (folder != null)
		{
			// The folder's items stay in the items table and must be removed separately with
			// removeAllBusinessItems.
			folders.remove(folder);
		}
	}

	// removes an individual business item from a specific folder
	void removeBusinessItem(BusinessItem item, MapFolder folder)
	{
		if (item != null && folder != null)
		{
			items.remove(item);
			java.util.List fil = (java.util.List)folders.get(folder);
			fil.remove(item);
		}
	}

	java.util.List removeAllBusinessItems(MapFolder folder)
	{
		java.util.List removedItems = ListUtils.newList();
		if (folder != null)
		{
			java.util.List itemsInFolder = getMapFolderItems(folder);
			Iterator itemsIter = itemsInFolder.iterator();

			while (itemsIter.hasNext() == true)
			{
				BusinessItem item = (BusinessItem)itemsIter.next();
				items.remove(item);
				removedItems.add(item);
				// Removing through the iterator keeps the folder's list valid while it is being
				// emptied.
				itemsIter.remove();
			}
		}
		return removedItems;
	}

	public KeyRelationships getKeyRelationships() throws MetadataException
	{
		RepositoryInterface repository = null;
		//As long as we are looping here - assume the Repo is a JOMA repository.

		String jomaType = "PHYSICALTABLE";
		List dataSourceTables = getObjects(true, DataSourceTable.class);
		// assume no data source tables to start with so no dependencies are
		// needed.
		boolean empty = true;
		MessageFormatter unresolvedMsg = null;

		try
		{
			// create a filter component to be used.
			FilterComponent mainFilterComponent = new FilterComponent();
			// All per-table id filters are placed under this main filter with aggregation 1. One
			// repository request then fetches keys and indexes for every resolved table.
			mainFilterComponent.setAggregation(1);

			Iterator it = dataSourceTables.iterator();
			while (it.hasNext())
			{
				DataSourceTable dataSourceTable = (DataSourceTable)it.next();
				Table table = dataSourceTable.getTable();
				if (table instanceof OMATable)
				{
					OMATable omaTable = (OMATable)table;
					Root jomaObject = (Root)omaTable.getOMAObject();
					if (jomaObject != null)
					{
						// The repository type of the last resolved table is used for the whole
						// request.
						jomaType = jomaObject.getCMetadataType();

						// add an dependent filtercomponent to the main filter component.
						FilterComponent subFilterComponent = new FilterComponent(
							"Id",
							0,
							jomaObject.getFQID());

						mainFilterComponent.addComponent(subFilterComponent);

						empty = false;
					}
					else
					{
						// This table is unresolved; remember the message in case
						// no table can be resolved.
						Object[] args = { omaTable };
						unresolvedMsg =	getMessageFormatter("BusinessModelObjectImplObjectNotResolved.fmt.txt", args);
						Logger.warn(unresolvedMsg.toString(), this.getClass());
					}
				}
			}

			if ((repository = getRepository()) != null)
			{
				if (!empty)
				{
					// 532480 is passed to the repository call as given.
					reGetObjectsWithTemplate(
						repository,
						jomaType,
						KEY_INDEX_TEMPLATE,
						532480,
						mainFilterComponent);
				}
				else
				{
					// we have unresolved tables on the map and will
					// throw an exception, so there is no need to
					// look for associations to foreign keys in other
					// tables.
					if (unresolvedMsg != null)
					{
						throw new MetadataException(unresolvedMsg);
					}
				}
		    }
			else
		    {
			    String msg = getMessage("InformationMap.NullRepositoryType.txt");
				Logger.warn(msg, getClass());
		    }
	    }
		catch (java.rmi.RemoteException e)
		{
			Logger.error(e.getLocalizedMessage(), this, e);
			throw new MetadataException(null, e);
	    }
		catch (com.ralnoro.services.ServiceException e)
		{
			Logger.error(e.getLocalizedMessage(), this, e);
			throw new MetadataException(null, e);
	    }
		KeyRelationshipsImpl keyRelationships = new KeyRelationshipsImpl();

		//create keys/FKs/KFAs.
		Iterator it = dataSourceTables.iterator();
		while (it.hasNext())
		{
			DataSourceTable dataSourceTable = (DataSourceTable)it.next();
			Table table = dataSourceTable.getTable();
			//If the table is resolved then create PKs, FKs and KFAs
			if (!table.isUnresolved())
			{
				List businessUniqueKeys = createBusinessUniqueKeys(dataSourceTable);
				List businessForeignKeys = createBusinessForeignKeys(dataSourceTable);
				keyRelationships.addTableAndKeys(dataSourceTable, businessUniqueKeys, businessForeignKeys);
			}
		}
		return (KeyRelationships) keyRelationships;
	}

	public synchronized java.util.List removeBusinessItem(BusinessItem businessItem)
		throws MetadataException
	{
		List dependentItems = super.removeBusinessItem(businessItem);

		MapFolder folder = getMapFolderContaining(businessItem);
		// The item and its dependents are also unlinked from their folders. An item that is in no
		// folder gets a null folder and is skipped.
		removeBusinessItem(businessItem, folder);

		Iterator it = dependentItems.iterator();
		while (it.hasNext())
		{
			BusinessItem item = (BusinessItem)it.next();
			folder = getMapFolderContaining(item);
			removeBusinessItem(item, folder);
		}
		return dependentItems;
	}

	public RootDataItem newDataItem(PhysicalResource physicalResource)
		throws MetadataException
	{
		changeableCheck();
		DataItemImpl item = new DataItemImpl(
			this);
		item.baseItemOnResource(physicalResource);
		return item;
	}

	public RootDataItem newDataItem(PhysicalResource physicalResource, Properties options)
		throws MetadataException
	{
		changeableCheck();
		DataItemImpl item = new DataItemImpl(
			this);
		item.baseItemOnResource(physicalResource, options);
		return item;
	}

	public List newDataItems(DataSource dataSource)
		throws MetadataException
	{
		return newDataItems(dataSource, null/*options*/);
	}

	public List newDataItems(
		DataSource dataSource, Properties options)
		throws MetadataException
	{
		changeableCheck();
		List returnList = new ArrayList();

		// This list makes sure that we don't add an item with an intra-model
		// ID that already exists in this map.
		List idsInUse = getAllContainedIntraModelIDs();

		if (dataSource instanceof DataSourceTable)
		{
			List columns =
				((DataSourceTable)dataSource).getColumns();
			Iterator it = columns.iterator();
			while (it.hasNext())
			{
				Column column = (Column)it.next();
				DataItem item = newDataItem(column, options);
				setUniqueIntraModelID(idsInUse, item);
				returnList.add(item);
			}
		}
		else if (dataSource instanceof DataSourceCube)
		{
			DataSourceCube cube = (DataSourceCube)dataSource;
			List dims = cube.getDimensions();

			for (int d = 0; d < dims.size(); d++)
			{
				Dimension dim = (Dimension)dims.get(d);
				// dimension type 1 is the measures dimension
				if (dim.getDimensionType() == 1)
				{
					List meas = cube.getMeasures();
					for (int m = 0; m < meas.size(); m++)
					{
						DataItem item =	newDataItem((Measure)meas.get(m), options);
						setUniqueIntraModelID(idsInUse, item);
						returnList.add(item);
					}
				}
				else
				{
					List hiers = dim.getHierarchies();
					for (int h = 0; h < hiers.size(); h++)
					{
						Hierarchy hier = (Hierarchy)hiers.get(h);
						DataItem item = newDataItem(hier, options);
						setUniqueIntraModelID(idsInUse, item);
						returnList.add(item);
					}
				}
			}
		}

		return returnList;
	}

	public DataSourceCube newDataSourceCube(
		String reposName,
		String serverName,
		String schemaName,
		String cubeName)
		throws MetadataException
	{
		changeableCheck();
		if (reposName == null || serverName == null || schemaName == null
			|| cubeName == null)
		{
			String errorMsg = getMessage("InformationMapImpl.AllArgumentsMustBeSpecifiedForReposBasedCubeDataSource.txt");
			throw new IllegalArgumentException(errorMsg);
		}
		List serverTypes = new java.util.ArrayList();
		serverTypes.add(SASOlapServer.class);
		IntelligentQueryMetadataServiceInterface service =
			getMetadataService();
		List servers =
			service.getSoftwareServers(getSession(), reposName, serverTypes);
		return
			findComponentsAndCreateDataSourceCube(
				servers,
				serverName,
				schemaName,
				cubeName);
	}

	/**
	 * Only the first server and the first schema with a matching name are
	 * searched.
	 */
	private DataSourceCube findComponentsAndCreateDataSourceCube(
		List servers,
		String serverName,
		String schemaName,
		String cubeName)
		throws MetadataException
	{
		DataSourceCube dataSource = null;
		SASOlapServer foundServer = null;
		OlapSchema foundSchema = null;
		Iterator itServers = servers.iterator();
		// The search stops at the first server whose name matches, ignoring case, even when the
		// schema or cube is not found on it. Later servers with the same name are never searched.
		find: while (itServers.hasNext())
		{
			SASOlapServer server = (SASOlapServer)itServers.next();
			if (sameIgnoreCase(server.getLabel(), serverName))
			{
				foundServer = server;
				java.util.List schemas = foundServer.getOlapSchemas();
				Iterator itSchemas = schemas.iterator();
				while (itSchemas.hasNext())
				{
					OlapSchema schema = (OlapSchema)itSchemas.next();
					if (sameIgnoreCase(schema.getLabel(), schemaName))
					{
						foundSchema = schema;
						List cubes = schema.getCubes();
						Iterator itCubes = cubes.iterator();
						while (itCubes.hasNext())
						{
							Cube cube = (Cube)itCubes.next();
							if (sameIgnoreCase(cube.getLabel(), cubeName))
							{
								dataSource = newDataSourceCube(
									foundServer,
									foundSchema,
									cube);
								dataSource.setLabel(cubeName);
								break find;
							}
						}
						// Only the first matching schema is searched, and an unmatched cube ends
						// the search.
						break;
					}
				}
				break find;
			}
		}
		if (foundServer == null)
		{
			String[] msgArgs = { serverName };
			MessageFormatter message = this.getMessageFormatter(
				"InformationMapImpl.ServerNotFound.fmt.txt",
				msgArgs);
			throw new MetadataException(message);
		}
		else if (foundSchema == null)
		{
			String[] msgArgs = { schemaName, serverName };
			MessageFormatter message = this.getMessageFormatter(
				"InformationMapImpl.SchemaNotFound.fmt.txt",
				msgArgs);
			throw new MetadataException(message);
		}
		else if (dataSource == null)
		{
			String[] msgArgs = { cubeName, schemaName, serverName };
			MessageFormatter message = this.getMessageFormatter(
				"InformationMapImpl.CubeNotFound.fmt.txt",
				msgArgs);
			throw new MetadataException(message);
		}
		return dataSource;
	}

	public DataSourceCube newDataSourceCube(
		String serverName,
		String schemaName,
		String cubeName)
		throws MetadataException
	{
		changeableCheck();
		if (serverName == null || schemaName == null || cubeName == null)
		{
			String errorMsg = getMessage("InformationMapImpl.AllArgumentsMustBeSpecifiedForServerBasedCubeDataSource.txt");
			throw new IllegalArgumentException(errorMsg);
		}
		List serverTypes = new java.util.ArrayList();
		serverTypes.add(SASOlapServer.class);
		IntelligentQueryMetadataServiceInterface service =
			getMetadataService();
		List servers =
			service.getSoftwareServers(getSession(), serverTypes);
		return
			findComponentsAndCreateDataSourceCube(
				servers,
				serverName,
				schemaName,
				cubeName);
	}

	public DataSourceTable newDataSourceTable(
		String reposName,
		String serverName,
		String accessingSchemaName,
		String tableName)
		throws MetadataException
	{
		changeableCheck();
		if (reposName == null || serverName == null
			|| accessingSchemaName == null
			|| tableName == null)
		{
			String errorMsg = getMessage("InformationMapImpl.AllArgumentsMustBeSpecifiedForReposBasedTableDataSource.txt");
			throw new IllegalArgumentException(errorMsg);
		}
		List serverTypes = new java.util.ArrayList();
		serverTypes.add(SASWorkspaceServer.class);
		IntelligentQueryMetadataServiceInterface service =
			getMetadataService();
		List servers =
			service.getSoftwareServers(
				getSession(),
				reposName,
				serverTypes);
		return
			findComponentsAndCreateDataSourceTable(
				servers,
				serverName,
				accessingSchemaName,
				tableName);
	}

	/**
	 * Only the first server and the first library with a matching name are
	 * searched.
	 */
	private DataSourceTable findComponentsAndCreateDataSourceTable(
		List servers,
		String serverName,
		String accessingSchemaName,
		String tableName)
		throws MetadataException
	{
		DataSourceTable dataSource = null;
		SASWorkspaceServer foundServer = null;
		SASLibrary foundLibrary = null;
		Iterator itServers = servers.iterator();
		find: while (itServers.hasNext())
		{
			SASWorkspaceServer server = (SASWorkspaceServer)itServers.next();
			if (sameIgnoreCase(server.getLabel(), serverName))
			{
				foundServer = server;
				List libs = server.getSasLibraries();
				Iterator itLibs = libs.iterator();
				while (itLibs.hasNext())
				{
					SASLibrary library = (SASLibrary)itLibs.next();
					if (sameIgnoreCase(
						library.getLabel(),
						accessingSchemaName))
					{
						foundLibrary = library;
						List tables = library.getAccessibleTables();
						Iterator itTables = tables.iterator();
						while (itTables.hasNext())
						{
							Table table = (Table)itTables.next();
							if (sameIgnoreCase(table.getLabel(), tableName))
							{
								dataSource = newDataSourceTable(
									foundServer,
									foundLibrary,
									table);
								dataSource.setLabel(tableName);
								break find;
							}
						}
						// Only the first library whose name matches is searched for the table.
						break;
					}
				}
				break find;
			}
		}
		if (foundServer == null)
		{
			String[] msgArgs = { serverName };
			MessageFormatter message = getMessageFormatter(
				"InformationMapImpl.ServerNotFound.fmt.txt",
				msgArgs);
			throw new MetadataException(message);
		}
		else if (foundLibrary == null)
		{
			String[] msgArgs = { accessingSchemaName, serverName };
			MessageFormatter message = getMessageFormatter(
				"InformationMapImpl.SchemaNotFound.fmt.txt",
				msgArgs);
			throw new MetadataException(message);
		}
		else if (dataSource == null)
		{
			String[] msgArgs =
				{ tableName, accessingSchemaName, serverName };
			MessageFormatter message = getMessageFormatter(
				"InformationMapImpl.TableNotFound.fmt.txt",
				msgArgs);
			throw new MetadataException(message);
		}

		return dataSource;
	}

	public DataSourceTable newDataSourceTable(
		String serverName,
		String accessingSchemaName,
		String tableName)
		throws MetadataException
	{
		changeableCheck();
		if (serverName == null || accessingSchemaName == null
			|| tableName == null)
		{
			String errorMsg = getMessage("InformationMapImpl.AllArgumentsMustBeSpecifiedForServerBasedTableDataSource.txt");
			throw new IllegalArgumentException(errorMsg);
		}
		List serverTypes = new java.util.ArrayList();
		serverTypes.add(SASWorkspaceServer.class);
		IntelligentQueryMetadataServiceInterface service =
			getMetadataService();
		List servers =
			service.getSoftwareServers(getSession(), serverTypes);
		return
			findComponentsAndCreateDataSourceTable(
				servers,
				serverName,
				accessingSchemaName,
				tableName);
	}

	public FilterCascadeRule newFilterCascadeRule() throws MetadataException
	{
		throw new UnsupportedOperationException();
	}

	/**
	 * Writes the map to the repository, storing it in the specified
	 * folder and adding the specified textual description to the
	 * change history of the model.  If a map with the same name already
	 * exists in that folder, it is overwritten.
	 * @param folderToSaveInto The folder at which the map should be stored.
	 * @param changeHistoryDescription A textual description of the saved map
	 * which gets added to this map's change history.
	 * @param saveOptions An optional Map containing save options to give the
	 * API more direction about how to save the map.
	 * @return Map, status info of the save operation.
	 * @throws MetadataException
	 */
	public synchronized java.util.Map save(
		FolderInterface folderToSaveInto,
		String changeHistoryDescription,
		java.util.Map saveOptions)
		throws MetadataException
	{
		InformationMapSaveOptions mapSaveOptions = new InformationMapSaveOptions(saveOptions);
		if (folderToSaveInto == null)
		{
			String errorMsg = getMessage("InformationMapImpl.NullSaveToFolder.txt");
			throw new IllegalArgumentException(errorMsg);
		}
		String mapName = getLabel();
		// An empty or null label cannot be saved. The limit of 60 counts characters, so "MyMap"
		// (5) passes and a 61-character label fails.
		if ((mapName == null) || (mapName.length() == 0))
		{
			MessageFormatter formatter = this.getMessageFormatter(
				"InformationMapImpl.CannotSaveWithNullOrEmptyName.txt");
			throw new MetadataException(formatter);
		}
		else if (mapName.length() > 60)
		{
			MessageFormatter formatter = this.getMessageFormatter(
				"InformationMapImpl.NameIsLongerThan60CharMax.fmt.txt",
				new Object[] { mapName });
			throw new MetadataException(formatter);
		}

		return write(
			folderToSaveInto,
			changeHistoryDescription,
			this.briefMap,
			mapSaveOptions);
	}


	public BriefInformationMap save(
		FolderInterface folderToSaveInto,
		String changeHistoryDescription)
		throws MetadataException
	{
		// This save returns the result map, which is discarded here. The caller gets the brief map
		// that write stored instead.
		save(folderToSaveInto, changeHistoryDescription, (java.util.Properties)null);
		return getBriefMap();
	}

	public synchronized BriefInformationMap save(String changeHistoryDescription)
		throws MetadataException
	{
		try
		{
			FolderInterface folderToSaveInto = null;
			// save(String) needs an earlier save, because the target folder is taken from the
			// existing brief map.
			if (briefMap == null)
			{
				MessageFormatter errorMsg = getMessageFormatter("InformationMapImpl.MapNotPreviouslySaved.txt");
				throw new MetadataException(errorMsg);
			}
			else
			{
				folderToSaveInto = briefMap.getOwningFolder();
				return save(folderToSaveInto, changeHistoryDescription);
			}
		}
		catch (ServiceException e)
		{
			throw new MetadataException(null, e);
		}
		catch (RemoteException e)
		{
			throw new MetadataException(null, e);
		}
	}

	private java.util.Map write(
		FolderInterface folderToSaveInto,
		String changeNote,
		MetadataInterface readFromSmartObject,
		InformationMapSaveOptions saveOptions)
		throws MetadataException
	{
		Map saveOperationResultsForUser = new HashMap();

		BriefInformationMap outBriefObject = null;
		// cleanupInfo is cleared once the write succeeded; otherwise it undoes the partial write
		AbstractModel.FailedWriteCleanupInfo cleanupInfo = new AbstractModel.FailedWriteCleanupInfo();
		try
		{
			java.util.List privatePromptsCreated = null;
			java.util.List promptsFromReplacedMap = null;
			MetadataInterface briefObjectToReplace = null;

			// Disallow write over the map if the map originally read
			// is not compatible with this software
			if ((readFromSmartObject != null) && (!readFromSmartObject.isCompatible()))
			{
				UsageVersion versionFromMapOriginallyRead = readFromSmartObject.getUsageVersion();
				Object[] args = {
					getLabel(),
					versionFromMapOriginallyRead,
					OMRBriefInformationMap.CURRENT_VERSION};
				MessageFormatter formatter = this.getMessageFormatter(
					"InformationMapImpl.WriteOverNotAllowedBecauseRunningOlderSoftware.fmt.txt",
					args);
				throw new MetadataException(formatter);
			}

			// The history item is added to the in-memory model before the XML is produced, so the
			// saved XML includes this save.
			ChangeHistoryItem historyItem = newChangeHistoryItem(changeNote);
			this._changeHistory.add(historyItem);
			cleanupInfo.setUpdatedChangeHistory(this._changeHistory);

			AbstractModel.ModelWritingInput input =
				new AbstractModel.ModelWritingInput(true, false);
			RepositoryInterface ri = folderToSaveInto.getRepository();
			if (!(ri instanceof OMIRepositoryInterface))
			{
				// Only metadata server repositories are supported.
				MessageFormatter formatter = getMessageFormatter(
					"AbstractModel.NonMetadataServerRepositoryTypeNotSupported.txt");
				throw new MetadataException(formatter);
			}
			OMIRepositoryInterface repos = (OMIRepositoryInterface)ri;
			input.setRepository(repos);
			cleanupInfo.setRepository(repos);
			input.setCleanupInfo(cleanupInfo);

			AbstractModel.ModelWritingResults writeResults = writeModelUnderAndFinalizeXML(input);

			Element modelElement = writeResults.getElement();
			StringBuffer mapXMLBuffer = new StringBuffer();
			// The stored text is the 8-character syntax version prefix followed by the XML.
			// getMapXML strips exactly 8 characters when reading, so the prefix length must not
			// change.
			mapXMLBuffer.append(
				getStoredTextPrefix()).  // persistence syntax version prefix
				append(
				"<?xml version='1.0' encoding='UTF-8'?>").append(
				toString(modelElement));
			String mapXML = mapXMLBuffer.toString();

			privatePromptsCreated = writeResults.getPrivateExternalPromptsNeedingAssociations();

			java.util.List transformationSourcesToLinkTo =
				computeTransformationSources(
					writeResults.getMetadataRepositoryResources());

			// Are we going to write the map under a Brief Map that already
			// exists in the repository ("rewrite")?  Or would we be saving a
			// totally new map ("write")?
			briefObjectToReplace = (BriefInformationMap)folderToSaveInto.getItemByType(getLabel(), "InformationMap");

			// Do initial authorization checks
			checkAuthorizationToWrite(briefObjectToReplace, folderToSaveInto, repos);

			boolean replacingObject = briefObjectToReplace != null;

			UsageVersion usageVersionToWrite = getUsageVersionToWrite(writeResults);

			Root omrObject;
			Transformation transform = null;
			MetadataInterface smartObjectToSaveTo = null;
			if (!replacingObject)
			{
				transform = (Transformation)newOmrObject("Transformation", repos, getLabel());
				transform.setTransformRole(getOMRTransformRole());
				transform.setPublicType(getPublicTypeToWrite());
				smartObjectToSaveTo = repos.factoryProcess(transform);
			}
			else // Write a map on top of existing map brief and map xml in the OMR
			{
				smartObjectToSaveTo = briefObjectToReplace;
				promptsFromReplacedMap = smartObjectToSaveTo.getPrompts();

				omrObject = (Root)smartObjectToSaveTo.getRepositoryEntity();

				if (!(omrObject instanceof Transformation))
				{
					staticPersistenceError(this.getMessageFormatter("OMRInformationMapPersistor.PersistingToNonTransformationObj.txt"));
				}
				transform = (Transformation)omrObject;

				double previousVersionEncoded = transform.getUsageVersion();
				UsageVersion previousVersion = UsageVersion.decode(previousVersionEncoded);

				writetimeVersionIncreaseCheck(usageVersionToWrite, previousVersion, saveOptions, saveOperationResultsForUser);
			}

			if (!(smartObjectToSaveTo instanceof BriefInformationMap))
			{
				Object[] args = {
					(smartObjectToSaveTo == null ? "null" : smartObjectToSaveTo.getClass().getName())
					};
				MessageFormatter formatter = this.getMessageFormatter(
					"InformationMapImpl.FailedToCreateProperObjectType.fmt.txt",
					args);
				throw new MetadataException(formatter);
			}
			outBriefObject = (BriefInformationMap)smartObjectToSaveTo;

			// Writes and reads of the same brief map are serialized on this object, so a reader
			// never sees a half-written TextStore.
			Object syncObject = getSynchronizationObject(outBriefObject, getSession());
			synchronized (syncObject)
			{
				if (replacingObject)
				{
					// re-fetch the Transformation just to make sure we're overwriting the
					// right one
					transform = (Transformation)readCompositeObjectFromOmr(
						transform, repos, READ_TEMPLATE_LATE_BINDING);

					String transformRole = transform.getTransformRole();
					if ((transformRole == null) || (!transformRole.equals(getOMRTransformRole())))
					{
						staticPersistenceError(this.getMessageFormatter("OMRInformationMapPersistor.PersistingToNonInfoMapTransObj.txt"));
					}
				}

				transform.setName(getLabel());
				transform.setDesc(getDescription());
				transform.setUsageVersion(usageVersionToWrite.encode());
				transform.setPublicType(getPublicTypeToWrite());
				transform.setIsUserDefined(1);

				TextStore omrTextStore = null;
				Text sourceCode = transform.getSourceCode();
				if (sourceCode instanceof TextStore)
				{
					omrTextStore = (TextStore)sourceCode;
				}
				else // no TextStore yet, create a new one
				{
					omrTextStore = (TextStore)newOmrObject("TextStore", repos, getLabel());
				}
				omrTextStore.setStoredText(mapXML);

				outBriefObject.setPrompts(privatePromptsCreated);
				transform.setSourceCode(omrTextStore);

				AssociationList tSources = transform.getTransformationSources();
				tSources.clear();
				// Objects that no longer exist are not linked as transformation sources.
				transformationSourcesToLinkTo = filterNonWriteAccessibleObjs(transformationSourcesToLinkTo, repos);
				tSources.addAll(transformationSourcesToLinkTo);
				if (!replacingObject)
				{
					// Only a new map is added to the folder. A replaced map is already a member of
					// it.
					folderToSaveInto.addItem(outBriefObject);
				}
				outBriefObject.update();

				// Clearing cleanupInfo here marks the write as committed, so the finally block
				// does not undo it. Every step that can fail before this point must stay above
				// this line.
				cleanupInfo = null;
				// The TextStore is removed from its stores after the write, so later reads fetch
				// the text again.
				removeJomaObjectFromItsStores(omrTextStore);
			}

			// The map write succeeded; remove the prompts of the replaced map.
			deletePromptsQuietly(promptsFromReplacedMap, repos);
		}

		catch (RemoteException e)
		{
			// The cleanup in the finally block still runs after these exceptions are rethrown,
			// because cleanupInfo is only cleared once outBriefObject.update() has succeeded.
			Logger.error(null, this, e);
			throw new MetadataException(null, e);
		}
		catch (ServiceException e)
		{
			Logger.error(null, this, e);
			throw new MetadataException(null, e);
		}
		catch (MdException e)
		{
			Logger.error(null, this, e);
			throw new MetadataException(null, e);
		}
		finally
		{
			if (cleanupInfo != null)
			{
				cleanupInfo.cleanupFromFailedWrite();
			}
		}

		// briefMap is set only on success. After a failed write it keeps its previous value, so
		// save(String) still targets the old location.
		briefMap = outBriefObject;
		return saveOperationResultsForUser;
	}

	private void checkAuthorizationToWrite(
		MetadataInterface briefObjectToReplace,
		FolderInterface folderToSaveInto,
		OMIRepositoryInterface repos) throws MetadataException, ServiceException, RemoteException
	{
		// A new map needs WriteMemberMetadata on the folder, while an existing map needs
		// WriteMetadata on the map itself.
		boolean newMap = (briefObjectToReplace == null);
		if (newMap)
		{
			if (!folderToSaveInto.isAuthorized("WriteMemberMetadata"))
			{
				throw new MetadataException(
					getMessageFormatter("InformationMapImpl.NotAuthorizedToCreate.txt"));
			}
		}
		else
		{
			if (!briefObjectToReplace.isAuthorized("WriteMetadata"))
			{
				throw new MetadataException(
					getMessageFormatter("InformationMapImpl.NotAuthorizedToUpdate.txt"));
			}
		}

		// Creating a new map or writing prompts creates new repository objects, which also needs
		// WriteMetadata on the repository.
		if (willCreateOMRObjectsWhenWriting(newMap))
		{
			if (!repos.isUserAuthorizedInRepository("WriteMetadata"))
			{
				Object[] args = { getLabel(), repos.getDefaultRepositoryName() };
				throw new MetadataException(
					getMessageFormatter("InformationMapImpl.CannotCreateNewObjectsInRepository.fmt.txt", args));
			}
		}
	}

	private boolean willCreateOMRObjectsWhenWriting(boolean newMapIsBeingCreated)
	{
		// Any prompt on the map counts, because prompts are written as separate repository
		// objects.
		return newMapIsBeingCreated || (getObjects(false, Prompt.class).size() > 0);
	}

	/**
	 * @return possibly reduced size copy of the input list, only with
	 * objects that are JOMA objects that actually exist
	 */
	private java.util.List filterNonWriteAccessibleObjs(
		java.util.List jomaObjects, OMIRepositoryInterface repos)
		throws ServiceException, RemoteException
	{
		java.util.List out = new java.util.ArrayList(jomaObjects.size());

		 java.util.Iterator it = jomaObjects.iterator();
		 while (it.hasNext())
		 {
			Object jomaObject = it.next();
			if (jomaObject instanceof Root)
			{
				MetadataInterface mi = repos.factoryProcess(jomaObject);
				if (mi != null)
				{
					if (!mi.isObjectAlive())
					{
						warnNoLongerExists(mi);
					}
					else
					{
						out.add(jomaObject);
					}
				}
			}
		}

		return out;
	}

	private void warnNoLongerExists(MetadataInterface mi)
	{
		String type;
		try
		{
			type = mi.getType();
		}
		catch (RemoteException e)
		{
			type = getMessage("Unknown.txt");
		}

		String name;
		try
		{
			name = mi.getName();
		}
		catch (RemoteException e)
		{
			name = getMessage("Unknown.txt");
		}

		MessageFormatter formatter = getMessageFormatter(
			"InformationMapImpl.ObjectNoLongerExists.fmt.txt", new Object[] { type, name });
		Logger.warn(formatter.toString(), this);
	}

	private void writetimeVersionIncreaseCheck(
		UsageVersion usageVersionToWrite,
		UsageVersion previousVersion,
		InformationMapSaveOptions saveOptions,
		Map saveOperationResultsForUser)
		throws MetadataException
	{
		// perform check to see if we're allowed to upgrade the version or not
		// according to the save options.  Maps older than 9.2 are not checked.
		if (previousVersion.compareTo(IQUsageVersions.VERSION_92) >= 0)
		{
			int majorVersionToWrite = usageVersionToWrite.getMajorVersion();
			int previousMajorVersion = previousVersion.getMajorVersion();
			// Raising the major version needs the AllowMajorVersionIncrease option set to "true",
			// compared ignoring case. Without it the save fails with reason code 234, and the
			// minor check below uses 235.
			if (majorVersionToWrite > previousMajorVersion && !saveOptions.shouldWeAllowMajorVersionIncrease())
			{
				if (Logger.isDebugEnabled(this))
				{
					Logger.debug(
						(new StringBuffer()).append("SAVE of information map failed because it would upgrade the ").append(
						"major version number from ").append(previousVersion.toString()).append(
						" to ").append(usageVersionToWrite.toString()).append(
						" and save option allowing this was not set.").toString(), this);
				}
				Object[] args = { this };
				MessageFormatter formatter = getMessageFormatter(
					"InformationMapImpl.WriteOverNotAllowedBecauseItWouldUpgradeMajorVersion.fmt.txt", args);
				MetadataException e = new MetadataException(formatter);
				Reason reason = new Reason(this, Reason.REASON_NOT_PERSISTABLE, Reason.SUBREASON_SAVING_MAP_WOULD_INCREASE_ITS_MAJOR_VERSION, formatter);
				e.setReason(reason);
				throw e;
			}

			int minorVersionToWrite = usageVersionToWrite.getMinorVersion();
			int previousMinorVersion = previousVersion.getMinorVersion();
			if (minorVersionToWrite > previousMinorVersion &&
				!saveOptions.shouldWeAllowMinorVersionIncrease())
			{
				if (Logger.isDebugEnabled(this))
				{
					Logger.debug(
						(new StringBuffer()).append("SAVE of information map failed because it would upgrade the ").append(
						"minor version number from ").append(previousVersion.toString()).append(
						" to ").append(usageVersionToWrite.toString()).append(
						" and save option allowing this was not set.").toString(), this);
				}
				Object[] args = { this };
				MessageFormatter formatter = getMessageFormatter(
					"InformationMapImpl.WriteOverNotAllowedBecauseItWouldUpgradeMinorVersion.fmt.txt", args);
				MetadataException e = new MetadataException(formatter);
				Reason reason = new Reason(this, Reason.REASON_NOT_PERSISTABLE, Reason.SUBREASON_SAVING_MAP_WOULD_INCREASE_ITS_MINOR_VERSION, formatter);
				e.setReason(reason);
				throw e;
			}

			// A successful save that raises the version is reported to the caller through the
			// returned map.
			if (previousVersion.compareTo(usageVersionToWrite) < 0)
			{
				saveOperationResultsForUser.put(
					"SaveResultedInVersionIncrease",
					"true");
			}
		}
	}

	protected String getLocationWhenNotUnresolved()
		throws MetadataException
	{
		String out = null;
		if (briefMap != null)
		{
			try
			{
				com.ralnoro.services.information.metadata.PathUrl path =
					briefMap.getPathUrl();

				if (path != null)
				{
					out = path.getAbsolutePath();
				}
			}
			catch (java.rmi.RemoteException e)
			{
				throw new MetadataException(null, e);
			}
			catch (com.ralnoro.services.ServiceException e)
			{
				throw new MetadataException(null, e);
			}
		}

		return out;
	}

	protected MetadataInterface getSmartObject()
	{
		return briefMap;
	}

	protected boolean hasPersistedStorageLocation()
	{
		return super.hasPersistedStorageLocation() || this.briefMap != null;
	}

	protected void writeDefinition(
		Element thisElement,
		WritingContext writingContext)
		throws MetadataException
	{
		super.writeDefinition(thisElement, writingContext);

		writeForeignObjectUnderNewSubelement(
			dataLocale,
			thisElement,
			writingContext,
			"DataLocale");
		writeForeignObjectUnderNewSubelement(
			this.extendedAttributes,
			thisElement,
			writingContext,
			"ExtendedAttributes");
		writeRelatedObject(
			this.rootMapFolder,
			thisElement,
			writingContext,
			"RootFolder");
		// The attributes element is written only when there is at least one attribute.
		if ((this._attributes != null) && (this._attributes.count() > 0))
		{
			writeRelatedObject(
				this._attributes,
				thisElement,
				writingContext,
				"KeyValueAttributes");
		}

		writeRelatedObject(
			this._generalFilterSet,
			thisElement,
			writingContext,
			"GeneralFilterSet");

		// The jar version is written as an attribute. When the manifest is unavailable,
		// "NotAvailable" is written instead.
		String jarVersion = getJarVersionToWrite();
		setAttrWithEmptyDefault(thisElement, "iqSvcsJarVersion", jarVersion);
	}

	public void consumeAttributes(AttributesProvider attrsProvider)
		throws SAXException
	{
		super.consumeAttributes(attrsProvider);

		attrsProvider.consumeAttrEmptyDefault("iqSvcsJarVersion");
	}

	public void consumeRelatedObjects(RelatedObjectListsHolder rih)
		throws SAXException
	{
		super.consumeRelatedObjects(rih);

		dataLocale = (Locale)rih.consumeForeignObject("DataLocale");
		extendedAttributes =
			(EntityInterface)rih.consumeForeignObject("ExtendedAttributes");
		this.rootMapFolder = (MapFolderImpl)rih.consumeObject("RootFolder");

		StringOnlyKeyValuesMapping attributes =
			(StringOnlyKeyValuesMapping)rih.consumeObject("KeyValueAttributes");
		// When the XML holds no attributes element, the empty mapping set up at construction is
		// kept.
		this._attributes = attributes == null ? this._attributes : attributes;

		this._generalFilterSet =
			(FilterSet)rih.consumeObject("GeneralFilterSet");
	}

	protected void adjustTopSubelementsOrder(ArrayList priorityElementNames)
	{
		priorityElementNames.add("ContainedItems");
		priorityElementNames.add("RootFolder");
		priorityElementNames.add("DataLocale");
		priorityElementNames.add("KeyValueAttributes");
		priorityElementNames.add("ChangeHistory");

	}

	public Element write(Element parentElement, BusinessModelResourceList mapResources)
		throws MetadataException
	{
		throw new UnsupportedOperationException();
	}

	protected void readDefinitionV1(
		Element thisElement,
		ReadingContext readingContext)
		throws MetadataException
	{
		super.readDefinitionV1(thisElement, readingContext);

		this.rootMapFolder =
			(MapFolderImpl)v1_readItemDirectlyUnderElement(
				thisElement,
				readingContext,
				"MapFolder",
				new Class[] { MapFolderImpl.class });

		extendedAttributes = v1_readExtendedAttributes(thisElement);
		readGeneralFilterSetV1(thisElement, readingContext);

		java.util.List subelements = getSubelements(thisElement);
		int size = subelements.size();
		for (int i = 0; i < size; ++i)
		{
			Element subelement = (Element)subelements.get(i);
			String elementName = subelement.getTagName();

			if (elementName.equals("InformationMapAttributeList"))
			{
				readInformationMapAttributesV1(subelement);
			}
			else if (elementName.equals("DataLocale"))
			{
				readLocaleV1(subelement);
			}
		}
	}

	protected void resolveExternalDependenciesV1(final ReadingContext resolutionContext)
			throws MetadataException
	{
		InformationMapExternalResourceResolver handler = new InformationMapExternalResourceResolver(resolutionContext);
		handler.setDoResolve(resolutionContext.isDoResolveExternalResources());
		handler.bindExternalResources();
	}

	public void read(Element elMapModel, java.util.Map availableResources)
		throws MetadataException
	{
		throw new UnsupportedOperationException();
	}

	/**
	 * Reads in an information map corresponding to the specified BriefInformationMap object.
	 *
	 * @param briefMap Handle to the information map, as stored in the OMR
	 * metadata repository.
	 *
	 * @param iqService IntelligentQueryMetadataService service that called this method
	 *
	 * @param session the session used for reading the map
	 *
	 * @throws MetadataException
	 */
	public static FactoryResultsImpl readInNewMap(
		BriefInformationMap briefMap,
		IntelligentQueryMetadataServiceInterface iqService,
		SessionContextInterface session)
		throws MetadataException
	{
		return readInNewMap(briefMap, iqService, session, false, true);
	}

	/**
	 * Reads in an information map corresponding to the specified BriefInformationMap object.
	 *
	 * @param briefMap Handle to the information map, as stored in the OMR
	 * metadata repository.
	 *
	 * @param iqService IntelligentQueryMetadataService service that called this method
	 *
	 * @param session the session used for reading the map
	 *
	 * @param externalOnly if true, only the external resources of the map are processed
	 *
	 * @param doResolveExternalResources if false, no attempt is made to
	 * resolve external resources
	 *
	 * @throws MetadataException
	 */
	public static FactoryResultsImpl readInNewMap(
		BriefInformationMap briefMap,
		IntelligentQueryMetadataServiceInterface iqService,
		SessionContextInterface session,
		boolean externalOnly,
		boolean doResolveExternalResources)
		throws MetadataException
	{
		long start = 0;
		if (_debugLogReadFlowSummary)
		{
			debugLogReadFlowSummary(">> InformationMapImpl.readNewMap(BriefInformationMap)");
			start = System.currentTimeMillis();
		}
		if (ExtraLoggingContexts._debugLogMapReadingPerformance)
		{
			ExtraLoggingContexts.debugLogMapReadingPerformance(
				"> Reading (fetching and parsing) infomap from briefMap: " + briefMap.toString()
				);
			start = System.currentTimeMillis();
		}

		FactoryResultsImpl results = fetchMap(
			briefMap, iqService, session, externalOnly, doResolveExternalResources);

		if (_debugLogReadFlowSummary)
		{
			long end = System.currentTimeMillis();
			debugLogReadFlowSummary("<< InformationMapImpl.readNewMap(BriefInformationMap): " + (end - start) + "ms");
		}
		if (ExtraLoggingContexts._debugLogMapReadingPerformance)
		{
			long end = System.currentTimeMillis();
			ExtraLoggingContexts.debugLogMapReadingPerformance(
				"< done reading (" + (end - start) + "ms)"
				);
		}

		return results;
	}

	/**
	 * Reads in an information map from an already parsed DOM element.
	 */
	public static InformationMapImpl readInNewMap(
		Element mapElement,
		java.util.Map linkedResources,
		IntelligentQueryMetadataServiceInterface iqService,
		SessionContextInterface session)
		throws MetadataException
	{
		long timestamp = 0;
		if (_debugLogReadFlowSummary)
		{
			timestamp = System.currentTimeMillis();
			debugLogReadFlowSummary(">> InformationMapImpl.readNewMap(Element)");
		}
		if (_debugLogReadFlowDetails) debugLogReadFlowDetails("start instantiation of InformationMapImpl");
		InformationMapImpl outMap = new InformationMapImpl(iqService, session);
		if (_debugLogReadFlowDetails) debugLogReadFlowDetails("end   instantiation of InformationMapImpl");

		ModelVersion version = getModelVersionAttr(mapElement, "ver");

		boolean v2XML = outMap.checkModelVersion(version);
		if (v2XML)
		{
			if (_debugLogReadFlowSummary) debugLogReadFlowSummary("  V2 XML recognized.  Using DOM V2 parsing flow -- DOM because API was given DOM.");

			ReadingContextV2 readingContext = new ReadingContextV2(outMap);
			outMap.readDOMV2(mapElement, readingContext);
		}
		else
		{
			if (_debugLogReadFlowSummary) debugLogReadFlowSummary("  V1 XML recognized.  Using old V1 parsing flow.");

			InformationMapReadingContext readingContext = new InformationMapReadingContext(outMap);
			outMap.readV1(mapElement, readingContext);
		}

		if (_debugLogReadFlowSummary)
		{
			long elapsedTime = System.currentTimeMillis() - timestamp;
			debugLogReadFlowSummary("<< InformationMapImpl.readNewMap(Element): " + elapsedTime + "ms (does not include DOM parse time)");
		}

		return outMap;
	}

	/**
	 * Reads in an information map from its XML text.  If
	 * doProcessExternalResourcesOnly is true, only the external resources
	 * section of the map is read.
	 */
	public static FactoryResultsImpl readInNewMap(
		String mapText,
		IntelligentQueryMetadataServiceInterface iqService,
		SessionContextInterface session,
		boolean doResolveExternalResources,
		boolean doProcessExternalResourcesOnly,
		java.util.List privatePromptSmartObjectsAttachedToModelInMetadataServer,
		boolean versionAlreadyChecked,
		MetadataServerInterface metadataServer)
		throws MetadataException
	{
		long timestamp = 0;
		if (_debugLogReadFlowSummary)
		{
			timestamp = System.currentTimeMillis();
			debugLogReadFlowSummary(">> InformationMapImpl.readNewMap(String)    String size = " + mapText.length());
		}
		if (_debugLogReadFlowDetails) debugLogReadFlowDetails("start instantiation of InformationMapImpl");
		InformationMapImpl outMap = new InformationMapImpl(iqService, session);
		if (_debugLogReadFlowDetails)
		{
			debugLogReadFlowDetails("end   instantiation of InformationMapImpl");
			debugLogReadFlowDetails("start quick determination of model version");
		}

		ModelVersion modelVersion = null;
		boolean v2XML;
        // When the brief map already had a positive major version, the text is taken as V2 and is
        // not pre-parsed to find its version.
        if (versionAlreadyChecked)
        {
            // a checked version implies the V2 persistence syntax
            v2XML = true;
        }
        else
        {
	        modelVersion = quickGetModelVersion(mapText);
	        v2XML = outMap.checkModelVersion(modelVersion);
        }
		if (_debugLogReadFlowDetails) debugLogReadFlowDetails("end   quick determination of model version");

		java.util.List dstModifications;

		if (v2XML)
		{
			if (_debugLogReadFlowSummary) debugLogReadFlowSummary("  V2 XML recognized.  Using new V2 parsing flow.");

			ReadingContextV2 readingContext = new ReadingContextV2(outMap, metadataServer);
			readingContext.setDoResolveExternalResources(doResolveExternalResources);
			String xmlToParse = mapText;
			if (doProcessExternalResourcesOnly)
			{
				xmlToParse = getMapExternalResourcesString(v2XML, mapText);
			}
			readingContext.setAssociatedPromptSmartObjects(privatePromptSmartObjectsAttachedToModelInMetadataServer);
			outMap.readV2(xmlToParse, readingContext);

			dstModifications = readingContext.getDSTReadMods();
		}
		else
		{
			if (_debugLogReadFlowSummary) debugLogReadFlowSummary("  V1 XML recognized.  Using old V1 parsing flow.");

			String externalString = mapText;
			if (doProcessExternalResourcesOnly)
			{
				externalString = getMapExternalResourcesString(v2XML, mapText);
			}

			Document doc = newDocument(externalString);
			Element mapElement = doc.getDocumentElement();
			InformationMapReadingContext readingContext = new InformationMapReadingContext(outMap, metadataServer);
			readingContext.setDoResolveExternalResources(doResolveExternalResources);
			outMap.readV1(mapElement, readingContext);
			// V1 reading records no data source table modifications, so an empty list is returned.
			dstModifications = ListUtils.newList(0);
		}

		if (_debugLogReadFlowSummary)
		{
			long elapsedTime = System.currentTimeMillis() - timestamp;
			debugLogReadFlowSummary("<< InformationMapImpl.readNewMap(String): " + elapsedTime + "ms");
		}

		return new FactoryResultsImpl(outMap, dstModifications);
	}

	/**
	 * Cuts the map XML down to the map element and its external resources
	 * element.  Returns the text unchanged if no external resources end tag
	 * is found.
	 */
	private static String getMapExternalResourcesString(boolean v2XML, String mapText)
			throws MetadataException
	{
		int endOfInfoMapTag = -1;
		int startOfExternalResourcesTag = -1;
		int endOfExternalResourcesTag = -1;
		int startOfEndInfoMapTag = -1;
		int endOfInfoMap = -1;
		final String infoMapElement;
		final String externalResourcesElement;
		if (v2XML)
		{
			infoMapElement = "InformationMap";
			externalResourcesElement = "ExternalResources";
		}
		else
		{
			infoMapElement = "InformationMap";
			externalResourcesElement = "ExternalResourceList";
		}
		final String startInfoMapElement = "<" + infoMapElement;
		final String startExternalResources = "<" + externalResourcesElement;
		final String endExternalResources = "</" + externalResourcesElement + ">";
		final String endInfoMapElement = "</" + infoMapElement + ">";

		int startIndex = mapText.indexOf(startInfoMapElement);
		// For example, for "<InformationMap
		// ver='2'><A/><ExternalResources>..</ExternalResources></InformationMap>" the result keeps
		// only the map start tag, the ExternalResources element and the closing tag.
		endOfInfoMapTag = mapText.indexOf('>', startIndex+startInfoMapElement.length())+1;
		startOfExternalResourcesTag = mapText.indexOf(startExternalResources, endOfInfoMapTag);
		// When the start tag is missing, startOfExternalResourcesTag is -1, and indexOf treats a
		// negative start as 0.
		int endExternResIndex = mapText.indexOf(endExternalResources, startOfExternalResourcesTag);
		// With no end tag for the resources element, the whole text is returned unchanged, so the
		// full map is read.
		if (endExternResIndex <= 0)	return mapText;
		endOfExternalResourcesTag = endExternResIndex+endExternalResources.length();
		startOfEndInfoMapTag = mapText.indexOf(endInfoMapElement, endOfExternalResourcesTag);
		endOfInfoMap = mapText.length();

		StringBuffer pS = new StringBuffer(mapText.length());
		pS.append(mapText.substring(0, endOfInfoMapTag));
		pS.append(mapText.substring(startOfExternalResourcesTag, endOfExternalResourcesTag));
		pS.append(mapText.substring(startOfEndInfoMapTag, endOfInfoMap));

		String externalString = pS.toString();
		return externalString;
	}

	private void readV2(String mapText, ReadingContextV2 readingContext)
			throws MetadataException
	{
		try
		{
			if (_debugLogReadFlowDetails) debugLogReadFlowDetails("Begin creating InputSource to parse");
			InputSource inputSource = new InputSource(new StringReader(mapText));
			if (_debugLogReadFlowDetails) debugLogReadFlowDetails("end   creating InputSource to parse");

			if (useDOMWhenReadingMap())
			{
				if (_debugLogReadFlowSummary) debugLogReadFlowSummary("  USER OVERRIDE to use DOM instead of SAX for parsing V2 XML.");

				if (_debugLogReadFlowDetails) debugLogReadFlowDetails("begin getting DOM parser");
				DocumentBuilder domParser = getDOMParser();
				if (_debugLogReadFlowDetails) debugLogReadFlowDetails("end   getting DOM parser");

				if (_debugLogReadFlowDetails) debugLogReadFlowDetails("before calling DOM parser");
				Document doc = domParser.parse(inputSource);
				if (_debugLogReadFlowSummary) debugLogReadFlowSummary("  Done creating DOM tree from XML string.");
				if (_debugLogReadFlowDetails)
				{
					debugLogReadFlowDetails("after  calling DOM parser");
					debugLogReadFlowDetails("before dispensing DOM");
				}
				readDOMV2(doc.getDocumentElement(), readingContext);
				if (_debugLogReadFlowDetails) debugLogReadFlowDetails("after  dispensing DOM");
			}
			else
			{
				if (_debugLogReadFlowSummary) debugLogReadFlowSummary("  Parsing model V2 XML using SAX.");
				readSAXV2(inputSource, readingContext);
			}
		}
		catch (ParserConfigurationException e)
		{
			throw new MetadataException(null, e);
		}
		catch (IOException e)
		{
			throw new MetadataException(null, e);
		}
		catch (SAXException e)
		{
			throw new MetadataException(null, e);
		}
	}

	private void readDOMV2(Element mapElement, ReadingContextV2 readingContext)
			throws MetadataException
	{
		XMLV2ModelHandler xmlHandler = new XMLV2ModelHandler(readingContext);
		pushXMLAndPostProcess(mapElement, xmlHandler, readingContext);
	}

	private void readSAXV2(InputSource inputSource, ReadingContextV2 readingContext)
			throws MetadataException
	{
		if (_debugLogReadFlowDetails) debugLogReadFlowDetails("begin creating handler");
		XMLV2ModelHandler xmlHandler = new XMLV2ModelHandler(readingContext);
		long time = 0;

		if (_debugLogReadFlowDetails)
		{
			debugLogReadFlowDetails("end   creating handler");
			debugLogReadFlowDetails("begin SAX parsing & model creation");
			time = System.currentTimeMillis();
		}

		pushXMLAndPostProcess(inputSource, xmlHandler, readingContext);

		if (_debugLogReadFlowDetails)
		{
			long elapsedTime = System.currentTimeMillis() - time;
			debugLogReadFlowDetails("end   SAX parsing & model creation: " + elapsedTime + "ms");
		}
	}

	private static ModelVersion quickGetModelVersion(String mapText)
		throws MetadataException
	{
		ModelVersion out = null;

		XMLV2VersionHandler handler = new XMLV2VersionHandler();
		InputSource inputSource = new InputSource(new StringReader(mapText));

		try
		{
			SAXParser parser = getSAXParser();

			// this should always lead to throw here
			parser.parse(inputSource, handler);
		}
		catch (ParserConfigurationException e)
		{
			// could not set up the parser
			throw new MetadataException(null, e);
		}
		catch (SAXException e)
		{
			// the handler stops the parse once it has the version
			out = handler.getModelVersion();

			// or perhaps it indicates problems with the map XML
			if (out == null)
			{
				throw new MetadataException(null, e);
			}
		}
		catch (IOException e)
		{
			// may be unread-able
			throw new MetadataException(null, e);
		}

		return out;
	}

	/**
	 * Switches map reading from SAX to DOM parsing, controlled by a System
	 * property, e.g.:
	 *
	 * -DSAS.IQ.READ.MAPS.USING.DOM=1
	 *
	 * @return true if SAS.IQ.READ.MAPS.USING.DOM is set and != "0"
	 */
	private static boolean useDOMWhenReadingMap()
	{
		String prop = System.getProperty("SAS.IQ.READ.MAPS.USING.DOM");
		// Any value other than "0" selects DOM parsing, for example "1" or "yes".
		boolean forceToUseDOM= prop != null && (!prop.equals("0"));

		return forceToUseDOM;
	}

	private void readLocaleV1(Element dataLocaleElement)
	{
		if (dataLocaleElement != null)
		{
			String language = getAttr(dataLocaleElement, "language");
			String country = getAttr(dataLocaleElement, "country");
			String variant = getAttr(dataLocaleElement, "variant");
			// An element with no country or variant gets empty strings. A missing element means
			// the default locale.
			dataLocale = new Locale(
				language,
				country != null ? country : "",
				variant != null ? variant : "");
		}
		else
		{
			dataLocale = Locale.getDefault();
		}
	}

	private void readInformationMapAttributesV1(Element elAttributesList)
			throws MetadataException
	{
		LinkedHashMap attributesRead = new LinkedHashMap();

		java.util.List subelements = getSubelements(elAttributesList);
		int size = subelements.size();
		for (int i = 0; i < size; ++i)
		{
			Element subelement = (Element)subelements.get(i);
			String elementName = subelement.getTagName();

			if (elementName.equals("AttributeItem"))
			{
				String key = getAttr(subelement, "key");
				String value = getAttr(subelement, "value");
				attributesRead.put(key, value);
			}
		}
		_attributes.set(attributesRead);
	}

	public boolean isPersistable()
	{
		Logger.debug(">> InformationMap isPersistable", this);
		boolean persistable = super.isPersistable();

		if (persistable == false)
		{
			return false;
		}

		// Additionally check that all keywords are Strings.
		Iterator it = keywords.iterator();

		// Keywords can be set from any list, so non-String entries make the map non-persistable.
		while (persistable && it.hasNext())
		{
			Object obj = it.next();

			if (!(obj instanceof String))
			{
				persistable = false;
			}
		}

		Logger.debug("<< InformationMap ", this);

		return persistable;
	}

	/**
	 * Produces the user-readable description of this object.
	 * @see Object#toString()
	 */
	public String toString()
	{
		return this.getLabel();
	}

	/**
	 * Produces a detailed, possibly multi-line explanatory
	 * string, describing contents of the information map.
	 */
	public String toDebugString()
	{
		return linesep + "InformationMap name: " + getLabel() + ", desc: " + getDescription() + linesep + "InformationMap contents: " +
			(this.rootMapFolder != null ? this.rootMapFolder.toString() : "null");
	}

	protected String getDefinitionElementName()
	{
		return "InformationMap";
	}

	public RepositoryInterface getRepository()
		throws MetadataException
	{
		RepositoryInterface repository = null;

		// Look at all tables and cubes on the map for the repository they come from.
		// If we have a resolved table or cube get the repository from that object.
		// If we still can not get the repository, do the best we can to get the one
		// for the session's user's authoring repository.

		try
		{
			BriefInformationMap briefMap = getBriefMap();
			if (briefMap != null)
			{
				repository = briefMap.getRepository();
			}
			else
			{
				// An unsaved map takes its repository from the first data source found in a
				// metadata server repository. If there is none, it uses the user's authoring
				// repository, so the result can still be null.
				List allTables = getObjects(2, DataSource.class);
				Iterator tablesIter = allTables.iterator();
				while (tablesIter.hasNext() && repository == null)
				{
					DataSource ds = (DataSource)tablesIter.next();
					RepositoryInterface repos = getRepositoryForDataSource(ds);
					// Note, only use the table if it is in the OMR
					if (repos instanceof OMIRepositoryInterface)
					{
						repository = repos;
					}
				}
			}

			if (repository == null)
			{
				SessionContextInterface session = getSession();
				if (session != null)
				{
					UserContextInterface user = session.getUserContext();
					if (user != null)
					{
						try
						{
							repository = user.getAuthRepository();
						}
						catch (ServiceException e)
						{
							Logger.error(e.getLocalizedMessage(), this, e);
							throw new MetadataException(null, e);
						}
					}
				}
			}

			return repository;
		}
		catch (RemoteException e)
		{
			Logger.error(e.getLocalizedMessage(), this, e);
			throw new MetadataException(null, e);
		}
	}

	/**
	 * Retrieves the repository in which the data source was found.  If the data source is
	 * not an OMA based DataSourceTable or DataSourceCube, no repository will be returned.
	 *
	 * @param dataSource the data source to get the repository from
	 * @throws MetadataException
	 * @throws RemoteException
	 */
	private RepositoryInterface getRepositoryForDataSource(DataSource dataSource)
		throws MetadataException, RemoteException
	{
		RepositoryInterface repository = null;
		CMetadata cMeta = null;
		if (dataSource instanceof DataSourceTable)
		{
			DataSourceTable dst = (DataSourceTable)dataSource;
			Table table = dst.getTable();
			if (table != null && table instanceof OMATable)
			{
				OMATable omaTable = (OMATable)table;
				cMeta = omaTable.getOMAObject();
			}
		}
		else if (dataSource instanceof DataSourceCube)
		{
			DataSourceCube dsc = (DataSourceCube)dataSource;
			Cube cube = dsc.getCube();
			if (cube != null && cube instanceof OMACube)
			{
				OMACube omaCube = (OMACube)cube;
				cMeta = omaCube.getOMAObject();
			}
		}
		if (cMeta != null)
		{
			SessionContextInterface session = getSession();
			repository = getRepositoryFromObject(cMeta, session);
		}
		return repository;
	}

	/**
	 * Creates all necessary BusinessUniqueKeys (and their related
	 * BusinessForeignKeys) for the given table.  If the Table is not an OMA table
	 * or it does not have any UniqueKeys, the returned List will be empty.
	 *
	 * @param dataSourceTable the table whose BusinessUniqueKeys are to be created
	 *
	 * @return a List of <code>com.ralnoro.iquery.metadata.business.UniqueKey</code>
	 * objects that represent the unique keys on the table, created using the given
	 * DataSourceTable
	 */
	private List createBusinessUniqueKeys(DataSourceTable dataSourceTable)
			throws MetadataException
	{
		List businessUniqueKeys = ListUtils.newList();
		Table table = dataSourceTable.getTable();
		if (table instanceof OMATable)
		{ //get Unique Keys
			List physicalUniqueKeys = table.getKeys(UniqueKey.class);

			com.ralnoro.iquery.metadata.business.UniqueKey businessUniqueKey;
			Iterator it = physicalUniqueKeys.iterator();

			while (it.hasNext())
			{
				UniqueKey uniqueKey = (UniqueKey)it.next();

				businessUniqueKey = createBusinessUniqueKey(dataSourceTable, uniqueKey);
				if (businessUniqueKey != null)
				{
					businessUniqueKeys.add(businessUniqueKey);
				}
			}
		}
		return businessUniqueKeys;
	}

	/**
	 * Creates a BusinessUniqueKey and all necessary related BusinessForeignKeys
	 * for given PhysicalUniqueKey and the given DataSourceTable We need the
	 * DataSourceTable in order to get the Columns from the Table that correspond
	 * to the PhysicalUniqueKey
	 *
	 * @param dataSourceTable the DataSourceTable where the PhysicalUniqueKey
	 * lies
	 * @param physicalUniqueKey the PhysicalUniqueKey on which we must base the
	 * BusinessUniqueKey
	 *
	 * @return a BusinessUniqueKey for the given physicalUniqueKey; null if no
	 * QualifiedColumns are found for the PhysicalUniqueKey
	 */
	private com.ralnoro.iquery.metadata.business.UniqueKey createBusinessUniqueKey(
		DataSourceTable dataSourceTable,
		UniqueKey physicalUniqueKey)
		throws MetadataException
	{
		com.ralnoro.iquery.metadata.business.UniqueKey businessUniqueKey = null;
		InformationMap informationMap = (InformationMap)this;
		List dataSourceTables = informationMap.getObjects(true, DataSourceTable.class);

		List businessForeignKeys = ListUtils.newList();

		List qualifiedColumnsForUniqueKey = null;
		qualifiedColumnsForUniqueKey =
			getQualifiedColumnsForKey(dataSourceTable.getColumns(), physicalUniqueKey);

		// A unique key whose columns are not on the map yields null, and the caller skips it.
		if (!(qualifiedColumnsForUniqueKey.isEmpty()))
		{
			List foreignKeys = physicalUniqueKey.getForeignKeys();
			Iterator it = foreignKeys.iterator();
			while (it.hasNext())
			{
				ForeignKey physicalForeignKey = (ForeignKey)it.next();

				List foreignKeyTables = getKeyTables(dataSourceTables, physicalForeignKey);
				Iterator it2 = foreignKeyTables.iterator();
				while (it2.hasNext())
				{
					DataSourceTable foreignKeyTable = (DataSourceTable)it2.next();

					List qualifiedColumnsForForeignKey = ListUtils.newList();
					qualifiedColumnsForForeignKey = getQualifiedColumnsForKey(foreignKeyTable.getColumns(), physicalForeignKey);
					if (!(qualifiedColumnsForForeignKey.isEmpty()))
					{
						List columnPairs = getQualifiedColumnsForColumnPairs(physicalForeignKey, qualifiedColumnsForUniqueKey, qualifiedColumnsForForeignKey);
						if (!columnPairs.isEmpty())
						{
							com.ralnoro.iquery.metadata.business.ForeignKey businessForeignKey = new ForeignKeyImpl(physicalForeignKey, foreignKeyTable, qualifiedColumnsForForeignKey, columnPairs);
							businessForeignKeys.add(businessForeignKey);
						}
					}
				}
			}

			boolean isPrimary = false;
			if (physicalUniqueKey instanceof OMAPrimaryKey)
			{
				isPrimary = true;
			}
			businessUniqueKey = new UniqueKeyImpl(physicalUniqueKey, dataSourceTable, qualifiedColumnsForUniqueKey, businessForeignKeys, isPrimary);
			it = businessForeignKeys.iterator();
			//now that we have business unique key all foreign keys for this unique key can reference the unique key.
			while (it.hasNext())
			{
				com.ralnoro.iquery.metadata.business.ForeignKey businessForeignKey = (com.ralnoro.iquery.metadata.business.ForeignKey)it.next();
				businessForeignKey.setUniqueKey(businessUniqueKey);
			}
		}

		return businessUniqueKey;
	}

	/**
	 * Retrieves the DataSourceTables for a given Key.
	 *
	 * @param dataSourceTables List of DataSourceTables where we search for key.
	 * @param key Key whose Tables we are looking for.
	 *
	 * @return List of DataSourceTables in which the given key was found.
	 */
	private List getKeyTables(List dataSourceTables, Key key)
		throws MetadataException
	{
		List returnTables = ListUtils.newList();

		Class keyType;
		if (key instanceof ForeignKey)
		{
			keyType = ForeignKey.class;
		}
		else
		{
			keyType = UniqueKey.class;
		}

		Iterator it = dataSourceTables.iterator();
		while (it.hasNext())
		{
			DataSourceTable dst =	(DataSourceTable)it.next();
			Table table = dst.getTable();

			List keysFromTable = table.getKeys(keyType);
			if (keysFromTable.contains(key))
			{
				returnTables.add(dst);
			}

		}

		return returnTables;
	}

	/**
	 *  Returns a list of QualifiedColumn[] elements.  Each element
	 * of the list is an array of two elements.  the first element
	 * is the qualifiedColumn in the unique key, the second is corresponding
	 * qualifiedColumn in the foreign key.
	 *
	 * @param foreignKey foreignKey whose column pairs we are looking for
	 * @param qualifiedColumnsForUniqueKey qualifiedColumns List for UniqueKey
	 * @param qualifiedColumnsForForeignKey qualifiedColumns List for ForeignKey
	 *
	 * @return a list of QualifiedColumn[] elements.  Each element of the list is an array
	 * of two elements.  the first element is the qualifiedColumn in the unique key, the second
	 * is corresponding qualifiedColumn in the foreign key.  If no column pairs are found, then
	 * the list is empty.  We do not return null on an error.  It is assumed that whatever calls
	 * this method has checked to make sure both lists are not empty.
	 */
	private List getQualifiedColumnsForColumnPairs(
		ForeignKey foreignKey,
		List qualifiedColumnsForUniqueKey,
		List qualifiedColumnsForForeignKey)
		throws MetadataException
	{
		List columnPairs = ListUtils.newList();

		// We need to use the Column Pairs from the ForeignKey.
		// However, the QualifiedColumn lists do not know about key database
		// constraints, so we need to go to the Column level.
		// We then need to go back to the QualifiedColumn to actually return
		// the pair.

		List uniqueColumns = ListUtils.newList();
		List foreignColumns = ListUtils.newList();

		Iterator it = qualifiedColumnsForUniqueKey.iterator();
		while (it.hasNext())
		{
			QualifiedColumn qc = (QualifiedColumn)it.next();
			uniqueColumns.add(qc.getColumn());
		}

		it = qualifiedColumnsForForeignKey.iterator();
		while (it.hasNext())
		{
			QualifiedColumn qc = (QualifiedColumn)it.next();
			foreignColumns.add(qc.getColumn());
		}

		List physicalPairs = foreignKey.getColumnPairs();
		it = physicalPairs.iterator();
		while (it.hasNext())
		{
			Column[] columns = (Column[])it.next();
			Column uniqueColumn = columns[0];
			Column foreignColumn = columns[1];
			// skip incomplete pairs
			if (uniqueColumn != null && foreignColumn != null)
			{
				// The pairs rely on both columns being present in their lists. A pair with a
				// column that is not on the map is skipped.
				int uniquePosition = uniqueColumns.indexOf(uniqueColumn);
				int foreignPostion = foreignColumns.indexOf(foreignColumn);
				if (uniquePosition < 0 || foreignPostion < 0)
				{
					continue;
				}

				QualifiedColumn[] qualifiedColumns =
					{
						(QualifiedColumn)qualifiedColumnsForUniqueKey.get(uniquePosition),
						(QualifiedColumn)qualifiedColumnsForForeignKey.get(foreignPostion)
				};
				columnPairs.add(qualifiedColumns);
			}
		}
		return columnPairs;
	}

	/**
	 * This method returns an ordered List of QualifiedColumns for a given
	 * PhysicalKey.  The ordering corresponds with the ordering of the
	 * Columns associated with the Key.
	 *
	 * @param qualifiedColumnsFromTable the total set of QualifiedColumns on the table
	 * @param physicalKey the key for which we want the QualifiedColumns
	 *
	 * @return a List of OrderedQualifiedColumns for the given KeyConstraint.  If
	 * no QualifiedColumns had been added to the table, then the List returned is empty.  This method
	 * does not ever return null.
	 */
	private List getQualifiedColumnsForKey(
		List qualifiedColumnsFromTable,
		Key physicalKey)
		throws MetadataException
	{
		List qualifiedColumnsForKey = ListUtils.newList();

		List keyColumns = physicalKey.getColumns();
		Iterator it = keyColumns.iterator();
		while (it.hasNext())
		{
			Column keyColumn = (Column)it.next();
			Iterator it2 = qualifiedColumnsFromTable.iterator();
			while (it2.hasNext())
			{
				QualifiedColumn qc = (QualifiedColumn)it2.next();
				// The match is by identity, so the Column must be the same object held by the
				// qualified column. The order follows the key's columns.
				if (((QualifiedColumnImpl)qc).getColumn() == keyColumn)
				{
					qualifiedColumnsForKey.add(qc);
					break;
				}
			}
		}

		return qualifiedColumnsForKey;
	}

	/**
	 * Creates all necessary BusinessForeignKeys for the given table.
	 *
	 * @param dataSourceTable the table whose BusinessForeignKeys are to be created
	 *
	 * @return a List of com.ralnoro.iquery.metadata.business.ForeignKey
	 * objects that represent the foreign keys on the table, created using the given
	 * DataSourceTable.  If there are no foreign keys for the table
	 * then the List returned is empty.
	 */
	private List createBusinessForeignKeys(
		DataSourceTable dataSourceTable)
		throws MetadataException
	{
		List businessForeignKeys = ListUtils.newList();

		InformationMap informationMap = (InformationMap)this;
		List dataSourceTables = informationMap.getObjects(true, DataSourceTable.class);

		Table table = dataSourceTable.getTable();
		if (table instanceof OMATable)
		{
			List physicalForeignKeys = table.getKeys(ForeignKey.class);

			com.ralnoro.iquery.metadata.business.ForeignKey businessForeignKey;
			Iterator it = physicalForeignKeys.iterator();
			while (it.hasNext())
			{
				ForeignKey physicalForeignKey = (ForeignKey)it.next();
				UniqueKey physicalUniqueKey = physicalForeignKey.getUniqueKey();

				if (physicalUniqueKey != null)
				{
					List uniqueKeyTables = getKeyTables(dataSourceTables, physicalUniqueKey);
					Iterator it2 = uniqueKeyTables.iterator();

					while (it2.hasNext())
					{
						DataSourceTable uniqueKeyTable = (DataSourceTable)it2.next();
						com.ralnoro.iquery.metadata.business.UniqueKey businessUniqueKey = null;
						// For each table holding the referenced unique key, that key is rebuilt so
						// the foreign key can point at it.
						businessUniqueKey = createBusinessUniqueKey(uniqueKeyTable, physicalUniqueKey);

						List qualifiedColumnsForUniqueKey = getQualifiedColumnsForKey(uniqueKeyTable.getColumns(), physicalUniqueKey);
						List qualifiedColumnsForForeignKey = getQualifiedColumnsForKey(dataSourceTable.getColumns(), physicalForeignKey);
						if (!qualifiedColumnsForUniqueKey.isEmpty() && !qualifiedColumnsForForeignKey.isEmpty()) {
							List qualifiedColumnPairs =
								getQualifiedColumnsForColumnPairs(physicalForeignKey, qualifiedColumnsForUniqueKey, qualifiedColumnsForForeignKey);
							if (!qualifiedColumnPairs.isEmpty())
							{
								businessForeignKey = new ForeignKeyImpl(physicalForeignKey, dataSourceTable, qualifiedColumnsForForeignKey, qualifiedColumnPairs);
								businessForeignKey.setUniqueKey(businessUniqueKey);
								businessForeignKeys.add(businessForeignKey);
							}
						}
					}
				}
			}
		}
		return businessForeignKeys;
	}

	protected String getOMRTransformRole()
	{
		return INFORMATION_MAP_TRANSFORM_ROLE;
	}

	protected String getStoredTextPrefix()
	{
		return XML_PERSISTENCE_SYNTAX_VERSION_LATER_THAN_912;
	}

	protected void replaceDirectReferences(Object replaceThis, Object withThis)
	{
		super.replaceDirectReferences(replaceThis, withThis);
		replaceInJavaMap(this.folders, replaceThis, withThis);
		replaceInJavaMap(this.items, replaceThis, withThis);
		this.rootMapFolder = (MapFolderImpl)replace(this.rootMapFolder, replaceThis, withThis);
	}

	protected void clearReferencesToModelItems()
	{
		super.clearReferencesToModelItems();
		this.folders.clear();
		this.items.clear();
		this.rootMapFolder = null;
	}

	private FilterSet _generalFilterSet = null;
	public FilterSet getGeneralFilterSet() throws MetadataException
	{
		return this._generalFilterSet;
	}

	public void setGeneralFilterSet(FilterSet filterSet) throws MetadataException
	{
		changeableCheck();
		this._generalFilterSet = filterSet;
		fireChangeEvent("general filterset changed");
	}

	public FilterSet newFilterSet() throws MetadataException
	{
		changeableCheck();
		return new FilterSetImpl(this);
	}

	public FilterSetRuleItems newFilterSetRuleItems(
		List items, boolean isUnion) throws MetadataException
	{
		changeableCheck();
		return new FilterSetRuleItemsImpl(items, isUnion);
	}

	private void readGeneralFilterSetV1(Element parentElement,
		ReadingContext readingContext) throws MetadataException
	{
		this._generalFilterSet = (FilterSet)v1_readItemUnderSubelement(parentElement,
			readingContext,
			"GeneralFilterSet",
			new Class[] { FilterSet.class } );
	}

	public FilterSetRuleItems getSessionFilterSetRuleList(FilterSetMember filterSetMember) throws MetadataException
	{
		List pcValues = new ArrayList();
		pcValues = getOmrPermissionConditions(pcValues);
		return getSessionFilterSetRuleList(filterSetMember, pcValues);
	}

	public List getOmrPermissionConditions(List permConds) throws MetadataException
	{
		SessionContextInterface session = this.getSession();
		boolean allowedQueryReadAccess = _getOmrPermission(permConds);

		// A denial is turned into a MetadataException, so callers only get back a list when access
		// is allowed.
		if (!allowedQueryReadAccess)
		{
			UserContextInterface user = null;
			String userName = "";
			try
			{
				user = session.getUserContext();
				if (user != null)
					userName = user.getName();
			}
			catch (java.rmi.RemoteException e)
			{
				String[] logMsgArgs = {};
				MessageFormatter logMsg = this.getMessageFormatter(
					"InformationMapImpl.ErrorGettingUserContext.fmt.txt",
					logMsgArgs);
				Logger.debug(logMsg.toString(), this, session);
				MetadataException exc = new MetadataException(logMsg, e);
				throw exc;
			}

			// Use brief map's pathURL for error message *if it is available*
			String[] logMsgArgs;
			try
			{
				logMsgArgs = new String[] { userName, this.getLabel(), getBriefMap().getPathUrl().toString() };
			}
			catch (Exception ex)
			{
				logMsgArgs = new String[] { userName, this.getLabel(), "" };
			}
			MessageFormatter logMsg = this.getMessageFormatter("InformationMapImpl.ErrorMissingReadFlag.fmt.txt",
				logMsgArgs);
			Logger.warn(logMsg.toString(), this, session);
			throw new MetadataException(logMsg);
		}
		return permConds;
	}

	public FilterSetRuleItems getSessionFilterSetRuleList(
		FilterSetMember filterSetMember,
		List pcValues) throws MetadataException
	{
		// No permission conditions means no session filter, and null is returned.
		if (pcValues == null || pcValues.size() == 0)
			return null;

		UserContextInterface user = null;
		String userName = "";
		try
		{
			user = getSession().getUserContext();
			if (user != null)
				userName = user.getName();
		}
		catch (java.rmi.RemoteException e)
		{
			String[] logMsgArgs = {};
			MessageFormatter logMsg = this.getMessageFormatter(
				"InformationMapImpl.ErrorGettingUserContext.fmt.txt",
				logMsgArgs);
			Logger.debug(logMsg.toString(), this, this.getSession());
			MetadataException exc = new MetadataException(logMsg, e);
			throw exc;
		}

		List ruleItemsToCombine = new ArrayList();
		for(int i=0; i < pcValues.size(); i++)
		{
			String pcValue = (String)pcValues.get(i);
			if (pcValue == null || pcValue.length() <= 0)
				continue;

			FilterSetRuleItems pcRuleItems = getRuleItems(userName, pcValue, filterSetMember);
			if (pcRuleItems != null && pcRuleItems.size() > 0)
			{
				ruleItemsToCombine.add(pcRuleItems);
			}
		}

		FilterSetRuleItems combinedFilters = null;
		// A single rule set is returned as is. Several sets are combined with the union flag true,
		// so any condition can admit a row.
		if(ruleItemsToCombine.size() == 1)
		{
			combinedFilters = (FilterSetRuleItems)ruleItemsToCombine.get(0);
		}
		else if (ruleItemsToCombine.size() > 1)
		{
			combinedFilters = new FilterSetRuleItemsImpl(ruleItemsToCombine, true);
		}

		return combinedFilters;
	}

	private FilterSetRuleItems getRuleItems(
		String userName,
		String lookupID,
		FilterSetMember filterSetMember) throws MetadataException
	{
		BusinessRule rule = this.getBusinessRuleByID(lookupID);
		FilterSetRuleItems filters = null;
		if (rule != null)
		{
			if (rule instanceof FilterSet)
			{
				List list = _getEffectiveListOfRuleItems((FilterSet)rule, filterSetMember);

				// For one item it is returned directly. Otherwise the items are intersected and
				// flattened, and an empty result becomes null.
				if(list.size() == 1)
				{
					filters = (FilterSetRuleItems)list.get(0);
				}
				else
				{
					filters = new FilterSetRuleItemsImpl(list, false);

					// After creating the intersected filterSetRuleItems,
					// flatten them out.
					filters = FilterSetRuleItemsImpl.flattenFilterSetRuleItems(filters);
				}
				return ((filters == null || filters.size() == 0) ? null : filters);
			}
			else
			{
				String[] logMsgArgs = { userName, lookupID, rule.getIdentityString() };
				MessageFormatter logMsg = this.getMessageFormatter(
					"InformationMapImpl.ErrorWrongTypeInPermissionCondition.fmt.txt",
					logMsgArgs);
				Logger.debug(logMsg.toString(), this, this.getSession());
				throw new MetadataException(logMsg);
			}
		}
		else
		{
			String[] logMsgArgs = { userName, lookupID };
			MessageFormatter logMsg = this.getMessageFormatter(
				"InformationMapImpl.ErrorInvalidValueInPermissionCondition.fmt.txt",
				logMsgArgs);
			Logger.debug(logMsg.toString(), this, this.getSession());
			throw new MetadataException(logMsg);
		}
	}

	/*
	 * Fetch the non-empty rule items of the given filterset for the given member.
	 */
	private List _getEffectiveListOfRuleItems(FilterSet filterSet, FilterSetMember filterSetMember) throws MetadataException {
		List list = ListUtils.newList();
		if (filterSet != null)
		{
			FilterSetRuleItems ruleItems = filterSet.getFilterSetRuleItems(filterSetMember);
			if (ruleItems != null && ruleItems.size() > 0)
				list.add(ruleItems);
		}
		return list;
	}

	public FilterSetRuleItems getCombinedFilterSetRuleList(FilterSetMember filterSetMember) throws MetadataException
	{
		List pcValues = new ArrayList();
		pcValues = getOmrPermissionConditions(pcValues);
		return getCombinedFilterSetRuleList(filterSetMember, pcValues);
	}

	public FilterSetRuleItems getCombinedFilterSetRuleList(
		FilterSetMember filterSetMember,
		List pcValues) throws MetadataException
	{
		List list = _getEffectiveListOfRuleItems(_generalFilterSet, filterSetMember);
		FilterSetRuleItems sessionFilterRuleItems = getSessionFilterSetRuleList(filterSetMember, pcValues);
		if (sessionFilterRuleItems != null)
			list.add(sessionFilterRuleItems);

		FilterSetRuleItems filters = null;
		// The general filter set and the session filters are intersected. With neither present, an
		// empty intersection is returned rather than null.
		if(list.size() == 1)
		{
			filters = (FilterSetRuleItems)list.get(0);
		}
		else
		{
			filters = new FilterSetRuleItemsImpl(list, false);
			filters = FilterSetRuleItemsImpl.flattenFilterSetRuleItems(filters);
		}

		return filters;
	}

	public boolean getOmrPermissionForUser(SessionContextInterface session,
			 UserContextInterface user,
			 List permConds) throws MetadataException
	{
		return _getOmrPermission(permConds);
	}

	/*
	 * Return whether user has Read permission on this map object and get the condition value if applicable.
	 */
	private boolean _getOmrPermission(List permConds)
		throws MetadataException
	{
		SessionContextInterface session = this.getSession();
		BriefInformationMap briefMap = getBriefMap();
		// A map that was never saved has nothing to check against, so read access is granted with
		// no conditions.
		if (briefMap == null)
		{
			// map hasn't yet been saved to metadata - have nothing to authorize against
			return true;
		}

		boolean isAllowed = false;

		try
		{
			String reposId = briefMap.getReposId();
			String READ_PERMISSION = "Read";

			// The OMR object behind the brief map is assumed to be a Transformation.
			String OMR_URI_TRANSFORMATION_PREFIX = "OMSOBJ:Transformation/";

			if (Logger.isDebugEnabled(this))
			{
				String[] startingMsgArgs = { this.getLabel(), reposId };
				String startingMsg = this.getMessage("InformationMapImpl.ReadPerm.fmt.txt", startingMsgArgs);
				Logger.debug(startingMsg, this, session);
			}

			OMIRepositoryInterface omrServer = (OMIRepositoryInterface)briefMap.getRepository();
			String resourceURI = OMR_URI_TRANSFORMATION_PREFIX + reposId;
			// Read authorization is checked against the Transformation URI built from the
			// repository id of the brief map.
			AuthResult answer = omrServer.isAuthorizedWithConditions("", resourceURI, READ_PERMISSION);
			isAllowed = answer.isAuthorized();

			String permCond = answer.getConditions();


			if (isAllowed)
			{
				if (permCond != null && permCond.length() > 0)
				{
					if (Logger.isInfoEnabled(this))
					{
						String[] logMsgArgs = { this.getLabel(), permCond };
						String logMsg = this.getMessage("InformationMapImpl.PermCond.fmt.txt", logMsgArgs);
						Logger.info(logMsg, this, session);
					}
					// Use "<!--CONDITION-->" as a token marker to parse
					// each permission condition.
					final String MARKER = "<!--CONDITION-->";
					String remainingConds = permCond;
					boolean done = false;
					while (!done)
					{
						String oneCond;
						int markerPos = remainingConds.indexOf(MARKER);
						if (markerPos == -1)
						{
							oneCond = remainingConds;
							done = true;
						}
						else
						{
							oneCond = remainingConds.substring(0, markerPos);
							remainingConds = remainingConds.substring(
								markerPos + MARKER.length());
						}
						// trim new-line characters if any
						oneCond = oneCond.trim();
						if (oneCond.length() > 0)
						{
							permConds.add(oneCond);
						}
					}
					if (Logger.isDebugEnabled(this))
					{
						String[] msgArgs =
						{
							this.getLabel(), Integer.toString(permConds.size())};
						String msg = this.getMessage("InformationMapImpl.PermCondSize.fmt.txt", msgArgs);
						Logger.debug(msg, this, session);
					}
				}
				else
				{
					if (Logger.isInfoEnabled(this))
					{
						String[] msgArgs = { this.getLabel() };
						String msg = this.getMessage("InformationMapImpl.AuthPermit.fmt.txt", msgArgs);
						Logger.info(msg, this, session);
					}
				}
			}
			else // !isAllowed
			{
				if (Logger.isDebugEnabled(this))
				{
					String[] msgArgs = { this.getLabel(), reposId };
					String msg = this.getMessage("InformationMapImpl.AuthDeny.fmt.txt", msgArgs);
					Logger.debug(msg, this, session);
				}
			}
		}
		catch (java.rmi.RemoteException ex)
		{
			String[] msgArgs = { this.getLabel() };
			MessageFormatter msg = this.getMessageFormatter(
				"InformationMapImpl.RMIFailAuthCheck.fmt.txt",
				msgArgs);
			Logger.warn(msg.toString(), this, session, ex);
			throw new MetadataException(msg, ex);
		}
		catch (com.ralnoro.services.ServiceException ex)
		{
			String[] msgArgs = { this.getLabel() };
			MessageFormatter msg = this.getMessageFormatter(
				"InformationMapImpl.ServiceFailAuthCheck.fmt.txt",
				msgArgs);
			Logger.warn(msg.toString(), this, session, ex);
			throw new MetadataException(msg, ex);
		}

		return isAllowed;
	}

	public List getIdentityDrivenPropertyPrompts() throws MetadataException
	{
		List identityPrompts = new ArrayList();

		List allPrompts = getObjects(2, Prompt.class);
		Iterator allIter = allPrompts.iterator();
		while (allIter.hasNext())
		{
			Prompt p = (Prompt) allIter.next();
			PromptDefinitionInterface pd = p.getPromptDefinition();
			if (pd != null)
			{
				// see if it has identity-driven values.
				if (pd.getUserInfo().contains("IDENTITYDRIVEN"))
				{
					identityPrompts.add(p);
				}
			}
		}

		return identityPrompts;
	}

	/**
	 * Sets the intramodel ID of the item, changing it if necessary to make it
	 * unique among the IDs in use, and records the ID as in use.
	 *
	 * @param dataItem the newly created item whose intramodelID needs to be set
	 */
	private void setUniqueIntraModelID(List idsInUse, DataItem dataItem)
	throws MetadataException
	{
		String id = dataItem.getIntraModelID();
		// When the id is taken, a new id is derived from it with 2 as the starting argument. The
		// result is recorded whether or not it changed.
		String newId = getUniqueIntraModelID(id, idsInUse, 2);
		idsInUse.add(newId);
		if (!newId.equals(id))
		{
			dataItem.setIntraModelID(newId);
		}
	}

	protected String getPublicTypeToWrite()
	{
		String out =  "InformationMap.Relational";
		StructureOfData struct = getStructure();
		// OLAP-structured maps are typed as OLAP. All others, including empty maps, are
		// relational.
		if (struct.isOLAP())
		{
			out = "InformationMap.OLAP";
		}

		return out;
	}

	/**
	 * The version to write is the greater of the version of the model XML
	 * and the metadata format version.
	 */
	private UsageVersion getUsageVersionToWrite(
		AbstractModel.ModelWritingResults modelWritingResults)
	{
		ModelVersion modelVersion =
			modelWritingResults.getModelVersion();

		UsageVersion versionOfModelCapturedAsXML = modelVersion.getEquivalentUsageVersion();
		UsageVersion metadataFormatVersion = this.getMetadataFormatVersion();

		// The version written is the greater of the XML version and 9.2, so a map is never written
		// below 9.2.
		UsageVersion wholeInfoMapVersion =
			IQUsageVersions.max(versionOfModelCapturedAsXML, metadataFormatVersion);

		return wholeInfoMapVersion;
	}

	private UsageVersion getMetadataFormatVersion()
	{
		return IQUsageVersions.VERSION_92;
	}

	private static java.util.List computeTransformationSources(java.util.List flattenedOMAResources)
		throws java.rmi.RemoteException, com.ralnoro.metadata.remote.MdException
	{
		// Collects the underlying OMR objects of OMA tables, OMA cubes and
		// stored processes; other resources are skipped.
		java.util.List jomaObjectsToSetInTransformationSources = new java.util.ArrayList();

		for (int i = 0, count = flattenedOMAResources.size(); i < count; ++i)
		{
			Object resource = flattenedOMAResources.get(i);

			if (resource instanceof OMATable || resource instanceof OMACube)
			{
				CMetadata underlyingOmrObject = ((OMAResourceImpl)resource).getOMAObject();
				if (underlyingOmrObject != null)
				{
					jomaObjectsToSetInTransformationSources.add(underlyingOmrObject);
				}
			}
			else if (resource instanceof JFSStoredProcess)
			{
				MetadataInterface smartObject = ((JFSStoredProcess)resource).getMetadataInterface();

				if (smartObject != null)
				{
					Object underlyingObject = smartObject.getRepositoryEntity();
					if (underlyingObject instanceof CMetadata)
					{
						jomaObjectsToSetInTransformationSources.add(underlyingObject);
					}
				}
			}
		}

		return jomaObjectsToSetInTransformationSources;
	}

	private ChangeHistoryItem newChangeHistoryItem(String changeNote)
		throws java.rmi.RemoteException
	{
		if (changeNote == null)
		{
			changeNote = "";
		}

		ChangeHistoryItem historyItem = new ChangeHistoryItem(new Date());

		String userName = "";
		SessionContextInterface session = getSession();
		if (session != null)
		{
			UserContextInterface user = session.getUserContext();
			if (user != null)
			{
				userName = user.getName();
				if (userName == null)
				{
					userName = "";
				}
			}
		}
		historyItem.setUserName(userName);
		historyItem.setDescription(changeNote);
		return historyItem;
	}

	/**
	 * Gets the Implementation-Version from the manifest of the jar containing
	 * this class, or "NotAvailable".
	 */
	private String getJarVersionToWrite()
	{
		String out = null;

		Manifest iqServicesJarManifest = loadManifestForClass(getClass());

		if (iqServicesJarManifest != null)
		{
			Attributes manifestAttrs = iqServicesJarManifest.getMainAttributes();

			if (manifestAttrs != null)
			{
				out = manifestAttrs.getValue("Implementation-Version");
			}
		}

		if (out == null)
		{
			out = "NotAvailable";
		}

		return out;
	}

	/**
	 * @param briefMap
	 * @param iqService
	 * @param session
	 * @param externalOnly
	 * @param doResolveExternalResources
	 * @return non-null
	 */
	private static FactoryResultsImpl fetchMap(
		BriefInformationMap briefMap,
		IntelligentQueryMetadataServiceInterface iqService,
		SessionContextInterface session,
		boolean externalOnly,
		boolean doResolveExternalResources)
		throws MetadataException
	{
		FactoryResultsImpl results = null;
		InformationMapImpl map = null;
		try
		{
			// The map is readable if it is either fully compatible or read-compatible. Only when
			// both checks fail is it rejected as saved by newer software.
			if (!briefMap.isCompatible() && !briefMap.isReadCompatible())
			{
				String mapName = "";
				try
				{
					mapName = briefMap.getName();
				}
				catch (RemoteException e)
				{
					// just proceed -- message is less informative.
				}
				if (Logger.isDebugEnabled(AbstractModel.class))
				{
					UsageVersion version = null;
					try
					{
						version = briefMap.getUsageVersion();
					}
					catch (RemoteException e)
					{
						// just proceed -- message is less informative.
					}

					Logger.debug(
						(new StringBuffer()).append(
						"Tried to read map named ").append(mapName).append(
						" but failed because it is version ").append(version).append(
						" and tried reading it with software that recognizes version ").append(
						OMRBriefInformationMap.CURRENT_VERSION).toString(),
						AbstractModel.class);
				}
				Object[] args = { mapName };
				throw new MetadataException(getMessageFormatter(
					"OMRBriefInformationMap.SavedWithMoreRecentSoftware.fmt.txt", args));
			}

			Transformation transformation = (Transformation)briefMap.getRepositoryEntity();
			OMIRepositoryInterface repos = (OMIRepositoryInterface)briefMap.getRepository();

			/* Get stored text from the cache or from the TextStore */
			String storedText = null;
			// The cache lookup and the fill both run under the same lock, so two readers of one
			// map do not both fetch the text.
			Object syncObject = getSynchronizationObject(briefMap, session);
			synchronized (syncObject)
			{
				storedText = getStoredTextFromCache(briefMap, repos);
				// If the stored text is cached, the source code need not be read
				// from the OMR.
				String template =
					storedText == null
					? READ_TEMPLATE_LATE_BINDING
					: READ_TEMPLATE_LATE_BINDING_NO_SOURCE;
				transformation =
					(Transformation)readCompositeObjectFromOmr(transformation, repos, template);
				if (Logger.isDebugEnabled(AbstractModel.class))
				{
					if (storedText == null)
					{
						Logger.debug("Done getting map's XML from OMR.", AbstractModel.class);
					}
					else
					{
						Logger.debug("Done map, XML from cache, remainder from OMR.", AbstractModel.class);
					}
				}
				if (storedText == null)
				{
					storedText = getMapText(transformation);
					setStoredTextInCache(briefMap, storedText);
				}
				String mapXML = getMapXML(storedText);
				List privatePrompts = briefMap.getPrompts();
				boolean versionAlreadyChecked;
				UsageVersion version = briefMap.getUsageVersion();

				// A major version of 0 means the usage version is unknown, so the XML is
				// pre-parsed to find its version.
				versionAlreadyChecked = version.getMajorVersion() > 0;
				MetadataServerInterface metadataServer = repos.getServer();

				results = readInNewMap(
					mapXML,
					iqService,
					session,
					doResolveExternalResources,
					externalOnly,
					privatePrompts,
					versionAlreadyChecked,
					metadataServer);
			}

			map = (InformationMapImpl)results.getMap();

			map.setBriefMap(briefMap);

			map.setLabel(briefMap.getName());

			/*
			 * The briefMap description may be cut off to MAX_OMR_DESC_LENGTH.
			 * If briefMap's description is shorter than MAX_OMR_DESC_LENGTH while the map's description
			 * is longer, the map's description is kept; otherwise the briefMap description is used
			 * unless the map's description starts with it.
			 */
			String briefMapDescription = briefMap.getDescription();
			if (briefMapDescription == null)
			{
				briefMapDescription = "";
			}
			String fullMapDescription = map.getDescription();
			if (fullMapDescription == null)
			{
				fullMapDescription = "";
			}
			// The brief map description may be cut at 200 characters. Example: a brief description
			// of 200 characters that is a prefix of a 300-character full description keeps the
			// full one. A shorter brief description combined with a full description of 200 or
			// more characters replaces the full one.
			if (!fullMapDescription.startsWith(briefMapDescription) ||
				briefMapDescription.length() < MAX_OMR_DESC_LENGTH &&
				fullMapDescription.length() >= MAX_OMR_DESC_LENGTH)
			{
				map.setDescription(briefMapDescription);
			}

			List keywords = ListUtils.newList(briefMap.getKeywords());
			map.setKeywords(keywords);
		}
		catch (ServiceException e)
		{
			Logger.error(null, AbstractModel.class, e);
			throw new MetadataException(null, e);
		}
		catch (RemoteException e)
		{
			Logger.error(null, AbstractModel.class, e);
			throw new MetadataException(null, e);
		}
		catch (MdException e)
		{
			Logger.error(null, AbstractModel.class, e);
			throw new MetadataException(null, e);
		}

		return results;
	}

	private static String getMapXML(String storedTextFromOMR)
		// storedText starts with an 8 character version prefix, e.g. "00000007".
		// Get rid of that to get back map's XML.
	{
		// The stored text must be at least 9 characters long, which sanityCheckStoredText enforces
		// on the OMR path. Text taken from the cache is assumed to already hold the prefix.
		return storedTextFromOMR.substring(8);
	}

	/**
	 * Retrieves the stored map text from the TextStore of the Transformation.
	 * Maps that are not marked as user defined cannot be read.
	 */
	private static String getMapText(Transformation transform)
		throws RemoteException, MdException, MetadataException
	{
		String storedText = null;

		final int V2_TEXT_STORED_XML = 0;

		// Only transformations with IsUserDefined above 0 hold map XML in a TextStore. A value of
		// 0 or below is refused as unreadable.
		if (transform.getIsUserDefined() > V2_TEXT_STORED_XML)
		{
			//Get the text from TextStore
			TextStore omrTextStore = (TextStore)transform.getSourceCode();
			if (omrTextStore != null)
			{
				storedText = omrTextStore.getStoredText();
			}
			else
			{
				String[] args = { transform.getName() };
				staticPersistenceError(getMessageFormatter(
					"OMRInformationMapPersistor.NoTextStoreObj.fmt.txt", args));
			}

			//Remove TextStore from cache
			removeJomaObjectFromItsStores(omrTextStore);

			sanityCheckStoredText(storedText);
		}
		else
		{
			throw new MetadataException(getMessageFormatter("AbstractModel.PreRelese912VersionNotReadable.txt"));
		}

		return storedText;
	}

	/**
	 * Makes sure the stored text is long enough to hold the version prefix
	 * and some content.
	 */
	private static void sanityCheckStoredText(String storedText)
		throws MetadataException
	{
		// The minimum of 9 is the 8-character prefix plus at least one character of XML.
		boolean nonNullPlus = storedText != null && storedText.length() >= 9;

		if (!nonNullPlus)
		{
			MessageFormatter out = getMessageFormatter(
				"OMRInformationMapPersistor.InvalidInfoMapHeader.txt");
			throw new MetadataException(out);
		}
	}

	private static String getStoredTextFromCache(
		BriefInformationMap briefInfoMap,
		RepositoryInterface repos)
		throws com.ralnoro.services.ServiceException, java.rmi.RemoteException
	{
		TextStoreMgr cacheMgr = TextStoreMgr.instance();
		String rval = cacheMgr.getMapText(briefInfoMap, repos);
		return rval;
	}

	private static void setStoredTextInCache(
		BriefInformationMap briefInfoMap, String storedText)
		throws IllegalStateException, com.ralnoro.services.ServiceException, java.rmi.RemoteException
	{
		TextStoreMgr cacheMgr = TextStoreMgr.instance();
		cacheMgr.storeMapText(briefInfoMap, storedText);
	}

	/**
	 * Loads the manifest of the jar the given class was loaded from.
	 * Returns null if the class was not loaded from a jar.
	 */
	private static java.util.jar.Manifest loadManifestForClass(Class c)
	{
		java.util.jar.Manifest outputManifest = null;

		if (c != null)
		{
			// Array classes are unwrapped to their element type, and primitives fall back to
			// Integer, which leads to the manifest of the runtime library.
			while (c.isArray())
			{
				c = c.getComponentType();
			}

			if (c.isPrimitive())
			{
				c = Integer.class;
			}

			String className = c.getName();
			String path = "/" + className.replace('.', '/') + ".class";
			URL url = c.getResource(path);

			// Only classes loaded from a jar URL have a manifest. Classes loaded from a directory
			// get null.
			if (url != null && "jar".equals(url.getProtocol()))
			{
				try
				{
					Object o = url.openConnection();
					if (o instanceof JarURLConnection)
					{
						java.util.jar.Manifest mf
							= ((JarURLConnection)o).getManifest();
						if (mf != null)
						{
							outputManifest = mf;
						}
					}
				}
				catch (java.io.IOException e)
				{
					// ignored, no manifest
				}
			}
		}
		return outputManifest;
	}

	public List getReplaceableObjects()
	{
		Class[] barrierTypes = { ColumnManagerImpl.class, QualifiedColumn.class };
		List mapItems = getItemsUsedWithinThisMap(barrierTypes);

		ListIterator it = mapItems.listIterator();
		while (it.hasNext())
		{
			Object obj = it.next();

			// Only items that take part in resource relationships can be replaced.
			if (!(obj instanceof ResourceRelationshipInterface))
			{
				it.remove();
			}
		}
		return mapItems;
	}

	/**
	 * Collects the items directly referenced by this map together with the
	 * items they recursively reference.
	 *
	 * @param explicitBarrierTypes items of these types are included but not recursed into.
	 */
	private List getItemsUsedWithinThisMap(Class[] explicitBarrierTypes)
	{
		List directlyRefdItems = new ArrayList();
		accumulateDirectlyReferencedItems(directlyRefdItems);

		IdentityList accumulator = new IdentityList();

		java.util.Iterator it = directlyRefdItems.iterator();

		while (it.hasNext())
		{
			Object obj = it.next();

			if (obj instanceof AbstractModelItem)
			{
				AbstractModelItem itemRefdByMap = (AbstractModelItem)obj;
				accumulator.add(itemRefdByMap);

				if (!itemIsBarrierType(itemRefdByMap, explicitBarrierTypes))
				{
					List items = itemRefdByMap.getRecursivelyReferencedItemsInDownwardDefinition(explicitBarrierTypes, this, null);
					accumulator.addAll(items);
				}
			}
		}

		// Null entries collected from items are dropped before the list is returned.
		accumulator.remove(null);

		return accumulator.toList();
	}

	private static boolean itemIsBarrierType(AbstractModelItem item, Class[] barriers)
	{
		boolean isBarrierType = false;

		if (barriers != null && item != null)
		{
			// The loop body is empty. The condition stops at the first barrier class that matches,
			// and the update expression sets the flag for it.
			for (int i = 0; i < barriers.length && !isBarrierType; isBarrierType = barriers[i].isInstance(item), ++i)
				;
		}

		return isBarrierType;
	}

	public void processResourceReplacementChanges(Map changes, LoggerInterface logger)
			throws MetadataException
	{
		List changedResources = new ArrayList();
		Iterator iter = changes.keySet().iterator();

		while (iter.hasNext())
		{
			Object oResource = iter.next();
			Object tResource = changes.get(oResource);
			// Entries that are null or map a resource to itself are ignored.
			if (oResource != null && tResource != null && oResource != tResource)
			{
				changedResources.add(oResource);
			}
		}

		// Sort the list to change the linked resources first
		Collections.sort(changedResources, new PhysicalResourceResolutionTypeComparator());

		// Log the replacements from ALL nodes in the model.
		if (logger != null && logger.isInfoEnabled())
		{
			Iterator iter1 = changedResources.iterator();
			while(iter1.hasNext())
			{
				Object oResource = iter1.next();
				Object tResource = changes.get(oResource);
				logger.info(getMessage("AbstractBusinessModel.ReplaceUnresolvedResource.fmt.txt",
			         new Object[]{ExternalResourceType.getType((PhysicalResource)oResource),
					              oResource , tResource}));
			}
		}

		//Find all the model objects that make a reference to the resources to be replaced.
		List uniqueModelReferencedObjects = getObjectsForResourceReplacementWithin();

		if (!changedResources.isEmpty())
		{
			Map proxyResources = new IdentityHashMap();
			//We have some resources that need replacement in the Map of ResourceReplacements.
			Iterator uiter = uniqueModelReferencedObjects.iterator();
			//We now create a list of all replaced resources with proxies.
			while (uiter.hasNext())
			{
				// Replacement goes in two passes through proxies. Without them, a target that is
				// also a source in the same change map could be replaced a second time.
				AbstractBase usingObject = (AbstractBase)uiter.next();
				Iterator iter1 = changedResources.iterator();
				while(iter1.hasNext())
				{
					Object oResource = iter1.next();
					Object tResource = changes.get(oResource);
					//Now we check if we already have a proxy for the target resource.
					PhysicalResource proxyObject = (PhysicalResource)proxyResources.get(tResource);
					// One proxy is created per target resource, and the identity map shares it
					// across all sources and users.
					if (proxyObject == null)
					{ //we need to create a proxy for the tResource
						proxyObject = (PhysicalResource)ResourceReplacementProxy.createProxy(tResource);
						proxyResources.put(tResource, proxyObject);
					}
					usingObject.replaceDirectReferencesDuringResourceReplacement(oResource, proxyObject);
				}
			}
			//Now we have to replace the proxies with the target resources.
			Iterator uiter1 = uniqueModelReferencedObjects.iterator();
			while (uiter1.hasNext())
			{
				AbstractBase usingObject = (AbstractBase)uiter1.next();
				Iterator iter1 = proxyResources.keySet().iterator();
				while(iter1.hasNext())
				{
					Object t = iter1.next();
					Object proxyObject = proxyResources.get(t);
					usingObject.replaceDirectReferencesDuringResourceReplacement(proxyObject, t);
				}
			}
		}
	}

	private List getObjectsForResourceReplacementWithin()
	{
		Class[] inclusiveBarrierTypes = { DataSourceTableImpl.class };
		return getItemsUsedWithinThisMap(inclusiveBarrierTypes);
	}

	private static class FactoryResultsImpl
		implements InformationMapFactory.Results
	{
		private InformationMapImpl _map;
		private List _dstMods;

		private FactoryResultsImpl(
			InformationMapImpl map,
			List dstModificationsDuringRead)
		{
			_map = map;
			_dstMods = dstModificationsDuringRead;
		}

		/**
		 * @see InformationMapFactory.Results #getDataSourceTableMods
		 */
		public Collection getDataSourceTableMods()
		{
			// A copy is returned, so callers cannot change the stored list.
			return ListUtils.newList(_dstMods);
		}

		/**
		 * @see InformationMapFactory.Results #getMap
		 */
		public InformationMap getMap()
		{
			return _map;
		}
	}

	private static class InformationMapSaveOptions
	{
		private static final String AllowVersionIncrease_ = "AllowVersionIncrease";
		private static final String AllowMajorVersionIncrease_ = "AllowMajorVersionIncrease";
		private static final String AllowMinorVersionIncrease_ = "AllowMinorVersionIncrease";

		private static final String TRUE = "true";
		private static final String FALSE = "false";

		private HashMap _options;

		private InformationMapSaveOptions(Map map)
		{
			// The options are copied, so later changes to the caller's map have no effect. A null
			// map means no options.
			this._options = new HashMap((map == null ? new HashMap() : map));
			verifyOptions();
		}

		private void verifyOptions()
		{
			Iterator it = this._options.keySet().iterator();
			while(it.hasNext())
			{
				Object option = it.next();

				// Every key must be one of the three known option names and have the value "true"
				// or "false", ignoring case. Otherwise the save fails with
				// IllegalArgumentException before anything is written.
				if(!(option instanceof String))
				{
					Object[] args = { (option == null ? "null" : option.getClass().getName()) };
					String msg =  getMessage("InformationMapImpl.SaveOptionNotStringType.fmt.txt", args);
					throw new IllegalArgumentException(msg);
				}
				else if(!(AllowVersionIncrease_.equals(option)
						|| AllowMajorVersionIncrease_.equals(option)
						|| AllowMinorVersionIncrease_.equals(option)))
				{
					Object[] args = { option };
					String msg =  getMessage("InformationMapImpl.SaveOptionNotRecognized.fmt.txt", args);
					throw new IllegalArgumentException(msg);
				}
				else
				{
					verifyBooleanOption((String)option);
				}
			}
		}

		private void verifyBooleanOption(String option)
		{
			Object optionValue = _options.get(option);
			if(optionValue instanceof String)
			{
				String optionValueString = (String)optionValue;
				if(!(TRUE.equalsIgnoreCase(optionValueString) || FALSE.equalsIgnoreCase(optionValueString)))
				{
					Object[] args = { option, optionValue };
					String msg =  getMessage("InformationMapImpl.InvalidSaveOptionValue.fmt.txt", args);
					throw new IllegalArgumentException(msg);
				}
			}
			else
			{
				Object[] args = { option };
				String msg =  getMessage("InformationMapImpl.ValueForSaveOptionNotString.fmt.txt", args);
				throw new IllegalArgumentException(msg);
			}
		}

		private boolean shouldWeAllowMajorVersionIncrease()
		{
			String option = (String)_options.get(AllowMajorVersionIncrease_);
			// A missing option counts as false.
			return TRUE.equalsIgnoreCase(option);
		}

		private boolean shouldWeAllowMinorVersionIncrease()
		{
			String option = (String)_options.get(AllowMinorVersionIncrease_);
			return TRUE.equalsIgnoreCase(option);
		}
	}
}

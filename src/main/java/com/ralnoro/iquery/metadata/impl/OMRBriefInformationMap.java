package com.ralnoro.iquery.metadata.impl;

import com.ralnoro.iquery.IQueryServicesRuntimeException;
import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceFactory;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.StructureOfData;
import com.ralnoro.iquery.metadata.business.BriefInformationMap;
import com.ralnoro.iquery.metadata.business.BusinessItem;
import com.ralnoro.iquery.metadata.business.BusinessModelObject;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.DataSource;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.InformationMap;
import com.ralnoro.iquery.metadata.business.InformationMapFactory;
import com.ralnoro.iquery.metadata.business.MapFolder;
import com.ralnoro.iquery.metadata.business.Prompt;
import com.ralnoro.iquery.metadata.business.RunStoredProcess;
import com.ralnoro.iquery.metadata.business.impl.IQUsageVersions;
import com.ralnoro.iquery.metadata.physical.StoredProcess;
import com.ralnoro.iquery.metadata.physical.jfs.JFSStoredProcess;
import com.ralnoro.iquery.util.Logger;
import com.ralnoro.metadata.remote.AssociationList;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.Text;
import com.ralnoro.metadata.remote.TextStore;
import com.ralnoro.metadata.remote.Transformation;
import com.ralnoro.metadata.remote.impl.TransformationImpl;
import com.ralnoro.metadata.remote.impl.TransformationImpl_Stub;
import com.ralnoro.prompts.definitions.PromptDefinitionInterface;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.OMIRepositoryInterface;
import com.ralnoro.services.information.RepositoryInterface;
import com.ralnoro.services.information.VersionIncompatibleException;
import com.ralnoro.services.information.metadata.FolderInterface;
import com.ralnoro.services.information.metadata.FolderUtil;
import com.ralnoro.services.information.metadata.Metadata;
import com.ralnoro.services.information.metadata.MetadataInterface;
import com.ralnoro.services.information.metadata.PathUrl;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.storage.editableproperties.LocalizableProperties;
import com.ralnoro.storage.editableproperties.PropertyList;
import com.ralnoro.storage.editableproperties.PropertyMap;
import com.ralnoro.storage.editableproperties.UnexpectedLocalizationException;
import com.ralnoro.util.UsageVersion;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/** A wrap for abstracting access to a brief information map.
 */

public class OMRBriefInformationMap extends Metadata
                                       implements BriefInformationMap, LocalizableProperties
{
	private static final long serialVersionUID = 1L;

	/** Defines the oldest usage version this class can upgrade. Consider
	 *	this to be a lower bound for upgradability.
	 */
	public static final UsageVersion OLDEST_VERSION = IQUsageVersions.VERSION_ZERO;

	/** Defines the current usage version of this class.*/
	public static final UsageVersion CURRENT_VERSION = IQUsageVersions.CURRENT_VERSION;

	/** This is the underlying metadata entity this class wraps.
	 */
	private Transformation _transform;	

	public OMRBriefInformationMap() throws RemoteException
	{
		super();
	}

	public OMRBriefInformationMap(Transformation transformation)
		throws RemoteException
	{
		super(transformation);
		_transform = transformation;
		setCompatibility(OLDEST_VERSION, CURRENT_VERSION);
	}

	public OMRBriefInformationMap(TransformationImpl transformation)
		throws RemoteException
	{
		super(transformation);
		_transform = transformation;
		setCompatibility(OLDEST_VERSION, CURRENT_VERSION);
	}

	public OMRBriefInformationMap(TransformationImpl_Stub transformation)
		throws RemoteException
	{
		super(transformation);
		_transform = transformation;
		setCompatibility(OLDEST_VERSION, CURRENT_VERSION);
	}

	public OMRBriefInformationMap(Object object)
		throws RemoteException
	{
		super(object);
		if ( !(object instanceof Transformation) )
		{
			throw new IQueryServicesRuntimeException(
				getMessage("OMRBriefInformationMap.WrongKindObj.txt"));
		}
		_transform = (Transformation)object;
		this.setCompatibility(OLDEST_VERSION, CURRENT_VERSION);
	}

	/*===========================================================================
	 |	METHOD:  copyTo
	 +--------------------------------------------------------------------------*/
	public MetadataInterface copyTo(FolderInterface folder, String name)
		throws ServiceException, RemoteException
	{
	 	checkPulse(true);
	 	
        // make sure that we operate on objects the same or older than us
        if (!isCompatible())
        {
            versionNotCompatible();
        }
        
        // copy the Transformation object, but remember the new Transformation
		MetadataInterface mi = super.copyTo(folder, name);
        if(!(mi instanceof OMRBriefInformationMap))
        {
	        String msg = 
	        	getMessage("OMRBriefInformationMap.CopiedObjectIsWrongType.fmt.txt",
                new Object[] {mi == null ? "null" : mi.getClass().getName()});
          	throw new ServiceException(msg);
		}
        OMRBriefInformationMap newBriefInfoMap =
	        (OMRBriefInformationMap)mi;
		Transformation toTransform = newBriefInfoMap._transform;

		// Only the first SourceCode association is carried over. Any further source-code text
		// stores on the source transform are not copied to the new one.
		try {
			// copy the source code, if there is one
	        Transformation fromTransform = _transform;
			List associationList = fromTransform.getSourceCodes(true);
			if (associationList.size() > 0)
			{
				// only the first SourceCode (TextStore) is copied
		        TextStore fromTextStore = (TextStore)associationList.get(0);

				// use the repository from the newly created...
				RepositoryInterface repos = newBriefInfoMap.getRepository();
				// ... map to create a new TextStore 
				MetadataInterface smartObject = 
					repos.newMetadata((String)null, name, "TextStore");
					
				// new up a TextStore with the new name	
				TextStore toTextStore =
					(TextStore)smartObject.getRepositoryEntity();

				// use the new TextStore for the new Transformation                	
				// (and fill new Textstore with text as well)
				toTextStore.setStoredText(fromTextStore.getStoredText());
				toTransform.setSourceCode(toTextStore);
			}

			// copy the transformation sources
			AssociationList transformationSources = 
				fromTransform.getTransformationSources(true);
			// The association list read from the source transform is handed straight to the copy.
			// Both transforms then reference the same source objects; the source objects
			// themselves are not duplicated.
			toTransform.setTransformationSources(transformationSources);

		} catch (MdException e) {
			Logger.error(null, this, e);
			throw new ServiceException(e, null);
		}
		
		return newBriefInfoMap;
	}

	private void versionNotCompatible()
		throws VersionIncompatibleException
	{
        // The name stays empty if getName() fails remotely. In that case the message is built with
        // an empty name rather than masking the version error.
        String name = "";
	    try
	    {
	        name = getName();
	    }
	    catch (RemoteException ex)
	    {
	    }
		if (Logger.isDebugEnabled(this))
		{
			UsageVersion version = null;
			try
			{
				version = getUsageVersion();
			}
			catch (RemoteException ex)
			{
			}
			Logger.debug("Tried to operate on map named " + name +
				" but failed because it is version " +
				version + " and tried using it with " +
				"software that recognizes version " +
                CURRENT_VERSION, this);
		}

		String msg =
			getMessage("OMRBriefInformationMap.SavedWithMoreRecentSoftware.fmt.txt",
			new Object[] {name});
		// This method always throws. Callers use it as a guard after isCompatible() returns false.
		throw new VersionIncompatibleException(msg);
	}

	/*===========================================================================
	 |	METHOD:  getType
	 +--------------------------------------------------------------------------*/
	public String getType()
		throws RemoteException
	{
		checkPulse(true);
		String outType;
		// A wrapper made with the no-argument constructor has no transform. It reports the generic
		// type, because isOLAP() would dereference the null transform.
		if (_transform == null)
		{
			outType =  "InformationMap";
		}
		else if (this.isOLAP())
		     outType = "InformationMap.OLAP";
		else
		     outType = "InformationMap.Relational";

		return outType;
	}

	/*===========================================================================
	 |	METHOD:  delete
	 +--------------------------------------------------------------------------*/
	public void delete()
		throws ServiceException, RemoteException
	{
		checkPulse(true);
	 	
        // make sure that we operate on objects the same or older than us
        if (!isCompatible())
        {
            versionNotCompatible();
        }

		if (_transform == null)
		{
			// no special deletion to do.  Use default
			super.delete();
		}
		else
		{
			try
			{
				// we need to make a list of all objects associated with the
				// transform that should be deleted after the transform is
				// successfully deleted.
				List omrObjectsToDelete = new ArrayList();
				// The source text is collected before the delete because it has to be read from
				// the transform while the transform still exists.
				Text text = _transform.getSourceCode();
				if (text != null) 
				    omrObjectsToDelete.add(text);
	
				// note that we get the repository BEFORE the delete.  Once the
				// transform object is deleted below, the repository will be
				// inaccessible
				OMIRepositoryInterface repos =
					(OMIRepositoryInterface)getRepository();
	
				// Now delete all the objects associated with the transform
				super.delete();
				// The text objects are removed only after super.delete() succeeds, so a failed
				// transform delete leaves its source text in place. If this call fails, the
				// transform is already gone and the text is left orphaned.
				repos.deleteEntities(omrObjectsToDelete);	
			}
			catch (MdException e)
			{
				throw new ServiceException(e, null);
			}
		}
	}
	
	/** Does nothing. */
	public void superDelete()
		throws ServiceException, RemoteException
	{
	}

	/*===========================================================================
	 |	METHOD:  getStructure
	 +--------------------------------------------------------------------------*/
	public StructureOfData getStructure()
		throws ServiceException, RemoteException
	{
		checkPulse(true);

		// There is no null check here, unlike getType(). A wrapper without a transform fails here
		// inside isOLAP().
		boolean olap = this.isOLAP();
		StructureOfData struct = new StructureOfData();
		struct.setIsRelational(!olap);
		struct.setIsOLAP(olap);

		return struct;
	}
	
    
	/**
	 * Only the exact public type "InformationMap.OLAP" counts as OLAP. Any other value, including
	 * null, is treated as relational.
	 */
	private boolean isOLAP()
		throws RemoteException
	{
		String typeStr = _transform.getPublicType();
		return "InformationMap.OLAP".equals(typeStr);
	}

	/*===========================================================================
	 |	METHOD:  upgradeFromPreviousVersion
	 +--------------------------------------------------------------------------*/
	public void upgradeFromPreviousVersion()
		throws ServiceException, RemoteException
	{
		// Only maps older than INFOMAP_UPGRADE_VERSION are rewritten. Maps at or above that
		// version are left untouched, so repeated calls do nothing once the save has raised the
		// version.
		UsageVersion usageVersion = getUsageVersion();
		if(usageVersion.compareTo(
					IQUsageVersions.INFOMAP_UPGRADE_VERSION) < 0)
		{
			try
			{
				// Create a full InformationMap from this skimpy one so we can
				// call methods on it, and then save it back.
				SessionContextInterface session =
								_repository.getUserContext().getSessionContext();
				InformationMap map =
					InformationMapFactory.getInstance().newInformationMap(
						session,
						IntelligentQueryMetadataServiceFactory.newService(), 
						this);

        		// Both version-increase options must be allowed, or saving an older map at the
        		// current version could be refused.
        		Map saveOptions = new HashMap(3);
        		saveOptions.put("AllowMajorVersionIncrease", "true");
        		saveOptions.put("AllowMinorVersionIncrease", "true");

				// Failing to find the parent is logged rather than thrown, so the upgrade can
				// still go ahead by saving into the shared data folder.
				FolderInterface owningFolder = null;
				try
				{
					owningFolder = this.getParent();
				}
				catch (ServiceException ex)
				{
					logMessage(10000, "Problem getting parent folder for map " +
						map.getLabel() + " during upgrade from version " +
						usageVersion);
				}
				catch (RemoteException ex)
				{
					logMessage(10000, "Problem getting parent folder for map " +
						map.getLabel() + " during upgrade from version " +
						usageVersion);
				}
				if (owningFolder == null)
				{
					// There is no parent, locate the shared Data Folder instead
					owningFolder = FolderUtil.makeSharedDataFolder(this);
                    // The name is validated only when falling back to the shared folder, since the
                    // map may clash with an existing entry there.
                    this.validateNameAndFolder(owningFolder);
				}

				map.save(owningFolder, "Version upgrade", saveOptions);
			}
			catch (MetadataException metaEx)
			{
				throw new ServiceException(metaEx);
			}
		}

	}

	/*===========================================================================
	 |	METHOD:  getOwningFolder
	 +--------------------------------------------------------------------------*/
	public FolderInterface getOwningFolder()
		throws ServiceException, RemoteException
	{
		checkPulse(true);
		FolderInterface folder = null;
		Transformation t = (Transformation)getRepositoryEntity();
		try
		{
			// Loading the tree associations first lets getParents() below see the folders that
			// contain the map.
			t.getTrees(true);
		}
		catch (MdException e)
		{
			throw new ServiceException(e);
		}
		List parentFolders = getParents();
		getContainer();
		// Zero parents and more than one parent are both errors. The message reports the actual
		// count, for example "2".
		if (parentFolders.size() == 1)
		{
			folder = (FolderInterface)parentFolders.get(0);
			return folder;
		}

		// the map must be contained in exactly one folder
		String[] msgArgs = {Integer.toString(parentFolders.size())};
		String reasonMsg =
			getMessage("InformationMapImpl.NotExactlyOneFolderContainingMap.fmt.txt", msgArgs);
		throw new ServiceException(reasonMsg);
	}

//<p>
//	The allowable values for the type of this map are:
//</p>
//<ul>
//	<li>InformationMap.Relational</li>
//	<li>InformationMap.OLAP</li>
//</ul>

//<p>
//	Note: Implementation of LocalizableProperties is rather complicated because
//	the Map consists not only of Brief Information Map and Transformation objects
//	(and JFSStoredProcess objects, which are localized through their physical
//	path names), but also Business Item objects which are not instances of 
//	Metadata.  To make this work, we use a full InformationMap as a delegate 
//	to set localizable properties on its members and then save.
//</p>

	/** This is the localization key for localizable property
	 *	 "Description"
	 */
	public static final String LOCALIZATION_KEY_DESCRIPTION = "Description";
  
	/** This is the localization key for localizable property "Label". 
	 */
	public static final String LOCALIZATION_KEY_LABEL = "Label";
  
  	/** This is the localization key for localizable property "Name". 
  	 */
  	public static final String LOCALIZATION_KEY_NAME = "Name";
  
	/** This is the localization key for the URL of the stored process 
	 *  associated with RunStoredProcess business model objects.
  	 */
  	public static final String LOCALIZATION_KEY_STORED_PROCESS_URL = "StoredProcess SBIP URL";
    
    /** This is the localization key for nested Prompt properties */
    public static final String LOCALIZATION_KEY_NESTED_PROMPTS = "Prompts";
    
    /** This is the localization key for nested DataItem properties */
    public static final String LOCALIZATION_KEY_NESTED_DATA_ITEMS = "DataItems";

    /** This is the localization key for nested FilterItem properties */
    public static final String LOCALIZATION_KEY_NESTED_FILTER_ITEMS = "FilterItems";

    /** This is the localization key for nested DataSource properties */
    public static final String LOCALIZATION_KEY_NESTED_DATA_SOURCES = "DataSources";
	
 	/**
  	 * Returns a list of the localizable properties and their values for this
  	 * Information Map, including those of its stored processes, prompts,
  	 * data items, filter items and data sources.
  	 * 
  	 * @return a list of the localizable properties and their values.
  	 * @throws UnexpectedLocalizationException thrown if a MetadataException
  	 *			or RemoteException occurs.
  	 */
	public PropertyList getLocalizableProperties()
    	throws UnexpectedLocalizationException
    {
        PropertyList list = new PropertyList();

	    try
    	{
       		SessionContextInterface session = 
       			_repository.getUserContext().getSessionContext();
       		InformationMap infoMap = InformationMapFactory.getInstance()
           		.newInformationMap(session,
           			IntelligentQueryMetadataServiceFactory.newService(), this);
        	
        	// This comment goes above the Name entry in the generated file, so whoever edits it is
        	// warned that references may break.
        	list.addComment("Changing this name may cause existing reports " +
            	"and other products referring to this information map to " +
            	"stop working.");
        	list.addProperty(LOCALIZATION_KEY_NAME, getName());
        	list.addProperty(LOCALIZATION_KEY_DESCRIPTION, infoMap.getDescription());
        	
        	// The same depth argument of 2 is passed in every getObjects call in this class, for
        	// both get and set, so the objects listed and the objects updated match.
        	List storedProcesses = infoMap.getObjects(
            		2,
            		RunStoredProcess.class);
        	if (! storedProcesses.isEmpty())
        	{
            	list.addBlankLine();
            	list.addComment("Stored Processes");
        	}

        	Iterator iter = storedProcesses.iterator();
        	while (iter.hasNext())
        	{
            	RunStoredProcess runStoredProcess = (RunStoredProcess)iter.next();
            	StoredProcess sp = runStoredProcess.getStoredProcess();  // returns a JFS
            	String location = sp.getLocation();
				if (location != null)
				{
	            	if (location.startsWith("/"))
					{
						// A location with a leading slash gets the default
						// SBIP://[SERVER] prefix.
						location = "SBIP://[SERVER]" + location;
					}
					// Every stored process is written under the same key. If there are several
					// stored processes, their entries share one key name.
					list.addProperty(LOCALIZATION_KEY_STORED_PROCESS_URL, location);
				}
        	}
			
			List prompts = infoMap.getObjects(
				2, 
				Prompt.class);
			if (! prompts.isEmpty())
			{
				list.addBlankLine();
				list.addComment("Prompts");
                PropertyList itemsList = new PropertyList();
				Iterator iter1 = prompts.iterator();
				while (iter1.hasNext())
				{
					Prompt prompt = (Prompt)iter1.next();
					PromptDefinitionInterface promptDef = prompt.getPromptDefinition();
					// Prompts whose definition cannot localize itself are skipped entirely. Their
					// label and description are not written out, even though
					// setLocalizableProperties applies the label and description to every prompt.
					if (promptDef instanceof LocalizableProperties)
                    {
						itemsList.addProperty(prompt.getIntraModelID(), 
                            ((LocalizableProperties)promptDef).getLocalizableProperties());
                        itemsList.addBlankLine();
                    }
				}
                list.addProperty(LOCALIZATION_KEY_NESTED_PROMPTS, itemsList);
			}
			
			List dataItems = infoMap.getObjects(
				2,
				DataItem.class);
			if (! dataItems.isEmpty())
			{
				list.addBlankLine();
				list.addComment("Data Items");
                PropertyList itemList = new PropertyList();
				Iterator iter1 = dataItems.iterator();
				while (iter1.hasNext())
				{
					DataItem item = (DataItem)iter1.next();
					// Nested entries are keyed by intra-model ID. That ID is what
					// setLocalizableProperties uses to match each entry back to its object.
					itemList.addProperty(item.getIntraModelID(), getLocalizableProperties(item, infoMap));
				}
                list.addProperty(LOCALIZATION_KEY_NESTED_DATA_ITEMS, itemList);
			}

			List filterItems = infoMap.getObjects(
				2, 
				FilterItem.class);
			if (! filterItems.isEmpty())
			{
				list.addBlankLine();
				list.addComment("Filter Items");
                PropertyList itemList = new PropertyList();
				Iterator iter1 = filterItems.iterator();
				while (iter1.hasNext())
				{
					FilterItem item = (FilterItem)iter1.next();
					itemList.addProperty(item.getIntraModelID(), getLocalizableProperties(item, infoMap));
				}
                list.addProperty(LOCALIZATION_KEY_NESTED_FILTER_ITEMS, itemList);
			}

			List dataSources = infoMap.getObjects(
				2, 
				DataSource.class);
			if (! dataSources.isEmpty())
			{
				list.addBlankLine();
				list.addComment("Data Sources");
                PropertyList itemList = new PropertyList();
				Iterator iter1 = dataSources.iterator();
				while (iter1.hasNext())
				{
					DataSource dataSource = (DataSource)iter1.next();
					itemList.addProperty(dataSource.getIntraModelID(), getLocalizableProperties(dataSource));
				}
                list.addProperty(LOCALIZATION_KEY_NESTED_DATA_SOURCES, itemList);
			}

		}
        catch (MetadataException ex)
        {
        	throw new UnexpectedLocalizationException(ex);
        }
		catch (RemoteException ex)
		{
			throw new UnexpectedLocalizationException(ex);
		}	
        
        return list;
    }
    
    /** Returns a list of the localizable properties and their values for a
     *	BusinessModelObject.
     */
    private PropertyList getLocalizableProperties(BusinessModelObject bmObject)
    {
    	PropertyList list = new PropertyList();
    	
        list.addProperty(LOCALIZATION_KEY_LABEL, bmObject.getLabel());
        list.addProperty(LOCALIZATION_KEY_DESCRIPTION, bmObject.getDescription());

    	return list;
    }
    
    /** Returns a list of the localizable properties and their values for a
     *	Business Item. If the item is in a folder of the InformationMap, a
     *	comment line naming its usage, kind, label and folder path comes first.
     */
    private PropertyList getLocalizableProperties(BusinessItem bi, InformationMap map)
    	throws MetadataException
    {
    	PropertyList list = new PropertyList();
        MapFolder folder = null;
      
       	folder = map.getMapFolderContaining(bi);
       		
        // Usage stays empty for data items that are neither categories nor measures, and for
        // filter items. The comment then starts with a blank word, as in " filter item 'X' in
        // folder /A".
        String usage = "";
        String biClass = "";
       	if (bi instanceof DataItem)
       	{
       		DataItem di = (DataItem)bi;
       		DataItemActionType diType = di.getUsage();
       		if (diType == DataItemActionType.USAGE_CATEGORY)
       			usage = "Category";
       		else if (diType == DataItemActionType.USAGE_AGGREGATE)
       			usage = "Measure";
       		biClass = "data item";
       	}
       	else if (bi instanceof FilterItem)
       	{
       		biClass = "filter item";
       	}
 		
 		// add the comment identifying the folder
		String displayPath = "None";
		// Items outside any map folder get no comment line at all. The "None" default is never
		// shown.
		if (folder != null)
		{
			displayPath = folder.getDisplayPath();		
			list.addComment(usage + " " + biClass + " '" + bi.getLabel() + 
      			"' in folder " + displayPath);
		}
 		 		
       	list.addProperty(LOCALIZATION_KEY_LABEL, bi.getLabel());
        list.addProperty(LOCALIZATION_KEY_DESCRIPTION, bi.getDescription());
        list.addBlankLine();
    	
    	return list;
    }

 	/**
  	 * Sets the localizable properties for this information map.
  	 *
  	 * @param map the localized properties and their values.
  	 * @throws UnexpectedLocalizationException thrown if a MetadataException
  	 *			or RemoteException occurs.
  	 */
    public void setLocalizableProperties(PropertyMap map)
    	throws UnexpectedLocalizationException
    {
    	try
    	{
       		SessionContextInterface session = 
       			_repository.getUserContext().getSessionContext();
       		InformationMap infoMap = InformationMapFactory.getInstance()
           		.newInformationMap(session,
           			IntelligentQueryMetadataServiceFactory.newService(), this);
        
        	if (map.containsProperty(LOCALIZATION_KEY_NAME))
        	{
            	// The name is written both to this metadata object and as the label of the
            	// delegate map, because infoMap.save() below persists the delegate.
            	setName(map.getProperty(LOCALIZATION_KEY_NAME));
            	infoMap.setLabel(map.getProperty(LOCALIZATION_KEY_NAME));
        	}
        	
        	if (map.containsProperty(LOCALIZATION_KEY_DESCRIPTION))
        	{
          		setDescription(map.getProperty(LOCALIZATION_KEY_DESCRIPTION));
          		infoMap.setDescription(map.getProperty(LOCALIZATION_KEY_DESCRIPTION));
       	 	}
    
        	if (map.containsProperty(LOCALIZATION_KEY_STORED_PROCESS_URL))
        	{
        		String spUrl = map.getProperty(LOCALIZATION_KEY_STORED_PROCESS_URL);
             
             	// Grab the new sp name
             	PathUrl path = new PathUrl(spUrl);
             	String spName = path.getName();
             
        		List storedProcesses = infoMap.getObjects(
        			2,
        			RunStoredProcess.class);
        		if (! storedProcesses.isEmpty())
        		{
        			Iterator iter = storedProcesses.iterator();
        			while (iter.hasNext())
        			{
        	        	RunStoredProcess storedProcess = (RunStoredProcess)iter.next();
        	            StoredProcess sp = storedProcess.getStoredProcess();  // returns a JFS
                        String location = sp.getLocation();  
						if (location != null)
						{        	            
    	                	// The same prefix rule is used here as in getLocalizableProperties, so
    	                	// the locations compared and rewritten have the same form as the
    	                	// locations exported.
    	                	if (location.startsWith("/"))
    						{
    							// A location with a leading slash gets the default
    							// SBIP://[SERVER] prefix.
    							location = "SBIP://[SERVER]" + location;
    						}
    						// Every stored process is renamed to the one supplied name while
    						// keeping its own folder. The stored process is then marked unresolved
    						// so that its new path is looked up again.
    						path = new PathUrl(location);
                        
                        	// Set the altered name
                        	path.setName(spName);
                        
                        	// Now pass it on to the SP
                        	((JFSStoredProcess)sp).setAbsolutePathLocation(path.getAbsolutePath());
                        	((JFSStoredProcess)sp).setUnresolved();
						}
        	        }
        	    }
       		}
				
			if (map.containsNestedProperty(LOCALIZATION_KEY_NESTED_PROMPTS))
			{
				PropertyMap nestedMap = map.getNestedProperties(LOCALIZATION_KEY_NESTED_PROMPTS);
				// An empty nested section is ignored, so none of its objects are touched.
				if (nestedMap != null && ! nestedMap.isEmpty())
				{
					List prompts = infoMap.getObjects(
						2,
						Prompt.class);
					if (! prompts.isEmpty())
					{
						Iterator iter = prompts.iterator();
						while (iter.hasNext())
						{
							Prompt prompt = (Prompt)iter.next();
							setLocalizableProperties(prompt, nestedMap);

                            // Check for nested prompt definition properties
							String intraModelID = prompt.getIntraModelID();
                            // Prompt definition properties are nested under the prompt's own
                            // intra-model ID. Their label and description are set first by the
                            // call above.
                            if (nestedMap.containsNestedProperty(intraModelID))
                            {
                            	PropertyMap objectMap = nestedMap.getNestedProperties(intraModelID);
								PromptDefinitionInterface promptDef = prompt.getPromptDefinition();
								if (promptDef instanceof LocalizableProperties)
									((LocalizableProperties)promptDef).setLocalizableProperties(objectMap);
                            }
						}
					}
				}
			}
				
			if (map.containsNestedProperty(LOCALIZATION_KEY_NESTED_DATA_ITEMS))
			{
				PropertyMap nestedMap = map.getNestedProperties(LOCALIZATION_KEY_NESTED_DATA_ITEMS);
				if (nestedMap != null && ! nestedMap.isEmpty())
				{
					List items = infoMap.getObjects(
						2,
						DataItem.class);
					if (! items.isEmpty())
					{
						Iterator iter = items.iterator();
						while (iter.hasNext())
						{
							DataItem item = (DataItem)iter.next();
							setLocalizableProperties(item, nestedMap);
						}
					}
				}
			}
				
			if (map.containsNestedProperty(LOCALIZATION_KEY_NESTED_FILTER_ITEMS))
			{
				PropertyMap nestedMap = map.getNestedProperties(LOCALIZATION_KEY_NESTED_FILTER_ITEMS);
				if (nestedMap != null && ! nestedMap.isEmpty())
				{
					List items = infoMap.getObjects(
						2,
						FilterItem.class);
					if (! items.isEmpty())
					{
						Iterator iter = items.iterator();
						while (iter.hasNext())
						{
							FilterItem item = (FilterItem)iter.next();
							setLocalizableProperties(item, nestedMap);
						}
					}
				}
			}
				
			if (map.containsNestedProperty(LOCALIZATION_KEY_NESTED_DATA_SOURCES))
			{
				PropertyMap nestedMap = map.getNestedProperties(LOCALIZATION_KEY_NESTED_DATA_SOURCES);
				if (nestedMap != null && ! nestedMap.isEmpty())
				{
					List dataSources = infoMap.getObjects(
						2,
						DataSource.class);
					if (! dataSources.isEmpty())
					{
						Iterator iter = dataSources.iterator();
						while (iter.hasNext())
						{
							DataSource dataSource = (DataSource)iter.next();
							setLocalizableProperties(dataSource, nestedMap);
						}
					}
				}
			}
				
			// All changes are made on the delegate map and persisted only by this single save. An
			// exception before this point leaves the repository unchanged, apart from any name and
			// description already set on this object.
			infoMap.save("Saved with LocalizableProperties");
    	}
    	catch (MetadataException ex)
    	{
    		throw new UnexpectedLocalizationException(ex);
    	}
    	catch (RemoteException ex)
    	{
    		throw new UnexpectedLocalizationException(ex);
    	}
    }
    
    /** Sets the localizable properties for one BusinessModelObject. */
    private void setLocalizableProperties(BusinessModelObject bmObject, PropertyMap nestedMap)
    	throws MetadataException, RemoteException
    {
        String intraModelID = bmObject.getIntraModelID();
        // Objects with no entry in the nested map are left as they are. Missing label or
        // description keys leave that one value unchanged.
        if (nestedMap.containsNestedProperty(intraModelID))
        {
           	PropertyMap objectMap = nestedMap.getNestedProperties(intraModelID);
           	if (objectMap.containsProperty(LOCALIZATION_KEY_LABEL))
           	{
				bmObject.setLabel(objectMap.getProperty(LOCALIZATION_KEY_LABEL));
           	}
          	if (objectMap.containsProperty(LOCALIZATION_KEY_DESCRIPTION))
           	{
    			bmObject.setDescription(objectMap.getProperty(LOCALIZATION_KEY_DESCRIPTION));
           	}
        }
    }
    
 	protected static String getMessage(String name)
 	{
 		return IQMetadataResourceBundle.getStringResource(name);
 	}

 	protected static String getMessage(String name, Object[] params)
 	{
 		return IQMetadataResourceBundle.getMessageString(name, params);
 	}

}

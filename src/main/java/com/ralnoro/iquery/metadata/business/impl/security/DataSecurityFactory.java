/*
 * Picks and caches a data-access security broker for each session. newBroker first checks a
 * session-keyed cache. On a miss, findSecurityBrokerType walks the user's repositories and asks
 * getSolutionsRepository to search each OMI repository for the Solutions service-requested event;
 * the getRepositoryName overloads then turn the match into a repository name. The outcome selects
 * a Solutions broker, a broker that honors table security, or a broker that denies everything, and
 * the chosen broker is cached with a listener tied to the session's end. The singleton's
 * _sesRepository field carries the found repository name from the search to the broker
 * constructor, and the lazily loaded Class fields are shared by all the static helpers.
 */
package com.ralnoro.iquery.metadata.business.impl.security;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.DataSourceTable;
import com.ralnoro.iquery.metadata.business.QualifiedColumn;
import com.ralnoro.iquery.metadata.business.impl.DataSecurityFactoryInterface;
import com.ralnoro.iquery.metadata.business.impl.DataSecurityInterface;
import com.ralnoro.iquery.metadata.business.impl.security.ses.SolutionsSecurityImpl;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;
import com.ralnoro.iquery.metadata.impl.SessionContextDependentCache;
import com.ralnoro.iquery.metadata.impl.SessionContextDependentCacheException;
import com.ralnoro.iquery.util.Logger;
import com.ralnoro.metadata.remote.CMetadata;
import com.ralnoro.metadata.remote.Event;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.MdFactory;
import com.ralnoro.metadata.remote.MdOMIUtil;
import com.ralnoro.metadata.remote.MdObjectBase;
import com.ralnoro.metadata.remote.MdStore;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.OMIRepositoryInterface;
import com.ralnoro.services.information.RepositoryInterface;
import com.ralnoro.services.information.metadata.MetadataInterface;
import com.ralnoro.services.information.metadata.PathUrl;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.services.user.UserContextInterface;

import java.rmi.RemoteException;
import java.util.Iterator;
import java.util.List;

/**
 * Extends IQModelImplUtilities for message lookup and repository searching; callers reach it
 * through getInstance rather than constructing it, so the instance field _sesRepository is shared
 * by every session.
 */
public class DataSecurityFactory extends IQModelImplUtilities implements DataSecurityFactoryInterface {
   /**
    * Unique instance of this factory
    */
   static DataSecurityFactoryInterface _instance = new DataSecurityFactory();

   /**
    * Broker type codes returned by findSecurityBrokerType; ERROR_LOADING_BROKER_INFO is never
    * returned by it and only serves as the default in newBroker when the lookup throws.
    */
   static int NO_SECURITY_BROKER = 0;
   static int ERROR_LOADING_BROKER_INFO = -1;
   static int SOLUTIONS_SECURITY_BROKER = 1;

   /**
    * Cache for security info related to SessionContextInterface keys
    */
   private static final SessionContextDependentCache _cachedSessionObjects = SessionContextDependentCache.getNewInstance();

   /**
    * Name of the repository holding the Solutions event broker, if found
    */
   private String _sesRepository = null;
   
   /**
    * Matched case-insensitively against found Event names; the template built from it searches for
    * an Event of this name whose EventBrokers hold a ServiceComponent named 'Event Broker Service'
    * under the 'Event' tree of the 'Remote Services' SoftwareComponent.
    */
   private static String SES_SERVICE_REQUESTED_EVENT_NAME = "SAS.Solutions.Service.Requested";
   //SAS.Solutions.Service.Requested Event, Event Broker Service, Tree=Event, Remote Services
   private static String SES_SERVICE_REQUESTED_EVENT_TEMPLATE = 
	   new StringBuffer().append("<XMLSelect search=\"Event[@Name='").append(SES_SERVICE_REQUESTED_EVENT_NAME).append("']")
	   						.append("[EventBrokers/ServiceComponent[@Name='Event Broker Service']")
	   						.append("/Trees/Tree[@Name='Event']")
	   						.append("/SoftwareComponents/SoftwareComponent[@Name='Remote Services']]\" />").toString(); 

	   
   
   /**
    * The instance is created during class initialization, so every caller gets the same object and
    * therefore the same lock for newBroker.
    */
   public static DataSecurityFactoryInterface getInstance() {
      return _instance;
   }

   private static boolean debugEnabled() {
      // The ternary loads the Class on first use and stores it in the static field, so later calls
      // skip Class.forName; debug and debug(String, Throwable) repeat the same pattern.
      return Logger.isDebugEnabled(dataSecurityFactoryClass != null? dataSecurityFactoryClass : (dataSecurityFactoryClass = loadClass("com.ralnoro.iquery.metadata.business.impl.security.DataSecurityFactory")));
   }

   private static void debug(String info) {
      Logger.debug(info, dataSecurityFactoryClass != null? dataSecurityFactoryClass : (dataSecurityFactoryClass = loadClass("com.ralnoro.iquery.metadata.business.impl.security.DataSecurityFactory")));
   }

   private static void debug(String info, Throwable t) {
      Logger.debug(info, dataSecurityFactoryClass != null? dataSecurityFactoryClass : (dataSecurityFactoryClass = loadClass("com.ralnoro.iquery.metadata.business.impl.security.DataSecurityFactory")), t);
   }

   /**
    * Obtain a DataSecurityInterface implementation for the given session,
    * reusing a cached one if available.
    * 
    */
   public synchronized DataSecurityInterface newBroker(SessionContextInterface session) throws MetadataException {
      // dig up a cached broker if available
      Object cachedBroker = getCachedSecurityBroker(session);
      // A cached broker is returned as is, whatever its type, so a session that once got a
      // restricted broker keeps it until the cache entry is removed.
      if (cachedBroker != null) {
         return (DataSecurityInterface) cachedBroker;
      } 
      
      if (debugEnabled()) { debug("Minting new broker"); }
      
      // Starting at ERROR_LOADING_BROKER_INFO means any caught RemoteException, ServiceException
      // or MdException leaves this value, and the session then gets the deny-all broker; a
      // MetadataException is not caught and propagates out of newBroker with nothing cached.
      int type = ERROR_LOADING_BROKER_INFO;
      
      try {
         // determine how to get broker for current user
         // If there is an exception then use the one that blocks all access to the data
         type = findSecurityBrokerType(session);
      } catch (RemoteException e) {
         Logger.error(getMessage("SecurityBrokerFactory.WarnCouldDetermineSecurityBrokerType.txt"), this, e);
      } catch (ServiceException e) {
         Logger.error(getMessage("SecurityBrokerFactory.WarnCouldDetermineSecurityBrokerType.txt"), this, e);
      } catch (MdException e) {
         Logger.error(getMessage("SecurityBrokerFactory.WarnCouldDetermineSecurityBrokerType.txt"), this, e);
      }
      
      // Exactly one of the three branches below assigns the broker, because the three type codes
      // are distinct; the result is then cached even if caching later fails silently.
      DataSecurityInterface broker = null;

      if (type == SOLUTIONS_SECURITY_BROKER) {
    	   if (debugEnabled()) { debug("About to get solutions security impl, session="+session+ ", repository="+_sesRepository); }  
           // _sesRepository was written by findSecurityBrokerType within this same synchronized
           // call, so another session's search cannot change it between the search and this read.
           broker = new SolutionsSecurityImpl(session, _sesRepository);//create Solutions security broker             
      }

      if (type == NO_SECURITY_BROKER) {
    	  //There is no security service (SES) so simply honor the security set in the tables
    	  broker = new HonorTableSecurityBrokerImpl(session);
      }else if (type == ERROR_LOADING_BROKER_INFO) {
    	  //Error loading the security so simply block all data
    	  broker = new RestrictedAccessBrokerImpl(session);
      }  
      
      // cache the new broker for this session
      putCachedSecurityBroker(session, broker);
      
      // return the broker
      return broker;
      
   }

   /**
    * Determines which kind of security broker applies to the user of the session.
    * 
    */
   private int findSecurityBrokerType(SessionContextInterface session) throws RemoteException, MetadataException, MdException, ServiceException {
      // Repositories are visited in list order and the first OMI repository that yields a
      // Solutions repository name decides the type; items of other types are only logged.
      UserContextInterface userContext =  session.getUserContext();
      List userRepositories = userContext.getRepositories();
      Iterator iterReps = userRepositories.iterator();
      while (iterReps.hasNext()) {
          Object item = iterReps.next();
          if (debugEnabled()) { debug("user context Repository: " + item.toString()); }
          if (item instanceof OMIRepositoryInterface) {
        	  RepositoryInterface repository = (RepositoryInterface) item;
              // If there is an sesRepository then we are good to go with the Solution's Security
        	  _sesRepository = getSolutionsRepository(session, repository);
        	  if (_sesRepository != null) {
        	      if (debugEnabled()) { debug("We are using Solutions for security, repository is not null"); }  
        	      return SOLUTIONS_SECURITY_BROKER;
        	  }
          }  
      }

      // There is no Security Service, so simply honor table security settings
      return NO_SECURITY_BROKER;
   }

   private String getSolutionsRepository(SessionContextInterface session, RepositoryInterface repository) throws RemoteException, MetadataException, MdException, ServiceException {
	  // Passed unchanged as the flags argument of the template search.
	  int omrFlags = 8476;
	  
	  String repositoryName = null;

	  if (debugEnabled()) { debug("Looking for Solutions Repository with session="+session+", start repository="+repository); }
		
	  // The search may return null or an empty list; both lead to a null result below.
	  List smartObjects = searchRepositoryForObjectsOfTypeWithTemplate(repository, "Event", SES_SERVICE_REQUESTED_EVENT_TEMPLATE, omrFlags);
	    

      if (debugEnabled() && smartObjects != null) { debug("Found "+smartObjects.size()+" objects to inspect");}
       
	   if (smartObjects != null && smartObjects.size() > 0) {
		   //find the repository the event broker used is in
		   Iterator it = smartObjects.iterator();
		   // The loop ends at the first event that produces a name, since repositoryName is then
		   // non-null.
		   while (it.hasNext() && (repositoryName==null)) {
			   Object object = it.next();
			   if (debugEnabled()) { debug(" object="+object+(object!=null ? (", class="+object.getClass().getName()) : "") ); }
			   // Only MetadataInterface results whose repository entity is an Event are examined;
			   // anything else is skipped after logging.
			   if (object instanceof MetadataInterface) {
				   MetadataInterface smartObject = (MetadataInterface) object;
				   Object repositoryEntity = smartObject.getRepositoryEntity();
				   if (debugEnabled()) { debug(" repositoryEntity="+repositoryEntity+(repositoryEntity!=null ? (", class="+repositoryEntity.getClass().getName()) : "") ); }
				   if (repositoryEntity instanceof Event) {
					   if (debugEnabled()) { debug(" Event object found"); }
					   Event eventObject = (Event) repositoryEntity;
					   String name = eventObject.getName();
					   String id = eventObject.getId();
					   if (debugEnabled()) { debug(" Event object name="+name+", id="+id); }
					   // Equivalent to equalsIgnoreCase, so an event named
					   // "sas.solutions.service.requested" also matches.
					   if (name.compareToIgnoreCase(SES_SERVICE_REQUESTED_EVENT_NAME)==0) {
						   repositoryName = getRepositoryName(smartObject);
						   // The fallback guarantees that a matching event always yields a
						   // non-null name, which makes findSecurityBrokerType choose the
						   // Solutions broker even when the name cannot be resolved.
						   if (repositoryName == null) {
							   //If we do not find the name, use "Foundation"
							   repositoryName = "Foundation";
							   if (debugEnabled()) { debug(" Using default Event repository name="+repositoryName); }
						   }
					   }
				   }
			   }
		   }
	   }
	   
	   if (debugEnabled() && repositoryName == null) { debug("Returning null because we canot find a event broker's repository"); }
	   
	   return repositoryName;
   }
  
   private DataSecurityInterface getCachedSecurityBroker(SessionContextInterface session) {

      // The key is the fully qualified name of DataSecurityInterface, so each session has a single
      // broker slot no matter which implementation is stored in it.
      String key = (dataSecurityInterfaceClass != null? dataSecurityInterfaceClass : (dataSecurityInterfaceClass = loadClass("com.ralnoro.iquery.metadata.business.impl.DataSecurityInterface"))).getName();
      

      // Not synchronized itself; it runs under newBroker's lock when called from there.
      DataSecurityInterface cachedBroker = (DataSecurityInterface) _cachedSessionObjects.get(session, key);

      if (debugEnabled()) { debug("using session key="+session);
                            debug("    and cache key="+key);
                            debug("cached broker="+cachedBroker); }
      
      return cachedBroker;
   }
   

   private synchronized void putCachedSecurityBroker(SessionContextInterface session, DataSecurityInterface broker) {

      // get key to cache by.
      String key = (dataSecurityInterfaceClass != null? dataSecurityInterfaceClass : (dataSecurityInterfaceClass = loadClass("com.ralnoro.iquery.metadata.business.impl.DataSecurityInterface"))).getName();
      
      if (debugEnabled()) { debug("In putCachedSecurityBroker() ");
                            debug("using session key="+session);
                            debug("    and cache key="+key);
                            debug("caching broker="+broker); }
      
      try {
         // create an anonymous SessionContextEndListener that will remove the
         // CachedValue when the session/UserContext is destroyed
         SessionContextDependentCache.SessionContextEndListener listener = new SessionContextDependentCache.SessionContextEndListener() {
            // Runs when the cache reports the session has ended; it removes this listener, with
            // its cached value, for that session.
            public void sessionEnd(SessionContextInterface session) {
               if (debugEnabled()) { debug("In SessionContextEndListener sessionEnd "); }
               try {
                  if (debugEnabled()) { debug("Removed the CachedSessionEndListener and its CachedValueObject."); }
                  // remove this SessionContextEndListener
                  _cachedSessionObjects.removeSessionContextEndListener(session, this, true);
               } catch (IllegalStateException e) {
                  if (debugEnabled()) { debug("Error while destroying session.getUserContext() ", e); }
               }
            }
         };
         
         // The listener is registered together with the broker, tying the entry's removal to the
         // session's end.
         _cachedSessionObjects.put(session, key, broker, listener);
         
      } catch (SessionContextDependentCacheException e) {
         // On failure the broker is still returned by newBroker but not stored, so the next call
         // for this session mints a new one.
         if (debugEnabled()) { debug("could not cache Security Broker", e); }
      }

   }

   private synchronized void removeCachedSecurityBroker(SessionContextInterface session) {

      String key = (dataSecurityInterfaceClass != null? dataSecurityInterfaceClass : (dataSecurityInterfaceClass = loadClass("com.ralnoro.iquery.metadata.business.impl.DataSecurityInterface"))).getName();
       
      // Uses the same key as put and get, so it clears the one broker slot for the session.
      _cachedSessionObjects.removeCachedValue(session, key);
   }
   
   protected static String getRepositoryName(MetadataInterface smartObject) throws RemoteException, ServiceException, MdException {
	   String repositoryName = null;

	   // The id is only used in the debug message.
	   String id = smartObject.getReposId();
	   if (debugEnabled()) { debug("Find repository for object="+smartObject+" id="+id); }
	   
	   // get the PathUrl from the original smartObject and use that Repository name
	   PathUrl pathToObject = smartObject.getPathUrl();
	   if (debugEnabled()) { debug("  Looking in smartObject.getPathUrl="+pathToObject); }
	   if (pathToObject != null) {
		   repositoryName = pathToObject.getRepository();
		   if (repositoryName != null) {
			   if (debugEnabled()) { debug("Returning smart object's repository, found="+repositoryName); }
		   }
	   }
	   
	   if (repositoryName == null) {
		   // Look in what we think is the repository to see if the name is there
		   Object repositoryEntity = smartObject.getRepositoryEntity();
		   // If the entity is not CMetadata, the method returns null and the caller falls back to
		   // "Foundation".
		   if ( repositoryEntity instanceof CMetadata ) {
			   CMetadata cmObject = (CMetadata) repositoryEntity;
			   repositoryName = getRepositoryName(cmObject);
		   }
	   }

	   return repositoryName;
   }
   
   protected static String getRepositoryName(MdObjectBase mdObject) throws RemoteException, ServiceException, MdException {
	   String repositoryName = null;
	   
	   if (mdObject != null) {
		   String id = mdObject.getId();
		   
		   // search all repositories for the one whose id is "A0000001." followed by the object's id prefix
		   int index = id.indexOf('.');
		   String suffix = id.substring(0,index);
		   String lookforRepository = "A0000001."+suffix;
		   if (debugEnabled()) { debug("   Looking in all repositories to find one with id="+lookforRepository); }

		   // get the MdStore and get the repository list
		   MdStore mdStore = mdObject.getObjectStore();
		   if (debugEnabled()) { debug("   smartObject MdStore object="+mdStore+(mdStore!=null ? (", class="+mdStore.getClass().getName()) : "") ); }
		   
		   MdFactory mdFactory = mdStore.getFactory();
		   if (debugEnabled()) { debug("   smartObject MdFactory object="+mdFactory+(mdFactory!=null ? (", class="+mdFactory.getClass().getName()) : "") ); }
		   
		   MdOMIUtil mdOMIUtil = mdFactory.getOMIUtil();
		   if (debugEnabled()) { debug("   smartObject MdOMIUtil object="+mdOMIUtil+(mdOMIUtil!=null ? (", class="+mdOMIUtil.getClass().getName()) : "") ); }

		   List listCMetadataRepositories = mdOMIUtil.getRepositories();
		   if (debugEnabled()) { debug("   smartObject MdOMIUtil CMetadataRepositories="+listCMetadataRepositories+(listCMetadataRepositories!=null ? (", class="+listCMetadataRepositories.getClass().getName()) : "") ); }
		   
		   
		   if (listCMetadataRepositories != null) {
			   if (debugEnabled()) { debug("   searching "+listCMetadataRepositories.size()+" repository defs"); }
			   Iterator iter = listCMetadataRepositories.iterator();
			   // Stops at the first definition whose id equals lookforRepository exactly;
			   // definitions with a null name or id are skipped.
			   while (iter.hasNext() && repositoryName==null) {
				   Object repObject = iter.next();
				   if (debugEnabled()) { debug("     repository def object="+repObject+(repObject!=null ? (", class="+repObject.getClass().getName()) : "") ); }
				   if ( repObject instanceof MdObjectBase) {
					   MdObjectBase mdRepositoryObject = (MdObjectBase) repObject;
					   String cmName = mdRepositoryObject.getName();
					   String cmID = mdRepositoryObject.getId();
					   if (debugEnabled()) { debug("       CMetadata name="+cmName+" id="+cmID); }
					   if (cmID != null && cmName != null) {
						   if (cmID.equals(lookforRepository)) {
							   repositoryName = cmName;
							   if (repositoryName != null) {
								   if (debugEnabled()) { debug("   MATCH found="+repositoryName+" for id="+lookforRepository); }
							   }
						   }
					   }
				   }
			   }
		   }
	   }

	   return repositoryName;
   }

   /**
    * Used when no Solutions event broker is found; it allows access everywhere except on resolved
    * tables with honor table security enabled, where it throws instead of answering.
    */
   private final class HonorTableSecurityBrokerImpl extends AbstractSecurityImpl implements DataSecurityInterface {
	   
	   public HonorTableSecurityBrokerImpl(SessionContextInterface session) throws MetadataException {
	       super(session);
	   }

       /**
        * Grants access to the column's data unless its resolved table has
        * honor table security enabled, in which case an exception is thrown.
        * 
        */      
	   protected boolean isDataAccessible(QualifiedColumn qualifiedColumn) throws MetadataException {
		   // A null or unresolved column, or one whose data source is null or unresolved, is
		   // treated as accessible; only a fully resolved table is checked for honor table
		   // security.
		   if (qualifiedColumn != null && !qualifiedColumn.isUnresolved()) {
			   DataSourceTable dataSourceTable = qualifiedColumn.getDataSource();
			   if (dataSourceTable != null && !dataSourceTable.isUnresolved()) {
				   if (isHonorTableSecurityEnabled(dataSourceTable)) {
					   // The exception message is formatted with the table and its intra-model ID.
					   throw new MetadataException(getMessageFormatter("SolutionsSecurityImpl.ErrorCannotGetEventBrokerServiceNotFound.txt",
							   new Object[]{dataSourceTable, dataSourceTable.getIntraModelID()}));
				   }
				   return true;
			   }
			   return true;
		   }
		   return true;
	   }
	    
	   /**
	    * Grants access to the table's data unless it has honor table security
	    * enabled, in which case an exception is thrown.
	    * 
	    */
	   protected boolean isDataAccessible(DataSourceTable dataSourceTable) throws MetadataException { 
		   // Same rule as the column overload, applied directly to the table.
		   if (dataSourceTable != null && !dataSourceTable.isUnresolved()) {
			   if (isHonorTableSecurityEnabled(dataSourceTable)) {
				   throw new MetadataException(getMessageFormatter("SolutionsSecurityImpl.ErrorCannotGetEventBrokerServiceNotFound.txt",
						   new Object[]{dataSourceTable, dataSourceTable.getIntraModelID()}));
			   }
			   return true;
		   }
		   return true;
	   }   
	    
	   /**
	    * Returns an empty filter unless the table has honor table security
	    * enabled, in which case an exception is thrown.
	    * 
	    */
	   protected String getDataFilter(DataSourceTable dataSourceTable) throws MetadataException  {
		   // An empty string adds no row restriction; the honor table security check is the same
		   // as in isDataAccessible.
		   if (dataSourceTable != null && !dataSourceTable.isUnresolved()) {
			   if (isHonorTableSecurityEnabled(dataSourceTable)) {
				   throw new MetadataException(getMessageFormatter("SolutionsSecurityImpl.ErrorCannotGetEventBrokerServiceNotFound.txt",
						   new Object[]{dataSourceTable, dataSourceTable.getIntraModelID()}));
			   }
			   return "";
		   }
		   return "";
	   }
	    
	   /**
	    * Invokes <code>super.finalize()</code>.
	    */
	   public void finalize() throws Throwable {
	       super.finalize();
	   }	   

   }
   
   /**
    * Used when the broker type could not be determined; it denies every column and table and
    * returns a filter that matches no rows, whatever the input.
    */
   private final class RestrictedAccessBrokerImpl extends AbstractSecurityImpl implements DataSecurityInterface {
	   
	   public RestrictedAccessBrokerImpl(SessionContextInterface session) throws MetadataException {
	       super(session);
	   }

	   protected boolean isDataAccessible(QualifiedColumn qualifiedColumn) throws MetadataException {
		   return false;
	   }
	    
	   protected boolean isDataAccessible(DataSourceTable dataSourceTable) throws MetadataException { 
		   return false;
	   }   
	    
	   // a filter that is never true, so no rows are returned
	   protected String getDataFilter(DataSourceTable dsTable) throws MetadataException  {
		   return "1 eq 2";
	   }
	    
	   /**
	    * Invokes <code>super.finalize()</code>.
	    */
	   public void finalize() throws Throwable {
	       super.finalize();
	   }

   }
   
   /**
    * Filled lazily by the ternaries in the logging and cache helpers; a race between threads can
    * only store the same Class twice.
    */
   static Class dataSecurityFactoryClass;
   static Class dataSecurityInterfaceClass;

   /**
    * Rethrows a ClassNotFoundException as a NoClassDefFoundError with the original as its cause,
    * so callers need no checked-exception handling.
    */
   static Class loadClass(String className) {
      try {
         return Class.forName(className);
      } catch (ClassNotFoundException e) {
         NoClassDefFoundError error = new NoClassDefFoundError();
         error.initCause(e);
         throw error;
      }
   }
   
}

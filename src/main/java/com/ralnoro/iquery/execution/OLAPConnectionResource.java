/*
 * Manages the MDX server sessions (ISession) behind one wrapped connection and decides, for each
 * business model, which session carries its queries and its parent-filter state. A metadata
 * request builds a cache key from the model and a constructor string. createCachedISession then
 * walks the cube's active sessions to free, reset or queue them, picks or creates a session, and
 * the resulting metadata interface is registered with that session's IQISession so it can be
 * released later. Three maps share this state: cube name to CubeAssociatedISessionContainer
 * (active, filtered and keyed sessions per cube), cache key to ISessionCacheContainer (session,
 * prefilter and filter list), and ISession to IQISession (usage tracking). Sessions queued as
 * inactive are closed by closeUnusedConnectionObjects, and close shuts the tracked sessions and
 * then the wrapped connection.
 */
package com.ralnoro.iquery.execution;

import com.ralnoro.iom.SASIOMDefs.BooleanSeqHolder;
import com.ralnoro.iom.SASIOMDefs.GenericError;
import com.ralnoro.iom.SASIOMDefs.LongSeqHolder;
import com.ralnoro.iom.SASIOMDefs.StringSeqHolder;
import com.ralnoro.iom.SASIOMDefs.UUID;
import com.ralnoro.iom.SASMDX.EmptySet;
import com.ralnoro.iom.SASMDX.ICubeSet;
import com.ralnoro.iom.SASMDX.IMDXServer;
import com.ralnoro.iom.SASMDX.IMDXServerHelper;
import com.ralnoro.iom.SASMDX.ISession;
import com.ralnoro.iom.SASMDX.ISession_1_1;
import com.ralnoro.iom.SASMDX.ISession_1_1Helper;
import com.ralnoro.iom.SASMDX.InvalidMask;
import com.ralnoro.iom.SASMDX.ResultSetTypeSeqHolder;
import com.ralnoro.iquery.IQueryServicesException;
import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.CancelQuerySupport;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.InformationMap;
import com.ralnoro.iquery.metadata.business.LookThroughDataSelection;
import com.ralnoro.iquery.metadata.business.impl.IdentityList;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.olap.MemberFilterExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeFilterFirstLastPeriodsExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeFilterNParallelPeriodsExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeFilterNPeriodsExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeRangeFilterExpression;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.CubeAssociatedISessionContainer;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.IQISession;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.IQMetadataInterface;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.IQOLAPDataSetInterface;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.ISessionCacheContainer;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.MDXGenerationUtil;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.OLAPConnectionInfoUtil;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.OLAPValues;
import com.ralnoro.iquery.strategies.sas.oma.olapv2.PreFilterDLLGeneration;
import com.ralnoro.iquery.strategies.sas.oma.olapv2.step.MemberFilter;
import com.ralnoro.iquery.strategies.sas.oma.olapv2.step.TimeFirstLastPeriodsFilter;
import com.ralnoro.iquery.strategies.sas.oma.olapv2.step.TimeNParallelPeriodsFilter;
import com.ralnoro.iquery.strategies.sas.oma.olapv2.step.TimeNPeriodsFilter;
import com.ralnoro.iquery.strategies.sas.oma.olapv2.step.TimeRangeFilter;
import com.ralnoro.iquery.util.Logger;
import com.ralnoro.iquery.util.impl.ArrayMessageFormatter;
import com.ralnoro.iquery.util.impl.ListUtils;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.services.connection.ConnectionFactoryException;
import com.ralnoro.services.connection.ConnectionInterface;
import com.ralnoro.storage.olap.MetadataInterface;
import com.ralnoro.storage.olap.OLAPDataSetInterface;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.sasmdx.Metadata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.omg.CORBA.StringHolder;

/**
 * An implementation of ConnectionInterface used for OLAP access.
 * 
 * Wraps a connection to an MDX server and caches the ISessions created on it,
 * keyed by cube and by business model cache key, together with the pre-filter
 * state applied to those sessions.
 */
public class OLAPConnectionResource implements ConnectionInterface
{
  /**
   * Field inclusion mask passed to ISession.CubeMetadata when clearing out a cube.
   */
  private static final boolean[] _cubeFieldInclusion = new boolean[]{true,true,true,true,false,false,true,false,false,false,false,false,true,false,true,true};
  /**
   * Wrapped connection. Its CORBA object is narrowed to IMDXServer each time a session is created,
   * and the other ConnectionInterface calls are delegated to it. close sets it to null, and
   * session creation needs it.
   */
  private ConnectionInterface _connection = null;
  /**
   * Constructor behavior of the most recent create call. The create methods set it, it is part of
   * every cache key, and clearOutFilterStateOnCube rebuilds a key from it. The strings this class
   * tests for are "DEFAULT_CONSTRUCTOR_BEHAVIOR", "GENERATION" and "IGNOREISESSION".
   */
  private String _constructor = "DEFAULT_CONSTRUCTOR_BEHAVIOR";
  /**
   * Set from outside through setOLAPSchemaISession. This class never queries it and only closes
   * it, in close.
   */
  private ISession _olapSchemaISession = null;

  //Key = cube name
  //Value = CubeAssociatedISessionContainer
  private HashMap _cubeKeyedContainerCache = new HashMap();
  
  //Key = ISession
  //Value = IQISession
  private HashMap _IQISessionContainerCache = new HashMap();
  
  /**
   * Locale for new sessions. It is set by the locale constructor, or chosen on the first
   * createSingleISession call from the model's data locale or else the JVM default. After that it
   * is reused for every later session.
   */
  private Locale _locale = null;

  //Used in release so the IQISession of a metadata interface is not looked up on the connectionInterface object
  //Key = metaI
  //Value = IQISession
  private HashMap _metaIConnectionToSession = new HashMap();

  //Used in release so the IQISession of a data set is not looked up on the connectionInterface object
  //Key = OLAPDataSetInterface
  //Value = IQISession
  private HashMap _olapDataSetConnectionToSession = new HashMap();

  /**
   * Default session, or the most recently chosen one. createCachedISession reassigns it to
   * whatever session it hands out. createOLAPDataSet and getBusinessModelISession fall back to it
   * when no keyed session exists, and closeUnusedConnectionObjects never closes it.
   */
  private ISession _session = null;
  
  //Key = cache key built from the business model and constructor
  //Value = ISessionCacheContainer
  private HashMap _sessionKeyedContainerCache = new HashMap();

  //Keeps track of which ISession is to be closed out
  private List _sessionsThatAreInactive = new ArrayList();

  /**
   * Sessions reset by resetStaleIsession while createCachedISession walks a cube's active
   * sessions. They are removed from the cube container only after that walk, and the list is then
   * cleared.
   */
  private List _listToCacheToRemove = new ArrayList();

  /**
   * Cube names that have a cube container. closeUnusedConnectionObjects iterates this list, and it
   * is updated together with _cubeKeyedContainerCache whenever a cube is added or deleted.
   */
  private IdentityList _cubesWithIsessions = new IdentityList();

  /**
   * Looks up a localized message text by its resource key.
   */
  protected static String getMessage(String messagekey)
  {
    return IQDataServicesResourceBundle.getStringResource(messagekey);
  }

  /**
   * Creates the default session at once. Because _locale is still null and no model is given,
   * createSingleISession first sets the locale to the JVM default.
   */
  public OLAPConnectionResource(ConnectionInterface connection)
    throws IQueryServicesException
  {
    this._connection = connection;

    this._session = createSingleISession(null);
  }

  /**
   * Uses the caller's session as the default and creates none. No IQISession is registered for
   * that session here, and _locale stays null until the first createSingleISession call.
   */
  public OLAPConnectionResource(ConnectionInterface connection, ISession session)
  {
    this._connection = connection;

    this._session = session;
  }

  /**
   * A null locale is logged and replaced with the JVM default before the default session is
   * created, so createSingleISession does not choose one. A creation failure is rethrown with a
   * localized message that wraps the cause.
   */
  public OLAPConnectionResource(ConnectionInterface connection, Locale locale)
    throws IQueryServicesException
  {
    this._connection = connection;

    if (locale == null)
    {
      Logger.debug(IQDataServicesResourceBundle.getStringResource("ConnectionRecycler.fetchPFSConnection.NoLocale.txt"),this);

      locale = Locale.getDefault();
    }

    this._locale = locale;
    try
    {
      this._session = createSingleISession(null);
    } catch (IQueryServicesException iqse) {
      String[] msgArgs = new String[] { IQDataServicesResourceBundle.getStringResource("OLAPStrategyOLAPExceptionGetIsession.txt") };
      ArrayMessageFormatter msF = new ArrayMessageFormatter(2, msgArgs);
      throw new IQueryServicesException(msF.toString(), iqse);
    }
  }

  /**
   * Records that a session serves a cache key for a cube. A cube seen for the first time gets a
   * new container seeded with this session and key, and is also added to _cubesWithIsessions. For
   * a known cube, the session is marked active under the key on the existing container.
   */
  private void addCubeToCache(ISession session, String cubeName, String cacheSessionkey)
  {
    if (!(this._cubeKeyedContainerCache.containsKey(cubeName)))
    {
      CubeAssociatedISessionContainer cubeContainer = new CubeAssociatedISessionContainer(session, cacheSessionkey);

      synchronized (this._cubeKeyedContainerCache)
      {
        this._cubeKeyedContainerCache.put(cubeName, cubeContainer);
      }

      this._cubesWithIsessions.add(cubeName);
      MDXGenerationUtil.applyDebugStatement(new StringBuffer().append("Add to value to cube cache: ").append(cubeName.toString()).append(cacheSessionkey.toString()).toString(), getClass());
    }
    else
    {
      CubeAssociatedISessionContainer container = (CubeAssociatedISessionContainer)this._cubeKeyedContainerCache.get(cubeName);

      container.setISessionActive(session, cacheSessionkey);

      MDXGenerationUtil.applyDebugStatement(new StringBuffer().append("Update value in cube cache: ").append(cubeName.toString()).append(cacheSessionkey.toString()).toString(), getClass());
    }
  }

  /**
   * Only close uses this session, and it is closed there before any cube session.
   */
  public void setOLAPSchemaISession(ISession isession) {
    this._olapSchemaISession = isession;
  }

  /**
   * Stores the container for a key, replacing any container already held for it. The two branches
   * differ only in the debug text logged.
   */
  private void addISessionToCache(String key, ISessionCacheContainer value)
  {
    if (!(this._sessionKeyedContainerCache.containsKey(key)))
    {
      synchronized (this._sessionKeyedContainerCache)
      {
        this._sessionKeyedContainerCache.put(key, value);
      }

      MDXGenerationUtil.applyDebugStatement(new StringBuffer().append("Add to value to Isession cache: ").append(key.toString()).toString(), getClass());
    }
    else
    {
      this._sessionKeyedContainerCache.remove(key);
      this._sessionKeyedContainerCache.put(key, value);

      MDXGenerationUtil.applyDebugStatement(new StringBuffer().append("Update value in Isession cache: ").append(key.toString()).toString(), getClass());
    }
  }

  /**
   * Builds OLAPValues when none are given, from every DataItem of the model and a fresh metadata
   * interface on the default session. If the model is not a DataSelection, olapValues stays null
   * and the three-argument overload throws IllegalArgumentException. An OLAPException from
   * creating the metadata interface is rethrown as IQueryServicesException.
   */
  public void applyFilterStateOnCube(BusinessModel model, String key, OLAPDataSetInterface dataSet, OLAPValues olapValues)
    throws IQueryServicesException
  {
    if (olapValues == null)
    {
      List resultItems = model.getObjects(65535, DataItem.class);
      try
      {
        MetadataInterface metaI = ConnectionResources.newOLAPMetadataInterface(this._session);

        if (model instanceof DataSelection) {
          olapValues = new OLAPValues(metaI, resultItems, (DataSelection)model);
        }
      }
      catch (OLAPException olapexc) {
        throw new IQueryServicesException(olapexc.getLocalizedMessage(), olapexc);
      }
    }

    applyFilterStateOnCube(model, key, olapValues);
  }

  /**
   * Same as the data-set overload, except the OLAPValues are built with the caller's metadata
   * interface, so no OLAPException arises here. A model that is not a DataSelection still ends in
   * IllegalArgumentException.
   */
  public void applyFilterStateOnCube(BusinessModel model, String key, MetadataInterface metaI, OLAPValues olapValues)
    throws IQueryServicesException
  {
    if (olapValues == null)
    {
      List resultItems = model.getObjects(65535, DataItem.class);

      if (model instanceof DataSelection) {
        olapValues = new OLAPValues(metaI, resultItems, (DataSelection)model);
      }
    }

    applyFilterStateOnCube(model, key, olapValues);
  }

  /**
   * Applies the key's stored prefilter to the key's session. Each of these preconditions throws
   * when it fails: non-null OLAPValues, an ISessionCacheContainer for the key, a prefilter on that
   * container, and a cube container for the model's cube. The values are stored on the prefilter,
   * and the session comes from getBusinessModelISession. After applyFilter, the reapply flag is
   * cleared, so isFilterToBeApplied reports false for this key until createCachedISession sets it
   * again.
   */
  public void applyFilterStateOnCube(BusinessModel model, String key, OLAPValues olapValues)
    throws IQueryServicesException
  {
    if (olapValues == null) {
      throw new IllegalArgumentException();
    }

    String cubeName = OLAPConnectionInfoUtil.getCubeName(model);

    ISessionCacheContainer container = (ISessionCacheContainer)this._sessionKeyedContainerCache.get(key);

    if (container != null)
    {
      PreFilterDLLGeneration preFilterDLL = container.getPreFilterContainer();

      if (preFilterDLL == null)
      {
        String[] msgArgs = new String[] { key, IQDataServicesResourceBundle.getStringResource("OLAPConnectionInfoUtilNullPrefilter.txt") };
        ArrayMessageFormatter msF = new ArrayMessageFormatter(2, msgArgs);
        throw new IQueryServicesException(msF);
      }
      if (olapValues != null)
      {
        preFilterDLL.setOLAPValues(olapValues);
      }
      if (preFilterDLL.getOLAPValues() != null)
      {
        ISession isession = getBusinessModelISession(key);

        MDXGenerationUtil.applyDebugStatement(new StringBuffer().append("Apply pre-filtered state: ").append(preFilterDLL.getPreFilterClause()).toString(), getClass());

        CubeAssociatedISessionContainer containerCube = getCubeContainerFromCache(cubeName);

        if (containerCube == null)
        {
          String[] msgArgs = new String[] { cubeName, key, IQDataServicesResourceBundle.getStringResource("OLAPConnectionInfoUtilNullPrefilter.txt") };
          ArrayMessageFormatter msF = new ArrayMessageFormatter(2, msgArgs);
          throw new IQueryServicesException(msF);
        }

        containerCube.isCubeFiltered();

        // The session is marked filtered in the cube container only when the model yields at least
        // one parent filter expression. With none, applyFilter still runs, but later passes treat
        // the session as unfiltered.
        if (getListOfParentFilterStringValue(model).size() > 0)
        {
          containerCube.setISessionFilter(isession);
        }

        preFilterDLL.applyFilter(isession, model);

        // Cleared only after applyFilter returns. If applyFilter throws, the reapply flag keeps
        // its earlier value.
        container.setReapply(false);
      }
      else
      {
        String[] msgArgs = new String[] { key, IQDataServicesResourceBundle.getStringResource("OLAPConnectionInfoUtilNoOLAPValues.txt") };
        ArrayMessageFormatter msF = new ArrayMessageFormatter(2, msgArgs);
        throw new IQueryServicesException(msF);
      }
    }
    else
    {
      String[] msgArgs = new String[] { key, IQDataServicesResourceBundle.getStringResource("OLAPConnectionInfoUtilNullPrefilter.txt") };
      ArrayMessageFormatter msF = new ArrayMessageFormatter(2, msgArgs);
      throw new IQueryServicesException(msF);
    }

  }

  /**
   * Returns a session's cube to a clean state. With keepOpenResultSetsOnISession true, it throws
   * rather than touch a session that still has open result sets. With false, it first closes each
   * open result set on the server and logs each one as an error. It then requests the cube's
   * metadata with the fixed field mask, closes the returned cube set, and clears the local
   * metadata cache for the session. Each server exception type is mapped to an
   * IQueryServicesException with its own message.
   */
  private void clearOutContentsOfSingleISession(ISession session, String cubeName, String schemaName, boolean keepOpenResultSetsOnISession)
    throws IQueryServicesException
  {
    try
    {
      if (keepOpenResultSetsOnISession)
      {
        if (isISessionBeingUsed(session)) {
          String[] msgArgs = new String[] { cubeName, IQDataServicesResourceBundle.getStringResource("OLAPConnectionResourceUnUsualClearFilterCase.txt") };
          ArrayMessageFormatter msF = new ArrayMessageFormatter(2, msgArgs);
          throw new IQueryServicesException(msF.toString());
        }
      }
      else {
        // The result-set listing and CloseResultSet calls are made through the ISession_1_1 view
        // of the session.
        ISession_1_1 isession11 = ISession_1_1Helper.narrow(session);

        UUID[] listOfResultSetOpen = OLAPConnectionInfoUtil.getOpenResultSetsForISession(isession11).value;

        for (int i = 0; i < listOfResultSetOpen.length; ++i)
        {
          UUID resultSetOpen = listOfResultSetOpen[i];

          Logger.error(new StringBuffer().append("Closing resultSet that is left open when it should not be.. ").append(cubeName).toString(), getClass());
          isession11.CloseResultSet(resultSetOpen);
        }
      }
      // Locking on the session keeps the metadata request and the Close of its cube set together,
      // relative to any other code that synchronizes on the same session object.
      synchronized (session) {
        ICubeSet cubeSet = session.CubeMetadata("", schemaName, cubeName, this._cubeFieldInclusion);

        cubeSet.Close();

        MDXGenerationUtil.applyDebugStatement(new StringBuffer().append("Closing rowset: ").append(cubeSet.toString()).toString(), getClass());
      }
      Metadata.clearCache(session, 2);

      MDXGenerationUtil.applyDebugStatement("Clearing MetadataCache", getClass());
    }
    catch (OLAPException olapExc) {
      throw new IQueryServicesException(IQDataServicesResourceBundle.getStringResource("OLAPStrategyOLAPEServer.txt"), olapExc);
    }
    catch (GenericError olapExc)
    {
      throw new IQueryServicesException(IQDataServicesResourceBundle.getStringResource("OLAPStrategyOLAPGServer.txt"), olapExc);
    }
    catch (InvalidMask olapExc) {
      throw new IQueryServicesException(IQDataServicesResourceBundle.getStringResource("OLAPStrategyOLAPIMServer.txt"), olapExc);
    }
    catch (EmptySet olapExc) {
      throw new IQueryServicesException(IQDataServicesResourceBundle.getStringResource("OLAPStrategyOLAPEServer.txt"), olapExc);
    }
  }

  /**
   * Removes filter state from one session for the model's cube. A missing cube name, session or
   * schema name is only logged, and the method returns without effect. Otherwise the session's
   * cube contents are cleared, which throws if keepOpenResultSetsOnISession is true and result
   * sets are open. A session queued as inactive is reactivated, and the prefilter is removed only
   * when one is given and the cube container records the session as filtered.
   */
  private void clearOutFilterStateOnCube(BusinessModel businessModel, PreFilterDLLGeneration prefilter, ISession session, boolean keepOpenResultSetsOnISession)
    throws IQueryServicesException
  {
    String cubeName = null;

    cubeName = OLAPConnectionInfoUtil.getCubeName(businessModel);

    String schemaName = OLAPConnectionInfoUtil.getCube(businessModel).getOwningOlapSchema().getLabel();

    if (cubeName == null) {
      Logger.error(IQDataServicesResourceBundle.getStringResource("OLAPConnectionResource.noCubeToClearOut.txt"), this);
    }
    else if (session == null) {
      Logger.error(IQDataServicesResourceBundle.getStringResource("OLAPConnectionResource.noSessionToClearOut.txt"), this);
    }
    else if (schemaName == null) {
      Logger.error(IQDataServicesResourceBundle.getStringResource("OLAPConnectionResource.noSchemaToClearOut.txt"), this);
    }
    else
    {
      clearOutContentsOfSingleISession(session, cubeName, schemaName, keepOpenResultSetsOnISession);

      CubeAssociatedISessionContainer containerCube = getCubeContainerFromCache(cubeName);

      // Taking the session off the inactive queue keeps closeUnusedConnectionObjects from closing
      // a session that has just been cleaned for reuse.
      if (this._sessionsThatAreInactive.contains(session)) {
        this._sessionsThatAreInactive.remove(session);

        // The key is rebuilt from _constructor, the constructor of the most recent create call,
        // which need not be the one the session was first cached under.
        String key = MDXGenerationUtil.buildCacheKey(businessModel, this._constructor);

        containerCube.setISessionActive(session, key);
      }

      // With a null prefilter, which createCachedISession passes in its final clearing step, only
      // the contents were cleared above and the session keeps its filtered mark.
      if ((prefilter != null) && (containerCube.isCubeSessionFiltered(session))) {
        prefilter.removeFilter(session);

        containerCube.setISessionUnFilter(session);
      }
      else
      {
        MDXGenerationUtil.applyDebugStatement("No filter was applied for this ISession, we will continue.  ISession is resolved when the ISession is closed.", getClass());
      }
    }
  }

  /**
   * Shuts everything down. The schema session goes first, then either the default session alone,
   * when no cube has a container, or every session some cube container lists as active. Each
   * session has its metadata cache cleared, its IQISession removed and closed, and its server
   * session closed if the reference still exists. An OLAPException or GenericError ends that
   * sequence and is only logged. The connection is then unregistered, closed and set to null.
   */
  public void close()
  {
    try
    {
      if (this._olapSchemaISession != null) {
        this._olapSchemaISession.Close();
      }

      Set listOfCubes = this._cubeKeyedContainerCache.keySet();
      if (listOfCubes.size() == 0) {
        Metadata.clearCache(this._session, 2);

        if (this._IQISessionContainerCache.containsKey(this._session)) {
          IQISession iqISession = (IQISession)this._IQISessionContainerCache.get(this._session);
          this._IQISessionContainerCache.remove(this._session);
          iqISession.close();
        }

        // _non_existent is the CORBA check for a reference whose server object is gone; Close is
        // skipped for such a session.
        if ((this._session != null) && (!(this._session._non_existent()))) {
          this._session.Close();
        }

        this._session = null;
      }
      else
      {
        // In this branch _session is closed only when some cube container lists it as active. The
        // sessions of all cubes are gathered into one IdentityList before any of them is closed.
        Iterator iterator = listOfCubes.iterator();
        IdentityList listOfSessions = new IdentityList();

        while (iterator.hasNext()) {
          String cubeName = iterator.next().toString();

          CubeAssociatedISessionContainer cubeCache = getCubeContainerFromCache(cubeName);

          listOfSessions.addAll(cubeCache.getActiveISessions());
        }

        Iterator sessionIterator = listOfSessions.toList().iterator();

        while (sessionIterator.hasNext())
        {
          ISession isessionObject = (ISession)sessionIterator.next();

          Metadata.clearCache(isessionObject, 2);

          if (this._IQISessionContainerCache.containsKey(isessionObject)) {
            IQISession iqISession = (IQISession)this._IQISessionContainerCache.get(isessionObject);
            this._IQISessionContainerCache.remove(isessionObject);
            iqISession.close();
          }

          if ((isessionObject != null) && (!(isessionObject._non_existent()))) {
            isessionObject.Close();
          }

          isessionObject = null;
        }

      }

    }
    catch (OLAPException ge)
    {
      String[] msgArgs = new String[] { ge.getLocalizedMessage(), IQDataServicesResourceBundle.getStringResource("OLAPConnectionResource.cachedMetadataIterfaceClose.txt") };

      ArrayMessageFormatter msF = new ArrayMessageFormatter(2, msgArgs);
      Logger.error(msF.toString(), this);
    }
    catch (GenericError ge)
    {
      String[] msgArgs = new String[] { ge.getLocalizedMessage(), IQDataServicesResourceBundle.getStringResource("OLAPConnectionResource.cachedISessionClose.txt") };

      ArrayMessageFormatter msF = new ArrayMessageFormatter(2, msgArgs);
      Logger.error(msF.toString(), this);
    }

    // This runs even when closing sessions failed, because both exception types are caught above,
    // and it happens before the wrapped connection is closed.
    CancelQuerySupport.unRegisterConnection(this._connection);
    MDXGenerationUtil.applyDebugStatement("Closed this OLAPConnectionResource and all its resources", getClass());

    this._connection.close();

    this._connection = null;
  }

  /**
   * Used by createCachedISession for a DataSelection that has no parent filters now but had some
   * before, or that sits on a filtered session. A session the cube neither lists as active nor
   * queues as inactive is replaced by a new one, and a queued one is reactivated under the key. A
   * busy session is then replaced, because clearing it with open result sets would throw. An idle
   * one has its filter removed and the key's cache entries dropped, leaving it unfiltered.
   */
  private ISession closePreviousParentFilterDefinition(String key, BusinessModel businessModel, ISessionCacheContainer container, CubeAssociatedISessionContainer cubeContainer, String cubeName, String schema, List currentFilterDefinition)
    throws IQueryServicesException, IQueryServicesException
  {
    ISession session = container.getISession();

    PreFilterDLLGeneration prefilter = getFullParentFilterObjectForBusinessModel(businessModel, key);
    List activeIsessions = cubeContainer.getActiveISessions();

    if ((!(activeIsessions.contains(session))) && (!(this._sessionsThatAreInactive.contains(session)))) {
      session = createSingleISession(businessModel);

      // storeInformationInCache records nothing for an empty filter list, and the list is empty on
      // the path from createCachedISession.
      storeInformationInCache(currentFilterDefinition, key, businessModel, session, cubeName, prefilter);

      return session;
    }

    if ((!(activeIsessions.contains(session))) && (this._sessionsThatAreInactive.contains(session)))
    {
      this._sessionsThatAreInactive.remove(session);

      cubeContainer.setISessionActive(session, key);
    }

    if (isISessionBeingUsed(session)) {
      session = createSingleISession(businessModel);

      storeInformationInCache(currentFilterDefinition, key, businessModel, session, cubeName, prefilter);
    }
    else
    {
      clearOutFilterStateOnCube(businessModel, prefilter, session, true);

      removeCacheEntries(key, cubeName);
    }

    return session;
  }

  /**
   * Closes sessions no longer needed, in two passes. In the first, each idle active session of
   * every cube, other than _session, has all its cache keys removed and is queued as inactive and
   * marked unfiltered. In the second, each queued session that is idle and is not _session is
   * removed from every cube container, and its IQISession and server session are closed. The queue
   * is then emptied, and cubes left without active sessions are deleted from both cube structures.
   * A GenericError ends the passes early and is only logged.
   */
  public void closeUnusedConnectionObjects()
    throws IQueryServicesException
  {
    List cubesToDelete = new ArrayList();
    try
    {
      Iterator cubeIterator = this._cubesWithIsessions.toList().iterator();

      while (cubeIterator.hasNext()) {
        String cubeToCheck = (String)cubeIterator.next();

        CubeAssociatedISessionContainer cubeContainer = (CubeAssociatedISessionContainer)this._cubeKeyedContainerCache.get(cubeToCheck);

        IdentityList otherPossibleInactiveISession = new IdentityList();

        // The sessions are gathered into a new IdentityList before the walk, so the loop does not
        // run over the container's own list while entries for it change.
        otherPossibleInactiveISession.addAll(ListUtils.newList(cubeContainer.getActiveISessions()));

        Iterator inactiveIterator = otherPossibleInactiveISession.toList().iterator();

        while (inactiveIterator.hasNext())
        {
          ISession isessiontoClose = (ISession)inactiveIterator.next();

          if ((isessiontoClose != null) && (!(isISessionBeingUsed(isessiontoClose))) && (!(isessiontoClose.equals(this._session)))) {
            String keyOld = null;
            List keyOldCache;
            // Only a session that still has a key list is queued below. An active session with no
            // key list stays active.
            if ((keyOldCache = cubeContainer.getKeyCache(isessiontoClose)) != null) {
              Iterator it = keyOldCache.iterator();

              // walks the cached keys by index; entries may be removed while looping
              int ct = 0;
              while (it.hasNext()) {
                keyOld = cubeContainer.getSpecifiKeyCache(isessiontoClose, ct);

                ISessionCacheContainer containerOld = getISessionContainerFromCache(keyOld);

                // Example on an unfiltered session whose key list stays [k1, k2]: at index 0 the
                // k1 container is removed. The next pass at index 0 finds no container and moves
                // to 1, and k2 is handled the same way. The index then reaches 2 and the walk
                // stops.
                if (containerOld != null) {
                  // The key is removed from the cube container's list only for a filtered session.
                  // That list then shrinks, so the same index reaches the next key.
                  if (cubeContainer.isCubeSessionFiltered(isessiontoClose)) {
                    cubeContainer.removeKeyCache(isessiontoClose, keyOld);
                  }

                  removeCacheEntries(keyOld, cubeToCheck);
                }
                else
                {
                  removeCacheEntries(keyOld, cubeToCheck);

                  if (keyOld == null) break;
                  ++ct;
                }

                // Stops once the index reaches the current key count. For a filtered session whose
                // keys are all removed, the count drops to zero and ends the walk.
                if (ct >= keyOldCache.size()) break;
              }
              if ((!(this._sessionsThatAreInactive.contains(isessiontoClose))) && (!(isessiontoClose.equals(this._session))))
              {
                this._sessionsThatAreInactive.add(isessiontoClose);

                cubeContainer.setISessionUnFilter(isessiontoClose);
              }
            }
          }
        }
      }
      // Second pass, over every session queued so far, including ones queued by earlier
      // createCachedISession calls.
      Iterator sessionIterator = this._sessionsThatAreInactive.iterator();

      while (sessionIterator.hasNext())
      {
        ISession isessiontoClose = (ISession)sessionIterator.next();

        // Checked again because a queued session may have become busy, or been handed out as
        // _session, since it was queued.
        if ((!(isISessionBeingUsed(isessiontoClose))) && (!(isessiontoClose.equals(this._session))))
        {
          Iterator cubeNameIterator = this._cubesWithIsessions.toList().iterator();

          while (cubeNameIterator.hasNext()) {
            String cubeName = (String)cubeNameIterator.next();

            CubeAssociatedISessionContainer cubeContainer = (CubeAssociatedISessionContainer)this._cubeKeyedContainerCache.get(cubeName);

            if (cubeContainer != null) {
              cubeContainer.removeISession(isessiontoClose);
            }
            // A cube whose last active session was just removed is only noted here. It is deleted
            // after all sessions have been handled.
            if (cubeContainer.getActiveISessions().size() == 0) {
              cubesToDelete.add(cubeName);
            }

          }

          if (this._IQISessionContainerCache.containsKey(isessiontoClose)) {
            IQISession iqISession = (IQISession)this._IQISessionContainerCache.get(isessiontoClose);
            this._IQISessionContainerCache.remove(isessiontoClose);

            // Logs, in debug mode only, the metadata interfaces and data sets still attached to
            // the wrapper before it is closed.
            reportOpenConnectionInAISessionDebugMode(iqISession);
            iqISession.close();
            iqISession = null;
          }

          if ((isessiontoClose != null) && (!(isessiontoClose._non_existent())))
          {
            isessiontoClose.Close();
          }

          isessiontoClose = null;

          MDXGenerationUtil.applyDebugStatement("****Closing unused ISession", OLAPConnectionResource.class);
        }

      }

    }
    catch (GenericError ge)
    {
      String[] msgArgs = new String[] { IQDataServicesResourceBundle.getStringResource("OLAPConnectionResource.cachedISessionClose.txt") };

      ArrayMessageFormatter msF = new ArrayMessageFormatter(2, msgArgs);
      Logger.error(msF.toString(), this);
    }

    // Cleared even after a GenericError, so sessions not closed in this call are no longer queued.
    this._sessionsThatAreInactive.clear();

    Iterator deleteIterator = cubesToDelete.iterator();

    while (deleteIterator.hasNext()) {
      String cubeDeleting = (String)deleteIterator.next();

      this._cubeKeyedContainerCache.remove(cubeDeleting);

      this._cubesWithIsessions.remove(cubeDeleting);
    }

    cubesToDelete = null;
  }

  /**
   * Handles a session the cube container marks as filtered but that has no cache key, so no
   * prefilter is known for it. The session is marked unfiltered, queued for removal from the cube
   * container and closed on the server. If it was the default session, a new session replaces it
   * and is returned; otherwise null is returned. If anything throws, the error is logged and the
   * original session is returned, which the caller then adopts as _session.
   */
  private ISession resetStaleIsession(CubeAssociatedISessionContainer cubeContainer, ISession isessionIn, BusinessModel businessModel)
  {
    cubeContainer.setISessionUnFilter(isessionIn);

    this._listToCacheToRemove.add(isessionIn);

    ISession isessionObject = isessionIn;

    MDXGenerationUtil.applyDebugStatement("This session is defined as filter but there is no prefilter applied. Close it out and get rid of it.", getClass());
    try
    {
      isessionObject.Close();

      if (isessionObject.equals(this._session) == true) {
        isessionObject = createSingleISession(businessModel);
      }
      else
      {
        isessionObject = null;
      }
    } catch (Exception e) {
      Logger.error(e.getLocalizedMessage(), this);
    }

    return isessionObject;
  }

  /**
   * Chooses the session for a model and cache key, reshaping the caches along the way. Constructor
   * IGNOREISESSION returns _session untouched. Otherwise a pass over the cube's active sessions
   * frees idle ones: their cached keys are dropped, with filters cleared on filtered ones, and
   * filtered sessions without keys are reset. An idle session then either replaces a busy
   * candidate or is queued as inactive. A branch per model type or constructor reuses, filters or
   * unfilters a session. The key's reapply flag is then set, and the chosen session becomes
   * _session.
   */
  private ISession createCachedISession(BusinessModel businessModel, String key, String constructor)
    throws IQueryServicesException
  {
    ISession isessionToUse = this._session;

    // IGNOREISESSION skips every cache update, so the metadata interface is bound to _session as
    // it stands.
    if (constructor.equalsIgnoreCase("IGNOREISESSION")) {
      return isessionToUse;
    }
    boolean shouldApplyFilter = false;
    PreFilterDLLGeneration prefilter = null;

    String cubeName = OLAPConnectionInfoUtil.getCubeName(businessModel);

    String schema = OLAPConnectionInfoUtil.getCube(businessModel).getOwningOlapSchema().getLabel();

    CubeAssociatedISessionContainer cubeContainer = getCubeContainerFromCache(cubeName);
    if (Logger.isDebugEnabled(this)) {
      Logger.debug(">>>>>>>>>>>>>>> Begin create cacheISession: ", OLAPConnectionResource.class);

      if (cubeContainer != null) {
        Logger.debug(reportISessionInDebugMode(cubeContainer), OLAPConnectionResource.class);

        Logger.debug(cubeContainer.reportISessionCaches(cubeName), OLAPConnectionResource.class);
      }

    }

    List previousFilterDefinition = new ArrayList();
    ISessionCacheContainer container = null;
    List currentFilterDefinition = getListOfParentFilterStringValue(businessModel);
    try
    {
      if (cubeContainer != null) {
        List listOfISessionsToCheck = cubeContainer.getActiveISessions();

        Iterator iterator = listOfISessionsToCheck.iterator();

        // Declared outside the loop, so once one stale session has been reset, the swap-or-queue
        // step below is skipped for every later session in this pass.
        boolean ignoreFilterSession = false;
        while (iterator.hasNext()) {
          ISession isessionObject = (ISession)iterator.next();

          if (!(isISessionBeingUsed(isessionObject))) {
            String keyOld = null;
            List keyOldCache;
            if ((keyOldCache = cubeContainer.getKeyCache(isessionObject)) != null) {
              Iterator it = keyOldCache.iterator();

              // walks the cached keys by index; entries may be removed while looping
              int ct = 0;
              while (it.hasNext()) {
                keyOld = cubeContainer.getSpecifiKeyCache(isessionObject, ct);

                ISessionCacheContainer containerOld = getISessionContainerFromCache(keyOld);

                // Same key walk as in closeUnusedConnectionObjects, except that a filtered session
                // also has its prefilter removed before each key is dropped.
                if (containerOld != null) {
                  if (cubeContainer.isCubeSessionFiltered(isessionObject)) {
                    PreFilterDLLGeneration prefilterOld = containerOld.getPreFilterContainer();

                    clearOutFilterStateOnCube(businessModel, prefilterOld, isessionObject, true);

                    cubeContainer.removeKeyCache(isessionObject, keyOld);
                  }

                  removeCacheEntries(keyOld, cubeName);
                }
                else
                {
                  removeCacheEntries(keyOld, cubeName);

                  if (keyOld == null) break;
                  ++ct;
                }

                if (ct >= keyOldCache.size()) break;
              }
            }
            else if (cubeContainer.isCubeSessionFiltered(isessionObject))
            {
              // A filtered session with no cached keys has no prefilter to remove, so it is reset
              // and closed instead.
              ISession replacementSession;
              if ((replacementSession = resetStaleIsession(cubeContainer, isessionObject, businessModel)) != null)
              {
                this._session = replacementSession;

                isessionToUse = replacementSession;
              }

              ignoreFilterSession = true;
            }

            if (!ignoreFilterSession) {
              // If the candidate is busy, this idle session takes its place as _session and is
              // marked unfiltered, since its keys were just dropped. Otherwise the idle session,
              // unless it is _session, is queued for closing.
              if (isISessionBeingUsed(isessionToUse)) {
                isessionToUse = isessionObject;

                this._session = isessionToUse;

                cubeContainer.setISessionUnFilter(this._session);

                if (this._sessionsThatAreInactive.contains(this._session)) {
                  this._sessionsThatAreInactive.remove(this._session);
                }

              }
              else if ((!(this._sessionsThatAreInactive.contains(isessionObject))) && (!(isessionObject.equals(this._session))))
              {
                this._sessionsThatAreInactive.add(isessionObject);

                cubeContainer.setISessionUnFilter(isessionObject);
              }
            }

          }

        }

      }

      // Reset sessions are removed only now, after the walk, so the cube's active list is not
      // changed while it is being iterated.
      Iterator removalIterator = this._listToCacheToRemove.iterator();

      while (removalIterator.hasNext()) {
        cubeContainer.removeISession((ISession)removalIterator.next());
      }

      this._listToCacheToRemove.clear();

      container = getISessionContainerFromCache(key);

      // The previous filter list is read only from a container marked as previously filtered.
      // Otherwise it stays empty, so any current filters count as a change.
      if ((container != null) && (container.isPreviouslyFilter()))
      {
        previousFilterDefinition = container.getDDLDefinition();
      }

      boolean sessionIsFiltered = false;

      if (cubeContainer != null) {
        sessionIsFiltered = cubeContainer.isCubeSessionFiltered(isessionToUse);
      }

      // The branches are tried in order and only the first match runs. The constructor string is
      // consulted only for models that are neither an InformationMap nor a
      // LookThroughDataSelection, and the DataSelection branch runs only when the constructor is
      // not GENERATION.
      if (businessModel instanceof InformationMap) {
        // An InformationMap gets new filter handling only when its session is already filtered,
        // and it never sets shouldApplyFilter.
        if (sessionIsFiltered) {
          isessionToUse = 
          setNewParentFilterDefinition(key, isessionToUse, businessModel, cubeName, 
          schema, currentFilterDefinition, constructor, cubeContainer);
        }

      }
      else if (businessModel instanceof LookThroughDataSelection)
      {
        // Example: the first request for a look-through model with one parent filter and no cached
        // key sets shouldApplyFilter. setNewParentFilterDefinition then stores a new container,
        // which receives reapply true below, so createMetadataInterface calls
        // applyFilterStateOnCube. Later requests reuse the key's session and reapply only when the
        // filter list changed.
        if (!(this._sessionKeyedContainerCache.containsKey(key))) {
          if ((currentFilterDefinition.size() > 0) || (sessionIsFiltered))
          {
            shouldApplyFilter = true;

            isessionToUse = 
            setNewParentFilterDefinition(key, isessionToUse, businessModel, 
            cubeName, schema, currentFilterDefinition, 
            constructor, cubeContainer);
          }

        }
        else
        {
          ISession isessionObject = container.getISession();

          isessionToUse = isessionObject;

          this._session = isessionToUse;

          if (MDXGenerationUtil.areListsDifferent(currentFilterDefinition, previousFilterDefinition))
          {
            // A busy session is cleared here with its open result sets closed. An idle one is
            // cleared in the final step, because shouldApplyFilter is set.
            if (isISessionBeingUsed(isessionToUse)) {
              clearOutFilterStateOnCube(businessModel, container.getPreFilterContainer(), isessionToUse, false);
            }

            shouldApplyFilter = true;

            container.setDDLDefinition(currentFilterDefinition);
          }

        }

      }
      else if (constructor.equalsIgnoreCase("GENERATION"))
      {
        // Mirrors the look-through branch, with two differences. A container without a session
        // falls back to _session. When the filter list is unchanged but the session is not
        // filtered and filters exist, the filter definition is set up again on that session.
        if (!(this._sessionKeyedContainerCache.containsKey(key))) {
          if ((currentFilterDefinition.size() > 0) || (sessionIsFiltered))
          {
            shouldApplyFilter = true;

            isessionToUse = 
            setNewParentFilterDefinition(key, isessionToUse, businessModel, cubeName, 
            schema, currentFilterDefinition, constructor, 
            cubeContainer);
          }
        }
        else {
          ISession isessionObject = container.getISession();

          if (isessionObject == null) {
            MDXGenerationUtil.applyDebugStatement("isession for this container object was null. use default.", getClass());

            isessionObject = this._session;
          }

          isessionToUse = isessionObject;

          if (MDXGenerationUtil.areListsDifferent(currentFilterDefinition, previousFilterDefinition))
          {
            if (isISessionBeingUsed(isessionToUse)) {
              clearOutFilterStateOnCube(businessModel, container.getPreFilterContainer(), isessionToUse, false);
            }

            container.setDDLDefinition(currentFilterDefinition);

            shouldApplyFilter = true;
          }
          else
          {
            if ((!(cubeContainer.isCubeSessionFiltered(isessionObject))) && (currentFilterDefinition.size() > 0))
            {
              shouldApplyFilter = true;

              isessionToUse = 
              setNewParentFilterDefinition(key, isessionObject, businessModel, cubeName, 
              schema, currentFilterDefinition, constructor, 
              cubeContainer);
            }

          }

        }

      } else if (businessModel instanceof DataSelection) {
        // A DataSelection never marks its filter for reapplication here. With no current filters,
        // a former filter or filtered session is undone by closePreviousParentFilterDefinition;
        // with filters, setNewParentFilterDefinition chooses and stores the session.
        shouldApplyFilter = false;

        if (currentFilterDefinition.size() == 0)
        {
          if ((previousFilterDefinition.size() > 0) || (sessionIsFiltered))
          {
            isessionToUse = 
            closePreviousParentFilterDefinition(key, businessModel, 
            container, cubeContainer, cubeName, schema, 
            currentFilterDefinition);
          }
        }
        else {
          isessionToUse = 
          setNewParentFilterDefinition(key, isessionToUse, businessModel, 
          cubeName, schema, currentFilterDefinition, 
          constructor, cubeContainer);
        }

      }

      // Read again because the branches above may have created the key's container.
      if (container == null) {
        container = getISessionContainerFromCache(key);
      }
      if (container != null)
      {
        // isFilterToBeApplied reads this flag, and createMetadataInterface applies the filter only
        // for a LookThroughDataSelection whose flag is set.
        container.setReapply(shouldApplyFilter);
      }

      // With no key container and no filters, the session is simply recorded as active and
      // unfiltered for the cube, and the cube container is created on first use.
      if ((container == null) && (currentFilterDefinition.size() == 0))
      {
        cubeContainer = (CubeAssociatedISessionContainer)this._cubeKeyedContainerCache.get(cubeName);
        if (cubeContainer == null) {
          cubeContainer = new CubeAssociatedISessionContainer(isessionToUse, key);

          this._cubesWithIsessions.add(cubeName);

          this._cubeKeyedContainerCache.put(cubeName, cubeContainer);
        }
        else
        {
          cubeContainer.setISessionActive(isessionToUse, key);
          cubeContainer.setISessionUnFilter(isessionToUse);
        }
      }

      // prefilter is still null here, so only the idle session's cube contents are cleared,
      // readying it for the filter to be applied. A busy session is left as it is.
      if ((shouldApplyFilter) && (!(isISessionBeingUsed(isessionToUse)))) {
        clearOutFilterStateOnCube(businessModel, prefilter, isessionToUse, true);
      }

      this._session = isessionToUse;

      if (Logger.isDebugEnabled(this)) {
        Logger.debug(">>>>>>>>>>>>>>> End of create cached ISession:: ", OLAPConnectionResource.class);

        if (cubeContainer != null) {
          Logger.debug(reportISessionInDebugMode(cubeContainer), OLAPConnectionResource.class);

          Logger.debug(cubeContainer.reportISessionCaches(cubeName), OLAPConnectionResource.class);
        }

      }

    }
    catch (IQueryServicesException iqse)
    {
      // Every IQueryServicesException from the steps above is rewrapped with the localized session
      // error. Other exceptions pass through unchanged.
      String[] msgArgs = new String[] { IQDataServicesResourceBundle.getStringResource("OLAPStrategyOLAPExceptionGetIsession.txt") };
      ArrayMessageFormatter msF = new ArrayMessageFormatter(2, msgArgs);
      throw new IQueryServicesException(msF.toString(), iqse);
    }

    // The session being handed out is taken off the inactive queue, so a later
    // closeUnusedConnectionObjects does not close it.
    if (this._sessionsThatAreInactive.contains(this._session)) {
      this._sessionsThatAreInactive.remove(this._session);
    }

    return isessionToUse;
  }

  /**
   * Creates a MetadataInterface for the business model using the default constructor behavior.
   * 
   * For a LookThroughDataSelection whose cached filter is marked for reapplication,
   * the filter state is applied to the cube before returning.
   * 
   * @param businessModel
   * @return The new MetadataInterface
   * @throws IQueryServicesException
   */
  public MetadataInterface createMetadataInterface(BusinessModel businessModel)
    throws IQueryServicesException
  {
    IQMetadataInterface metadataInterface = null;

    // Reset to the default, so the cache key and any key rebuilt by clearOutFilterStateOnCube
    // match this request rather than an earlier internal one.
    this._constructor = "DEFAULT_CONSTRUCTOR_BEHAVIOR";

    String key = MDXGenerationUtil.buildCacheKey(businessModel, this._constructor);
    try
    {
      ISession session = createCachedISession(businessModel, key, this._constructor);

      metadataInterface = ConnectionResources.newIQMetadata(session);

      metadataInterface.setRelatedConnection(this);
      metadataInterface.setCacheKey(key);
      metadataInterface.setRelatedBusinessModel(businessModel);

      // The IQISession registered for the session by createSingleISession tracks this interface.
      // The map lets releaseMetadataInterfaceFromISession find that IQISession later.
      IQISession iqSession = (IQISession)this._IQISessionContainerCache.get(session);
      iqSession.setMetadataInterface(metadataInterface);

      this._metaIConnectionToSession.put(metadataInterface, iqSession);

      if ((businessModel instanceof LookThroughDataSelection) && (isFilterToBeApplied(key)))
      {
        // Passing null OLAPValues makes the overload build them from the model's data items with
        // this metadata interface.
        applyFilterStateOnCube(businessModel, key, (MetadataInterface)metadataInterface, null);
      }

    }
    catch (OLAPException olapexc)
    {
      String[] msgArgs = new String[] { IQDataServicesResourceBundle.getStringResource("OLAPConnectionResource.OLAPEX.noMeta.txt") };
      ArrayMessageFormatter msF = new ArrayMessageFormatter(2, msgArgs);
      throw new IQueryServicesException(msF.toString(), olapexc);
    }

    if (metadataInterface == null) {
      throw new IQueryServicesException(IQDataServicesResourceBundle.getStringResource("OLAPConnectionInfoUtilBadMetaI.txt"));
    }
    MDXGenerationUtil.applyDebugStatement(new StringBuffer().append("Creating a metadataInterface for this businessModel ").append(businessModel.toString()).toString(), getClass());

    return metadataInterface;
  }

  /**
   * Creates a MetadataInterface for the business model using the given constructor behavior.
   * 
   * Used internally; the constructor is part of the cache key for the session.
   * 
   * @param dataSelection
   * @param constructor
   * @return The new MetadataInterface
   * @throws IQueryServicesException
   */
  public MetadataInterface createMetadataInterface(BusinessModel dataSelection, String constructor)
    throws IQueryServicesException
  {
    IQMetadataInterface metadataInterface = null;

    // Stored so that later clearing rebuilds keys with this constructor.
    this._constructor = constructor;

    String key = MDXGenerationUtil.buildCacheKey(dataSelection, constructor);
    try
    {
      ISession session = createCachedISession(dataSelection, key, constructor);

      metadataInterface = ConnectionResources.newIQMetadata(session);

      // Only IGNOREISESSION interfaces are attached to an IQISession and given this connection.
      // Interfaces built for other constructors are not tracked for release and carry no cache key
      // or business model.
      if (constructor.equals("IGNOREISESSION")) {
        metadataInterface.setRelatedConnection(this);

        IQISession iqSession = (IQISession)this._IQISessionContainerCache.get(session);
        iqSession.setMetadataInterface(metadataInterface);

        this._metaIConnectionToSession.put(metadataInterface, iqSession);
      }

    }
    catch (OLAPException olapexc)
    {
      Logger.error(new StringBuffer().append(dataSelection.toString()).append(" ").append(constructor).toString(), this);

      throw new IQueryServicesException(IQDataServicesResourceBundle.getStringResource("OLAPConnectionResource.OLAPEX.noMeta.txt"), olapexc);
    }

    if (metadataInterface == null) {
      throw new IQueryServicesException(IQDataServicesResourceBundle.getStringResource("OLAPConnectionInfoUtilBadMetaI.txt"));
    }
    MDXGenerationUtil.applyDebugStatement(new StringBuffer().append("INTERNAL CALL: Creating a metadataInterface: ").append(dataSelection.toString()).toString(), getClass());

    return metadataInterface;
  }

  /**
   * Creates an OLAPDataSet on the ISession cached for the model and constructor,
   * falling back to the default ISession.
   * 
   * @param model
   * @param constructor
   * @return The new OLAPDataSetInterface
   * @throws IQueryServicesException
   */
  public OLAPDataSetInterface createOLAPDataSet(BusinessModel model, String constructor)
    throws IQueryServicesException, OLAPException, IQueryServicesException
  {
    // Unlike createMetadataInterface, this does not run createCachedISession. It only looks up the
    // key's session, falling back to _session when there is no container or the container has no
    // session. Data sets for GENERATION are not attached to an IQISession, so
    // releaseOLAPDataSetFromISession ignores them.
    ISession isession = this._session;
    OLAPDataSetInterface mdDataSet = null;

    String key = MDXGenerationUtil.buildCacheKey(model, constructor);

    ISessionCacheContainer container = getISessionContainerFromCache(key);
    if (container == null)
    {
      MDXGenerationUtil.applyDebugStatement(new StringBuffer().append("No container for this cache was found: ").append(key).append(" Using default ISession.").toString(), getClass());

      isession = this._session;
    }
    else
    {
      isession = container.getISession();
    }
    if (isession == null)
    {
      MDXGenerationUtil.applyDebugStatement(new StringBuffer().append("No Isession associated to this container for this cache was found: ").append(key).append(" Using default ISession.").toString(), getClass());

      isession = this._session;
    }

    mdDataSet = ConnectionResources.newOLAPDataSet(isession);

    if (!(constructor.equals("GENERATION"))) {
      IQISession iqSession = (IQISession)this._IQISessionContainerCache.get(isession);
      iqSession.setOLAPDataSetInterface(mdDataSet);
      this._olapDataSetConnectionToSession.put(mdDataSet, iqSession);
    }

    return mdDataSet;
  }

  /**
   * Creates a new server session on the wrapped connection, whose CORBA object is narrowed to
   * IMDXServer. The locale is fixed on first use, from the model's data locale or else the JVM
   * default, so a later model with another locale still gets the first one. Each new session gets
   * an IQISession registered for it, which isISessionBeingUsed and the create and release methods
   * rely on. Adding the session to cube containers is left to the callers.
   */
  private ISession createSingleISession(BusinessModel businessModel)
    throws IQueryServicesException
  {
    ISession session = null;

    org.omg.CORBA.Object obj = this._connection.getObject();

    IMDXServer mdxServer = IMDXServerHelper.narrow(obj);

    if (this._locale == null) {
      MessageFormatter msg = IQDataServicesResourceBundle.getMessageFormatter("ConnectionRecycler.fetchPFSConnection.NoLocale.txt");

      MDXGenerationUtil.applyDebugStatement(msg.toString(), OLAPConnectionResource.class);

      if (businessModel != null) {
        this._locale = businessModel.getDataLocale();
      } else {
        this._locale = Locale.getDefault();
      }
    }
    try
    {
      session = ConnectionResources.newISession(mdxServer, this._locale);
    } catch (GenericError olapexc) {
      String[] msgArgs = new String[] { IQDataServicesResourceBundle.getStringResource("OLAPStrategyOLAPExceptionGetIsession.txt") };
      ArrayMessageFormatter msF = new ArrayMessageFormatter(2, msgArgs);
      throw new IQueryServicesException(msF.toString(), olapexc);
    }

    if (session == null) {
      String[] msgArgs = new String[] { IQDataServicesResourceBundle.getStringResource("OLAPConnectionInfoUtilBadISession.txt") };
      ArrayMessageFormatter msF = new ArrayMessageFormatter(2, msgArgs);
      throw new IQueryServicesException(msF.toString());
    }

    IQISession iqISession = new IQISession(session);

    this._IQISessionContainerCache.put(session, iqISession);

    return session;
  }

  /**
   * Delegates to the wrapped connection.
   * 
   * @param userName
   * @param password
   * @param encodedPassword
   * 
   * @throws ConnectionFactoryException
   */
  public void generatePassword(String userName, StringHolder password, StringHolder encodedPassword)
    throws ConnectionFactoryException
  {
    this._connection.generatePassword(userName, password, encodedPassword);
  }

  /**
   * Returns the session stored for the key, or _session when the key has no container. A null
   * result from either source raises IQueryServicesException.
   */
  private ISession getBusinessModelISession(String key)
    throws IQueryServicesException
  {
    ISession session = null;

    if (this._sessionKeyedContainerCache.containsKey(key)) {
      ISessionCacheContainer container = getISessionContainerFromCache(key);
      session = container.getISession();

      MDXGenerationUtil.applyDebugStatement(new StringBuffer().append("Getting value from cache for: ").append(key).toString(), getClass());
    }
    else {
      session = this._session;
    }

    MDXGenerationUtil.applyDebugStatement(new StringBuffer().append("The business query Isession that you are requesting is being used... ").append(isISessionBeingUsed(session)).toString(), getClass());

    if (session == null) {
      String[] msgArgs = new String[] { key, IQDataServicesResourceBundle.getStringResource("OLAPConnectionInfoUtilBadISession.txt") };
      ArrayMessageFormatter msF = new ArrayMessageFormatter(2, msgArgs);
      throw new IQueryServicesException(msF.toString());
    }

    return session;
  }

  public ConnectionInterface getConnection()
  {
    return this._connection;
  }

  /**
   * Stays null for the constructor that takes a session until a session is created here.
   */
  public Locale getConnectionResourceLocale()
  {
    return this._locale;
  }

  /**
   * Returns null when the cube has no container; despite the debug text, nothing is constructed
   * here.
   */
  public CubeAssociatedISessionContainer getCubeContainerFromCache(String cubeName)
  {
    CubeAssociatedISessionContainer value = null;

    if (this._cubeKeyedContainerCache.containsKey(cubeName)) {
      value = (CubeAssociatedISessionContainer)this._cubeKeyedContainerCache.get(cubeName);

      MDXGenerationUtil.applyDebugStatement(new StringBuffer().append("Getting ISession from cache for this key:").append(cubeName.toString()).toString(), getClass());
    }
    else {
      MDXGenerationUtil.applyDebugStatement(new StringBuffer().append(" No cached container found for: ").append(cubeName).append(": constructing one.").toString(), getClass());
    }

    return value;
  }

  /**
   * Returns null when the key has no container. Otherwise it returns the container's prefilter,
   * creating and attaching an empty one when it is missing. In that case, if the cube container
   * has no key yet for the container's session, the session is also registered as active under
   * this key.
   */
  public PreFilterDLLGeneration getFullParentFilterObjectForBusinessModel(BusinessModel model, String key)
    throws IQueryServicesException
  {
    String cubeName = OLAPConnectionInfoUtil.getCubeName(model);

    PreFilterDLLGeneration preFilterDLLContainer = null;

    ISessionCacheContainer cacheContainer = getISessionContainerFromCache(key);
    if (cacheContainer != null) {
      preFilterDLLContainer = cacheContainer.getPreFilterContainer();

      if (preFilterDLLContainer == null)
      {
        MDXGenerationUtil.applyDebugStatement(new StringBuffer().append("Could not find a prefilter container for this key, creating one:").append(key.toString()).toString(), getClass());

        preFilterDLLContainer = new PreFilterDLLGeneration();
        if (cacheContainer != null) {
          cacheContainer.setPreFilerContainer(preFilterDLLContainer);
        }

        if (this._cubeKeyedContainerCache.containsKey(cubeName)) {
          CubeAssociatedISessionContainer cubeContainer = getCubeContainerFromCache(cubeName);

          ISession cacheISession = cacheContainer.getISession();
          if (cacheISession != null) {
            String cacheKey = cubeContainer.getFirstKeyCache(cacheISession);

            if (cacheKey == null)
            {
              cubeContainer.setISessionActive(cacheISession, key);
            }
          }
        }

      }

    }

    return preFilterDLLContainer;
  }

  /**
   * Returns null when the key is absent; despite the debug text, nothing is constructed here.
   */
  public ISessionCacheContainer getISessionContainerFromCache(String key)
  {
    ISessionCacheContainer value = null;

    if (this._sessionKeyedContainerCache.containsKey(key)) {
      value = (ISessionCacheContainer)this._sessionKeyedContainerCache.get(key);

      MDXGenerationUtil.applyDebugStatement(new StringBuffer().append("Getting ISession from cache for this key:").append(key.toString()).toString(), getClass());
    }
    else {
      MDXGenerationUtil.applyDebugStatement(new StringBuffer().append(" No cached container found for: ").append(key).append(": constructing one.").toString(), getClass());
    }

    return value;
  }

  /**
   * Converts the model's effective filters to MDX strings, one per member filter or time filter of
   * the four time kinds handled. Other expression kinds, and conversions that return an empty
   * string, are dropped. A model that is not a DataSelection yields an empty list. The list keeps
   * the filter order, and createCachedISession compares it with the cached definition to detect a
   * filter change.
   */
  public List getListOfParentFilterStringValue(BusinessModel businessModel)
    throws IQueryServicesException
  {
    List filterStringList = new ArrayList();

    if (businessModel instanceof DataSelection) {
      DataSelection model = (DataSelection)businessModel;

      Iterator filterIt = model.getEffectiveFilters().iterator();

      while (filterIt.hasNext()) {
        FilterItem filterItemDefinition = (FilterItem)filterIt.next();

        // Filters whose real effective expression is null are skipped.
        ExpressionInterface filterExpression = MDXGenerationUtil.getRealEffectiveFilter(filterItemDefinition, model);

        if (filterExpression != null)
        {
          String logInfo = filterExpression.toString();

          String filterExpressionString = "";

          if (filterExpression instanceof MemberFilterExpression) {
            MDXGenerationUtil.applyDebugStatement(logInfo, getClass());

            filterExpressionString = MemberFilter.getMDXExpression(model, "", (MemberFilterExpression)filterExpression);
          }
          else if (filterExpression instanceof TimeFilterFirstLastPeriodsExpression) {
            MDXGenerationUtil.applyDebugStatement(logInfo, getClass());

            filterExpressionString = 
              TimeFirstLastPeriodsFilter.getMDXExpression((TimeFilterFirstLastPeriodsExpression)filterExpression, model);
          }
          else if (filterExpression instanceof TimeFilterNParallelPeriodsExpression) {
            MDXGenerationUtil.applyDebugStatement(logInfo, getClass());

            filterExpressionString = 
              TimeNParallelPeriodsFilter.getMDXExpression((TimeFilterNParallelPeriodsExpression)filterExpression, model);
          }
          else if (filterExpression instanceof TimeFilterNPeriodsExpression) {
            MDXGenerationUtil.applyDebugStatement(logInfo, getClass());

            filterExpressionString = TimeNPeriodsFilter.getMDXExpression((TimeFilterNPeriodsExpression)filterExpression, model);
          }
          else if (filterExpression instanceof TimeRangeFilterExpression) {
            MDXGenerationUtil.applyDebugStatement(logInfo, getClass());

            filterExpressionString = TimeRangeFilter.getMDXExpression((TimeRangeFilterExpression)filterExpression, model);
          }

          if (filterExpressionString.length() > 0) {
            filterStringList.add(filterExpressionString);
          }
        }
      }

    }

    return filterStringList;
  }

  /**
   * The same CORBA object that createSingleISession narrows to the MDX server.
   */
  public org.omg.CORBA.Object getObject()
  {
    return this._connection.getObject();
  }

  /**
   * Can change after any createCachedISession call, so a caller holding the result may not have
   * the session used by the next request.
   */
  public ISession getSession()
  {
    return this._session;
  }

  /**
   * False when no container exists for the cube.
   */
  public boolean isCubeFiltered(String cubeName)
  {
    boolean isCubeFiltered = false;

    CubeAssociatedISessionContainer cubeContainer = getCubeContainerFromCache(cubeName);

    if (cubeContainer != null) {
      isCubeFiltered = cubeContainer.isCubeFiltered();
    }

    return isCubeFiltered;
  }

  /**
   * Reads the reapply flag that createCachedISession sets and applyFilterStateOnCube clears; false
   * when the key has no container.
   */
  public boolean isFilterToBeApplied(String key)
    throws IQueryServicesException
  {
    ISessionCacheContainer container = getISessionContainerFromCache(key);

    if (container == null) {
      return false;
    }
    return container.toReapply();
  }

  /**
   * True only when the cube container reports a filtered cube and a container exists for the key.
   * It does not check that the key's own session carries the filter.
   */
  public boolean isFilterApplied(String key, String cube)
    throws IQueryServicesException
  {
    boolean returnValue = false;

    if (isCubeFiltered(cube)) {
      ISessionCacheContainer container = getISessionContainerFromCache(key);
      if (container != null) {
        returnValue = true;
      }
    }

    return returnValue;
  }

  /**
   * Reports whether a session is busy. A registered IQISession that is not free answers true at
   * once. Otherwise, for a session whose server object still exists, the server is asked for open
   * result sets, and any open set means busy. A session that cannot be narrowed to ISession_1_1 is
   * logged and counted as free. Example: a free wrapper plus a server listing two open result sets
   * gives true; a free wrapper on a vanished session gives false.
   */
  public boolean isISessionBeingUsed(ISession session)
    throws IQueryServicesException
  {
    if (this._IQISessionContainerCache.containsKey(session)) {
      IQISession iqISession = (IQISession)this._IQISessionContainerCache.get(session);

      if (iqISession != null) {
        if (!(iqISession.isFree())) {
          return true;
        }
      }
      else
      {
        Logger.error("IQISession was null while ISession was not.", this);
      }
    }

    boolean isISessionBeingUsed = false;

    if (!(session._non_existent())) {
      ISession_1_1 isession11 = ISession_1_1Helper.narrow(session);

      if (isession11 == null)
      {
        String[] msgArgs = new String[] { IQDataServicesResourceBundle.getStringResource("OLAPConnectionResource.noSessionToClearOut.txt") };
        ArrayMessageFormatter msF = new ArrayMessageFormatter(2, msgArgs);

        Logger.error(msF.toString(), this);
      }
      else {
        UUID[] listOfResultSetOpen = OLAPConnectionInfoUtil.getOpenResultSetsForISession(isession11).value;

        if (listOfResultSetOpen.length > 0) {
          isISessionBeingUsed = true;

          MDXGenerationUtil.applyDebugStatement(new StringBuffer().append("Isession is being used: ").append(listOfResultSetOpen[0]).toString(), getClass());
        }
        else
        {
          MDXGenerationUtil.applyDebugStatement("Isession is not being used.", getClass());
        }
      }

    }

    if ((this._IQISessionContainerCache.containsKey(session)) && (session instanceof IQISession)) {
      IQISession iqISession = (IQISession)session;
      if (!(iqISession.isFree())) {
        isISessionBeingUsed = false;
      }

    }

    return isISessionBeingUsed;
  }

  /**
   * Hands the interface back to the IQISession it was registered with. Interfaces never
   * registered, such as those from the constructor overload with a constructor other than
   * IGNOREISESSION, are ignored.
   */
  public void releaseMetadataInterfaceFromISession(IQMetadataInterface metaInterface)
  {
    if (this._metaIConnectionToSession.containsKey(metaInterface)) {
      IQISession iqISession = (IQISession)this._metaIConnectionToSession.get(metaInterface);

      iqISession.releaseMetadataInterface(metaInterface);
    }

    metaInterface = null;
  }

  /**
   * Hands the data set back to its IQISession. Data sets never registered, such as those created
   * for GENERATION, are ignored.
   */
  public void releaseOLAPDataSetFromISession(IQOLAPDataSetInterface olapDataSetInterface)
  {
    if (this._olapDataSetConnectionToSession.containsKey(olapDataSetInterface)) {
      IQISession iqISession = (IQISession)this._olapDataSetConnectionToSession.get(olapDataSetInterface);

      iqISession.releaseOLAPDataSetInterface(olapDataSetInterface);
    }

    olapDataSetInterface = null;
  }

  /**
   * Drops the cache entry for a key: the container's filter list is emptied in place, its
   * prefilter and session are detached, and the key is removed from the map. A key with no
   * container only logs. The cube container's own key lists are not touched here, so callers
   * remove keys there separately.
   */
  private synchronized void removeCacheEntries(String key, String cubeName)
    throws IQueryServicesException
  {
    ISessionCacheContainer container = getISessionContainerFromCache(key);

    if (container != null) {
      PreFilterDLLGeneration pff = container.getPreFilterContainer();

      List pffList = container.getDDLDefinition();

      pffList.clear();

      pffList = null;
      pff = null;

      container.setPreFilerContainer(null);
      container.setISession(null);

      this._sessionKeyedContainerCache.remove(key);
    }

    MDXGenerationUtil.applyDebugStatement(new StringBuffer().append("Associated List being removed for this key:").append(key).toString(), getClass());
  }

  /**
   * Builds a debug text with one entry per active session of the cube container: whether it is
   * busy, whether it is filtered, and each query the server lists for it with the query's cube
   * name. A failure for one session appends a message, and the loop goes on with the next session.
   */
  public String reportISessionInDebugMode(CubeAssociatedISessionContainer cubeContainer)
  {
    StringBuilder report = new StringBuilder();
    if (cubeContainer != null) {
      List activeISessions = cubeContainer.getActiveISessions();

      Iterator activeIterator = activeISessions.iterator();
      while (activeIterator.hasNext()) {
        ISession isessionObject = (ISession)activeIterator.next();

        try {
          boolean isBeingUsed = isISessionBeingUsed(isessionObject);

          report.append(new StringBuffer().append(MDXGenerationUtil.NEWLINE).append("ActiveISession: ").toString()).append(isessionObject).append(" Used: ");

          if (isBeingUsed)
            report.append("<<true>>");
          else {
            report.append("<<false>>");
          }
          report.append(" Filtered: ").append(cubeContainer.isCubeSessionFiltered(isessionObject));

          StringSeqHolder QryStmt = new StringSeqHolder();
          ResultSetTypeSeqHolder RSType = new ResultSetTypeSeqHolder();
          BooleanSeqHolder isRunning = new BooleanSeqHolder();
          LongSeqHolder Size = new LongSeqHolder();

          ISession_1_1 isession11 = ISession_1_1Helper.narrow(isessionObject);

          // ListQueries fills four parallel holders, of which only the statement texts are read.
          isession11.ListQueries(QryStmt, RSType, isRunning, Size); int j = 0;
          String[] queries = QryStmt.value;
          while (j < queries.length)
          {
            // cube name is the text between the first '[' and the following ']'
            int start = queries[j].indexOf(91) + 1;
            int end = queries[j].indexOf(93, start);
            // Example: for a query containing "FROM [Sales] WHERE", the cube is "Sales". If no ']'
            // follows, end is -1 and substring throws; the Exception catch turns that into a
            // message and ends the report for this session.
            String cube = queries[j].substring(start, end).trim();

            report.append(MDXGenerationUtil.NEWLINE).append("     ").append(" Cube: ").append(cube).append(MDXGenerationUtil.NEWLINE).append("     ").append("     ").append(" MDX: ").append(queries[j]);

            ++j;
          }

        }
        catch (IQueryServicesException e)
        {
          report.append(new StringBuffer().append("A determination for this Isession use could not occur..").append(e.getLocalizedMessage()).toString());
        } catch (GenericError e) {
          report.append(new StringBuffer().append("A determination for this Isession use could not occur..").append(e.getLocalizedMessage()).toString());
        }
        catch (Exception e) {
          report.append(new StringBuffer().append("A determination for this Isession use could not occur..").append(e.getLocalizedMessage()).toString());
        }

      }

    }

    return report.toString();
  }

  /**
   * Runs only when debug logging is enabled, listing and counting the metadata interfaces and data
   * sets still attached to an IQISession that is about to be closed.
   */
  private void reportOpenConnectionInAISessionDebugMode(IQISession isessionContainer)
  {
    try
    {
      if (Logger.isDebugEnabled(this)) {
        int counterM = 0;
        int counterD = 0;

        if (isessionContainer != null) {
          Iterator metadataIterator = isessionContainer.getMetadataList().toList().iterator();

          while (metadataIterator.hasNext()) {
            MetadataInterface metadata = (MetadataInterface)metadataIterator.next();
            Logger.debug(new StringBuffer().append("**MetdataInteface associated to this ISession to be closed: ").append(metadata.getConnection()).append(" ").append(metadata.toString()).toString(), this);

            ++counterM;
          }

          Iterator dataSetIterator = isessionContainer.getOLAPDataSetList().toList().iterator();

          while (dataSetIterator.hasNext()) {
            OLAPDataSetInterface dataSetInterface = (OLAPDataSetInterface)dataSetIterator.next();
            Logger.debug(new StringBuffer().append("**MetdataInteface associated to this ISession to be closed: ").append(dataSetInterface.getConnection()).append(" ").append(dataSetInterface.toString()).toString(), this);

            ++counterD;
          }

        }

        Logger.debug(new StringBuffer().append("** Number of MetdataInteface associated to ISession: ").append(counterM).toString(), this);

        Logger.debug(new StringBuffer().append("** Number of MetdataInteface associated to ISession: ").append(counterD).toString(), this);
      }

    }
    catch (OLAPException olapexc)
    {
      String[] msgArgs = new String[] { IQDataServicesResourceBundle.getStringResource("OLAPStrategyOLAPExceptionGetIsession.txt") };
      ArrayMessageFormatter msF = new ArrayMessageFormatter(2, msgArgs);
      Logger.error(msF.toString(), this);
    }
  }

  /**
   * Picks the session to carry a new filter definition and stores it in the cache.
   * 
   * If a container is cached for the key, its session and prefilter are reused;
   * otherwise a new prefilter is created and, if the given session is in use,
   * an unfiltered active session or a new session is chosen.
   * 
   * @param key cache key of the business model
   * @param iSessionUsed session currently selected for the business model
   * @param businessModel the business model being filtered
   * @param cubeName cube of interest for the filter
   * @param schema schema of the cube
   * @param currentFilterDefinition list of the filter MDX expressions
   * @param constructionType constructor behavior used to build the cache key
   * @param cubeContainer the cube container caching the cube and respective session objects
   * @return the session to use
   * @throws IQueryServicesException
   */
  private ISession setNewParentFilterDefinition(String key, ISession iSessionUsed, BusinessModel businessModel, String cubeName, String schema, List currentFilterDefinition, String constructionType, CubeAssociatedISessionContainer cubeContainer)
    throws IQueryServicesException, IQueryServicesException
  {

    PreFilterDLLGeneration prefilter = null;
    ISession session = iSessionUsed;

    ISessionCacheContainer container = getISessionContainerFromCache(key);
    if (container != null) {
        //use the session stored with the cached container
        ISession containerSession = container.getISession();
        if(session!=null)session = containerSession;
        
      // Creates an empty prefilter on the container if it has none.
      prefilter = getFullParentFilterObjectForBusinessModel(businessModel, key);

      // Under the default constructor, a session that already carries a filter is not given
      // another directly. A busy one is replaced by a new session, and an idle one first has its
      // cube contents and filter cleared.
      if ((constructionType.equalsIgnoreCase("DEFAULT_CONSTRUCTOR_BEHAVIOR")) && (cubeContainer.isCubeSessionFiltered(session)))
      {
        if (isISessionBeingUsed(session))
        {
          session = createSingleISession(businessModel);
        } else {
        	//not in use: clear its cube state and filter before it is stored again
          clearOutFilterStateOnCube(businessModel, prefilter, session, true);
        }
      }

    }
    else
    {
      // No container yet, so a fresh prefilter is made and a session that can take the new filter
      // must be found.
      prefilter = new PreFilterDLLGeneration();
      
      if (isISessionBeingUsed(session)){ 
        // For GENERATION and look-through models, a busy session is always replaced by a new one.
        if (constructionType.equals("GENERATION")) {
          session = createSingleISession(businessModel);
          
        }
        else if (businessModel instanceof LookThroughDataSelection) {
          session = createSingleISession(businessModel);
          
        }
        else
        {
          boolean isSessionFiltered = false;
          
          if (cubeContainer != null) {
            isSessionFiltered = cubeContainer.isCubeSessionFiltered(session);
            
          }
          
          if (isSessionFiltered) {
            // Looks for an unfiltered active session. The loop does not stop early, so the last
            // unfiltered one in list order wins: active [A filtered, B, C] gives C. The chosen
            // session is not checked for being busy.
            Iterator potentialIterator = cubeContainer.getActiveISessions().iterator();
            
            while (potentialIterator.hasNext()) {
              ISession potentialSession = (ISession)potentialIterator.next();
              
              if (cubeContainer.isCubeSessionFiltered(potentialSession)) continue;
              isSessionFiltered = false;
              
              session = potentialSession;
            }
            

          }
          
          // Still true only when no unfiltered active session was found, so a new session is
          // created.
          if (isSessionFiltered != false)
          {
            session = createSingleISession(businessModel);
          }
          
        }
      }
      else {
        // An idle session only has its cube contents cleared, because no prefilter is passed,
        // before it is stored.
        clearOutContentsOfSingleISession(session, cubeName, schema, true);
      }

    }
    

    // Records nothing when currentFilterDefinition is empty.
    storeInformationInCache(currentFilterDefinition, key, businessModel, session, cubeName, prefilter);

    return session;
  }

  /**
   * storeInformationInCache places new information about session and filters into the cache
   * 
   * @param currentFilterDefinition
   * @param key 
   * @param model
   * @param isession
   * @param cubeName
   * @param prefilter
   * @throws IQueryServicesException
   */
  private void storeInformationInCache(List currentFilterDefinition, String key, BusinessModel model, ISession isession, String cubeName, PreFilterDLLGeneration prefilter)
    throws IQueryServicesException
  {
    // With an empty filter list nothing is stored, not even the cube association.
    if (currentFilterDefinition.size() > 0)
    {
    	//look up an existing container for this key
      ISessionCacheContainer container = getISessionContainerFromCache(key);

      if (container == null) {
        if (prefilter == null) {
          prefilter = new PreFilterDLLGeneration();
        }
        // A new container gets the given prefilter, or a fresh empty one.
        container = new ISessionCacheContainer(isession, cubeName, prefilter, currentFilterDefinition, key);

        addISessionToCache(key, container);
      }
      else {
        // An existing container keeps its prefilter; only its filter list and session are
        // replaced.
        container.setDDLDefinition(currentFilterDefinition);

        container.setISession(isession);
      }

      // The session is also recorded as active for the cube under this key, creating the cube
      // container when needed.
      addCubeToCache(isession, cubeName, key);

      MDXGenerationUtil.applyDebugStatement(new StringBuffer().append("Associated List being stored for this ISession cache key:").append(key).toString(), getClass());
    }
  }

  /**
   * Shows the class name and the wrapped connection, or "null connection" once close has run.
   */
  public String toString()
  {
    return new StringBuffer().append(getClass().getSimpleName()).
      append(" wrapping ").
      append((this._connection==null)?"null connection":this._connection.toString()).
      toString();
  }
}

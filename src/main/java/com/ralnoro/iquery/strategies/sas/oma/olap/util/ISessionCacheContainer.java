package com.ralnoro.iquery.strategies.sas.oma.olap.util;

import com.ralnoro.iom.SASMDX.ISession;
import com.ralnoro.iquery.IQueryServicesException;
import com.ralnoro.iquery.strategies.sas.oma.olapv2.PreFilterDLLGeneration;

import java.util.List;

/**
 * 
 * Hold a MDX session object caching generators plus the available DLL defines
 * for automatic reapplication
 * 
 * 
 */
public class ISessionCacheContainer {
	//internal hold the check for filter application across sessions
	private String _cacheKey = null;
	private String _cube = null;
	private PreFilterDLLGeneration _preFilterDDL = null;
	private ISession _session = null;
	//definition of DLL statement according to the class DDLDefinition
	private List _sessionAssociatedDDLDefinition = null;
	//indication for a re-application of a filter
	private boolean _sessionAssociatedReapplyFilterIndicator = true;

	/**
	 * Constructor
	 * of class ISessionCacheContainer
	 * 
	 * 
	 * @param isession
	 * @param cube
	 * @param ddlDefinition
	 * @param DDLList
	 * @param cacheKey
	 * @throws IQueryServicesException
	 */
	public ISessionCacheContainer(ISession isession, String cube,
			PreFilterDLLGeneration ddlDefinition, List DDLList,String cacheKey)
			throws IQueryServicesException {
		// The DDL list is stored as given, so later changes by the caller show through
		// getDDLDefinition.
		_preFilterDDL = ddlDefinition;
		_session = isession;
		_cacheKey = cacheKey;
		_cube = cube;
		_sessionAssociatedDDLDefinition = DDLList;
	}

	/**
	 * return the associated filter cache key
	 * 
	 * @return
	 */
	public String getCacheKey() {
		return _cacheKey;
	}

	/**
	 * return the cube this ISession's filters should be applied
	 * 
	 * @return
	 */
	public synchronized String getCube() {
		return _cube;
	}

	/**
	 * return the List of DLLDefinition, each representing DLL statements to be
	 * applied on the session and sub-sessions of this session to handelwithin
	 * application of this ISession related DLL statemets with it's "Chained"
	 * ISessions
	 * 
	 * @return
	 */
	public List getDDLDefinition() {
		return _sessionAssociatedDDLDefinition;
	}

	/**
	 * return the ISession instance associated with this con tainer
	 * 
	 * @return
	 */
	public ISession getISession() {
		return _session;
	}

	/**
	 * return the PrFilterContainer that holds the internal mecanism for the
	 * hierarchy of measure definition geration
	 * 
	 * @return
	 */
	public PreFilterDLLGeneration getPreFilterContainer() {
		return _preFilterDDL;
	}

	/**
	 * return wheter this ISession hold previously a Filter that should be
	 * reapplied again if there are no more changes made on the PLM's model by
	 * the user.
	 * 
	 * @return
	 */
	public boolean isPreviouslyFilter() {
		// Throws NullPointerException if the container was built or updated with a null DDL list;
		// an empty list means no previous filter.
		if (_sessionAssociatedDDLDefinition.size() > 0) {
			return true;
		}
		return false;
	}

	/**
	 * set the cube name this ISession is being set for filtering
	 * 
	 * @param cube
	 */
	public synchronized void setCube(String cube) {
		_cube = cube;
	}

	/**
	 * set the DDLDefinition list associated to this ISession
	 * 
	 * @param DDLList
	 */
	public synchronized void setDDLDefinition(List DDLList) {
		_sessionAssociatedDDLDefinition = DDLList;
	}

	/**
	 * Set the ISession that is associated with this ISessionContainer
	 * 
	 * @param isession
	 */
	public synchronized void setISession(ISession isession) {
		_session = isession;
	}

	/**
	 * set the PrFilterContainer hierarchy to this instance
	 * 
	 * @param prefilterDDL
	 */
	public synchronized void setPreFilerContainer(
			PreFilterDLLGeneration prefilterDDL) {
		if (_preFilterDDL != null) {
			_preFilterDDL = null;
		}
		// The earlier container is simply replaced; nothing is released on the old one.
		_preFilterDDL = prefilterDDL;
	}

	/**
	 * set the reapply factor of this container <false> don't need be re-apply
	 * <true> need to be re-apply
	 * 
	 * @param reapply
	 */
	public synchronized void setReapply(boolean reapply) {
		_sessionAssociatedReapplyFilterIndicator = reapply;
	}

	/**
	 * return whether this container needs to be re-applied
	 * 
	 * @return
	 */
	public boolean toReapply() {
		// Reads the flag outside the lock that setReapply takes, so another thread's update may
		// not be seen at once.
		return _sessionAssociatedReapplyFilterIndicator;
	}
}

package com.ralnoro.iquery.strategies.sas.oma.olap.util;

import com.ralnoro.iom.SASMDX.ISession;
import com.ralnoro.iquery.metadata.business.impl.IdentityList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * In order to manage the OMA Filter Business behavior we need to hold, per each
 * active cube, notion of the active ISessions.
 * 
 * An ISession can be reused, eventually with no filters, because it is already
 * associated to a previous filter, parent or child, so when an ISession can be
 * removed fro this object depends on correct management between the parent and
 * child filters.
 */
public class CubeAssociatedISessionContainer {
	// hold the ISession that are currently being used with a sasdua filter
	private IdentityList _sessionsFiltered = new IdentityList();
	// hold all the active sessions attached to all the filters of the cube
	private List _activeSessionsAttachedToCube = new ArrayList();
	//hold a association between observed cache and isession
	private Map _cacheKeys = new HashMap();

	/**
	 * Constructor
	 * 
	 * @param ISession
	 * @param cachekey
	 */
	public CubeAssociatedISessionContainer(ISession ISession, String cachekey) {                       
		setISessionActive(ISession,cachekey);		
	}
	/**
	 * Add to the active sessions associated to the cube
	 * 
	 * @param ISession
	 * @param cacheKey
	 */
	public synchronized void setISessionActive(ISession ISession,String cacheKey) {
		// set check for already associated session on cube filter
		if (!_activeSessionsAttachedToCube.contains(ISession)) {
			// The list keeps each ISession at most once, so registering the same session for
			// several filters adds only its cache keys.
			_activeSessionsAttachedToCube.add(ISession);						
		}	
		
		// A null cache key leaves the session active but gives it no key list, so getKeyCache
		// returns null for it.
		List keys = null;
		if(cacheKey!=null){	
		
			// The first key for a session creates its list; later keys are appended only if not
			// already present, so the list keeps first-registration order without duplicates.
			if (!_cacheKeys.containsKey(ISession)) {
				keys = new ArrayList();
				keys.add(cacheKey);			
			} else {
				keys = (List) _cacheKeys.get(ISession);
				if (!keys.contains(cacheKey)) {
					keys.add(cacheKey);
				}
			}
			if (keys != null) {
				_cacheKeys.put(ISession,keys);			
			}								
		}
	}
	
	
	
	/**
	 * removes an iSession if is knows at the moment of deleting a filter
	 * 
	 * @param ISession
	 */
	public synchronized void removeISession(ISession ISession) {
		//remove it from active session is process of filters
		if (_activeSessionsAttachedToCube.contains(ISession)) {
			// Dropping a session also discards every cache key held for it; a later
			// setISessionActive starts a fresh key list.
			_activeSessionsAttachedToCube.remove(ISession);
		}
		//remove the cache
		while (_cacheKeys.containsKey(ISession)){
			_cacheKeys.remove(ISession);
		}		
	}
	
	  /**
	   * removes every occurrence of a cache key from an ISession
	   * @param ISession
	   * @param observedCache
	   */
	  public synchronized void removeKeyCache(ISession ISession,String observedCache){  		  
		  // Throws NullPointerException if the session has no key list, as with one only ever
		  // registered with a null key.
		  List cache = (List) _cacheKeys.get(ISession);		  
		  // Loops so that every equal entry is removed, not just the first.
		  while(cache.contains(observedCache)){
			  cache.remove(observedCache);			  
		  }
	  }

	  /**
	   * returns the first key cache or null if no more keys
	   * @param ISession
	   * @return String
	   */
	  public synchronized String getFirstKeyCache(ISession ISession){
		String keyCache = null;
		List keysCache = null;
		if(_cacheKeys.containsKey(ISession)&&_cacheKeys.containsKey(ISession)){
			keysCache = (List) _cacheKeys.get(ISession);	
			// Index 0 is the oldest key still held, since keys are appended in registration order.
			if (!keysCache.isEmpty()&&keysCache.size() > 0) {
			  keyCache = (String) keysCache.get(0);
			}
		}				
		return keyCache;
	  }
	  
	  public String reportISessionCaches(String cubeName){
	  	  List activeISessions = getActiveISessions();	
		  Iterator iterator = activeISessions.iterator();
		  StringBuilder builder = new StringBuilder();  
		  while(iterator.hasNext()){
			  ISession isessionObject = (ISession) iterator.next();
			  // Reads the live key list, so the report reflects the state at the moment each
			  // session is visited.
			  List keyOldCache = getKeyCache(isessionObject);
			  // sessions registered without a cache key have no key list
			  if (keyOldCache == null) {
				  keyOldCache = new ArrayList();
			  }
			  Iterator it = keyOldCache.iterator();
			  builder.append("ISession: ").append(isessionObject).append(MDXGenerationUtil.NEWLINE);
			  while(it.hasNext()){
				  String key = (String) it.next();
				  builder.append("     ").append("Key: ").append(key).append(MDXGenerationUtil.NEWLINE);
			  }
		  }
		  return builder.toString();
	 }
	  
	  
	  
	  /**
	   * return an specific key cache or null if do not exists previously one
	   * @param ISession
	   * @param number -> represents the number of the cache to return from the array of caches
	   * @return String
	   */
	  public synchronized String getSpecifiKeyCache(ISession ISession,int number){
		String keyCache = null;
		List keysCache = null;
		if(_cacheKeys.containsKey(ISession)){
			keysCache = (List) _cacheKeys.get(ISession);	
			// Any index at or beyond the list size yields null instead of an exception; a negative
			// index still throws.
			if (keysCache.size() > number) {
			  keyCache = (String) keysCache.get(number);
			}
		}				
		return keyCache;
	  }
	  
	  /**
	   * return the active caches for an ISession or null if there is no active cache
	   * @param ISession
	   * @return
	   */
	  public synchronized List getKeyCache(ISession ISession){
		 List keyCache = null;		 
		 if(_cacheKeys.containsKey(ISession)){
			 keyCache = (List) _cacheKeys.get(ISession);			
		 }				
		 return keyCache;
	  }
	
	/**
	 * Get the ISessions associated to the cube
	 * 
	 * @return
	 */
	public synchronized List getActiveISessions() {
		// Returns the internal list itself, so callers see later changes and can modify it outside
		// this lock.
		return _activeSessionsAttachedToCube;
	}

	/**
	 * associate a filter risen ISession.
	 * 
	 * @param ISession
	 */
	public synchronized void setISessionFilter(ISession ISession) {
		// An IdentityList is used here so membership follows the exact session object rather than
		// equals.
		_sessionsFiltered.add(ISession);
	}

	/**
	 * remove an ISession from the Filter Risen ISession collection
	 * 
	 * @param ISession
	 */
	public synchronized void setISessionUnFilter(ISession ISession) {
		_sessionsFiltered.remove(ISession);
	}

	/**
	 * determine if the cube has any session being used as a filter
	 * 
	 * @return
	 */
	public synchronized boolean isCubeFiltered() {
		boolean isFiltered = false;
		// True as soon as any one session of the cube carries a filter.
		if (_sessionsFiltered.size() > 0) {
			isFiltered = true;
		}
		return isFiltered;
	}

	/**
	 * determine if a specfied ISession is being used as a filter
	 * 
	 * @param ISession
	 * @return
	 */
	public synchronized boolean isCubeSessionFiltered(ISession ISession) {
		boolean isFiltered = false;		
		if (_sessionsFiltered.contains(ISession)) {
			isFiltered = true;
		}
		return isFiltered;
	}
	
}

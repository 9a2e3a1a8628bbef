package com.ralnoro.iquery.execution2;

import com.ralnoro.util.LocalizableString;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * Base implementation of a result set.
 * 
 */

public abstract class AbstractResultSet implements ResultSetInterface, ResultSetUpdateInterface
{
	
	private Date _resultSetDate = null;
	protected String _query = null;
	private String _storedProcessLog = null;
	private String _sasLog = null;
	
	/**
	 * Both maps are keyed by result item id. A missing id returns null, and setting an id again
	 * replaces the earlier value.
	 */
	private Map _resultItemDescs = new HashMap();  // Map rsid(String) -> Localizable Descriptions (LocalizableString)
	private Map _resultItemLabels = new HashMap(); // Map rsid(String) -> Localizable Labels (LocalizableString)
	
	/**
	 * Subclasses may use this to perform internal cleanup.  Clients must call this if they override.
	 * 
	 * @see ResultSetInterface#close()
	 */
	public void close() throws ExecutionException
	{
	}

	/**
	 * The query that genermated this result set, if any.
	 * 
	 * @return The query, if exists.  May return null.
	 * 
	 * @see ResultSetInterface#getQuery()
	 */
	public String getQuery() throws ExecutionException
	{
		return _query;
	}
	
	/**
	 * Gets the time of the result set.  Only relevant if result set date is supported by the query attribute.
	 * @return the result set, or null
	 */
	public Date getResultSetDate() throws ExecutionException
	{
		return _resultSetDate;
	}

	/**
	 * Gets the stored process log, if any.
	 * 
	 * @return The stored process log, or null
	 * 
	 * @see com.ralnoro.iquery.execution2.ResultSetInterface#getStoredProcessLog()
	 */
	public String getStoredProcessLog() throws ExecutionException
	{
		return _storedProcessLog;
	}

	/**
	 * Gets the SAS log, if any.
	 * 
	 * @return The SAS log, or null
	 * @see com.ralnoro.iquery.execution2.ResultSetInterface#getSASLog()
	 */
	public String getSASLog() throws ExecutionException
	{
		return _sasLog;
	}

	/**
	 * Return the labels for a given rsid.
	 * 
	 * @return The localizable labels for the given rsid, or null
	 * 
	 * @see com.ralnoro.iquery.execution2.ResultSetUpdateInterface#getLabels(String)
	 */
	public LocalizableString getLabels(String rsid) throws ExecutionException
	{
		return (LocalizableString) _resultItemLabels.get(rsid);
	}

	/**
	 * Return the descriptions for a given rsid.
	 * 
	 * @return The localizable descriptions for the given rsid, or null
	 * 
	 * @see com.ralnoro.iquery.execution2.ResultSetUpdateInterface#getDescriptions(String)
	 */
	public LocalizableString getDescriptions(String rsid) throws ExecutionException
	{
		return (LocalizableString) _resultItemDescs.get(rsid);
	}

	/**
	 * Sets the time of the result set creation
	 * @param date the date
	 */
	public void setResultSetDate(Date date)
	{
		_resultSetDate = date;
	}
	
	/**
	 * Sets the query, if any.
	 * 
	 * @param query The query, may be null
	 * 
	 * @see com.ralnoro.iquery.execution2.ResultSetInterface#setQuery(java.lang.String)
	 */
	public void setQuery(String query) throws ExecutionException
	{
		_query = query;
	}

	/**
	 * Sets the stored process log, if any
	 * 
	 * @param storedProcessLog The stored process log, may be null
	 * 
	 * @see com.ralnoro.iquery.execution2.ResultSetInterface#setStoredProcessLog(java.lang.String)
	 */
	public void setStoredProcessLog(String storedProcessLog)
	{
		_storedProcessLog = storedProcessLog;
	}
	
	/**
	 * Sets the SAS log, if any
	 * 
	 * @param log The SAS log, may be null
	 * @see com.ralnoro.iquery.execution2.ResultSetInterface#setSASLog(java.lang.String)
	 */
	public void setSASLog(String log)
	{
		_sasLog = log;
	}		
	
	/**
	 * Sets the labels for a particular Result Item.
	 * 
	 * @param rsid The Result Item id
	 * @param labels The localizable labels for this Result Item
	 * 
	 * @see com.ralnoro.iquery.execution2.ResultSetUpdateInterface#setLabels(String, LocalizableString)
	 */
	public void setLabels(String rsid, LocalizableString labels) throws ExecutionException
	{
		_resultItemLabels.put(rsid, labels);
	}
	
	/**
	 * Sets the descriptions for a particular Result Item.
	 * 
	 * @param rsid The Result Item id
	 * @param descriptions The localizable descriptions for this Result Item
	 * 
	 * @see com.ralnoro.iquery.execution2.ResultSetUpdateInterface#setDescriptions(String, LocalizableString)
	 */
	public void setDescriptions(String rsid, LocalizableString descriptions) throws ExecutionException
	{
		_resultItemDescs.put(rsid, descriptions);
	}

	/**
	 * @see ResultSetInterface#write(Element)
	 */
	public void write(Element parentElement) throws ExecutionException
	{

	}
}

package com.ralnoro.iquery.execution;

import com.ralnoro.iom.SASIOMCommon.ISessionControl;
import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.metadata.business.CancelQuerySupport;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.util.Logger;
import com.ralnoro.services.connection.ConnectionInterface;
import com.ralnoro.services.session.SessionContextInterface;

/**
 * Implementation of CancelQueryListener, registered with the CancelQuerySupport framework when a 
 * cancellable thread is blocked by a fetchData() or retrieveData() operation.  
 *  
 * On a cancel query event, OLAP connections of the session are closed, while for relational
 * retrieval the SAS session in use is killed through its ISessionControl.
 */
public class ConnectionCancelQueryListener implements CancelQuerySupport.CancelQueryListener 
{
	private boolean _debug() 
	{
		return Logger.isDebugEnabled(this);
	}

	/**
	 * The value passed to 
	 * ISessionControl.Kill(int killTimer) 
	 * when it is called.
	 */
	private int 				_killTimer				= 1;
	
	/**
	 * An iquery runtime DataSelection for which data CURRENTLY being accessed  
	 */
	private DataSelection 		_dataSelection 			= null;

	/**
	 * A PFS connection in use while the DataSelection is being accessed
	 * Will be released when query cancel is detected.
	 */
	private ConnectionInterface _connection 			= null;
	
	/** An ISessionControl object in use when the DataSelection is being accessed.
	 */
	private ISessionControl		_iSessionControl		= null;

	/**
	 * Whether this listener has been set up for an OLAP data retrieval (true) or a relational data retrieval (false).
	 */
	private boolean _isOLAP = false;
	
	/**
	 * Creates and sets data
	 * @param dataSelection
	 *            DataSelection the data selection that is using the connection. Must not be null.
	 * @param isOLAP
	 * 			  boolean true if the connection is an OLAP connection.
	 * @param connection
	 *            ConnectionInterface the PFS connection OMR object for the DataSelection
	 *            Must not be null.
	 * @param iSessionControl
	 *            ISessionControl the PFS control session to kill if called by user
	 *            to cancel a SAS query
	 *            Must not be null.
	 */
	public ConnectionCancelQueryListener(DataSelection dataSelection, boolean isOLAP, ConnectionInterface connection, ISessionControl iSessionControl)
	{
	// All four references are stored as given; none is checked for null here, and
	// cancelQueryPerformed tests only the connection and session control before using them.
	_isOLAP = isOLAP;
		_iSessionControl = iSessionControl;
		_connection = connection;
		_dataSelection = dataSelection;
	}
	
	/**
	 * Get the session context to be used to unregister this CancelQueryListener.
	 * 
	 * @return SessionContextInterface the session context.
	 */
	public SessionContextInterface getSession()
	{
		// A listener built without a DataSelection reports no session, so it cannot be found for
		// unregistering through one.
		if (_dataSelection == null)
			return null;
		else
			return _dataSelection.getSession();
	}
		  
	/**
	 * Called when the cancel query happens. For OLAP retrieval this closes the OLAP connections
	 * of the session; otherwise it calls ISessionControl.Kill(killTimeout)
	 * to actually cancel the specific SAS session being used by the Data Selection.  This 
	 * will cause the PFS RPC transaction that is currently executing to immediately fail.  The resulting ExecutionException
	 * or PFS error message will be allowed to propagate out from the DataSelection.fetchData() method where
	 * it will be noted by the CancellableInterface.
	 * @param event CancelQueryEvent the cancel event.
	 */
	public void cancelQueryPerformed(CancelQuerySupport.CancelQueryEvent event)
	{
		try
		{
			// The debug message dereferences _dataSelection, so with debugging on a null
			// DataSelection throws here; the catch below then logs it and nothing is cancelled.
			if (_debug())
				Logger.debug("cancelQueryPerformed on " + _dataSelection +
											" [" + _dataSelection.getID() + "]" + 
											" " + _dataSelection.getClass().getName() + "@" + Integer.toHexString(_dataSelection.hashCode()) + "\n" +
								  			"   for " + (_isOLAP ? "OLAP" : "Relational") + " connection=" + _connection + 
								  			"\n    iSessionControl=" + _iSessionControl + "\n    by event=" + event, this);
			// OLAP work is cancelled by closing every OLAP connection the session's recycler holds
			// for this user, not only the one stored here; relational work is cancelled by killing
			// the SAS session.
			if (_isOLAP)	
			{
				// The stored connection acts only as a guard; the close goes through the recycler
				// looked up by the DataSelection's session.
				if (null != _connection)
				{
					// Kill the OLAP connection (0x2000 selects OLAP connections).
					ConnectionRecycler.getInstance(getSession()).closeResources(getSession(), 0x2000);
				}
			}
			else if (_iSessionControl != null)
			{	// Interrupt the PFS connection
				// _killTimer is always 1 in this class.
				_iSessionControl.Kill(_killTimer);
			}
		}
		catch (Throwable e)
		{
			// Any failure to cancel is logged and swallowed, so the cancel event never ends in an
			// exception from this listener.
			String msg = null;
			Object source = event.getSource();
			// When the event has no source, a message without the source and its class name is
			// used.
			if (source == null) // unlikely to ever happen.
				msg = IQDataServicesResourceBundle.getStringResource("ConnectionCancelQueryListener.ErrorTryingToCancelQuery.txt");
			else
				msg = IQDataServicesResourceBundle.getMessageString("ConnectionCancelQueryListener.ErrorTryingToCancelQuery.fmt.txt", new Object[] { source, source.getClass().getName() });
			Logger.error(msg, this, e);
		}
	}
}

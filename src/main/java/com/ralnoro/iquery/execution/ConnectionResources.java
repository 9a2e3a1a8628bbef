package com.ralnoro.iquery.execution;

import com.ralnoro.iom.SASIOMDefs.GenericError;
import com.ralnoro.iom.SASMDX.IMDXServer;
import com.ralnoro.iom.SASMDX.ISession;
import com.ralnoro.iquery.metadata.business.impl.ExtraLoggingContexts;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.IQMetadata;
import com.ralnoro.iquery.util.Logger;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.connection.ConnectionFactoryException;
import com.ralnoro.services.connection.ConnectionInterface;
import com.ralnoro.services.connection.platform.PlatformConnectionFactoryConfiguration;
import com.ralnoro.services.connection.platform.PlatformConnectionFactoryInterface;
import com.ralnoro.services.connection.platform.PlatformConnectionFactoryManager;
import com.ralnoro.services.information.metadata.LogicalServerInterface;
import com.ralnoro.services.user.UserContextInterface;
import com.ralnoro.storage.olap.MetadataInterface;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.sasmdx.Metadata;
import com.ralnoro.storage.olap.sasmdx.OLAPDataSet;

import java.rmi.RemoteException;
import java.util.Locale;

/**
 * Handles all resources that require a connection be established to the
 * requested server.  All new and deleted Connection, com.ralnoro.iom.SASMDX.ISession,
 * com.ralnoro.storage.olap.sasmdx.Metadata, com.ralnoro.storage.olap.sasmdx.OLAPDataSet and 
 * other similar objects should be constructed through this class.</br>
 * 
 * These methods exist primarily for performance logging purposes.
 */
public class ConnectionResources {
	
	/**
	 * Obtains a connection to the server through the platform connection
	 * factory for the logical server and user.
	 * @param logicalServer server to connect to
	 * @param userContext user context representing the user
	 * @return Connection to the server
	 * @throws ServiceException
	 * @throws RemoteException
	 * @throws ConnectionFactoryException
	 */
	public static ConnectionInterface getConnection (LogicalServerInterface logicalServer, UserContextInterface userContext) throws ServiceException, RemoteException, ConnectionFactoryException {
		// Stays 0 unless connection performance logging is on; the elapsed time is only computed
		// and logged under the same flag.
		long start = 0;
		if (ExtraLoggingContexts._debugLogConnectionPerformance) {
			ExtraLoggingContexts.debugLogConnectionPerformance("> Getting server connection.");
			start = System.currentTimeMillis();
		}
		// get a connection factory config object for the server we are connecting to
		PlatformConnectionFactoryConfiguration config = 
					PlatformConnectionFactoryConfiguration.createFactoryConfiguration
						(logicalServer, userContext.getSessionContext()); 

		// get the connection factory for the configuration defined above
		PlatformConnectionFactoryInterface factory = 
						PlatformConnectionFactoryManager.getPlatformConnectionFactory
							(config);

		// Connect
		ConnectionInterface connection =
					factory.getConnection(userContext);
		// Runs whether or not performance logging is on; it logs nothing when the factory returns
		// null.
		logConnectionAcquired (connection);
		if (ExtraLoggingContexts._debugLogConnectionPerformance) {
			long end = System.currentTimeMillis();
			String serverName = "";
			// The server name is read back from the factory configuration. It falls back to an
			// empty string when that configuration has no logical server.
			LogicalServerInterface lsi = config.getLogicalServer();
			if (lsi != null) serverName = lsi.getName();
			// When the flag is on, a null connection fails here on toString(). Callers then get a
			// NullPointerException instead of a null return.
			ExtraLoggingContexts.debugLogConnectionPerformance("< done (" + (end-start) + "ms).  Connection is to " + serverName + ".  Connection is: " + connection.toString());
		}
		return connection;
	}
	
	/**
	 * Logs the implementation class name of the acquired connection at debug level. A null
	 * connection is skipped without error.
	 */
	static private void logConnectionAcquired (ConnectionInterface connection) {
		if (connection != null) {
			Logger.debug("A Connection to the server was acquired. " + connection.getClass().getName(),ConnectionResources.class);
		}
	}
	
	/**
	 * Close the specified connection.
	 * @param connection closes the connection and no longer uses it.
	 */
	public static void close (ConnectionInterface connection) {
		// A null connection is a no-op, so callers may pass a connection that was never obtained.
		if (connection != null) {
			long start = 0;
			if (ExtraLoggingContexts._debugLogConnectionPerformance) {
				ExtraLoggingContexts.debugLogConnectionPerformance("> Closing connection: " + connection.toString());
				start = System.currentTimeMillis();
			}
			connection.close();
			if (ExtraLoggingContexts._debugLogConnectionPerformance) {
				long end = System.currentTimeMillis();
				ExtraLoggingContexts.debugLogConnectionPerformance("< done (" + (end-start) + "ms)");
			}
		}
	}
	
	/**
	 * Wraps a new sasmdx Metadata around the session and times the construction when connection
	 * performance logging is on.
	 */
	public static MetadataInterface newOLAPMetadataInterface(ISession iSession) 
		throws  OLAPException {
		long start = 0;
		if (ExtraLoggingContexts._debugLogConnectionPerformance) {
			ExtraLoggingContexts.debugLogConnectionPerformance("> Creating new com.ralnoro.storage.olap.sasmdx.Metadata object");
			start = System.currentTimeMillis();
		}
		MetadataInterface metaI = new Metadata(iSession);
		if (ExtraLoggingContexts._debugLogConnectionPerformance) {
			long end = System.currentTimeMillis();
			ExtraLoggingContexts.debugLogConnectionPerformance("< done (" + (end-start) + "ms)");
		}
		return metaI;
	}
	
	/**
	 * Same timing pattern as newOLAPMetadataInterface, but it builds an IQMetadata over the
	 * session.
	 */
	public static IQMetadata newIQMetadata(ISession iSession) 
		throws  OLAPException {
		long start = 0;
		if (ExtraLoggingContexts._debugLogConnectionPerformance) {
			ExtraLoggingContexts.debugLogConnectionPerformance("> Creating new IQMetadata object");
			start = System.currentTimeMillis();
		}
		IQMetadata out = new IQMetadata(iSession);
		if (ExtraLoggingContexts._debugLogConnectionPerformance) {
			long end = System.currentTimeMillis();
			ExtraLoggingContexts.debugLogConnectionPerformance("< done (" + (end-start) + "ms)");
		}
		return out;
	}
	
	/**
	 * Create a new OLAP server session.
	 * @param mdxServer the OLAP server the session is created on
	 * @param locale the locale of the session being created
	 * @return a new session.
	 * @throws GenericError
	 */
	public static ISession newISession (IMDXServer mdxServer, Locale locale) 
		throws GenericError {
		long start = 0;
		if (ExtraLoggingContexts._debugLogConnectionPerformance) {
			ExtraLoggingContexts.debugLogConnectionPerformance("> Creating new ISession via IMDXServer.CreateSession()");
			start = System.currentTimeMillis();
		}
		// The session locale is passed as Locale.toString(), for example "en_US". A null locale
		// throws here.
		ISession iSession = mdxServer.CreateSession(locale.toString());
		if (ExtraLoggingContexts._debugLogConnectionPerformance) {
			long end = System.currentTimeMillis();
			ExtraLoggingContexts.debugLogConnectionPerformance("< done (" + (end-start) + "ms)");
		}
		return iSession;
	}
	
	/**
	 * Create a new OLAPDataSet object.  This code exists to funnel the
	 * performance logging of all data set creations through a single point.
	 * @param iSession
	 * @return new OLAPDataSet object
	 * @throws OLAPException
	 */
	public static OLAPDataSet newOLAPDataSet(ISession iSession) throws OLAPException {
		long start = 0;
		if (ExtraLoggingContexts._debugLogConnectionPerformance) {
			ExtraLoggingContexts.debugLogConnectionPerformance("> Creating new OLAPDataSet object");
			start = System.currentTimeMillis();
		}
		OLAPDataSet out = new OLAPDataSet(iSession);
		if (ExtraLoggingContexts._debugLogConnectionPerformance) {
			long end = System.currentTimeMillis();
			ExtraLoggingContexts.debugLogConnectionPerformance("< done (" + (end-start) + "ms)");
		}
		return out;
	}
	
}

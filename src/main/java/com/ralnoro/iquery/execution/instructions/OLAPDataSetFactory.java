package com.ralnoro.iquery.execution.instructions;

import com.ralnoro.iquery.IQueryServicesException;
import com.ralnoro.iquery.dataretrieval.RetrievalPolicy;
import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution.ConnectionCancelQueryListener;
import com.ralnoro.iquery.execution.ConnectionRecycler;
import com.ralnoro.iquery.execution.OLAPConnectionResource;
import com.ralnoro.iquery.execution.UserSessionConnectionDecorator;
import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.iquery.metadata.business.CancelQuerySupport;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.impl.DataSelectionImpl;
import com.ralnoro.iquery.metadata.business.impl.ExtraLoggingContexts;
import com.ralnoro.iquery.util.Logger;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.connection.ConnectionFactoryException;
import com.ralnoro.services.connection.ConnectionInterface;
import com.ralnoro.services.information.metadata.LogicalServerInterface;
import com.ralnoro.storage.olap.OLAPDataSetInterface;
import com.ralnoro.storage.olap.OLAPException;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;

/**
 * Factory for {@link OLAPDataSetInterface} objects. Obtains a connection
 * per the DataSelection provided, creates the data set on it and submits the
 * query.  The factory itself is cached in the strategy properties of the
 * DataSelection.
 */
public class OLAPDataSetFactory {

    
	// Name of the properties map in the DataSelection where we store this
	private static final Object DATASET_FACTORY_PROPERTY_NAME = "com.ralnoro.iquery.execution.instructions.OLAPDataSetFactory.DATASET_FACTORY";
	
	/**
	 * Obtain an instance of a factory bound to the specified data selection.
	 * @param dataSelection
	 * @return the factory stored with the data selection
	 * @throws ExecutionException
	 */
	public static OLAPDataSetFactory getFactory(DataSelection dataSelection) throws ExecutionException {
		OLAPDataSetFactory dataSetFactory = null;
		// The factory is cached in DataSelectionImpl strategy properties, so any other
		// DataSelection implementation is rejected.
		if (!(dataSelection instanceof DataSelectionImpl)) {
        	throw new ExecutionException ( IQDataServicesResourceBundle.getStringResource("OLAPDataSetFactory.getDataSet.DataSelectionImpl.txt") );
		}
		Map strategyProperties = ((DataSelectionImpl)dataSelection).getStrategyProperties();
		// Creates and attaches the properties map on first use, so the cache survives for later
		// calls.
		if (strategyProperties == null) {
			strategyProperties = new HashMap();
			((DataSelectionImpl)dataSelection).setStrategyProperties(strategyProperties);
		}
		// Repeated calls for the same data selection return the same factory instance. Lookup and
		// insertion are not synchronized.
		dataSetFactory = (OLAPDataSetFactory) strategyProperties.get(DATASET_FACTORY_PROPERTY_NAME);
		if (dataSetFactory == null) {
			dataSetFactory = new OLAPDataSetFactory();
			strategyProperties.put(DATASET_FACTORY_PROPERTY_NAME, dataSetFactory);
		}
		return dataSetFactory;
	}
	
    /**
     * Return a {@link OLAPDataSetInterface} for the given information.
     * @param dataSelection holds data about this selection, including the servers, etc.
     * @param logicalServer server that should be used for this request
     * @param queryString query that is submitted on the data set
     * @param contextType type of context; if null the query is executed
     * @param retrievalPolicy specification for values
     * @return OLAPDataSetInterface
     * @throws ExecutionException
     */
    public OLAPDataSetInterface getDataSet( DataSelection dataSelection,
            LogicalServerInterface logicalServer, String queryString,
            Integer contextType, RetrievalPolicy retrievalPolicy) 
    	throws ExecutionException {
    	OLAPDataSetInterface mdDataSet = null;
    	// Always true, because mdDataSet is set to null just above. The else branch never runs,
    	// and every call creates a new data set on a freshly obtained connection.
    	if (mdDataSet == null) {
    		try {
    			OLAPConnectionResource connectionResource = getOLAPConnectionResource(dataSelection, logicalServer, retrievalPolicy);
    			
    			// requires this additional call to the factory for the new data set
    			mdDataSet = connectionResource.createOLAPDataSet(dataSelection, "GENERATION");
    			
    			// The statement is set before execution so that the non-null context-type path has
    			// a query attached without executing it.
    			mdDataSet.setQueryStatement(queryString);
				// The statement is echoed out, if the system property asks for it, before the
				// query is submitted.
				writeOutStatment (queryString);
    			long start = 0;
				if (ExtraLoggingContexts._debugLogDataServerPerformance) {
					ExtraLoggingContexts.debugLogDataServerPerformance("> Submitting OLAP SAS code.  Code="+queryString);
					start = System.currentTimeMillis();
				}
    			// A non-null contextType only sets the context type. The query runs only when
    			// contextType is null.
    			if ( contextType != null ) {
    				mdDataSet.setContextType(contextType);
    			}
    			else {
    				mdDataSet.executeQuery();
    			}
				if (ExtraLoggingContexts._debugLogDataServerPerformance) {
					long end = System.currentTimeMillis();
					ExtraLoggingContexts.debugLogDataServerPerformance("> done ("+(end-start)+"ms)");
				}
			} catch ( OLAPException e ) {
				// Both creation failures map to the same message and keep their original exception
				// as the cause.
				throw new ExecutionException ( e, IQDataServicesResourceBundle.getStringResource("OLAPDataSetFactory.getDataSet.CreationFailed.txt"));
			} catch (IQueryServicesException e) {
				throw new ExecutionException ( e, IQDataServicesResourceBundle.getStringResource("OLAPDataSetFactory.getDataSet.CreationFailed.txt"));
			}
    	}
    	else {
    		try {
    			if ( contextType != null ) {
    				mdDataSet.setQueryStatement(queryString);
    				mdDataSet.setContextType(contextType);
    			}
    			else {
    				mdDataSet.executeQuery(queryString);
    			}
    		} catch ( OLAPException e ) {
    			throw new ExecutionException ( e, IQDataServicesResourceBundle.getStringResource("OLAPDataSetFactory.getDataSet.ExecuteQuery.txt"));
    		}
    	}
    	return mdDataSet;
    }

    /**
     * Write out the OLAP statement to the target named by the
     * IQ.writeOLAPStatements system property, if it is set.
     * @param olapStatementString statement to write
     */
	protected void writeOutStatment (String olapStatementString) {
		// "System.err" and "System.out" are matched case-insensitively. Any other value is treated
		// as a file path, and each statement is appended to that file.
		String writeSasStatements = System.getProperty("IQ.writeOLAPStatements");
		if (writeSasStatements != null) { // IQ.writeOLAPStatements is defined so write out to the file.
			if (writeSasStatements.equalsIgnoreCase("System.err")) {
				System.err.println(olapStatementString);
			} else if (writeSasStatements.equalsIgnoreCase("System.out")) {
				System.out.println(olapStatementString);
			} else {
				try {
					OutputStream out = new FileOutputStream(writeSasStatements, true);
					PrintStream ps = new PrintStream(out);
					ps.println(olapStatementString);
					ps.close();
					out.close();
				} catch (IOException io) {
					// A write failure is reported on stderr and swallowed, so query execution
					// continues.
					System.err.println("IO exception writing log to filename '"+writeSasStatements+"', " + io);
				}
			}
		}
    }

	/**
	 * Obtains a pooled connection, unwraps any user-session decorator, and registers an OLAP
	 * cancel listener for it before returning it as an OLAPConnectionResource.
	 */
	public static OLAPConnectionResource getOLAPConnectionResource (DataSelection dataSelection,
            LogicalServerInterface logicalServer, RetrievalPolicy retrievalPolicy) 
	throws ExecutionException {
		OLAPConnectionResource connectionResource = null;
		ConnectionInterface connection = null;
		
		
        try {
	        // obtain a connection from the pool
	        ConnectionRecycler recycler = ConnectionRecycler.getInstance( dataSelection.getSession() );
	        connection = recycler.getConnection( dataSelection, logicalServer, retrievalPolicy );
        } catch (RemoteException e) {
        	throw new ExecutionException ( e, IQDataServicesResourceBundle.getStringResource("OLAPDataSetFactory.createConnection.Remote.txt") );
        } catch (ConnectionFactoryException e) {
        	throw new ExecutionException ( e, IQDataServicesResourceBundle.getStringResource("OLAPDataSetFactory.createConnection.ConnectionFactory.txt") );
        } catch (ServiceException e) {
        	throw new ExecutionException ( e, IQDataServicesResourceBundle.getStringResource("OLAPDataSetFactory.createConnection.Service.txt") );
        }
        
        
    	// if connection decorator, get the component
    	if (connection instanceof UserSessionConnectionDecorator) {
    		// The unwrapped component is what gets cast and registered, not the decorator the
    		// recycler returned.
    		connection = ((UserSessionConnectionDecorator)connection).getComponent();
    	}
    	
        if ( Logger.isDebugEnabled(OLAPDataSetFactory.class)) {
        	// Unlike ConnectionInstruction, this logs the hash of the class object, not of an
        	// instance, because the method is static.
        	Logger.debug("Connection obtained by " + OLAPDataSetFactory.class.getName()+"@"+Integer.toHexString(OLAPDataSetFactory.class.hashCode()) + "\n    connection = " + connection,OLAPDataSetFactory.class);
        }

		// The cast happens before the null check, so a null connection passes the cast and is then
		// rejected below. A non-OLAP connection throws ClassCastException here.
		connectionResource = (OLAPConnectionResource) connection;

        if ( connection == null ) {
        	throw new ExecutionException ( IQDataServicesResourceBundle.getStringResource("OLAPDataSetFactory.createConnection.Connection.txt") );
        }

        // register a listener with the data selection so the query on this
        // connection can be cancelled
        CancelQuerySupport.CancelQueryListener postConnectionListener = 
        	new ConnectionCancelQueryListener(dataSelection, true, connection, null);
        // The listener is marked OLAP (true) with no session control, matching the OLAP case in
        // ConnectionInstruction.
        CancelQuerySupport.registerQueryListener(dataSelection, postConnectionListener, connection);
        
        return connectionResource;
	}

	
}

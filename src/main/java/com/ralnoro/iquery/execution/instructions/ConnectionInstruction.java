package com.ralnoro.iquery.execution.instructions;

import com.ralnoro.iom.SAS.IWorkspace;
import com.ralnoro.iom.SAS.IWorkspaceHelper;
import com.ralnoro.iom.SASIOMCommon.ISessionControl;
import com.ralnoro.iom.SASIOMCommon.ISessionControlHelper;
import com.ralnoro.iom.SASMDX.IMDXServer;
import com.ralnoro.iom.SASMDX.IMDXServerHelper;
import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution.ConnectionCancelQueryListener;
import com.ralnoro.iquery.execution.ConnectionRecycler;
import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.iquery.metadata.business.CancelQuerySupport;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.util.Logger;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.connection.ConnectionFactoryException;
import com.ralnoro.services.connection.ConnectionInterface;
import com.ralnoro.services.information.metadata.LogicalServerInterface;

import java.rmi.RemoteException;

/**
 * A ConnectionInstruction provides access to a connection to a SAS
 * session (e.g., for the purposes of submitting SAS-based code).
 */
public class ConnectionInstruction extends AbstractExecutionInstruction {

	// the server that will be connected to
	private LogicalServerInterface _logicalServer = null;
	private DataSelection _dataSelection = null;

    /**
	 * Constructs a ConnectionInstruction with data selection and logical
	 * server.
	 * 
	 * @param dataSelection
	 *            The data selection that requires a connection
	 * @param logicalServer
	 *            The logical server that the connection is being requested from
	 * @throws IllegalStateException
	 *             if either of the constructor parameters are null
	 */
    public ConnectionInstruction ( DataSelection dataSelection, LogicalServerInterface logicalServer ) {
        // Both arguments are checked up front so that execute() can dereference them without null
        // checks.
        if ( dataSelection == null || logicalServer == null ) {
            throw new IllegalStateException ( IQDataServicesResourceBundle.getStringResource( "ConnectionInstruction.execute.IllegalState.txt" ) );
        }

        _dataSelection = dataSelection;
        _logicalServer = logicalServer;
    }
    
	/**
	 * Obtains a connection from the connection recycler and stores it,
	 * with its workspace, in the execution context.
	 * 
	 * @see com.ralnoro.iquery.execution.instructions.ExecutionInstructionInterface#execute()
	 */
	public void execute() throws ExecutionException {
		// a connection instruction must obtain a valid connection and inject that
		// connection into the context
		ConnectionInterface connection = null;
		ExecutionContext context = getExecutionContext();


        try {
			// obtain a connection from the pool
            ConnectionRecycler recycler = ConnectionRecycler.getInstance( _dataSelection.getSession() );
            // A logical server with no name or no repository id is rejected before any connection
            // is requested from the recycler.
            if (_logicalServer.getName() == null || _logicalServer.getReposId() == null) {
            	throw new ExecutionException ( IQDataServicesResourceBundle.getStringResource( "ConnectionInstruction.execute.UnableToDeleteRolapCubeException.txt" ) );

            }
            // The connection comes from the recycler for the data selection's session, so it may
            // be reused rather than newly opened.
            connection = recycler.getConnection( _dataSelection, _logicalServer, context.getRetrievalPolicy() );

            /*
             * The temp table will be different for each connection that we
             * instantiate, so it is changed in our ExecutionContext
             * immediately
             */
            context.setTemporaryTableName( recycler.getNewTemporaryTableName() );

        } catch (RemoteException e) {
			// Each checked failure is logged with its cause and then rethrown as
			// ExecutionException. No connection is stored in the context on these paths.
			Logger.error("RemoteException: "+e, this, e);
	        throw new ExecutionException ( e, 
	        		IQDataServicesResourceBundle.getStringResource( "ConnectionInstruction.execute.Remote.txt" ) );
        } catch (ConnectionFactoryException e) {
			Logger.error("ConnectionFactoryException: "+e, this, e);
	        throw new ExecutionException ( e, 
	        		IQDataServicesResourceBundle.getStringResource( "ConnectionInstruction.execute.ConnectionFactory.txt" ) );
        } catch (ServiceException e) {
			Logger.error("ServiceException: "+e, this, e);
	        throw new ExecutionException ( e, 
	        		IQDataServicesResourceBundle.getStringResource( "ConnectionInstruction.execute.Service.txt" ) );
		}
		// Identifies this instruction instance by class name and hex identity hash, so log lines
		// from concurrent instructions can be told apart.
		if (Logger.isDebugEnabled(getClass())) Logger.debug("Connection obtained by " + getClass().getName()+"@"+Integer.toHexString(hashCode()) + "\n    connection = " + connection,this.getClass());

        // The connection is stored before narrowing, so the context holds it even if a later step
        // fails.
        context.setConnection( connection );

	    // the underlying server object of the connection
	    org.omg.CORBA.Object obj = connection.getObject();

	    // get the workspace
		IWorkspace iWorkspace = IWorkspaceHelper.narrow(obj);
	    // The workspace is set from the same CORBA object whether or not it turns out to be OLAP.
	    context.setWorkspace(iWorkspace);

		// Check for OLAP by narrowing to the MDX server interface
		IMDXServer mdxServer = IMDXServerHelper.narrow(obj);
		// A non-null result from narrowing to IMDXServer is the only test used to classify the
		// connection as OLAP.
		boolean isOLAP = mdxServer!=null;
		if (Logger.isDebugEnabled(getClass())) Logger.debug ("    tested mdxServer and isOLAP=" + isOLAP, getClass());
		// ISessionControl is only available on non OLAP workspaces
		ISessionControl iSessionControl = 
			null;
		// Session control is narrowed only for non-OLAP connections; for OLAP ones the cancel
		// listener receives null.
		if (! isOLAP) {
			iSessionControl = ISessionControlHelper.narrow(obj);
		}
		CancelQuerySupport.CancelQueryListener postConnectionListener =
    			new ConnectionCancelQueryListener(_dataSelection, isOLAP, connection, iSessionControl);
		// The cancel listener is registered last, after the connection is in the context, so a
		// cancel can reach this connection.
		CancelQuerySupport.registerQueryListener(_dataSelection,
				postConnectionListener, connection);
	}

	/**
	 * Return a text description of the behavior of this instruction.
	 */
	public String toString ( ) {
		// The description is always empty. ExecutionBlock.toString() still prints it as a blank
		// line, because only empty OptionsInstruction text is skipped.
		StringBuffer connectionDescription = new StringBuffer ( );
		return connectionDescription.toString();
	}
}

package com.ralnoro.iquery.strategies.sas.oma;

import com.ralnoro.entities.EntityInterface;
import com.ralnoro.iquery.IQueryServicesException;
import com.ralnoro.iquery.dataretrieval.DataRetrievalException;
import com.ralnoro.iquery.dataretrieval.RetrievalPolicy;
import com.ralnoro.iquery.dataretrieval.StrategyInterface;
import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution.ExecutionProcessor;
import com.ralnoro.iquery.execution.instructions.ExecutionInstructionInterface;
import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.iquery.execution2.ResultSetInterface;
import com.ralnoro.iquery.intelligentquery.IntelligentQueryException;
import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceFactory;
import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceInterface;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This is the abstract base class for strategies. It handles the common requirements typical of
 * strategies: stores the retrieval policy, contains unique ID generation and handles the orchestration
 * of getting data thru the ExecutionProcessor. 
 */
public abstract class AbstractStrategy implements StrategyInterface {


	/**
	 * Null until prepareData runs; retrieveModel before then hits the NullPointerException branch.
	 */
	private ExecutionProcessor _processor = null;
	private RetrievalPolicy _retrievalPolicy;	// note: needs to be stored by this class.

	private IntelligentQueryMetadataServiceInterface _service = null;
	private int m_nNextGeneratedId; // auto-generated ids
	
	
	
/**
** METHODS
**/
    
    public AbstractStrategy() throws DataRetrievalException {
        loadIQService();
    }
	
/**
** UNIQUE ID GENERATION
**/
	
    /**
     * This method generates a unique ID for this strategy instance.
     */
    protected String _generateUniqueID() {
        // Pre-increment makes the first ID "_generatedName1_"; the counter is per instance, so two
        // strategies can produce the same names.
        return "_generatedName" + (++m_nNextGeneratedId) + "_";
    }
    
    public abstract ExecutionInstructionInterface createInstructions(DataSelection iquery, EntityInterface component ) throws IQueryServicesException;

/**
** GENERATING INSTRUCTIONS
**/
    
    /**
     * This creates the instructions whose type is determined by the subclass strategy. These instructions
     * are actually used to accomplish the work specified in the business model.
     */
    private List generateExecutionList(List models)	throws IQueryServicesException {
        List executionList = new ArrayList();
        
        for (Iterator it = models.iterator(); it.hasNext();) {
        	DataSelection model = (DataSelection)it.next();
        	// Each instruction takes its data selection's ID, which later acts as the key for
        	// fetching its result.
        	ExecutionInstructionInterface executionInstructions = createInstructions(model, null);
			executionInstructions.setID(model.getID());
			executionList.add(executionInstructions);
		}
        
        return executionList;
    }

    /**
     * This method returns a string representation of the business query passed in, built from the
     * string form of each generated execution instruction, one per line.
     * 
     * In general, the caller should not make any assumptions about the format of the "physical query" 
     * returned, but should instead use it just for "user information" purposes.
     * 
     * @param businessQuery a non-null business query to process.
     * 
     * @return the physical representation of the businessQuery.
     * 
     * @throws IntelligentQueryException 
     */
    public String getPhysicalQuery(BusinessQuery businessQuery) throws IntelligentQueryException {
    	List list = new ArrayList();
    	list.add(businessQuery);

    	List instructions;
    	
    	try {
    		instructions = generateExecutionList(list);
    	} catch (IntelligentQueryException caughtException) {
    		// Rethrown as is so it is not wrapped twice by the broader catch below.
    		throw caughtException;
    	} catch (IQueryServicesException caughtException) {
    		// wrap other service exceptions in our own exception type
    		IntelligentQueryException localException = new IntelligentQueryException(caughtException, null);
    		throw localException;
    	}
    		
    	StringBuffer strBuf = new StringBuffer();
    	
    	Iterator iter = instructions.iterator();
    			
    	while (iter.hasNext()) {
    		ExecutionInstructionInterface element = (ExecutionInstructionInterface)iter.next();
    		
    		// Each instruction's string form is followed by a newline, so a single query yields
    		// one line ending in "\n".
    		strBuf.append(element.toString() + "\n");
    	}
    	
    	return strBuf.toString();
    }
    
    public abstract String getResultSetStructure(BusinessQuery businessQuery, RetrievalPolicy retrievalPolicy) throws IntelligentQueryException;
   
    /**
     * @return The policy currently associated with the retrieveResultSet() request.
     */
    protected RetrievalPolicy getRetrievalPolicy() {
    	return _retrievalPolicy;
    }
    
    /**
     * Only policy value 0 is supported by this strategy.
     */
    public boolean isPolicySupported(int retrievalPolicy) {
        // Any value other than 0, including negatives, is reported as unsupported.
        if(retrievalPolicy == 1) {
            return false;
        } else if(retrievalPolicy == 0) {
            return true;
        } else {
            return false;
        }
    }   

    /**
	 * This private helper method gets the metadata service ready for use by this strategy.
	 */
    private void loadIQService() throws DataRetrievalException {
		if (Logger.isInfoEnabled(this)) {
			Logger.info("Entering loadIQService()", this);
		}
		try {
			_service = IntelligentQueryMetadataServiceFactory.newService();
		} catch (MetadataException e) {
			Logger.error(e.getLocalizedMessage(), this, e);
			
			throw new DataRetrievalException(e, IQDataServicesResourceBundle.getStringResource("AbstractStrategy.loadIQService.MetadataException.txt"));
		}
		if (Logger.isInfoEnabled(this)) {
			Logger.info("Exiting loadIQService()", this);
		}
	}
    
/**
** GETTING DATA FROM THE PROCESSOR
**/    
	
	/**
	 * This method generates the execution instructions for the given data selections and executes
	 * them with a new ExecutionProcessor. It is invoked by retrieveQueryResultMap().
	 *  
	 * This method does not return any data. The results are kept by the processor and are
	 * fetched afterwards via retrieveModel().
	 * 
	 * @param dataSelectionList a non-null list of data selections.
	 *
	 * @throws DataRetrievalException wraps any underlying exception that may arise.
	 */
	private void prepareData(List dataSelectionList) throws DataRetrievalException {
		if (Logger.isInfoEnabled(this)) {
			Logger.info("Entering prepareData(List dataSelectionList)", this);
		}
		if (dataSelectionList == null) {
			throw new DataRetrievalException(IQDataServicesResourceBundle.getStringResource("AbstractStrategy.prepareData.emptyDataselection.txt"));
		}

		try {
			List instructions = generateExecutionList(dataSelectionList);

			if (Logger.isDebugEnabled(this)) {
				Logger.debug("Generated IQ Instructions: "+instructions, this);
			}
			
			// A new processor replaces the previous one on every call, so earlier results are no
			// longer reachable through retrieveModel.
			_processor = new ExecutionProcessor(getRetrievalPolicy());
			_processor.execute(instructions);
		} catch (DataRetrievalException caughtException) {
			// Caught first so it passes through unchanged; other service exceptions are wrapped
			// below.
			throw caughtException;
		} catch (IQueryServicesException caughtException) {
			// wrap other service exceptions in our own exception type
			DataRetrievalException localException = new DataRetrievalException(caughtException, null);
			throw localException;		
		}

		if (Logger.isInfoEnabled(this)) {
			Logger.info("Exiting prepareData(List dataSelectionList)", this);
		}
	}
	
	/**
	 * This method retrieves the ResultSet for a given DataSelection instruction ID from the
	 * ExecutionProcessor that was set up by prepareData().
	 * 
	 * @param modelID is the instruction/DataSelection ID of the result to retrieve.
	 *
	 * @return the result set.
	 *
	 * @throws DataRetrievalException    When there is a problem retrieving a result set, including
	 *                                   when no data has been prepared yet.
	 */	
	public ResultSetInterface retrieveModel(String modelID) throws DataRetrievalException {
		if (Logger.isInfoEnabled(this)) {
			Logger.info("Entering retrieveModel(String modelID)", this);
		}
		ResultSetInterface ri = null;

		try {
			ri = _processor.getResult(modelID);
		} catch (ExecutionException e) {
			throw new DataRetrievalException(e, IQDataServicesResourceBundle.getStringResource("AbstractStrategy.retrieveModel.ExecutionException.txt"));
		} catch (NullPointerException e) {
			throw new DataRetrievalException(e, IQDataServicesResourceBundle.getStringResource("AbstractStrategy.retrieveModel.NullPointerException.txt"));
		}

		if (Logger.isInfoEnabled(this)) {
			Logger.info("Exiting retrieveModel(String modelID)", this);
		}

		return ri;
	}
	
	/**
	 * This private helper returns the result sets for a given list of DataSelections, keyed by
	 * DataSelection ID. It relies on the fact that the IDs are unique for the data selections passed in.
	 * 
	 * @param intelligentQueryList list of data selections to request the data for.
	 *
	 * @return the result sets for the data selections processed by this method.
	 * 
	 * @throws DataRetrievalException for any problems we encounter when retrieving one of the 
	 * 			 data selections via the ExecutionProcessor.
	 */	  
	private Map retrieveQueryResultMap(List intelligentQueryList) throws DataRetrievalException {
		Map returnMap = new HashMap();
		
		prepareData(intelligentQueryList);
		
		for (Iterator i = intelligentQueryList.iterator(); i.hasNext();) {
			DataSelection dsi = (DataSelection) i.next();
			
				ResultSetInterface rsi = retrieveModel(dsi.getID());
				
				// Data selections with duplicate IDs overwrite each other here, leaving one result
				// per ID.
				returnMap.put(dsi.getID(), rsi);
		}
			
		return returnMap;
	}
	
	/**
	 * Returns the ResultSetInterface for the supplied businessQuery.
	 * 
	 * The retrieval policy is stored and the business query is processed via
	 * retrieveQueryResultMap(); the result stored under the business query's ID is returned.
	 * 
	 * @param businessQuery the non-null BusinessQuery that is requested.
	 * @param retrievalPolicy the retrieval policy to use.
	 *
	 * @return the result set for the BusinessQuery supplied to the method, or null if none was found.
	 * 
	 * @throws IntelligentQueryException any problems with creating the ResultSetInterface for the 
	 *                     supplied BusinessQuery.
	 */
	public ResultSetInterface retrieveResultSet(BusinessQuery businessQuery, RetrievalPolicy retrievalPolicy)
		throws IntelligentQueryException {
		
		// The policy must be stored before retrieval, because prepareData reads it back through
		// getRetrievalPolicy when building the processor.
		this.setRetrievalPolicy(retrievalPolicy);
		
		String id = businessQuery.getID();
		
        List tempList = new ArrayList();
        tempList.add(businessQuery);
        
        Map returnMap = retrieveQueryResultMap(tempList);
        
        // Returns null when no result was stored under the query's ID.
        return (ResultSetInterface) returnMap.get(id);
	}

	
	/**
	 * This private helper method remembers the retrieval policy for use by getRetrievalPolicy().
	 * 
	 * @param retrievalPolicy passed into the service.
	 */
	private void setRetrievalPolicy(RetrievalPolicy retrievalPolicy) {
		_retrievalPolicy = retrievalPolicy;
	}
}

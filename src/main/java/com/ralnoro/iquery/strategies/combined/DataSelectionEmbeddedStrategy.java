package com.ralnoro.iquery.strategies.combined;

import com.ralnoro.iquery.dataretrieval.QueryConnector;
import com.ralnoro.iquery.dataretrieval.RetrievalPolicy;
import com.ralnoro.iquery.dataretrieval.SimpleQueryConnector;
import com.ralnoro.iquery.dataretrieval.StrategyInterface;
import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution2.ResultSetInterface;
import com.ralnoro.iquery.intelligentquery.IntelligentQueryException;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.util.Logger;
import com.ralnoro.iquery.util.impl.MessageFormatter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This strategy should be able to accept a DataSelection object, which may or
 * may not be wrapping an embedded data container. Once the validity of the
 * query returns true this strategy will pick a suitable strategy for retrieval.
 * 
 * <p>
 * For example; if there is embedded data contained within the DataSelection
 * container then this is deemed to be the quickest strategy to use. However,
 * there may be times where the policy is set to maximum freshness and so the
 * freshest strategy would then be used.
 * </p>
 * <p>
 * The chosen strategy is set explicitly on the data selection for the duration
 * of the call, and the previous strategy is restored afterwards.
 * </p>
 * 
 */
public class DataSelectionEmbeddedStrategy implements StrategyInterface {

	/**
	 * Default constructor that creates a DataSelectionEmbeddedStrategy
	 */
	public DataSelectionEmbeddedStrategy() {
		super();
	}

	/**
	 * Retrieves the result set for the business query using a suitable lower
	 * level strategy.
	 * 
	 * @param businessQuery
	 *            The business query that is required to take
	 *            advantage of the policy levels and be execute over the connector.
	 * @param policy
	 *            The policy to use to help retrieve the result set.
	 * @return the result set retrieved by using a suitable lower level
	 *         strategy.
	 * @throws IntelligentQueryException
	 *             if the business query is not valid for this strategy or
	 *             cannot be retrieved.
	 */
	public ResultSetInterface retrieveResultSet(BusinessQuery businessQuery,
			RetrievalPolicy policy) throws IntelligentQueryException {
		// Rejects anything that is not a DataSelectionWithEmbeddedInterface before the cast below,
		// and any query with reasons not valid.
		checkValid(businessQuery);

		SimpleQueryConnector queryConnector = new SimpleQueryConnector();

		DataSelectionWithEmbeddedInterface ds = (DataSelectionWithEmbeddedInterface) businessQuery;
		// The strategy name is saved because selectBusinessQueryToUse changes it on ds; the
		// finally block puts it back even if retrieval throws.
		String previousStrategy = ds.retrieveStrategyClassName();
		BusinessQuery businessQueryToUse = null;
		ResultSetInterface rs;
		try {
			businessQueryToUse = selectBusinessQueryToUse(policy, ds,
					businessQueryToUse);

			// The following is done because the only business Query to handle the
			// more than FREHSEST policies is the ds orginial. This is because the
			// user is asking for MORE FRESH than possible types from this object.
			// Now since freshest is asked for we can demote the original passed policy
			// back to FRESHEST ensuring ds can be passed down to the strategies that
			// support MORE_FRESH data... as ds rewrites the xml itself before passing
			// back down to the lower strategies...

			RetrievalPolicy alwaysFreshest = new RetrievalPolicy(policy);

			// The policy copy is set to 0, the value selectBusinessQueryToUse treats as freshest,
			// so lower strategies get that value whatever was asked for.
			alwaysFreshest.setPolicyValue(0);

			List tempList = new ArrayList();
			tempList.add(businessQueryToUse);

			Map resultMap = queryConnector.retrieveQueryResultMap(tempList,
					alwaysFreshest);
			// Results are looked up by the ID of ds, even when the XML intelligent query was
			// submitted in its place.
			rs = (ResultSetInterface) resultMap.get(ds
					.getID());
		} finally {
			// Yield back the previous names.
			ds.setStrategyClassName(previousStrategy);
		}

		return rs;
	}

	/**
	 * Selects a business query to use in the retreival of this query.
	 * <p>
	 * This is based from the retrieval policy and from the existing internal strategy.
	 * </p>
	 * 
	 * <p>
	 * For the quickest policy the fastest strategy of the data selection is
	 * tried first. If none applies, or the freshest policy is asked for, the
	 * data selection itself is used with its freshest strategy.
	 * </p>
	 * 
	 * @param retrievalPolicy
	 *            contains the user defined preference of how data should be
	 *            retrieved.
	 * @param ds
	 *            contains the data Selection object to use as a possible business
	 *            query.
	 * @param bq
	 *            if both pased in or returned, the bq that should be used in the
	 *            retrieval strategy.
	 * @return the BusinessQuery found to use. The returned object may have a
	 *         non-null or null strategyClassName.
	 */
	private BusinessQuery selectBusinessQueryToUse(RetrievalPolicy retrievalPolicy,
		DataSelectionWithEmbeddedInterface ds, BusinessQuery bq) {
		
		// Policy value 1 tries the fastest strategy; if ds has none, bq stays null and the
		// freshest branch below runs.
		if (retrievalPolicy.getPolicyValue() == 1) {
			// Only use embedded data when policy is quicker.
			String strategyClass = ds.getFastestStrategy();
			if (strategyClass != null) {
				ds.setStrategyClassName(strategyClass);
				bq = ds.getXMLIntelligentQuery();
			}
		}
		// Give the default if tried /attempted some policies and fell through.
		// OR, if fresher policies are being asked for, you can only use DS freshest
		if ((retrievalPolicy.getPolicyValue() == 0)
				|| (bq == null)) {
				// The reuse is null or is freshest policy...
				// get the strategy from the properties
				String strategyClass =ds.getFreshestStrategy();
				ds.setStrategyClassName(strategyClass);
				bq = ds;
			}
		return bq;
	}

	/**
	 * Tests to see that the object is valid against this strategy, and if not
	 * will throw an exception.
	 * 
	 * @param businessQuery
	 *            the business query to test
	 * @throws IntelligentQueryException
	 *             thrown if the object is unable to be executed within this
	 *             strategy.
	 */
	private void checkValid(BusinessQuery businessQuery)
			throws IntelligentQueryException {
		// Also rejects a null query, as instanceof is false for null.
		if (businessQuery instanceof DataSelectionWithEmbeddedInterface == false) {
			throw new IntelligentQueryException(

					IQDataServicesResourceBundle
							.getStringResource("DataSelectionEmbeddedStrategy.checkValid.wrongquerytype.txt"));
		}

		List reasonsList = businessQuery.getReasonsNotValid();

		/*
		 * If we have any not valid reasons, we should build a new exception
		 * containing a message that includes strings from each one - also, add
		 * each reason to the exception itself.
		 */
		if (reasonsList.size() != 0) {
			/*
			 * Trace all the reason messages
			 */
			for (Iterator iter = reasonsList.iterator(); iter.hasNext();) {
				Reason reason = (Reason) iter.next();
				// Every reason is logged before the exception, which also carries the full list.
				Logger.error(reason.getReasonString(), this);
			}

			MessageFormatter baseMessage = IQDataServicesResourceBundle
					.getMessageFormatter("DataSelectionEmbeddedStrategy.checkValid.invalidquery.txt");//$NON-NLS-1$

			MessageFormatter reasonListFormatter = Reason
					.getMessageFormatter(baseMessage, reasonsList, true);

			IntelligentQueryException iqe = new IntelligentQueryException(
					reasonListFormatter);
			iqe.setReasons(reasonsList);
			throw iqe;
		}
	}

	/**
	 * Retrieves the physical query for the business query.
	 * 
	 * This strategy uses the freshest strategy of the data selection to
	 * retrieve the physical query from.
	 * 
	 * @param businessQuery the business query to get the physical query for
	 * 
	 * @throws IntelligentQueryException
	 *             thrown if the query cannot be issued or if there are any
	 *             problems issuing the query.
	 * 
	 * @return A physical query matching the business query.
	 */
	public String getPhysicalQuery(BusinessQuery businessQuery)
			throws IntelligentQueryException {
		checkValid(businessQuery);

		DataSelectionWithEmbeddedInterface ds = (DataSelectionWithEmbeddedInterface) businessQuery;
		String previousStrategy = ds.retrieveStrategyClassName();

		// Force the associated strategy clazz to be the freshest.
		ds.setStrategyClassName(ds.getFreshestStrategy());
		BusinessQuery freshestBQ = ds;
		String queryString;
		try {
			QueryConnector qc = new QueryConnector();
			queryString = qc.getPhysicalQuery(freshestBQ);
		} finally {
			// Yield back the previous names.
			ds.setStrategyClassName(previousStrategy);
		}

		return queryString;
	}

	/**
	 * 
	 * Retrieves the structure of a a possible XML result set that might be retrieved
	 * when calling {@link #retrieveResultSet(BusinessQuery, RetrievalPolicy)}.
	 * 
	 * <p>The business query used is selected from the policy in the same way as
	 * for retrieving the result set.</p>
	 * 
	 * @param  businessQuery the business query to execute and use to retrieve the
	 * result set shape from
     * @param  policy The policy to use when retireveing the result sst shape from the
     * server.
	 * 
	 * @throws IntelligentQueryException if there is an issue running the query.
	 * 
	 * @return An XML shape used to pass between the client to middle tier.
	 */
	public String getResultSetStructure(BusinessQuery businessQuery,
			RetrievalPolicy policy) throws IntelligentQueryException {
		String returnValue = null;

		QueryConnector queryConnector = new QueryConnector();

		// Unlike the other public methods, checkValid is not called here, so a query of the wrong
		// type fails in this cast with ClassCastException.
		DataSelectionWithEmbeddedInterface ds = (DataSelectionWithEmbeddedInterface) businessQuery;
		String previousStrategy = ds.retrieveStrategyClassName();
		BusinessQuery businessQueryToUse = null;
		try {
			businessQueryToUse = selectBusinessQueryToUse(policy, ds,
					businessQueryToUse);
			
			// Now do the work.
			returnValue = queryConnector.getResultSetStructure(businessQueryToUse);
		} finally {
			// Yield back the previous names.
			ds.setStrategyClassName(previousStrategy);
		}
		return returnValue;
	}

}

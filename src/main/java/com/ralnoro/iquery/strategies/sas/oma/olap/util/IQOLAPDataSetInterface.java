package com.ralnoro.iquery.strategies.sas.oma.olap.util;

import com.ralnoro.iquery.execution.OLAPConnectionResource;
import com.ralnoro.storage.olap.OLAPDataSetInterface;

/**
 *
 *
 * public interface for the extended com.ralnoro.iquery.strategies.sas.oma.olap.util.IQOLAPDataSet interface in order
 * to check and correct his state during reapplication of session / cube filters set
 */
public interface IQOLAPDataSetInterface extends OLAPDataSetInterface{

		/**
		 * Lets callers find the connection of a data set held only through this interface.
		 */
		public OLAPConnectionResource getRelatedConnection();
		public void setRelatedConnection(OLAPConnectionResource olapConnection);
}

package com.ralnoro.iquery.strategies.sas.oma.olap.util;

import com.ralnoro.iom.SASMDX.ISession;
import com.ralnoro.iquery.execution.OLAPConnectionResource;
import com.ralnoro.storage.olap.OLAPDataSetInterface;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.sasmdx.OLAPDataSet;

/**
 *
 *
 *  Extended version  of the com.ralnoro.storage.olap.sasmdx.OLAPDataSet to
 *  briedge the IQQuery ISession based connection principle and the
 *  OLAPDataSet public API and implementation for SAS MDX base oLAP data manip
 *  and holding.
 *
 *
 */
public class IQOLAPDataSet extends OLAPDataSet implements OLAPDataSetInterface, IQOLAPDataSetInterface {

	/**
	 * Null until setRelatedConnection is called.
	 */
	private OLAPConnectionResource _olapConnection = null;



	/**
	 *  call super
	 * @param session
	 */
	public IQOLAPDataSet(ISession session) throws OLAPException{
		// Any OLAPException from the base OLAPDataSet constructor propagates unchanged.
		super(session);
	 }

	/**
	 * return the connection this data set is related to
	 * @return
	 */
	public OLAPConnectionResource getRelatedConnection() {
		return _olapConnection;
	}
	public void setRelatedConnection(OLAPConnectionResource olapConnection) {
		_olapConnection = olapConnection;
	}
}

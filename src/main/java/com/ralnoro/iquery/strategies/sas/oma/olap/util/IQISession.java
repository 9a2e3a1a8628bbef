package com.ralnoro.iquery.strategies.sas.oma.olap.util;

import com.ralnoro.iom.SASMDX.ISession;
import com.ralnoro.iquery.IQueryServicesException;
import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.metadata.business.impl.IdentityList;
import com.ralnoro.iquery.util.BusinessQueryOLAPUtil;
import com.ralnoro.iquery.util.Logger;
import com.ralnoro.iquery.util.impl.ArrayMessageFormatter;
import com.ralnoro.storage.olap.MetadataInterface;
import com.ralnoro.storage.olap.OLAPDataSetInterface;
import com.ralnoro.storage.olap.OLAPException;

/**
 * Private container and manager of ISession and SASMDX resources, comsumed by
 * DataService external entities, to hold the reference of an ISession during
 * all the life of the DataService consumer components DataAccess, Consumer,
 * FormuatBuilder
 *
 */
public class IQISession implements IQISessionInterface {
    // state of metadata interface
    private String _mState = "MFREE";
    // state of OlapDataInterface
    private String _oState = "ODFREE";
    // holds number of metadata interface that represents each metadata
    // interface currently active within this session
    private IdentityList _metadataInterfacesHeld = new IdentityList();
    // holds number of metadata proxy interface that represents each one of the
    // general list of active OlapDataset currently active within this session
    private IdentityList _olapDataSetsInterfacesHeld = new IdentityList();
    // holds the ISession interface that represents each object current used
    // within this session
    private ISession _session = null;

    /**
     *
     * @param session
     * @throws IQueryServicesException
     */
    public IQISession(ISession session) throws IQueryServicesException {
        _session = session;
    }


    public ISession getISession() {
        return _session;
    }

    /**
     *
     * @return
     */
    public boolean isFree() {
        boolean isFree = true;
        // Both state fields belong to this IQISession, so this reports only its own state.
        if (_mState.equalsIgnoreCase("MOCCUPY")) {
            isFree = false;
        } else if (_oState.equalsIgnoreCase("ODOCCUPY")) {
            isFree = false;
        }
        return isFree;
    }

    /**
     *
     * @param metadataI
     */
    public void releaseMetadataInterface(MetadataInterface metadataI) {
        if (_metadataInterfacesHeld.contains(metadataI)) {
            _metadataInterfacesHeld.remove(metadataI);
            MDXGenerationUtil
                    .applyDebugStatement("IMPORTANT: A metadataInterface object is released from a IQISession"
                            + metadataI.toString(), this.getClass());
            // Only clears the local parameter; the caller's reference is unaffected.
            metadataI = null;
        } else {
            Logger.error("MetadataInterface to be released was not present in this ISession", this);
        }

        if (_metadataInterfacesHeld.size() == 0) {
            // Resets this instance's state when it holds no metadata.
            _mState = "MFREE";
        }
    }

    /**
     * Release (@ plane close) a given proxy interface of an OLAPDataset
     *
     * Following logic is dominant in releasing OLAPData sets by our services
     *
     * i. olap dataset representation that comes from DataAccess.getOlapData are
     * never released i. continuously passed across IQueryData responses. ii.
     * fully released to the DataSeriveConsumer as an input for the
     * OlapDataPresentation object. iii. closed by the OlapDataPresentation.close ->
     * i.e. in the DataAccess.close -> DataSource.close
     *
     * economy is based on never holding twice the same OlapData within the same
     * IQISession
     *
     * @param OLAPDataSet
     */
    public void releaseOLAPDataSetInterface(OLAPDataSetInterface OLAPDataSet) {
        // Only a data set held by this session is closed; an unknown one is logged and left open.
        if (_olapDataSetsInterfacesHeld.contains(OLAPDataSet)) {
            _olapDataSetsInterfacesHeld.remove(OLAPDataSet);
            // try to close
            try {
                // A close failure is logged at debug level and the release continues, so the data
                // set is still dropped from the list.
                OLAPDataSet.close();
            } catch (OLAPException e) {
                // nothing to do, can not close, do nothing
                MDXGenerationUtil.applyDebugStatement("Can not close a released OLAPDataset, continue"
                        + e.getLocalizedMessage(), this.getClass());
            }
            MDXGenerationUtil
                    .applyDebugStatement("IMPORTANT: A OLAPData object is releaseed from a IQISession"
                            + OLAPDataSet.toString(), this.getClass());
            OLAPDataSet = null;
        } else {
            Logger.error("OLAPDataSetInterface to be released was not present in this ISession", this);
        }

        if (_olapDataSetsInterfacesHeld.size() == 0) {
            // Like the metadata state, this flag belongs to this instance and is reset when its
            // own list is empty.
            _oState = "ODFREE";
        }
    }

    public IdentityList getMetadataList() {
        return _metadataInterfacesHeld;
    }

    public void close() {
        // check fro metadatas being held
        IdentityList metadatas = this.getMetadataList();
        IdentityList olapdatas = this.getOLAPDataSetList();
        // try to release metadatas
        try {
            // Metadata left here at close time is reported as an error and, when it is an
            // IQMetadataInterface, handed back through BusinessQueryOLAPUtil.
            for (int i = 0; i < metadatas.size(); i++) {
                MetadataInterface metad = (MetadataInterface) metadatas.get(i);
                // inform obout non closed metadata
                String[] msgArgs2 = new String[1];
                msgArgs2[0] = IQDataServicesResourceBundle
                        .getStringResource("OLAPConnectionResourceNonEmptyIQISession.tst");
                ArrayMessageFormatter msF = new ArrayMessageFormatter(2, msgArgs2);
                Logger.error(msF.toString(), this);
                if (metad instanceof IQMetadataInterface) {
                    IQMetadataInterface IQm = (IQMetadataInterface) metad;
                    BusinessQueryOLAPUtil.releaseMetadataInterface(IQm);
                }
                metadatas.remove(metad);
                // the removed element's successor now sits at index i
                i--;
                metad = null;
            }
            // try to release orphan OlapDAtaSets if any
            for (int i = 0; i < olapdatas.size(); i++) {
                OLAPDataSetInterface olapd = (OLAPDataSetInterface) olapdatas
                        .get(i);
                String[] msgArgs2 = new String[2];
                // getQueryStatement may throw OLAPException, which ends both loops and skips the
                // remaining entries.
                msgArgs2[0] = olapd.getQueryStatement();
                msgArgs2[1] = IQDataServicesResourceBundle
                        .getStringResource("OLAPConnectionResourceNonEmptyIQISession.tst");
                ArrayMessageFormatter msF = new ArrayMessageFormatter(2, msgArgs2);
                Logger.error(msF.toString(), this);
                olapdatas.remove(olapd);
                // the removed element's successor now sits at index i
                i--;
                olapd = null;

            }
        } catch (OLAPException e) {
            String[] msgArgs2 = new String[2];
            msgArgs2[0] = IQDataServicesResourceBundle
                    .getStringResource("OLAPConnectionResourceNonEmptyIQISession.tst");
            msgArgs2[1] = e.getLocalizedMessage();
            ArrayMessageFormatter msF = new ArrayMessageFormatter(2, msgArgs2);
            Logger.error(msF.toString(), this);
        } catch (Exception e) {
            String[] msgArgs2 = new String[2];
            msgArgs2[0] = IQDataServicesResourceBundle
                    .getStringResource("OLAPConnectionResourceNonEmptyIQISession.tst");
            msgArgs2[1] = e.getLocalizedMessage();
            ArrayMessageFormatter msF = new ArrayMessageFormatter(2, msgArgs2);
            Logger.error(msF.toString(), this);
        }

        MDXGenerationUtil.applyDebugStatement("Close ISession container and associated ISession",
                IQISession.class);

        // release containers to clean
        _metadataInterfacesHeld = null;
        _olapDataSetsInterfacesHeld = null;

    }

    public IdentityList getOLAPDataSetList() {
        return _olapDataSetsInterfacesHeld;
    }

    /**
     * Set a metadata interface, representing a metadata storage yet loaded
     * within the current ISession
     *
     * @param metadataI
     */
    public void setMetadataInterface(MetadataInterface metadataI) {
        _metadataInterfacesHeld.add(metadataI);
        // Marks this instance's state occupied until its list becomes empty again.
        _mState = "MOCCUPY";
        MDXGenerationUtil
                .applyDebugStatement("IMPORTANT: A metadataInterface object is being associated to a IQISession",
                        this.getClass());
    }

    /**
     *
     * @param OLAPDataSet
     */
    public void setOLAPDataSetInterface(OLAPDataSetInterface OLAPDataSet) {
        // The same data set can be added twice; a later release removes one entry at a time.
        _olapDataSetsInterfacesHeld.add(OLAPDataSet);
        _oState = "ODOCCUPY";
        MDXGenerationUtil
                .applyDebugStatement("IMPORTANT: A OLAPDataSetInterface object is being associated to a IQISession",
                        this.getClass());
    }

}

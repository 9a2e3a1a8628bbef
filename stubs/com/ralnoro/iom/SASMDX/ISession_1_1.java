/*
 * Stand-in of the host platform's API: only the members that this code calls (see README, stubs/).
 */
package com.ralnoro.iom.SASMDX;

import com.ralnoro.iom.SASIOMDefs.BooleanSeqHolder;
import com.ralnoro.iom.SASIOMDefs.GenericError;
import com.ralnoro.iom.SASIOMDefs.LongSeqHolder;
import com.ralnoro.iom.SASIOMDefs.StringSeqHolder;
import com.ralnoro.iom.SASIOMDefs.UUID;
import com.ralnoro.iom.SASIOMDefs.UUIDSeqHolder;

/** An OLAP session that also lists and closes the result sets it holds open. */
public interface ISession_1_1 extends ISession {
    void ListQueries(StringSeqHolder statements, ResultSetTypeSeqHolder types, BooleanSeqHolder running,
            LongSeqHolder sizes) throws GenericError;

    void ListQueries_2(UUIDSeqHolder ids, StringSeqHolder statements, ResultSetTypeSeqHolder types,
            StringSeqHolder lastUpdateTimes, LongSeqHolder sizes, LongSeqHolder totalCells, LongSeqHolder readCells)
            throws GenericError;

    void CloseResultSet(UUID id) throws GenericError;
}

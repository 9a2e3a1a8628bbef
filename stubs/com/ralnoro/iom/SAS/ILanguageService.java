/*
 * Stand-in of the host platform's API: only the members that this code calls (see README, stubs/).
 */
package com.ralnoro.iom.SAS;

import com.ralnoro.iom.SAS.ILanguageServicePackage.CarriageControlSeqHolder;
import com.ralnoro.iom.SAS.ILanguageServicePackage.LineTypeSeqHolder;
import com.ralnoro.iom.SASIOMDefs.GenericError;
import com.ralnoro.iom.SASIOMDefs.StringSeqHolder;

/**
 * Runs submitted code on a compute server session and keeps its log. Language events go to the
 * listeners advised on its connection point.
 */
public interface ILanguageService extends org.omg.CORBA.Object {
    void Submit(String code) throws GenericError;

    /** Hands out at most numLines of the log lines kept since the last flush, and forgets them. */
    void FlushLogLines(int numLines, CarriageControlSeqHolder carriageControls, LineTypeSeqHolder lineTypes,
            StringSeqHolder lines) throws GenericError;

    void ResetLogLineNumbers() throws GenericError;

    boolean Async();

    void Async(boolean async);

    boolean SuspendOnError();

    void SuspendOnError(boolean suspend);

    void Cancel() throws GenericError;

    void Reset() throws GenericError;

    void Continue() throws GenericError;
}

/*
 * Stand-in of the host platform's API: only the members that this code calls (see README, stubs/).
 */
package com.ralnoro.iom.SASEvents;

/** The events a language service raises while it runs submitted code. */
public interface ILanguageEvents_1_1 extends org.omg.CORBA.Object {
    void ProcStart(String procname);

    void SubmitComplete(int sasrc);

    void ProcComplete(String procname);

    void DatastepStart();

    void DatastepComplete();

    void StepError();

    void GlobalstmtComplete(String stmt);

    void GlobalstmtError(String stmt);
}

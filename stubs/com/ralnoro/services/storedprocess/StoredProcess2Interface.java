/*
 * Stand-in of the host platform's API: only the members that this code calls (see README, stubs/).
 */
package com.ralnoro.services.storedprocess;

import com.ralnoro.prompts.PromptValuesInterface;
import java.rmi.RemoteException;

/** A stored process whose parameters are prompts with values. */
public interface StoredProcess2Interface extends StoredProcessInterface {
    PromptValuesInterface getPromptValues() throws com.ralnoro.services.ServiceException, RemoteException;

    void setParameterValues(PromptValuesInterface values) throws com.ralnoro.services.ServiceException, RemoteException;

    /** Runs the stored process with its parameter values. */
    Execution2Interface execute() throws com.ralnoro.services.ServiceException, RemoteException;
}

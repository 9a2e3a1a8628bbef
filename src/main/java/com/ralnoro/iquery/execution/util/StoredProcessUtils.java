package com.ralnoro.iquery.execution.util;

import com.ralnoro.iquery.metadata.InvalidIDException;
import com.ralnoro.iquery.metadata.business.RunStoredProcess;
import com.ralnoro.iquery.metadata.business.impl.DataSelectionImpl;
import com.ralnoro.prompts.PromptValuesInterface;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.storedprocess.StoredProcess2Interface;
import com.ralnoro.services.storedprocess.metadata.StoredProcessInterface;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Helpers for the stored processes that a query runs: their prompt values are delegates of the
 * query's prompt values, marked with the id of the run-stored-process object ("spValueRef").
 */
public class StoredProcessUtils {

    /** User info key of a delegate: the id of the run-stored-process object it belongs to. */
    public static final String SP_VALUE_REF = "spValueRef";

    private StoredProcessUtils() {
    }

    /** @return the delegates of the prompt values that belong to a stored process */
    public static List retrieveStoredProcessPromptValues(PromptValuesInterface promptValues) {
        // Never null. It is empty when there are no prompt values or no delegates.
        List result = new ArrayList();
        List delegates = promptValues == null ? null : promptValues.getPromptValuesDelegates();
        if (delegates != null) {
            for (Iterator it = delegates.iterator(); it.hasNext();) {
                PromptValuesInterface delegate = (PromptValuesInterface) it.next();
                // Only delegates with a non-null spValueRef entry count as stored process values.
                if (delegate.getMutableUserInfo().get(SP_VALUE_REF) != null) {
                    result.add(delegate);
                }
            }
        }
        return result;
    }

    /** @return the delegate of the prompt values that belongs to the stored process run, or null */
    public static PromptValuesInterface retrieveStoredProcessPromptValues(RunStoredProcess runStoredProcess,
            PromptValuesInterface promptValues) {
        String id;
        try {
            id = runStoredProcess.getID();
        }
        catch (InvalidIDException e) {
            // A run whose id cannot be read gets no prompt values rather than an error.
            return null;
        }
        for (Iterator it = retrieveStoredProcessPromptValues(promptValues).iterator(); it.hasNext();) {
            PromptValuesInterface delegate = (PromptValuesInterface) it.next();
            // A null id never matches, even a delegate whose entry is missing.
            if (id != null && id.equals(delegate.getMutableUserInfo().get(SP_VALUE_REF))) {
                return delegate;
            }
        }
        return null;
    }

    /** @return true when the stored process was changed after the time, in milliseconds */
    public static boolean hasStoredProcessBeenUpdated(StoredProcessInterface storedProcess, long time)
            throws RemoteException {
        // A missing modify date counts as updated. A date equal to the time does not count.
        return storedProcess.getModifyDate() == null || storedProcess.getModifyDate().getTime() > time;
    }

    /** @return the stored process of the metadata, ready to run in the query's session, or null */
    public static StoredProcess2Interface createStoredProcessFromMetadata(StoredProcessInterface storedProcess,
            DataSelectionImpl query) throws ServiceException, RemoteException {
        Object service = storedProcess.newServiceObject(query.getSession());
        // Returns null when the service object is not a StoredProcess2Interface. Callers must
        // check for it.
        return service instanceof StoredProcess2Interface ? (StoredProcess2Interface) service : null;
    }
}

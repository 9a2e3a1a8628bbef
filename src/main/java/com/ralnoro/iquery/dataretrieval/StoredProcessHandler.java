package com.ralnoro.iquery.dataretrieval;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.business.RunStoredProcess;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The stored processes that a query runs before its own code: those of its model. One that
 * cannot be used in the query stops the generation with its reasons.
 */
public class StoredProcessHandler {

    private final DataSelection _dataSelection;

    private final List _storedProcesses = new ArrayList();

    /**
     * The model's runs are kept in model order; the constructor throws if any of them cannot be
     * used.
     */
    public StoredProcessHandler(DataSelection dataSelection) throws GenerationException {
        _dataSelection = dataSelection;
        List runs = dataSelection.getBusinessModel().getObjects(2, RunStoredProcess.class);
        for (Iterator it = runs.iterator(); it.hasNext();) {
            RunStoredProcess run = (RunStoredProcess) it.next();
            // The first unusable run throws with its reasons, and no handler is built.
            if (!run.isUsableInQuery()) {
                throw new GenerationException(Reason.getMessageFormatter(
                    IQDataServicesResourceBundle.getMessageFormatter("StoredProcessHandler.Unusable.txt"), run.getReasonsUnusable(), true));
            }
            _storedProcesses.add(run);
        }
    }

    public DataSelection getDataSelection() {
        return _dataSelection;
    }

    /**
     * True when the model has at least one run.
     */
    public boolean hasStoredProcess() {
        return !_storedProcesses.isEmpty();
    }

    /** @return the RunStoredProcess objects to run, in model order */
    public List getStoredProcesses() {
        // Returns the list held here, so changes by the caller change this handler.
        return _storedProcesses;
    }

    public String toString() {
        return "StoredProcessHandler" + _storedProcesses;
    }
}

package com.ralnoro.iquery.dataretrieval;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.RunStoredProcess;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** The stored processes that a query runs before its own code: those of its model usable in the query. */
public class StoredProcessHandler {

    private final DataSelection _dataSelection;

    private final List _storedProcesses = new ArrayList();

    public StoredProcessHandler(DataSelection dataSelection) throws GenerationException {
        _dataSelection = dataSelection;
        try {
            List runs = dataSelection.getBusinessModel().getObjects(2, RunStoredProcess.class);
            for (Iterator it = runs.iterator(); it.hasNext();) {
                RunStoredProcess run = (RunStoredProcess) it.next();
                if (run.isUsableInQuery()) {
                    _storedProcesses.add(run);
                }
            }
        }
        catch (MetadataException e) {
            throw new GenerationException(e, IQDataServicesResourceBundle.getStringResource("StoredProcessHandler.MetadataException.txt"));
        }
    }

    public DataSelection getDataSelection() {
        return _dataSelection;
    }

    public boolean hasStoredProcess() {
        return !_storedProcesses.isEmpty();
    }

    /** @return the RunStoredProcess objects to run, in model order */
    public List getStoredProcesses() {
        return _storedProcesses;
    }

    public String toString() {
        return "StoredProcessHandler" + _storedProcesses;
    }
}

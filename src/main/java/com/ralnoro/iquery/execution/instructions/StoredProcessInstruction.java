/*
 * Runs each stored process that the handler lists, in list order, stopping at the first failure.
 * Each one is built from its metadata in the query's session and given the prompt-value delegate
 * whose spValueRef matches the run's id. It is then executed, and the log that SASLogReader reads
 * from the execution is appended to the shared running log. A failure that is not already an
 * ExecutionException is logged and wrapped in one general failure message.
 */
package com.ralnoro.iquery.execution.instructions;

import com.ralnoro.iquery.dataretrieval.StoredProcessHandler;
import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution.util.StoredProcessUtils;
import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.RunStoredProcess;
import com.ralnoro.iquery.metadata.business.impl.DataSelectionImpl;
import com.ralnoro.iquery.util.Logger;
import com.ralnoro.prompts.PromptValuesInterface;
import com.ralnoro.services.storedprocess.Execution2Interface;
import com.ralnoro.services.storedprocess.StoredProcess2Interface;

import java.util.Iterator;

/**
 * Runs the stored processes of a query before its own code, each with the prompt values that
 * the query holds for it, and adds their logs to the running log.
 */
public class StoredProcessInstruction extends AbstractExecutionInstruction {

    private final StoredProcessHandler _handler;

    public StoredProcessInstruction(StoredProcessHandler handler) {
        _handler = handler;
    }

    public void execute() throws ExecutionException {
        DataSelection dataSelection = _handler.getDataSelection();
        for (Iterator it = _handler.getStoredProcesses().iterator(); it.hasNext();) {
            RunStoredProcess run = (RunStoredProcess) it.next();
            try {
                // The data selection must be a DataSelectionImpl; a ClassCastException here is
                // wrapped by the general catch. Null comes back when the service object is not a
                // StoredProcess2Interface.
                StoredProcess2Interface storedProcess = StoredProcessUtils.createStoredProcessFromMetadata(
                    run.getStoredProcess().getStoredProcessInterface(), (DataSelectionImpl) dataSelection);
                if (storedProcess == null) {
                    throw new ExecutionException(IQDataServicesResourceBundle.getStringResource("StoredProcessInstruction.execute.NoStoredProcess.txt"));
                }
                PromptValuesInterface values = StoredProcessUtils.retrieveStoredProcessPromptValues(run, dataSelection.getPromptValues());
                // Values are null when no delegate carries this run's id or the id is invalid; the
                // process then keeps its own parameter values.
                if (values != null) {
                    storedProcess.setParameterValues(values);
                }
                Execution2Interface execution = storedProcess.execute();
                String log = SASLogReader.getInstance().getSASLog(execution);
                // A null log appends nothing, so later runs still log cleanly.
                getExecutionContext().appendRunningLog(log == null ? "" : log);
            }
            catch (ExecutionException e) {
                // Rethrown unchanged so the general catch below does not wrap it again and lose
                // its specific message.
                throw e;
            }
            catch (Exception e) {
                Logger.error(e.getLocalizedMessage(), this, e);
                throw new ExecutionException(e, IQDataServicesResourceBundle.getStringResource("StoredProcessInstruction.execute.Failed.txt"));
            }
        }
    }

    public String toString() {
        return _handler.toString();
    }
}

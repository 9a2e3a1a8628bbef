package com.ralnoro.iquery.execution;

import com.ralnoro.iquery.dataretrieval.RetrievalPolicy;
import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution.instructions.ExecutionContext;
import com.ralnoro.iquery.execution.instructions.ExecutionInstructionInterface;
import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.iquery.execution2.ResultSetInterface;
import com.ralnoro.iquery.util.Logger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Runs the instruction blocks of queries, each in a context of its own, and keeps the result
 * of each by the block's id.
 */
public class ExecutionProcessor {

    private final RetrievalPolicy _retrievalPolicy;

    private final Map _results = new HashMap();

    public ExecutionProcessor(RetrievalPolicy retrievalPolicy) {
        // The policy is held, not copied; changes made to it later apply to later runs.
        _retrievalPolicy = retrievalPolicy;
    }

    /** Runs each instruction in turn; the first failure stops the run. */
    public void execute(List instructions) throws ExecutionException {
        for (Iterator it = instructions.iterator(); it.hasNext();) {
            ExecutionInstructionInterface instruction = (ExecutionInstructionInterface) it.next();
            // Each block gets a new context, so no result carries over between blocks; all of them
            // share the one policy.
            instruction.setExecutionContext(new ExecutionContext(_retrievalPolicy));
            if (Logger.isDebugEnabled(this)) {
                Logger.debug("Executing instructions " + instruction.getID(), this);
            }
            // An exception stops the run, and the results of blocks already run stay in the map.
            instruction.execute();
            // A second block with the same id replaces the first one's result.
            _results.put(instruction.getID(), instruction.getExecutionContext().getResult());
        }
    }

    /** @return the result of the block with that id */
    public ResultSetInterface getResult(String id) throws ExecutionException {
        // containsKey rather than a null check, so a block whose result is null returns null
        // instead of failing.
        if (!_results.containsKey(id)) {
            throw new ExecutionException(IQDataServicesResourceBundle.getMessageString(
                "ExecutionProcessor.getResult.NoResult.fmt.txt", new Object[] { id }));
        }
        return (ResultSetInterface) _results.get(id);
    }
}

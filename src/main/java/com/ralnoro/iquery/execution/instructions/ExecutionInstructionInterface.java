package com.ralnoro.iquery.execution.instructions;

import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.iquery.execution2.ResultSetInterface;

/**
 * An instruction of a query's run: it runs in an execution context (connection, workspace,
 * logs) and may leave a result in it. Top-level instructions carry the id of their query.
 */
public interface ExecutionInstructionInterface {

    /**
     * Needs the execution context set beforehand. Results are left in the context, not returned.
     */
    public void execute() throws ExecutionException;

    public ExecutionContext getExecutionContext();

    public void setExecutionContext(ExecutionContext context);

    /** @return the result left in the context, or null */
    public ResultSetInterface getResult();

    /**
     * May be null on instructions that are not top-level.
     */
    public String getID();

    public void setID(String id);
}

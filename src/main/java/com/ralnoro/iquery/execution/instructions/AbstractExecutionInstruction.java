/*
 * Holds the execution context and id that ExecutionProcessor sets on each instruction before
 * running it and reads back afterwards.
 */
package com.ralnoro.iquery.execution.instructions;

import com.ralnoro.iquery.execution2.ResultSetInterface;

/** Base of the instructions: keeps the execution context and the id. */
public abstract class AbstractExecutionInstruction implements ExecutionInstructionInterface {

    private ExecutionContext _context;

    private String _id;

    public ExecutionContext getExecutionContext() {
        return _context;
    }

    public void setExecutionContext(ExecutionContext context) {
        _context = context;
    }

    /**
     * Returns null until a context is set, rather than failing; after that it is the context's
     * current result.
     */
    public ResultSetInterface getResult() {
        return _context == null ? null : _context.getResult();
    }

    public String getID() {
        return _id;
    }

    public void setID(String id) {
        _id = id;
    }
}

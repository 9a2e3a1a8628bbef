package com.ralnoro.iquery.execution.instructions;

import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.iquery.impl.IQSystemProperties;
import com.ralnoro.iquery.util.impl.MessageFormatter;

/**
 * Base of the instructions that submit code to the compute server: waits the requested
 * delay, builds the code, echoes it when asked, and submits it through a SASSubmitHandler,
 * which reads the server's log into the context.
 */
public abstract class AbstractSASSubmitInstruction extends AbstractExecutionInstruction {

    /**
     * Not read in this class; subclasses and callers reach it through the getter and setter.
     */
    protected ExecutionOptions _executionOptions;

    /** The statement that reads the result back over JDBC. */
    private String _jdbcStatementString;

    /** @return the code to submit */
    protected abstract String getLanguageInstruction();

    /** Waits before the submit, as the client asked. */
    protected abstract void delay();

    /** @return true when the server's log is read after a good submit */
    protected abstract boolean readSASOutput();

    /** Echoes the submitted code where the system properties ask. */
    protected abstract void writeOutStatment(String sasStatementString);

    /** @return the message of a failed submit */
    protected abstract MessageFormatter getGeneralFailureMsg();

    /** Submits the code of this instruction on the context's workspace. */
    public void execute() throws ExecutionException {
        // The context and its workspace are checked before the delay, so a run with no workspace
        // fails at once rather than after waiting.
        ExecutionContext context = getExecutionContext();
        if (context == null || context.getWorkspace() == null) {
            throw new ExecutionException(getGeneralFailureMsg());
        }
        delay();
        String code = getLanguageInstruction();
        writeOutStatment(code);
        // The code goes into the running log before the submit, so it is there even when the
        // submit throws.
        context.appendRunningLog(code + "\n");
        // Whether the submit runs asynchronously comes from the system properties. readSASOutput()
        // decides whether the server's log is read back.
        new SASSubmitHandler().execute(IQSystemProperties.isSasSubmitAsync(), context, code, readSASOutput());
    }

    public ExecutionOptions getExecutionOptions() {
        return _executionOptions;
    }

    public void setExecutionOptions(ExecutionOptions executionOptions) {
        _executionOptions = executionOptions;
    }

    public String getJDBCStatementString() {
        return _jdbcStatementString;
    }

    public void setJDBCStatementString(String jdbcStatementString) {
        _jdbcStatementString = jdbcStatementString;
    }
}

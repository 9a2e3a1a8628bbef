/*
 * Blank or whitespace-only text returns before the workspace check, so a context without a
 * workspace fails only when there is text to submit. Otherwise the text goes into the running log
 * first, then to SASSubmitHandler, with async mode taken from the system properties.
 */
package com.ralnoro.iquery.execution.instructions;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.iquery.impl.IQSystemProperties;

/** Submits option statements to the compute server before the query's code; empty text submits nothing. */
public class OptionsInstruction extends AbstractExecutionInstruction {

    private final String _options;

    public OptionsInstruction(String options) {
        // Null is stored as "", so execute and toString never meet null.
        _options = options == null ? "" : options;
    }

    public void execute() throws ExecutionException {
        if (_options.trim().length() == 0) {
            return;
        }
        ExecutionContext context = getExecutionContext();
        if (context == null || context.getWorkspace() == null) {
            throw new ExecutionException(IQDataServicesResourceBundle.getStringResource("OptionsInstruction.execute.NoWorkspace.txt"));
        }
        context.appendRunningLog(_options + "\n");
        // The false flag means no server log is read back after this submit.
        new SASSubmitHandler().execute(IQSystemProperties.isSasSubmitAsync(), context, _options, false);
    }

    public String toString() {
        return _options;
    }
}

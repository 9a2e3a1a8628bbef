package com.ralnoro.iquery.execution.instructions;

import com.ralnoro.iom.SAS.IWorkspace;
import com.ralnoro.iquery.dataretrieval.RetrievalPolicy;
import com.ralnoro.iquery.execution2.ResultSetInterface;
import com.ralnoro.services.connection.ConnectionInterface;

/**
 * What the instructions of one query share while they run: the retrieval policy, the server
 * connection and its workspace, the name of the temporary table, the logs and the result.
 */
public class ExecutionContext {

    private final RetrievalPolicy _retrievalPolicy;
    private ConnectionInterface _connection;
    private IWorkspace _workspace;
    private String _temporaryTableName;
    /**
     * Final and append-only: text is only ever added, so the log keeps growing over the whole run.
     */
    private final StringBuffer _runningLog = new StringBuffer();
    private String _sasLog;
    private ResultSetInterface _result;

    public ExecutionContext(RetrievalPolicy retrievalPolicy) {
        _retrievalPolicy = retrievalPolicy;
    }

    public RetrievalPolicy getRetrievalPolicy() {
        return _retrievalPolicy;
    }

    public ConnectionInterface getConnection() {
        return _connection;
    }

    public void setConnection(ConnectionInterface connection) {
        _connection = connection;
    }

    public IWorkspace getWorkspace() {
        return _workspace;
    }

    public void setWorkspace(IWorkspace workspace) {
        _workspace = workspace;
    }

    public String getTemporaryTableName() {
        return _temporaryTableName;
    }

    public void setTemporaryTableName(String temporaryTableName) {
        _temporaryTableName = temporaryTableName;
    }

    /** @return everything logged during the run so far: submitted code, server logs, errors */
    public String getRunningLog() {
        // Returns a copy taken now. Text appended later does not show in a string already
        // returned.
        return _runningLog.toString();
    }

    public void appendRunningLog(String text) {
        _runningLog.append(text);
    }

    /** @return the last log read from the compute server */
    public String getSASLog() {
        return _sasLog;
    }

    /** Keeps the compute server's log and adds it to the running log. */
    public void setSASLog(String sasLog) {
        _sasLog = sasLog;
        // A null log clears the last server log but leaves the running log as it was.
        if (sasLog != null) {
            // The log is appended with no separator, so it follows the previous text directly.
            _runningLog.append(sasLog);
        }
    }

    public ResultSetInterface getResult() {
        return _result;
    }

    public void setResult(ResultSetInterface result) {
        _result = result;
    }
}

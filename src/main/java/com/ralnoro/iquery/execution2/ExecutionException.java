package com.ralnoro.iquery.execution2;

import com.ralnoro.iquery.IQueryServicesException;

/** An error while running the instructions of a query or reading its result. */
public class ExecutionException extends IQueryServicesException {

    private static final long serialVersionUID = 1L;

    /**
     * 0 when no reason code is given.
     */
    private int _reasonCode;

    /**
     * Null until setSASLog is called. No constructor sets it.
     */
    private String _sasLog;

    /**
     * A String argument picks this constructor over the Object one, since it is the more specific
     * match.
     */
    public ExecutionException(String message) {
        super(message);
    }

    /** @param message the message, a String or a MessageFormatter */
    public ExecutionException(Object message) {
        super(message, null);
    }

    public ExecutionException(Object message, Throwable cause) {
        super(message, cause);
    }

    /**
     * The cause comes first here, unlike the (Object, Throwable) constructor. Both keep message
     * and cause alike.
     */
    public ExecutionException(Throwable cause, String message) {
        super(message, cause);
    }

    /** @param reasonCode why the run stopped, such as a cancelled query */
    public ExecutionException(String message, int reasonCode) {
        super(message);
        _reasonCode = reasonCode;
    }

    public int getReasonCode() {
        return _reasonCode;
    }

    /** @return the log of the compute server that goes with the error */
    public String getSASLog() {
        return _sasLog;
    }

    public void setSASLog(String sasLog) {
        _sasLog = sasLog;
    }
}

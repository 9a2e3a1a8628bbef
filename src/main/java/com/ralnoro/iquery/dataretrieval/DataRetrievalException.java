/*
 * Signals a failure to retrieve query results; each constructor hands its message, message
 * formatter, or cause and text unchanged to IntelligentQueryException.
 */
package com.ralnoro.iquery.dataretrieval;

import com.ralnoro.iquery.intelligentquery.IntelligentQueryException;
import com.ralnoro.iquery.util.impl.MessageFormatter;

/** An error while retrieving the results of queries. */
public class DataRetrievalException extends IntelligentQueryException {

    private static final long serialVersionUID = 1L;

    public DataRetrievalException(String message) {
        super(message);
    }

    public DataRetrievalException(MessageFormatter message) {
        super(message);
    }

    /**
     * The cause comes first; SimpleQueryConnector wraps lower failures this way, keeping the
     * original as the cause.
     */
    public DataRetrievalException(Throwable cause, String message) {
        super(cause, message);
    }
}

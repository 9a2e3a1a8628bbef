package com.ralnoro.iquery.dataretrieval;

/**
 * How a query's results are to be retrieved: the policy value (0 the freshest data from the
 * servers, 1 the quickest, such as data embedded in the query), and how connections and
 * offline results are kept.
 */
public class RetrievalPolicy {

    public static final int FRESHEST = 0;

    public static final int QUICKEST = 1;

    /**
     * A new policy starts as FRESHEST.
     */
    private int _policyValue = FRESHEST;

    private final ConnectionConfiguration _connectionConfiguration;

    private final OfflineResultSetConfiguration _offlineResultSetConfiguration;

    public RetrievalPolicy() {
        _connectionConfiguration = new ConnectionConfiguration();
        _offlineResultSetConfiguration = new OfflineResultSetConfiguration();
    }

    /** A copy of another policy. */
    public RetrievalPolicy(RetrievalPolicy other) {
        _policyValue = other._policyValue;
        // The copy gets configurations of its own, so changing one policy's settings through the
        // getters leaves the other unchanged.
        _connectionConfiguration = new ConnectionConfiguration(other._connectionConfiguration);
        _offlineResultSetConfiguration = new OfflineResultSetConfiguration(other._offlineResultSetConfiguration);
    }

    public int getPolicyValue() {
        return _policyValue;
    }

    /**
     * Stored as given, with no check against FRESHEST or QUICKEST.
     */
    public void setPolicyValue(int policyValue) {
        _policyValue = policyValue;
    }

    /**
     * Returns the object held here, so changes made through it change this policy.
     */
    public ConnectionConfiguration getConnectionConfiguration() {
        return _connectionConfiguration;
    }

    public OfflineResultSetConfiguration getOfflineResultSetConfiguration() {
        return _offlineResultSetConfiguration;
    }
}

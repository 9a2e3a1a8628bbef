package com.ralnoro.iquery.strategies.sas.oma.relational.saslanguage;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLComponentAbstract;
import com.ralnoro.iquery.util.impl.MessageFormatter;

/**
 * A step of the compute server's language (outside PROC SQL) that reads a base table of a data
 * selection; prepareSQL writes its code into _stringBuff.
 */
public abstract class AbstractSASStatement extends SQLComponentAbstract {

    /**
     * Filled by subclasses in prepareSQL and returned unchanged by writeSQL, so it reads "" until
     * prepared. Nothing here clears it.
     */
    protected StringBuffer _stringBuff = new StringBuffer();
    /**
     * The base table the statement reads, fixed at construction.
     */
    protected String _baseTableName;

    public AbstractSASStatement(DataSelection dataSelection, String baseTableName) throws GenerationException {
        _dataSelection = dataSelection;
        _baseTableName = baseTableName;
    }

    public String getBaseTableName() {
        return _baseTableName;
    }

    public String writeSQL() {
        return _stringBuff.toString();
    }

    protected static MessageFormatter getMessageFormatter(String key, Object[] args) {
        return IQDataServicesResourceBundle.getMessageFormatter(key, args);
    }
}

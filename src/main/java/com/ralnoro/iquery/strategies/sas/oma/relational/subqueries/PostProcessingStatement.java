package com.ralnoro.iquery.strategies.sas.oma.relational.subqueries;

import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLComponentAbstract;

/**
 * A PostProcessingStatement terminates a preceding SQL statement
 * (i.e., It contains a ";")
 * 
 */
public class PostProcessingStatement extends SQLComponentAbstract {

    public void prepareSQL() throws GenerationException {
        // There is no additional work that needs to be done
    }

    /**
     * The terminator carries its own newline so the next component starts on a fresh line; callers
     * append the result without adding a separator.
     */
    public String writeSQL() {
        StringBuffer stringBuff = new StringBuffer();
        stringBuff.append(";\n");
        return stringBuff.toString();
    }
}

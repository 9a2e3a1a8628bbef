package com.ralnoro.prompts;

import com.ralnoro.iquery.metadata.business.DataSelection;

/**
 * A prompt view whose choices come from a query on an information map: it may change that
 * query before it runs.
 */
public interface IQBasedPromptViewInterface extends PromptViewInterface {

    /**
     * Changes made to the selection go into the query that runs.
     */
    void processValueProviderQuery(DataSelection dataSelection);
}

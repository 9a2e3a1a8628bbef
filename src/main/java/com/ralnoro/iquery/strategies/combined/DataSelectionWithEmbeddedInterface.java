package com.ralnoro.iquery.strategies.combined;

import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.strategies.sas.report.xml.XMLIntelligentQuery;

/**
 * A query that can be answered either by running it (the freshest result) or
 * from the result saved with it in the report XML (the fastest).
 */
public interface DataSelectionWithEmbeddedInterface extends DataSelection {

    /**
     * The strategy class of the combined query itself, kept apart from getFreshestStrategy and
     * getFastestStrategy.
     */
    String retrieveStrategyClassName();

    void setStrategyClassName(String className);

    /** The strategy that runs the query. */
    String getFreshestStrategy();

    /** The strategy that serves the saved result, or null when there is none. */
    String getFastestStrategy();

    /** The query over the saved result. */
    XMLIntelligentQuery getXMLIntelligentQuery();
}

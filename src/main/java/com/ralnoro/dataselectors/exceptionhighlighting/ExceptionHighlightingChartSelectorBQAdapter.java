package com.ralnoro.dataselectors.exceptionhighlighting;

import com.ralnoro.dataselectors.SelectorCommitInterface;

import java.util.Map;

/**
 *  Adapter for exception highlighting in build questions used in chart data selector dialogs.
 *  Processing starts from an empty rule set; commit returns no map.
 */
public class ExceptionHighlightingChartSelectorBQAdapter extends ExceptionHighlightingSelectorBQAdapter implements SelectorCommitInterface
{
	/**
	 * Every call discards the adapter's existing rules before delegating, so the handler never
	 * sees rules from an earlier call.
	 */
	public Map process() 
	{
		getRules().clear(); //clear out the rules to start
		return rsHandler.process();
    }
    
    /**
     * Always returns null; the chart selector hands no commit results back to its caller.
     */
    public Map commit() 
    {
    		return null;
    }
}

package com.ralnoro.dataselectors.exceptionhighlighting;

import com.ralnoro.dataselectors.SelectorCommitInterface;

import java.util.Map;

/**
 * Chart variant of the OLAPExceptionHighlightingSelectorBQAdapter class: the
 * rules are cleared before processing and nothing is committed.
 */
public class OLAPExceptionHighlightingChartSelectorBQAdapter extends OLAPExceptionHighlightingSelectorBQAdapter implements SelectorCommitInterface {

  public Map process() {
    // Rules are cleared on every process call, so each run starts from an empty rule set.
    getRules().clear();
    return rsHandler.process();
  }


  public Map commit() {
    // Null signals that this adapter commits nothing.
    return null;
  }

}

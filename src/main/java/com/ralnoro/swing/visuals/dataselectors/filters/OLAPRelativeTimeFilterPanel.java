package com.ralnoro.swing.visuals.dataselectors.filters;

import com.ralnoro.dataselectors.filters.timebased.olap.OLAPTimeBasedFilterAdapterInterface;

import javax.swing.JPanel;

/**
 * The panel that edits a relative time filter of an OLAP query through its time based
 * filter adapter. The filter models use this class as the condition of relative time
 * filters.
 */
public class OLAPRelativeTimeFilterPanel extends JPanel {

    /**
     * This is null after the no-argument constructor until setAdapter is called, and getAdapter
     * then returns null.
     */
    private OLAPTimeBasedFilterAdapterInterface adapter;

    public OLAPRelativeTimeFilterPanel() {
    }

    public OLAPRelativeTimeFilterPanel(OLAPTimeBasedFilterAdapterInterface adapter) {
        this.adapter = adapter;
    }

    /** @return the adapter of the edited filter */
    public OLAPTimeBasedFilterAdapterInterface getAdapter() {
        return adapter;
    }

    public void setAdapter(OLAPTimeBasedFilterAdapterInterface adapter) {
        this.adapter = adapter;
    }
}

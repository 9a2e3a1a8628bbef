package com.ralnoro.commands.dataselectors;

import com.ralnoro.actionprovider.ActionSupportFilter;
import com.ralnoro.actionprovider.CommandStatusInterface;
import com.ralnoro.dataselectors.DataSelectorInterface;
import com.ralnoro.dataselectors.memberproperties.MemberPropertiesSelectorInterface;
import com.ralnoro.dataselectors.memberproperties.MemberPropertiesSelectorOLAPAdapter;
import com.ralnoro.iquery.intelligentquery.BusinessQueryProviderInterface;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.storage.olap.AxisInterface;
import com.ralnoro.storage.olap.DimensionInterface;
import com.ralnoro.storage.olap.Filter;
import com.ralnoro.storage.olap.MetadataInterface;
import com.ralnoro.storage.olap.OLAPDataSetInterface;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.PropertyInterface;
import com.ralnoro.util.log.LoggerRepository;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * Represents a command to launch the member properties selector.
 * </p>
 * 
 * @exclude 
 */
public class MemberPropertiesCommand extends BaseSelectorCommand implements CommandStatusInterface {

    /**
     * Key for prefixing resources associated with this class
     */
    private String RB_KEY = "MemberPropertiesCommand.";

    /**
     * Flag indicating if this command is for the swing or web version of the
     * Member Properties selector.
     */
    private boolean swing;

    private List properties;

    private String expandedLevel;

    /**
     * Constructs a new <code>MemberPropertiesCommand</code>.
     */
    public MemberPropertiesCommand() {
        ;
    }

    /**
     * Constructs a new <code>MemberPropertiesCommand</code>.
     */
    public MemberPropertiesCommand(String name) {
        super(name);
    }

    /**
     * Constructs a new <code>MemberPropertiesCommand</code>.
     */
    public MemberPropertiesCommand(String name, String actionClass) {
        this(name);
        this.actionClass = actionClass;
    }

    public MemberPropertiesCommand(String name, boolean swing) {
        this(name);
        this.setSwing(swing);
    }

    /**
     * Shows the Member Properties selector.
     * 
     * @see AbstractCommand#execute(Object)
     */
    protected void show(Object params) {
        // The selector must be supplied before show is called; without one there is nothing to
        // attach the adapter to, so the command fails fast instead of showing an empty dialog.
        DataSelectorInterface sel = getSelector();
        if (sel == null) {
            throw new IllegalStateException(RB.getStringResource(RB_KEY, "noSelectorError.txt"));
        }
        // The model is cast to BusinessQueryProviderInterface without a check, so a command whose
        // model is of another type fails here with a ClassCastException.
        MemberPropertiesSelectorInterface selModel = MemberPropertiesSelectorOLAPAdapter
                .createDefaultAdapter((BusinessQueryProviderInterface) getModel());

        // Initialize the selector.
        sel.setSelectorModel(selModel);
        // Save the incoming selector model
        setSelectorModel(selModel);
        // Set the expanded level on the model
        selModel.setExpandedLevel(this.getExpandedLevel());

        // Ensure the event info is clear
        eventInfo.clear();
        // The event info is cleared before the base show runs, so values left by an earlier
        // validate or commit are not reported for this showing.
        super.show(params);
    }

    /**
     * This method ensures the event info is cleared out in the event that it
     * got populated during validate.
     * 
     * @see DataSelectorCommand#cancel(Object)
     */
    public void cancel(Object params) {
        // Ensure the event info is clear
        eventInfo.clear();
        // Clearing before delegating keeps a cancelled session from passing on event info gathered
        // during validate.
        super.cancel(params);
    }

    /**
     * Closes the Member Properties selector and updates the query.
     * 
     * @see AbstractCommand#execute(Object)
     */
    protected void commit(Object params) throws IOException {
        Map info = null;
        // The adapter stored by show is read back here, so commit is only valid after show has run
        // on this command.
        MemberPropertiesSelectorInterface selAdapter = (MemberPropertiesSelectorInterface) getSelectorModel();
        // In the web case the selected properties arrive through setProperties and must be pushed
        // into the adapter before its commit reads them; the swing selector has already updated
        // the adapter directly. A page that posts no property chose none.
        if (!isSwing()) {
            //required to populate the adapter from the JSP
            selAdapter.setProperties(getProperties() == null ? new ArrayList() : getProperties());
        }
        info = selAdapter.commit();
        // Update the event source and event info
        updateEventInfo(info);
        super.commit(params);
    }

    /**
     * Update the map containing information associated with the commit that
     * just occurred.
     * 
     * @param info
     *            a map containing information associated with the commit that
     *            occurred.
     */
    private void updateEventInfo(Map info) {
        // The source and changed flag are set even when the adapter reports an exception, so
        // listeners still see a contents change after a failed commit.
        eventSource = model;
        contentsChanged = true;
        // A failure inside the adapter is returned under this key rather than thrown; it is only
        // logged here and commit carries on.
        Exception e = (Exception) info.get("EXCEPTION_OCCURRED");
        if (e != null) {
            LoggerRepository.getLogger(this.getClass().getName(), null).error(e.getMessage(), e);
        }
    }

    /**
     * Computes the status of the command. The command is enabled only for OLAP
     * sources where at least one visible dimension has properties.
     * 
     * @see com.ralnoro.actionprovider.CommandStatusInterface#getCommandStatus(com.ralnoro.actionprovider.ActionSupportFilter)
     */
    public int getCommandStatus(ActionSupportFilter filter) {
        // Status codes as used here: 0 enabled, 2 when the filter has no model, 1 when the model
        // is not a query provider, 16 when the source is not OLAP, 4 when no visible dimension has
        // properties or metadata fails.
        int commandStatus = 0;
        Object object = filter.getAttribute("model");
        if (object == null) {
            commandStatus = 2;
        } else if (!(object instanceof BusinessQueryProviderInterface)) {
            commandStatus = 1;
        } else {
            // See if the model is OLAPDataSetInterface
            if (!(object instanceof OLAPDataSetInterface)) {
                // The model must be both a query provider and an OLAP data set; a provider that is
                // not an OLAP data set is reported as 16 without reading its query.
                return 16;
            }
            if (((BusinessQueryProviderInterface) object).getBusinessQuery() instanceof DataSelection) {
            	DataSelection ds = (DataSelection) ((BusinessQueryProviderInterface) object).getBusinessQuery();
            	// A data selection over a non-OLAP input structure is rejected before any cube
            	// metadata is read.
            	if (!ds.getInputStructure().isOLAP()) return 16;
            }
            OLAPDataSetInterface olapDataSet = (OLAPDataSetInterface) object;
            try {
                MetadataInterface metadata = olapDataSet.getDatabaseMetadata();
                // One filter is reused: the cube name stays fixed while the unique dimension name
                // is replaced on each pass of the loop below.
                Filter f = new Filter();
                // Set the cube name filter
                f.setCubeName(olapDataSet.getCubeName());
                // Determine the visible dimensions
                Map dimensionNameToUniqueNameMap = getDimensionNameToUniqueNameMap(metadata, f);
                // Arguments 0 and -1 request the axes of the result set; the slicer axis is
                // dropped later by getVisibleDimensionNames.
                AxisInterface[] axes = olapDataSet.getResultSetMetadata().getAxes(0, -1);
                List visibleDimensions = getVisibleDimensionNames(axes, dimensionNameToUniqueNameMap);
                // Set the dimension filter
                int size = visibleDimensions.size();
                for (int i = 0; i < size; i++) {
                    f.setUniqueDimensionName((String) visibleDimensions.get(i));
                    // Get the properties of the dimension
                    // If any one dimension has properties the command is enabled
                    PropertyInterface[] properties = metadata.getProperties(f);
                    // The first dimension with at least one property enables the command, so the
                    // remaining dimensions are not queried.
                    if (properties != null && properties.length > 0) {
                        return 0;
                    }
                }
                commandStatus = 4;
            } catch (OLAPException oe) {
                // A metadata failure disables the command rather than propagating, the same
                // outcome as finding no properties.
                commandStatus = 4;
            }
        }
        return commandStatus;
    }

    /**
     * Obtains all the visible dimensions using the specified axes
     * 
     * @param axes
     *            an array of axes corresponding to this instance's result set
     * @param dimensionNameToUniqueNameMap
     *            a Map containing dimension names and the corresponding unique
     *            names
     * 
     * @return a List of unique dimension names
     */
    private List getVisibleDimensionNames(AxisInterface[] axes, Map dimensionNameToUniqueNameMap) {
        List visibleDimensions = new ArrayList();
        if (axes == null) {
            return visibleDimensions;
        }
        for (int i = 0; i < axes.length; i++) {
            try {
                // Axis number -1 is taken as the slicer; if the number cannot be read the axis is
                // kept rather than skipped.
                if (axes[i].getAxisNumber() == -1) {
                    // Skip the slicer axis
                    continue;
                }
            } catch (OLAPException oe) {
            }
            String[] dimensionNames = null;
            try {
                // An axis whose names cannot be read adds nothing but does not stop the remaining
                // axes.
                dimensionNames = axes[i].getDimensionNames();
            } catch (OLAPException oe) {
            }
            if (dimensionNames != null) {
                for (int j = 0; j < dimensionNames.length; j++) {
                    Object uniqueDimensionName = dimensionNameToUniqueNameMap.get(dimensionNames[j]);
                    // Names missing from the map, which include dimensions of type 2, are left
                    // out; contains keeps a dimension on two axes from being listed twice.
                    if (uniqueDimensionName != null && !visibleDimensions.contains(uniqueDimensionName)) {
                        visibleDimensions.add(uniqueDimensionName);
                    }
                }
            }
        }
        return visibleDimensions;
    }

    /**
     * Returns a a Map containing dimension names and the corresponding unique
     * names, not including dimensions of type 2.
     * 
     * @param metadata
     *            the metadata interface to the OLAP cube
     * @param filter
     *            the filter
     * 
     * @return a Map containing dimension names and the corresponding unique
     *         names, not including dimensions of type 2
     */
    private Map getDimensionNameToUniqueNameMap(MetadataInterface metadata, Filter filter) {
        Map dimensionNameToUniqueNameMap = new HashMap();
        try {
            DimensionInterface[] dimensions = metadata.getDimensions(filter);
            for (int i = 0; i < dimensions.length; i++) {
                if (dimensions[i].getType() != 2) {
                    // Keyed by plain name, so two dimensions with the same name keep only the last
                    // unique name.
                    dimensionNameToUniqueNameMap.put(dimensions[i].getName(), dimensions[i].getUniqueName());
                }
            }
        } catch (OLAPException oe) {
        }
        return dimensionNameToUniqueNameMap;
    }

    /**
     * @param properties
     *            a list of property objects representing the selected
     *            properties
     */
    public void setProperties(List properties) {
        this.properties = properties;
    }

    /**
     * @return a list of property objects representing the selected properties
     */
    public List getProperties() {
        return properties;
    }

    /**
     * @param expandedLevel
     *            the level that will be initially expanded
     */
    public void setExpandedLevel(String expandedLevel) {
        this.expandedLevel = expandedLevel;
    }

    /**
     * @return the level that will be initially expanded
     */
    public String getExpandedLevel() {
        return expandedLevel;
    }

    public void setSwing(boolean swing) {
        this.swing = swing;
    }

    public boolean isSwing() {
        return swing;
    }

}

/*
 * Bundles two component selector commands behind one bean-style command object: an advanced filter
 * command and an OLAP time-based filter command, both held in a map under the two key constants.
 * Most properties go only to the advanced command, and the period properties go only to the
 * time-based one. Lifecycle calls (show, process, commit, cancel, mode, model, selector) fan out
 * to both. The setters for filter item, condition, clear, cancel and OLAP OK also keep the
 * time-based panel and adapter in step with what the advanced command holds. process picks one of
 * three paths from the current action strings, so the setters that carry the action, remote
 * action, import filter and selected condition must run before process or commit.
 */
package com.ralnoro.commands.dataselectors;

import com.ralnoro.actionprovider.ActionSupportFilter;
import com.ralnoro.actionprovider.CommandStatusInterface;
import com.ralnoro.actionprovider.CommandSupportedInterface;
import com.ralnoro.commands.CompositeDynamicAttributeCommand;
import com.ralnoro.commands.CompositeDynamicAttributeCommandInterface;
import com.ralnoro.dataselectors.CompositeSelectorInterface;
import com.ralnoro.dataselectors.DataSelectorInterface;
import com.ralnoro.dataselectors.filters.AdvancedFilterModelInterface;
import com.ralnoro.dataselectors.filters.BaseAdvancedFilterObjectFactory;
import com.ralnoro.dataselectors.filters.DefaultAdvancedFilterModelAdapter;
import com.ralnoro.dataselectors.filters.DefaultFilterItem;
import com.ralnoro.dataselectors.filters.DefaultFilterValue;
import com.ralnoro.dataselectors.filters.FilterLogicEditableTestNodeInterface;
import com.ralnoro.dataselectors.filters.FilterLogicTestNodeObjectMap;
import com.ralnoro.dataselectors.filters.FilterValueInterface;
import com.ralnoro.dataselectors.filters.FilterableItemInterface;
import com.ralnoro.dataselectors.filters.FilterableListModelInterface;
import com.ralnoro.dataselectors.filters.PersistentFilterInterface;
import com.ralnoro.dataselectors.filters.timebased.TimeBasedFilterAdapterInterface;
import com.ralnoro.dataselectors.filters.timebased.olap.OLAPTimeBasedFilterAdapterInterface;
import com.ralnoro.dataselectors.filters.timebased.olap.OLAPTimeFilterUtil;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.step.StepInterface;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemTimeFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemTimeRangeFilter;
import com.ralnoro.iquery.metadata.expr.olap.TimeFilterExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeRangeFilterExpression;
import com.ralnoro.storage.iquery.IQUeryUtil;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.util.ListFactory;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The getters and setters below are what request binding and introspection see.
 * getCommandAttributeNames reports the properties of the component classes, not of this facade.
 */
public class AdvancedFilterSelectorCommandFacade
        extends BaseSelectorCommand
    implements CompositeDynamicAttributeCommandInterface,
        CommandSupportedInterface, CommandStatusInterface,
        CompositeDataSelectorCommandInterface
{

    /**
     * Map keys under which the two component commands are registered and looked up; the
     * constructors register each key exactly once.
     */
    public static final String ADVANCED_FILTER_SELECTOR_COMMAND = "ADVANCED_FILTER_SELECTOR_COMMAND";
    public static final String OLAP_TIME_BASED_FILTER_COMMAND = "OLAP_TIME_BASED_FILTER_COMMAND";
    /**
     * Path codes returned by getProcessMethodKeys: 1 processes only the advanced command, 2
     * annotates the advanced command's event info and processes only the time-based command, 3
     * processes the advanced command, flags its event info, then processes the time-based command.
     */
    private static final int ADVANCED_FILTER_PROCESS = 1;
    private static final int OLAP_TIME_BASED_FILTER_PROCESS = 2;
    private static final int ADVANCED_PLUS_OLAP_TIME_BASED_FILTER_PROCESS = 3;
    private static final int ADVANCED_FILTER_COMMIT = 1;
    private static final int OLAP_TIME_BASED_FILTER_COMMIT = 2;
    /**
     * Maps a key constant to its BaseSelectorCommand; created with room for the two entries the
     * constructors add.
     */
    protected Map selectorCommands;
    /**
     * When true, show displays only the advanced command and skips adapter discovery, the
     * time-based show and the superclass show.
     */
    protected boolean swing;
    /**
     * Set by setImportFilter when the imported persistent filter holds a time or time-range
     * expression; read by getProcessMethodKeys to send an importAction down path 3.
     */
    protected boolean isImportOLAPRelativeTimeFilter;

    /**
     * The map must exist before setComponentSelectorCommand runs, since that method puts into it
     * directly.
     */
    public AdvancedFilterSelectorCommandFacade() {
        super();
        selectorCommands = new HashMap(2);
        setComponentSelectorCommand(new AdvancedFilterSelectorCommand(),
                ADVANCED_FILTER_SELECTOR_COMMAND);
        setComponentSelectorCommand(new OLAPTimeBasedFilterCommand(false),
                OLAP_TIME_BASED_FILTER_COMMAND);

    }

    /**
     * Both components receive the same name, so the facade and its parts are identified alike.
     */
    public AdvancedFilterSelectorCommandFacade(String name) {
        super(name);
        selectorCommands = new HashMap(2);
        setComponentSelectorCommand(new AdvancedFilterSelectorCommand(name),
                ADVANCED_FILTER_SELECTOR_COMMAND);
        setComponentSelectorCommand(new OLAPTimeBasedFilterCommand(name),
                OLAP_TIME_BASED_FILTER_COMMAND);

    }

    /**
     * Each component is built with the same name and action class as the facade.
     */
    public AdvancedFilterSelectorCommandFacade(String name, String actionClass)
    {
        super(name, actionClass);
        this.actionClass = actionClass;
        selectorCommands = new HashMap(2);
        setComponentSelectorCommand(new AdvancedFilterSelectorCommand(name,
                        actionClass), ADVANCED_FILTER_SELECTOR_COMMAND);
        setComponentSelectorCommand(new OLAPTimeBasedFilterCommand(name,
                        actionClass), OLAP_TIME_BASED_FILTER_COMMAND);

    }

    /**
     * Chains to the name constructor first so the time-based component already exists when
     * setSwing pushes the flag to it.
     */
    public AdvancedFilterSelectorCommandFacade(String name, boolean swing) {
        this(name);
        setSwing(swing);
    }

    /**
     * Only the time-based component is told the mode; the advanced component is left as it is.
     */
    public void setSwing(boolean mode) {
        swing = mode;
        OLAPTimeBasedFilterCommand command = null;
        command = (OLAPTimeBasedFilterCommand) getComponentSelectorCommand(
                OLAP_TIME_BASED_FILTER_COMMAND);
        if (command != null) {
            command.setSwing(swing);
        }
    }

    public boolean isSwing() {
        return swing;
    }

    /**
     * True as soon as either component reports a change; a missing component counts as unchanged,
     * so with both absent the result is false.
     */
    public boolean isContentsChanged() {
        BaseSelectorCommand command = getComponentSelectorCommand(ADVANCED_FILTER_SELECTOR_COMMAND);
        if ((command != null) && (command.isContentsChanged()))
        {
            return true;
        }
        command = getComponentSelectorCommand(OLAP_TIME_BASED_FILTER_COMMAND);
        if ((command != null) && (command.isContentsChanged()))
        {
            return true;
        }
        return false;
    }

    /**
     * Completion is an OR: one complete component is enough, even if the other is incomplete.
     */
    public boolean isComplete() {
        BaseSelectorCommand command = getComponentSelectorCommand(ADVANCED_FILTER_SELECTOR_COMMAND);
        if ((command != null) && (command.isComplete()))
        {
            return true;
        }
        command = getComponentSelectorCommand(OLAP_TIME_BASED_FILTER_COMMAND);
        if ((command != null) && (command.isComplete()))
        {
            return true;
        }
        return false;
    }

    /**
     * The facade's own mode is set first, then each present component gets the same value.
     */
    public void setMode(String value) {
        super.setMode(value);
        BaseSelectorCommand command = getComponentSelectorCommand(ADVANCED_FILTER_SELECTOR_COMMAND);
        if (command != null) {
            command.setMode(value);
        }
        command = getComponentSelectorCommand(OLAP_TIME_BASED_FILTER_COMMAND);
        if (command != null) {
            command.setMode(value);
        }
    }

    /**
     * Modality is set on the facade and then copied to each component that is present.
     */
    public void setModal(boolean modal)
    {
        super.setModal(modal);
        BaseSelectorCommand command = getComponentSelectorCommand(ADVANCED_FILTER_SELECTOR_COMMAND);
        if (command != null) {
            command.setModal(modal);
        }
        command = getComponentSelectorCommand(OLAP_TIME_BASED_FILTER_COMMAND);
        if (command != null) {
            command.setModal(modal);
        }
    }

    /**
     * Completion is set on the facade and then pushed to each present component, so a later
     * isComplete call reflects it.
     */
    public void setComplete(boolean complete)
    {
        super.setComplete(complete);
        BaseSelectorCommand command = getComponentSelectorCommand(ADVANCED_FILTER_SELECTOR_COMMAND);
        if (command != null) {
            command.setComplete(complete);
        }
        command = getComponentSelectorCommand(OLAP_TIME_BASED_FILTER_COMMAND);
        if (command != null) {
            command.setComplete(complete);
        }
    }

    /**
     * Both components receive the very same model object as the facade; none of them gets a
     * separate one.
     */
    public void setModel(Object model) {
        super.setModel(model);
        BaseSelectorCommand command = getComponentSelectorCommand(ADVANCED_FILTER_SELECTOR_COMMAND);
        if (command != null) {
            command.setModel(model);
        }
        command = getComponentSelectorCommand(OLAP_TIME_BASED_FILTER_COMMAND);
        if (command != null) {
            command.setModel(model);
        }
    }

    /**
     * The advanced command gets the whole selector. The time-based command is updated only when
     * the selector is composite and has a sub-selector under "OLAP_TIME_BASED_FILTER_SELECTOR";
     * otherwise it keeps its previous selector.
     */
    public void setSelector(DataSelectorInterface value) {
        super.setSelector(value);
        DataSelectorInterface olapTimeBasedFilterSelector = null;
        BaseSelectorCommand command = getComponentSelectorCommand(ADVANCED_FILTER_SELECTOR_COMMAND);
        if (command != null) {
            command.setSelector(value);
        }
        if (value instanceof CompositeSelectorInterface) {
            olapTimeBasedFilterSelector = ((CompositeSelectorInterface) value).getComponentSelector(
                    "OLAP_TIME_BASED_FILTER_SELECTOR");
            if (olapTimeBasedFilterSelector != null) {
                command = getComponentSelectorCommand(OLAP_TIME_BASED_FILTER_COMMAND);
                if (command != null) {
                    command.setSelector(olapTimeBasedFilterSelector);
                }
            }

        }
    }

    /**
     * Shows the advanced command first. In non-swing mode it then looks for an OLAP time adapter
     * among the advanced model's filterable items, installs it on the time-based command, shows
     * that command and finally the superclass.
     */
    protected void show(Object o)
    {
        BaseSelectorCommand command = getComponentSelectorCommand(ADVANCED_FILTER_SELECTOR_COMMAND);
        if (command != null) {
            command.show(o);
        }
        if (!swing) {

            // Stays null unless a time-dimension item with a BaseAdvancedFilterObjectFactory is
            // found below.
            Object olapTimeBasedFilterAdapter = null;
            if (command != null) {

                Object sModel = command.getSelectorModel();
                // A selector model that is not a filterable list skips the scan, leaving the
                // adapter null.
                if (sModel instanceof FilterableListModelInterface) {
                    List list = ((FilterableListModelInterface) sModel).
                            getFilterableItems();
                    Iterator iterator = list.iterator();

                    boolean isTimeDimension = false;
                    FilterableItemInterface item = null;
                    while (iterator.hasNext()) {
                        item = (FilterableItemInterface) iterator.next();
                        if (item != null) {
                            Object dataItem = item.getFilterableItem();
                            if (dataItem instanceof DataItem) {

                                try {
                                    // Each DataItem is tested against its own business model, so
                                    // items from different models are judged separately.
                                    isTimeDimension = IQUeryUtil.
                                            isTimeDimension(((DataItem)
                                            dataItem).getBusinessModel(),
                                            (DataItem) dataItem);
                                    if (isTimeDimension) {

                                        // A time-dimension item's filter model is cast to
                                        // DefaultAdvancedFilterModelAdapter, because only that
                                        // type exposes the object factory read here.
                                        Object factory =
                                                ((DefaultAdvancedFilterModelAdapter)
                                                item.getFilterModel()).
                                                getFilterObjectFactory();

                                        if (factory instanceof
                                                BaseAdvancedFilterObjectFactory)
                                        {
                                            olapTimeBasedFilterAdapter = ((BaseAdvancedFilterObjectFactory) factory).
                                                    getOLAPTimeBasedFilterAdapter();
                                            // The first qualifying time-dimension item wins; later
                                            // time dimensions in the list are not looked at.
                                            break;
                                        }
                                    }
                                }
                                catch (OLAPException e) {;
                                }
                            }
                        }
                    }
                }
            }

            command = getComponentSelectorCommand(OLAP_TIME_BASED_FILTER_COMMAND);
            if (command != null) {
                // Re-applying the current selector routes the composite's time-based sub-selector
                // to the time-based command just before it is shown.
                setSelector(getSelector());

                // With no adapter found, the time-based command keeps whatever selector model it
                // already had.
                if (olapTimeBasedFilterAdapter != null) {
                    command.setSelectorModel(olapTimeBasedFilterAdapter);
                }

                command.show(o);
            }

            super.show(o);
        }

    }

    /**
     * The superclass runs first, and then getProcessMethodKeys decides which components process
     * and how the advanced event info is marked.
     */
    protected void process(Object o)
    {
        super.process(o);
        BaseSelectorCommand command = null;
        switch (getProcessMethodKeys()) {
            case ADVANCED_FILTER_PROCESS:
                command = getComponentSelectorCommand(ADVANCED_FILTER_SELECTOR_COMMAND);
                if (command != null) {
                    command.process(o);
                }
                break;
            // Path 2 leaves the advanced command unprocessed. Its event info only gets the
            // selected condition and, when the relative-time test with a true first argument
            // passes, a "timeBasedCondition" entry of "true". Then the time-based command
            // processes.
            case OLAP_TIME_BASED_FILTER_PROCESS:
                command = getComponentSelectorCommand(ADVANCED_FILTER_SELECTOR_COMMAND);
                if (command != null) {
                    Map eventInfo = command.getEventInfo();

                    if (eventInfo != null) {
                        eventInfo.put("selectedCondition",
                                getSelectedCondition());

                        // This test passes true as its first argument, while the conditionChanged
                        // check in getProcessMethodKeys passes false, so the two can disagree for
                        // the same condition.
                        if (OLAPTimeFilterUtil.isOLAPRelativeTimeCondition(true,
                                (((AdvancedFilterSelectorCommand) command).
                                getValidatedModel(false)),
                                (((AdvancedFilterSelectorCommand) command).
                                getSelectedCondition()))) {
                            eventInfo.put("timeBasedCondition", "true");
                        }

                    }
                }
                command = getComponentSelectorCommand(OLAP_TIME_BASED_FILTER_COMMAND);
                if (command != null) {
                    command.process(o);
                }
                break;
            // Path 3 processes the advanced command before flagging its event info, so the flag is
            // added to the map as it stands after processing; the time-based command processes
            // last.
            case ADVANCED_PLUS_OLAP_TIME_BASED_FILTER_PROCESS:
                command = getComponentSelectorCommand(ADVANCED_FILTER_SELECTOR_COMMAND);
                if (command != null) {
                    command.process(o);
                    Map eventInfo = command.getEventInfo();
                    if (eventInfo != null) {
                        eventInfo.put("timeBasedCondition", "true");
                    }
                }
                command = getComponentSelectorCommand(OLAP_TIME_BASED_FILTER_COMMAND);
                if (command != null) {
                    command.process(o);
                }
                break;
            // Behaves exactly like path 1.
            default:
                command = getComponentSelectorCommand(ADVANCED_FILTER_SELECTOR_COMMAND);
                if (command != null) {
                    command.process(o);
                }
                break;
        }
    }

    /**
     * Checks in fixed priority and returns at the first hit. First, remote action
     * OTFSPERIODTYPECHANGED clears both selected periods and gives 2. Next, action
     * conditionChanged with a relative-time condition gives 2. Next, action filterItemChanged with
     * a relative-time condition gives 3, and so does importAction when the import flag is set.
     * Anything else gives 1. Example: remote action null, action "importAction", flag true gives
     * 3.
     */
    private int getProcessMethodKeys() {
        int methodKey = ADVANCED_FILTER_PROCESS;
        // The literal is the receiver, so a null remote action compares as false.
        if (("OTFSPERIODTYPECHANGED".
                equalsIgnoreCase(getRemoteAction()))) {
            // Clearing the periods is a side effect of this lookup, so every call on a period-type
            // change resets the starting and ending periods on the time-based command.
            setSelectedStartingPeriod(null);
            setSelectedEndingPeriod(null);
            return OLAP_TIME_BASED_FILTER_PROCESS;
        }

        // A null selected condition skips the conditionChanged branch even when that action is
        // set.
        if (getSelectedCondition() != null) {

            if ("conditionChanged".
                    equalsIgnoreCase(getAction()))
            {
                AdvancedFilterSelectorCommand command =
                        (AdvancedFilterSelectorCommand) getComponentSelectorCommand(
                        ADVANCED_FILTER_SELECTOR_COMMAND);
                if (command != null) {
                    if (OLAPTimeFilterUtil.isOLAPRelativeTimeCondition(false,
                            command.getValidatedModel(false),
                            command.getSelectedCondition())) {
                        return OLAP_TIME_BASED_FILTER_PROCESS;
                    }
                }

            }

        }

        // Runs whether or not a condition is selected, using the true form of the relative-time
        // test.
        if ("filterItemChanged".equalsIgnoreCase(getAction())) {
            AdvancedFilterSelectorCommand command = (AdvancedFilterSelectorCommand) getComponentSelectorCommand(
                    ADVANCED_FILTER_SELECTOR_COMMAND);
            if (command != null) {
                if (OLAPTimeFilterUtil.isOLAPRelativeTimeCondition(true,
                        command.getValidatedModel(false),
                        command.getSelectedCondition())) {
                    return ADVANCED_PLUS_OLAP_TIME_BASED_FILTER_PROCESS;
                }

            }
        }

        // The flag comes from the last non-null setImportFilter call, so the import filter must be
        // bound before process runs.
        if(("importAction".equalsIgnoreCase(getAction())) && (isImportOLAPRelativeTimeFilter)) {
            return ADVANCED_PLUS_OLAP_TIME_BASED_FILTER_PROCESS;
        }

        return methodKey;
    }

    /**
     * The superclass cancels first, then the advanced component, then the time-based component,
     * each only if present.
     */
    public void cancel(Object o)
    {
        super.cancel(o);
        BaseSelectorCommand command = getComponentSelectorCommand(ADVANCED_FILTER_SELECTOR_COMMAND);
        if (command != null) {
            command.cancel(o);
        }
        command = getComponentSelectorCommand(OLAP_TIME_BASED_FILTER_COMMAND);
        if (command != null) {
            command.cancel(o);
        }
    }

    /**
     * Same order as the one-argument cancel: superclass, advanced, time-based.
     */
    public void cancel()
    {
        super.cancel();
        BaseSelectorCommand command = getComponentSelectorCommand(ADVANCED_FILTER_SELECTOR_COMMAND);
        if (command != null) {
            command.cancel();
        }
        command = getComponentSelectorCommand(OLAP_TIME_BASED_FILTER_COMMAND);
        if (command != null) {
            command.cancel();
        }
    }

    /**
     * Decides from the advanced model whether a relative time filter is to be applied. Commit
     * order is then fixed: the time-based command only in that case, then the advanced command,
     * then the superclass.
     */
    protected void commit(Object o) throws IOException {

        boolean isOLAPRelativeTimeCondition = false;

        AdvancedFilterSelectorCommand command = (AdvancedFilterSelectorCommand) getComponentSelectorCommand(
                ADVANCED_FILTER_SELECTOR_COMMAND);

        if (command != null) {

            Object aModel = command.getSelectorModel();

            if (aModel == null) {
                // When the command holds no model of its own, the model comes from its selector.
                aModel = command.getSelector().getSelectorModel();
            }

            if ((aModel != null) && (aModel instanceof
                    FilterableListModelInterface)) {
                // Stays false when the advanced command is absent or the model is not a filterable
                // list, which skips the time-based commit entirely.
                isOLAPRelativeTimeCondition = OLAPTimeFilterUtil.
                        isOLAPRelativeTimeFilterToApply((FilterableListModelInterface)
                        aModel);
            }

        }
        BaseSelectorCommand tCommand = null;
        tCommand = getComponentSelectorCommand(OLAP_TIME_BASED_FILTER_COMMAND);
        if ((tCommand != null) && (isOLAPRelativeTimeCondition)) {
            tCommand.commit(o);
        }

        if (command != null) {
            command.commit(o);
        }

        super.commit(o);
    }

    /**
     * The advanced command's map is preferred; the time-based map is returned only when the
     * advanced one is null or absent. process writes into the map that the advanced command
     * returns.
     */
    public HashMap getEventInfo()
    {
        HashMap map = null;
        BaseSelectorCommand command = getComponentSelectorCommand(ADVANCED_FILTER_SELECTOR_COMMAND);
        if (command != null) {
            map = command.getEventInfo();
        }
        if (map == null) {
            command = getComponentSelectorCommand(OLAP_TIME_BASED_FILTER_COMMAND);
            if (command != null) {
                map = command.getEventInfo();
            }
        }
        return map;
    }

    /**
     * Same precedence as getEventInfo: the advanced source first, and the time-based source only
     * as a fallback.
     */
    public Object getEventSource()
    {
        Object source = null;
        BaseSelectorCommand command = getComponentSelectorCommand(ADVANCED_FILTER_SELECTOR_COMMAND);
        if (command != null) {
            source = command.getEventSource();
        }
        if (source == null) {
            command = getComponentSelectorCommand(OLAP_TIME_BASED_FILTER_COMMAND);
            if (command != null) {
                source = command.getEventSource();
            }
        }
        return source;
    }

    /**
     * The action lives only on the advanced command, so getProcessMethodKeys and setFilterItem
     * both read it from there; it is null when that command is absent.
     */
    public String getAction() {
        String action = null;
        AdvancedFilterSelectorCommand command = (AdvancedFilterSelectorCommand) getComponentSelectorCommand(
                ADVANCED_FILTER_SELECTOR_COMMAND);

        if (command != null) {
            action = command.getAction();
        }

        return action;
    }

    /**
     * The value always goes to the advanced command. "cancelAction" also hides the time-based
     * panel, and when the current model is a new relative time filter definition it resets the
     * time adapter to its defaults.
     */
    public void setAction(String value) {
        AdvancedFilterSelectorCommand command = (AdvancedFilterSelectorCommand) getComponentSelectorCommand(
                ADVANCED_FILTER_SELECTOR_COMMAND);

        if (command != null) {
            command.setAction(value);
        }
        if ("cancelAction".equals(value)) {
            OLAPTimeBasedFilterCommand tCommand = (OLAPTimeBasedFilterCommand)
                    getComponentSelectorCommand(
                    OLAP_TIME_BASED_FILTER_COMMAND);
            if (tCommand != null) {
                tCommand.setPanelVisible(false);
                // The reset needs both components; with only the time-based one present, the panel
                // is hidden but the adapter is left alone.
                if ((command != null) &&
                        (OLAPTimeFilterUtil.isOLAPRetiveTimeFilterNewDefinition(
                        command.getCurrentValidatedModel()))) {
                    Object adapter = tCommand.getSelectorModel();
                    if (adapter instanceof OLAPTimeBasedFilterAdapterInterface) {
                        ((OLAPTimeBasedFilterAdapterInterface) adapter).
                                resetValuesToDefault();
                    }
                }
            }
        }

    }

    /**
     * This getter and the get/set pairs that follow, up to the value list item, only forward to
     * the advanced command and yield null when it is absent, except where a setter is commented
     * below.
     */
    public String getAddFilter() {
        String filter = null;
        AdvancedFilterSelectorCommand command = (AdvancedFilterSelectorCommand) getComponentSelectorCommand(
                ADVANCED_FILTER_SELECTOR_COMMAND);

        if (command != null) {
            filter = command.getAddFilter();
        }

        return filter;
    }

    public void setAddFilter(String value) {
        AdvancedFilterSelectorCommand command = (AdvancedFilterSelectorCommand) getComponentSelectorCommand(
                ADVANCED_FILTER_SELECTOR_COMMAND);

        if (command != null) {
            command.setAddFilter(value);
        }

    }

    public String getAndFilter() {
        String filter = null;
        AdvancedFilterSelectorCommand command = (AdvancedFilterSelectorCommand) getComponentSelectorCommand(
                ADVANCED_FILTER_SELECTOR_COMMAND);

        if (command != null) {
            filter = command.getAndFilter();
        }

        return filter;
    }

    public void setAndFilter(String value) {
        AdvancedFilterSelectorCommand command = (AdvancedFilterSelectorCommand) getComponentSelectorCommand(
                ADVANCED_FILTER_SELECTOR_COMMAND);

        if (command != null) {
            command.setAndFilter(value);
        }

    }

    public String getClearAllFilter() {
        String filter = null;
        AdvancedFilterSelectorCommand command = (AdvancedFilterSelectorCommand) getComponentSelectorCommand(
                ADVANCED_FILTER_SELECTOR_COMMAND);

        if (command != null) {
            filter = command.getClearAllFilter();
        }

        return filter;
    }

    /**
     * Forwards the value, then always resets the time adapter to its defaults when it has the OLAP
     * interface, whatever the value is.
     */
    public void setClearAllFilter(String value) {
        AdvancedFilterSelectorCommand command = (AdvancedFilterSelectorCommand) getComponentSelectorCommand(
                ADVANCED_FILTER_SELECTOR_COMMAND);

        if (command != null) {
            command.setClearAllFilter(value);
        }
        OLAPTimeBasedFilterCommand tCommand = (OLAPTimeBasedFilterCommand)
                getComponentSelectorCommand(
                OLAP_TIME_BASED_FILTER_COMMAND);

        if (tCommand != null) {
            Object adapter = tCommand.getSelectorModel();
            if (adapter instanceof OLAPTimeBasedFilterAdapterInterface) {
                ((OLAPTimeBasedFilterAdapterInterface) adapter).
                        resetValuesToDefault();
            }
        }

    }

    public String getClearFilter() {
        String filter = null;
        AdvancedFilterSelectorCommand command = (AdvancedFilterSelectorCommand) getComponentSelectorCommand(
                ADVANCED_FILTER_SELECTOR_COMMAND);

        if (command != null) {
            filter = command.getClearFilter();
        }

        return filter;
    }

    /**
     * The value is a decimal index into the advanced model's filterable items, looked up after the
     * clear has been forwarded. Example: "2" selects the third item, and the time adapter is reset
     * only if that item's DataItem is a time dimension. A non-numeric value makes parseInt throw
     * NumberFormatException; an out-of-range index makes get throw.
     */
    public void setClearFilter(String value) {
        AdvancedFilterSelectorCommand command = (AdvancedFilterSelectorCommand) getComponentSelectorCommand(
                ADVANCED_FILTER_SELECTOR_COMMAND);

        if (command != null) {
            command.setClearFilter(value);
            Object sModel = command.getSelectorModel();
            if (sModel instanceof FilterableListModelInterface) {
                List list = ((FilterableListModelInterface) sModel).
                        getFilterableItems();
                boolean isTimeDimension = false;
                FilterableItemInterface item = (FilterableItemInterface) list.
                        get(Integer.parseInt(value));
                if (item != null) {
                    Object dataItem = item.getFilterableItem();
                    if (dataItem instanceof DataItem) {
                        try {
                            isTimeDimension = IQUeryUtil.isTimeDimension(((DataItem)
                                    dataItem).getBusinessModel(), (DataItem)
                                    dataItem);
                        }
                        catch (OLAPException e) {
                        }
                        if (isTimeDimension) {
                            OLAPTimeBasedFilterCommand tCommand =
                                    (OLAPTimeBasedFilterCommand)
                                    getComponentSelectorCommand(
                                    OLAP_TIME_BASED_FILTER_COMMAND);
                            if (tCommand != null) {
                                Object adapter = tCommand.getSelectorModel();
                                if (adapter instanceof
                                        OLAPTimeBasedFilterAdapterInterface) {
                                    ((OLAPTimeBasedFilterAdapterInterface) adapter).
                                            resetValuesToDefault();
                                }
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * Forwards the delete-all request to the advanced command; the time adapter is not reset here,
     * unlike the clear-all setter.
     */
    public String getDeleteAllFilters() {
        String filter = null;
        AdvancedFilterSelectorCommand command = (AdvancedFilterSelectorCommand) getComponentSelectorCommand(
                ADVANCED_FILTER_SELECTOR_COMMAND);

        if (command != null) {
            filter = command.getDeleteAllFilters();
        }

        return filter;
    }

    public void setDeleteAllFilters(String value) {
        AdvancedFilterSelectorCommand command = (AdvancedFilterSelectorCommand) getComponentSelectorCommand(
                ADVANCED_FILTER_SELECTOR_COMMAND);

        if (command != null) {
            command.setDeleteAllFilters(value);
        }

    }

    public String getDeleteFilter() {
        String filter = null;
        AdvancedFilterSelectorCommand command = (AdvancedFilterSelectorCommand) getComponentSelectorCommand(
                ADVANCED_FILTER_SELECTOR_COMMAND);

        if (command != null) {
            filter = command.getDeleteFilter();
        }

        return filter;
    }

    public void setDeleteFilter(String value) {
        AdvancedFilterSelectorCommand command = (AdvancedFilterSelectorCommand) getComponentSelectorCommand(
                ADVANCED_FILTER_SELECTOR_COMMAND);

        if (command != null) {
            command.setDeleteFilter(value);
        }

    }

    public String getDownFilter() {
        String filter = null;
        AdvancedFilterSelectorCommand command = (AdvancedFilterSelectorCommand) getComponentSelectorCommand(
                ADVANCED_FILTER_SELECTOR_COMMAND);

        if (command != null) {
            filter = command.getDownFilter();
        }

        return filter;
    }

    public void setDownFilter(String value) {
        AdvancedFilterSelectorCommand command = (AdvancedFilterSelectorCommand) getComponentSelectorCommand(
                ADVANCED_FILTER_SELECTOR_COMMAND);

        if (command != null) {
            command.setDownFilter(value);
        }

    }

    public String getEditFilter() {
        String filter = null;
        AdvancedFilterSelectorCommand command = (AdvancedFilterSelectorCommand) getComponentSelectorCommand(
                ADVANCED_FILTER_SELECTOR_COMMAND);

        if (command != null) {
            filter = command.getEditFilter();
        }

        return filter;
    }

    public void setEditFilter(String value) {
        AdvancedFilterSelectorCommand command = (AdvancedFilterSelectorCommand) getComponentSelectorCommand(
                ADVANCED_FILTER_SELECTOR_COMMAND);

        if (command != null) {
            command.setEditFilter(value);
        }

    }

    public String getEndCalendar() {
        String value = null;
        AdvancedFilterSelectorCommand command = (AdvancedFilterSelectorCommand) getComponentSelectorCommand(
                ADVANCED_FILTER_SELECTOR_COMMAND);

        if (command != null) {
            value = command.getEndCalendar();
        }

        return value;
    }

    public void setEndCalendar(String value) {
        AdvancedFilterSelectorCommand command = (AdvancedFilterSelectorCommand) getComponentSelectorCommand(
                ADVANCED_FILTER_SELECTOR_COMMAND);

        if (command != null) {
            command.setEndCalendar(value);
        }

    }

    public String getFilterDescription() {
        String value = null;
        AdvancedFilterSelectorCommand command = (AdvancedFilterSelectorCommand) getComponentSelectorCommand(
                ADVANCED_FILTER_SELECTOR_COMMAND);

        if (command != null) {
            value = command.getFilterDescription();
        }

        return value;
    }

    public void setFilterDescription(String value) {
        AdvancedFilterSelectorCommand command = (AdvancedFilterSelectorCommand) getComponentSelectorCommand(
                ADVANCED_FILTER_SELECTOR_COMMAND);

        if (command != null) {
            command.setFilterDescription(value);
        }

    }

    public String getFilterItem() {
        String value = null;
        AdvancedFilterSelectorCommand command = (AdvancedFilterSelectorCommand) getComponentSelectorCommand(
                ADVANCED_FILTER_SELECTOR_COMMAND);

        if (command != null) {
            value = command.getFilterItem();
        }

        return value;
    }

    /**
     * Forwards the value, then acts only when the action is "filterItemChanged", so setAction has
     * to be applied first. The value is the key of a DefaultFilterItem in the filter item map; its
     * DataItem decides whether the time-based panel is shown.
     */
    public void setFilterItem(String value) {
        AdvancedFilterSelectorCommand command = (AdvancedFilterSelectorCommand) getComponentSelectorCommand(
                ADVANCED_FILTER_SELECTOR_COMMAND);

        if (command != null) {
            command.setFilterItem(value);
        }
        Map filterItemMap = getFilterItemMap();
        if ((filterItemMap != null) && ("filterItemChanged".equalsIgnoreCase(getAction()))) {
            Object filterItem = filterItemMap.get(value);
            if (filterItem instanceof DefaultFilterItem) {
                Object dataItem = ((DefaultFilterItem) filterItem).getItem();
                if (dataItem instanceof DataItem) {
                    try {
                        OLAPTimeBasedFilterCommand tCommand = (OLAPTimeBasedFilterCommand)
                                getComponentSelectorCommand(
                                OLAP_TIME_BASED_FILTER_COMMAND);
                        if (tCommand != null) {
                            // Time dimension: point the adapter at the data item, then load the
                            // item's stored time step unless the user has already modified the
                            // adapter. The panel is shown only when such a step exists; with no
                            // step its visibility stays as it was.
                            if (IQUeryUtil.isTimeDimension(((DataItem) dataItem).getBusinessModel(), (DataItem) dataItem)) {
                              
                                Object adapter = tCommand.getSelectorModel();
                                if (adapter instanceof
                                        TimeBasedFilterAdapterInterface) {
                                    ((TimeBasedFilterAdapterInterface) adapter).
                                            setDataItem((DataItem) dataItem);

                                }
                                StepInterface step = getOLAPTimeBasedFilterStep(((DataItem) dataItem));
                                if (step != null) {
                                    if ((adapter instanceof
                                         OLAPTimeBasedFilterAdapterInterface)) {
                                        if (!((OLAPTimeBasedFilterAdapterInterface) adapter).isModified()) {
                                            ((OLAPTimeBasedFilterAdapterInterface) adapter).setFilterStep(step);
                                        }
                                        tCommand.setPanelVisible(true);
                                    }
                                }

                            }
                            else {
                                // A non-time data item always hides the time-based panel.
                                tCommand.setPanelVisible(false);
                            }

                        }
                    }
                    catch (OLAPException e) {
                    }
                }
            }

        }

    }

    /**
     * Returns the first step in list order that is a DataItemTimeFilter or a
     * DataItemTimeRangeFilter, or null when there is none, including for an empty list.
     */
    private StepInterface getOLAPTimeBasedFilterStep(DataItem dataItem){
        StepInterface step = null;
        List steps = dataItem.getSteps();
        Iterator it = steps.iterator();
        StepInterface curStep = null;
        while(it.hasNext()){
            curStep = (StepInterface)it.next();
            if (curStep instanceof DataItemTimeFilter ||
                curStep instanceof DataItemTimeRangeFilter) {
                step = curStep;
                break;
            }

        }
        return step;
    }

    /**
     * The getter hands back the advanced command's map, while the setter below passes a List to
     * the advanced command.
     */
    public Map getFilterItemMap() {
        Map value = null;
        AdvancedFilterSelectorCommand command = (AdvancedFilterSelectorCommand) getComponentSelectorCommand(
                ADVANCED_FILTER_SELECTOR_COMMAND);

        if (command != null) {
            value = command.getFilterItemMap();
        }

        return value;
    }

    public void setFilterItemMap(List value) {
        AdvancedFilterSelectorCommand command = (AdvancedFilterSelectorCommand) getComponentSelectorCommand(
                ADVANCED_FILTER_SELECTOR_COMMAND);

        if (command != null) {
            command.setFilterItemMap(value);
        }

    }

    public String getFilterName() {
        String value = null;
        AdvancedFilterSelectorCommand command = (AdvancedFilterSelectorCommand) getComponentSelectorCommand(
                ADVANCED_FILTER_SELECTOR_COMMAND);

        if (command != null) {
            value = command.getFilterName();
        }

        return value;
    }

    public void setFilterName(String value) {
        AdvancedFilterSelectorCommand command = (AdvancedFilterSelectorCommand) getComponentSelectorCommand(
                ADVANCED_FILTER_SELECTOR_COMMAND);

        if (command != null) {
            command.setFilterName(value);
        }

    }

    public String getFilterOperator() {
        String value = null;
        AdvancedFilterSelectorCommand command = (AdvancedFilterSelectorCommand) getComponentSelectorCommand(
                ADVANCED_FILTER_SELECTOR_COMMAND);

        if (command != null) {
            value = command.getFilterOperator();
        }

        return value;
    }

    public void setFilterOperator(String value) {
        AdvancedFilterSelectorCommand command = (AdvancedFilterSelectorCommand) getComponentSelectorCommand(
                ADVANCED_FILTER_SELECTOR_COMMAND);

        if (command != null) {
            command.setFilterOperator(value);
        }

    }

    public String getFilterQualifier() {
        String value = null;
        AdvancedFilterSelectorCommand command = (AdvancedFilterSelectorCommand) getComponentSelectorCommand(
                ADVANCED_FILTER_SELECTOR_COMMAND);

        if (command != null) {
            value = command.getFilterQualifier();
        }

        return value;
    }

    public void setFilterQualifier(String value) {
        AdvancedFilterSelectorCommand command = (AdvancedFilterSelectorCommand) getComponentSelectorCommand(
                ADVANCED_FILTER_SELECTOR_COMMAND);

        if (command != null) {
            command.setFilterQualifier(value);
        }

    }

    public String getFilterValue() {
        String value = null;
        AdvancedFilterSelectorCommand command = (AdvancedFilterSelectorCommand) getComponentSelectorCommand(
                ADVANCED_FILTER_SELECTOR_COMMAND);

        if (command != null) {
            value = command.getFilterValue();
        }

        return value;
    }

    public void setFilterValue(String value) {
        AdvancedFilterSelectorCommand command = (AdvancedFilterSelectorCommand) getComponentSelectorCommand(
                ADVANCED_FILTER_SELECTOR_COMMAND);

        if (command != null) {
            command.setFilterValue(value);
        }

    }

    public String getFilterValueMax() {
        String value = null;
        AdvancedFilterSelectorCommand command = (AdvancedFilterSelectorCommand) getComponentSelectorCommand(
                ADVANCED_FILTER_SELECTOR_COMMAND);

        if (command != null) {
            value = command.getFilterValueMax();
        }

        return value;
    }

    public void setFilterValueMax(String value) {
        AdvancedFilterSelectorCommand command = (AdvancedFilterSelectorCommand) getComponentSelectorCommand(
                ADVANCED_FILTER_SELECTOR_COMMAND);

        if (command != null) {
            command.setFilterValueMax(value);
        }

    }

    public String getFilterValueMaxText() {
        String value = null;
        AdvancedFilterSelectorCommand command = (AdvancedFilterSelectorCommand) getComponentSelectorCommand(
                ADVANCED_FILTER_SELECTOR_COMMAND);

        if (command != null) {
            value = command.getFilterValueMaxText();
        }

        return value;
    }

    public void setFilterValueMaxText(String value) {
        AdvancedFilterSelectorCommand command = (AdvancedFilterSelectorCommand) getComponentSelectorCommand(
                ADVANCED_FILTER_SELECTOR_COMMAND);

        if (command != null) {
            command.setFilterValueMaxText(value);
        }

    }

    public String getFilterValueMin() {
        String value = null;
        AdvancedFilterSelectorCommand command = (AdvancedFilterSelectorCommand) getComponentSelectorCommand(
                ADVANCED_FILTER_SELECTOR_COMMAND);

        if (command != null) {
            value = command.getFilterValueMin();
        }

        return value;
    }

    public void setFilterValueMin(String value) {
        AdvancedFilterSelectorCommand command = (AdvancedFilterSelectorCommand) getComponentSelectorCommand(
                ADVANCED_FILTER_SELECTOR_COMMAND);

        if (command != null) {
            command.setFilterValueMin(value);
        }

    }

    public String getFilterValueMinText() {
        String value = null;
        AdvancedFilterSelectorCommand command = (AdvancedFilterSelectorCommand) getComponentSelectorCommand(
                ADVANCED_FILTER_SELECTOR_COMMAND);

        if (command != null) {
            value = command.getFilterValueMinText();
        }

        return value;
    }

    public void setFilterValueMinText(String value) {
        AdvancedFilterSelectorCommand command = (AdvancedFilterSelectorCommand) getComponentSelectorCommand(
                ADVANCED_FILTER_SELECTOR_COMMAND);

        if (command != null) {
            command.setFilterValueMinText(value);
        }

    }

    public String getFilterValueText() {
        String value = null;
        AdvancedFilterSelectorCommand command = (AdvancedFilterSelectorCommand) getComponentSelectorCommand(
                ADVANCED_FILTER_SELECTOR_COMMAND);

        if (command != null) {
            value = command.getFilterValueText();
        }

        return value;
    }

    public void setFilterValueText(String value) {
        AdvancedFilterSelectorCommand command = (AdvancedFilterSelectorCommand) getComponentSelectorCommand(
                ADVANCED_FILTER_SELECTOR_COMMAND);

        if (command != null) {
            command.setFilterValueText(value);
        }

    }

    public String getFilterValueTyped() {
        String value = null;
        AdvancedFilterSelectorCommand command = (AdvancedFilterSelectorCommand) getComponentSelectorCommand(
                ADVANCED_FILTER_SELECTOR_COMMAND);

        if (command != null) {
            value = command.getFilterValueTyped();
        }

        return value;
    }

    public void setFilterValueTyped(String value) {
        AdvancedFilterSelectorCommand command = (AdvancedFilterSelectorCommand) getComponentSelectorCommand(
                ADVANCED_FILTER_SELECTOR_COMMAND);

        if (command != null) {
            command.setFilterValueTyped(value);
        }

    }

    public String getGroupFilter() {
        String value = null;
        AdvancedFilterSelectorCommand command = (AdvancedFilterSelectorCommand) getComponentSelectorCommand(
                ADVANCED_FILTER_SELECTOR_COMMAND);

        if (command != null) {
            value = command.getGroupFilter();
        }

        return value;
    }

    public void setGroupFilter(String value) {
        AdvancedFilterSelectorCommand command = (AdvancedFilterSelectorCommand) getComponentSelectorCommand(
                ADVANCED_FILTER_SELECTOR_COMMAND);

        if (command != null) {
            command.setGroupFilter(value);
        }

    }

    public String getImportFilter() {
        String value = null;
        AdvancedFilterSelectorCommand command = (AdvancedFilterSelectorCommand) getComponentSelectorCommand(
                ADVANCED_FILTER_SELECTOR_COMMAND);

        if (command != null) {
            value = command.getImportFilter();
        }

        return value;
    }

    /**
     * A non-null value is a key into the persistent filter map of the current validated model's
     * FilterLogicTestNodeObjectMap. The import flag is cleared first and set again only when that
     * filter is a FilterItem with a time or time-range expression. A null value leaves the flag as
     * it was.
     */
    public void setImportFilter(String value) {
        AdvancedFilterSelectorCommand command = (AdvancedFilterSelectorCommand) getComponentSelectorCommand(
                ADVANCED_FILTER_SELECTOR_COMMAND);

        if (command != null) {
            command.setImportFilter(value);

            if (value != null) {
                // Clearing before the lookup stops a previous time-based import from leaking into
                // a later, unrelated one.
                isImportOLAPRelativeTimeFilter = false;
                AdvancedFilterModelInterface myModel = command.
                        getCurrentValidatedModel();
                FilterLogicTestNodeObjectMap objectMap = (
                        FilterLogicTestNodeObjectMap)
                        myModel.getApplicationData();

                PersistentFilterInterface pFilter =
                        (PersistentFilterInterface) objectMap.
                        getPersistentFilterMap().get(value);

                // An unknown key leaves the flag false.
                if (pFilter != null) {

                    Object filter = pFilter.getFilterObject();
                    if (filter instanceof FilterItem) {
                        Object importFilterExpression = ((FilterItem) filter).getExpression();
                        if (importFilterExpression instanceof TimeFilterExpression ||
                            importFilterExpression instanceof TimeRangeFilterExpression) {
                            isImportOLAPRelativeTimeFilter = true;
                        }
                    }
                }
            }
        }

    }

    public String getNotFilter() {
        String value = null;
        AdvancedFilterSelectorCommand command = (AdvancedFilterSelectorCommand) getComponentSelectorCommand(
                ADVANCED_FILTER_SELECTOR_COMMAND);

        if (command != null) {
            value = command.getNotFilter();
        }

        return value;
    }

    public void setNotFilter(String value) {
        AdvancedFilterSelectorCommand command = (AdvancedFilterSelectorCommand) getComponentSelectorCommand(
                ADVANCED_FILTER_SELECTOR_COMMAND);

        if (command != null) {
            command.setNotFilter(value);
        }

    }

    public String getValuePickerUpdateAction() {
        String value = null;
        AdvancedFilterSelectorCommand command = (AdvancedFilterSelectorCommand) getComponentSelectorCommand(
                ADVANCED_FILTER_SELECTOR_COMMAND);

        if (command != null) {
            value = command.getValuePickerUpdateAction();
        }

        return value;
    }

    public void setValuePickerUpdateAction(String value) {
        AdvancedFilterSelectorCommand command = (AdvancedFilterSelectorCommand) getComponentSelectorCommand(
                ADVANCED_FILTER_SELECTOR_COMMAND);

        if (command != null) {
            command.setValuePickerUpdateAction(value);
        }

    }

    public String getOlapOkAction() {
        String value = null;
        AdvancedFilterSelectorCommand command = (AdvancedFilterSelectorCommand) getComponentSelectorCommand(
                ADVANCED_FILTER_SELECTOR_COMMAND);

        if (command != null) {
            value = command.getOlapOkAction();
        }

        return value;
    }

    /**
     * After forwarding, and only when the selected condition is relative-time (true form), wraps
     * the time adapter as the single selected filter value of the advanced command.
     */
    public void setOlapOkAction(String value) {
        AdvancedFilterSelectorCommand command = (AdvancedFilterSelectorCommand) getComponentSelectorCommand(
                ADVANCED_FILTER_SELECTOR_COMMAND);

        if (command != null) {
            command.setOlapOkAction(value);

            if (OLAPTimeFilterUtil.isOLAPRelativeTimeCondition(true,
                    command.getValidatedModel(false),
                    command.getSelectedCondition())) {
                OLAPTimeBasedFilterCommand tCommand = (
                        OLAPTimeBasedFilterCommand)
                        getComponentSelectorCommand(
                        OLAP_TIME_BASED_FILTER_COMMAND);
                if (tCommand != null) {
                    OLAPTimeBasedFilterAdapterInterface tAdapter = (
                            OLAPTimeBasedFilterAdapterInterface)
                            tCommand.getSelectorModel();
                    if (tAdapter != null) {
                        // Both string arguments are the adapter's hash code in decimal, for
                        // example 12345 gives "12345" twice, so the value refers to this adapter
                        // instance.
                        FilterValueInterface filterValue = new
                                DefaultFilterValue(tAdapter, String.valueOf(tAdapter.hashCode()),
                                6,
                                null,
                                String.valueOf(tAdapter.hashCode()));
                        List list = ListFactory.newList();
                        list.add(filterValue);
                        // This List overload differs from the String[] setter that the facade
                        // exposes further down.
                        command.setSelectedFilterValues(list);
                        // Marking the adapter modified makes later setFilterItem calls keep its
                        // values instead of loading the data item's stored step.
                        tAdapter.setModified(true);
                    }
                }
            }
        }

    }

    /**
     * Plain forwarder for the OR grouping request to the advanced command; no time-based component
     * is involved.
     */
    public String getOrFilter() {
        String value = null;
        AdvancedFilterSelectorCommand command = (AdvancedFilterSelectorCommand) getComponentSelectorCommand(
                ADVANCED_FILTER_SELECTOR_COMMAND);

        if (command != null) {
            value = command.getOrFilter();
        }

        return value;
    }

    public void setOrFilter(String value) {
        AdvancedFilterSelectorCommand command = (AdvancedFilterSelectorCommand) getComponentSelectorCommand(
                ADVANCED_FILTER_SELECTOR_COMMAND);

        if (command != null) {
            command.setOrFilter(value);
        }

    }

    /**
     * The pending action is held only by the advanced command; null when that command is absent.
     */
    public String getPendingAction() {
        String value = null;
        AdvancedFilterSelectorCommand command = (AdvancedFilterSelectorCommand) getComponentSelectorCommand(
                ADVANCED_FILTER_SELECTOR_COMMAND);

        if (command != null) {
            value = command.getPendingAction();
        }

        return value;
    }

    public void setPendingAction(String value) {
        AdvancedFilterSelectorCommand command = (AdvancedFilterSelectorCommand) getComponentSelectorCommand(
                ADVANCED_FILTER_SELECTOR_COMMAND);

        if (command != null) {
            command.setPendingAction(value);
        }

    }

    public String[] getQualifiedMeasure() {
        String[] value = null;
        AdvancedFilterSelectorCommand command = (AdvancedFilterSelectorCommand) getComponentSelectorCommand(
                ADVANCED_FILTER_SELECTOR_COMMAND);

        if (command != null) {
            value = command.getQualifiedMeasure();
        }

        return value;
    }

    public void setQualifiedMeasure(String[] value) {
        AdvancedFilterSelectorCommand command = (AdvancedFilterSelectorCommand) getComponentSelectorCommand(
                ADVANCED_FILTER_SELECTOR_COMMAND);

        if (command != null) {
            command.setQualifiedMeasure(value);
        }

    }

    public String getQualifierMode() {
        String value = null;
        AdvancedFilterSelectorCommand command = (AdvancedFilterSelectorCommand) getComponentSelectorCommand(
                ADVANCED_FILTER_SELECTOR_COMMAND);

        if (command != null) {
            value = command.getQualifierMode();
        }

        return value;
    }

    public void setQualifierMode(String value) {
        AdvancedFilterSelectorCommand command = (AdvancedFilterSelectorCommand) getComponentSelectorCommand(
                ADVANCED_FILTER_SELECTOR_COMMAND);

        if (command != null) {
            command.setQualifierMode(value);
        }

    }

    public String getSelectedCondition() {
        String value = null;
        AdvancedFilterSelectorCommand command = (AdvancedFilterSelectorCommand) getComponentSelectorCommand(
                ADVANCED_FILTER_SELECTOR_COMMAND);

        if (command != null) {
            value = command.getSelectedCondition();
        }

        return value;
    }

    /**
     * Each call recomputes panel visibility from the relative-time test (false form), so choosing
     * a non-time condition hides the panel again.
     */
    public void setSelectedCondition(String value) {
        AdvancedFilterSelectorCommand command = (AdvancedFilterSelectorCommand) getComponentSelectorCommand(
                ADVANCED_FILTER_SELECTOR_COMMAND);

        if (command != null) {
            command.setSelectedCondition(value);
            OLAPTimeBasedFilterCommand tCommand = (OLAPTimeBasedFilterCommand)
                    getComponentSelectorCommand(
                    OLAP_TIME_BASED_FILTER_COMMAND);
            if (tCommand != null) {
                tCommand.setPanelVisible(OLAPTimeFilterUtil.
                        isOLAPRelativeTimeCondition(false, command.
                        getValidatedModel(false), command.getSelectedCondition()));
            }

        }

    }

    /**
     * The String[] form is what request binding uses; setOlapOkAction sets the values on the
     * command with a List instead.
     */
    public String[] getSelectedFilterValues() {
        String[] value = null;
        AdvancedFilterSelectorCommand command = (AdvancedFilterSelectorCommand) getComponentSelectorCommand(
                ADVANCED_FILTER_SELECTOR_COMMAND);

        if (command != null) {
            value = command.getSelectedFilterValues();
        }

        return value;
    }

    public void setSelectedFilterValues(String[] value) {
        AdvancedFilterSelectorCommand command = (AdvancedFilterSelectorCommand) getComponentSelectorCommand(
                ADVANCED_FILTER_SELECTOR_COMMAND);

        if (command != null) {
            command.setSelectedFilterValues(value);
        }

    }

    public String getSelectedQualifier() {
        String value = null;
        AdvancedFilterSelectorCommand command = (AdvancedFilterSelectorCommand) getComponentSelectorCommand(
                ADVANCED_FILTER_SELECTOR_COMMAND);

        if (command != null) {
            value = command.getSelectedQualifier();
        }

        return value;
    }

    public void setSelectedQualifier(String value) {
        AdvancedFilterSelectorCommand command = (AdvancedFilterSelectorCommand) getComponentSelectorCommand(
                ADVANCED_FILTER_SELECTOR_COMMAND);

        if (command != null) {
            command.setSelectedQualifier(value);
        }

    }

    public String getSplitFilter() {
        String value = null;
        AdvancedFilterSelectorCommand command = (AdvancedFilterSelectorCommand) getComponentSelectorCommand(
                ADVANCED_FILTER_SELECTOR_COMMAND);

        if (command != null) {
            value = command.getSplitFilter();
        }

        return value;
    }

    public void setSplitFilter(String value) {
        AdvancedFilterSelectorCommand command = (AdvancedFilterSelectorCommand) getComponentSelectorCommand(
                ADVANCED_FILTER_SELECTOR_COMMAND);

        if (command != null) {
            command.setSplitFilter(value);
        }

    }

    public String getStartCalendar() {
        String value = null;
        AdvancedFilterSelectorCommand command = (AdvancedFilterSelectorCommand) getComponentSelectorCommand(
                ADVANCED_FILTER_SELECTOR_COMMAND);

        if (command != null) {
            value = command.getStartCalendar();
        }

        return value;
    }

    public void setStartCalendar(String value) {
        AdvancedFilterSelectorCommand command = (AdvancedFilterSelectorCommand) getComponentSelectorCommand(
                ADVANCED_FILTER_SELECTOR_COMMAND);

        if (command != null) {
            command.setStartCalendar(value);
        }

    }

    public String getTypedFilterValueMax() {
        String value = null;
        AdvancedFilterSelectorCommand command = (AdvancedFilterSelectorCommand) getComponentSelectorCommand(
                ADVANCED_FILTER_SELECTOR_COMMAND);

        if (command != null) {
            value = command.getTypedFilterValueMax();
        }

        return value;
    }

    public void setTypedFilterValueMax(String value) {
        AdvancedFilterSelectorCommand command = (AdvancedFilterSelectorCommand) getComponentSelectorCommand(
                ADVANCED_FILTER_SELECTOR_COMMAND);

        if (command != null) {
            command.setTypedFilterValueMax(value);
        }

    }

    public String getTypedFilterValueMin() {
        String value = null;
        AdvancedFilterSelectorCommand command = (AdvancedFilterSelectorCommand) getComponentSelectorCommand(
                ADVANCED_FILTER_SELECTOR_COMMAND);

        if (command != null) {
            value = command.getTypedFilterValueMin();
        }

        return value;
    }

    public void setTypedFilterValueMin(String value) {
        AdvancedFilterSelectorCommand command = (AdvancedFilterSelectorCommand) getComponentSelectorCommand(
                ADVANCED_FILTER_SELECTOR_COMMAND);

        if (command != null) {
            command.setTypedFilterValueMin(value);
        }

    }

    public String getTypedFilterValues() {
        String value = null;
        AdvancedFilterSelectorCommand command = (AdvancedFilterSelectorCommand) getComponentSelectorCommand(
                ADVANCED_FILTER_SELECTOR_COMMAND);

        if (command != null) {
            value = command.getTypedFilterValues();
        }

        return value;
    }

    public void setTypedFilterValues(String value) {
        AdvancedFilterSelectorCommand command = (AdvancedFilterSelectorCommand) getComponentSelectorCommand(
                ADVANCED_FILTER_SELECTOR_COMMAND);

        if (command != null) {
            command.setTypedFilterValues(value);
        }

    }

    public String getUpdateFilter() {
        String value = null;
        AdvancedFilterSelectorCommand command = (AdvancedFilterSelectorCommand) getComponentSelectorCommand(
                ADVANCED_FILTER_SELECTOR_COMMAND);

        if (command != null) {
            value = command.getUpdateFilter();
        }

        return value;
    }

    public void setUpdateFilter(String value) {
        AdvancedFilterSelectorCommand command = (AdvancedFilterSelectorCommand) getComponentSelectorCommand(
                ADVANCED_FILTER_SELECTOR_COMMAND);

        if (command != null) {
            command.setUpdateFilter(value);
        }

    }

    public String getUpFilter() {
        String value = null;
        AdvancedFilterSelectorCommand command = (AdvancedFilterSelectorCommand) getComponentSelectorCommand(
                ADVANCED_FILTER_SELECTOR_COMMAND);

        if (command != null) {
            value = command.getUpFilter();
        }

        return value;
    }

    public void setUpFilter(String value) {
        AdvancedFilterSelectorCommand command = (AdvancedFilterSelectorCommand) getComponentSelectorCommand(
                ADVANCED_FILTER_SELECTOR_COMMAND);

        if (command != null) {
            command.setUpFilter(value);
        }

    }

    public String getValueEntryType() {
        String value = null;
        AdvancedFilterSelectorCommand command = (AdvancedFilterSelectorCommand) getComponentSelectorCommand(
                ADVANCED_FILTER_SELECTOR_COMMAND);

        if (command != null) {
            value = command.getValueEntryType();
        }

        return value;
    }

    public void setValueEntryType(String value) {
        AdvancedFilterSelectorCommand command = (AdvancedFilterSelectorCommand) getComponentSelectorCommand(
                ADVANCED_FILTER_SELECTOR_COMMAND);

        if (command != null) {
            command.setValueEntryType(value);
        }

    }

    public String getValueListItem() {
        String value = null;
        AdvancedFilterSelectorCommand command = (AdvancedFilterSelectorCommand) getComponentSelectorCommand(
                ADVANCED_FILTER_SELECTOR_COMMAND);

        if (command != null) {
            value = command.getValueListItem();
        }

        return value;
    }

    public void setValueListItem(String value) {
        AdvancedFilterSelectorCommand command = (AdvancedFilterSelectorCommand) getComponentSelectorCommand(
                ADVANCED_FILTER_SELECTOR_COMMAND);

        if (command != null) {
            command.setValueListItem(value);
        }

    }

    /**
     * Returns false when the advanced command is absent, the same as an unmodified result.
     */
    public boolean updateSelectionCombination(AdvancedFilterModelInterface
            afsModel,
            FilterLogicEditableTestNodeInterface changableSelection,
            FilterLogicTestNodeObjectMap objectMap) {
        boolean modified = false;
        AdvancedFilterSelectorCommand command = (AdvancedFilterSelectorCommand) getComponentSelectorCommand(
                ADVANCED_FILTER_SELECTOR_COMMAND);

        if (command != null) {
            modified = command.updateSelectionCombination(afsModel,
                    changableSelection, objectMap);
        }

        return modified;
    }

    /**
     * Like the method above, false either means nothing changed or the advanced command is
     * missing.
     */
    public boolean updateSelectionModel() {
        boolean modified = false;
        AdvancedFilterSelectorCommand command = (AdvancedFilterSelectorCommand) getComponentSelectorCommand(
                ADVANCED_FILTER_SELECTOR_COMMAND);

        if (command != null) {
            modified = command.updateSelectionModel();
        }

        return modified;
    }

    /**
     * A null key is ignored. A null component is stored, and getComponentSelectorCommand then
     * returns null for that key. Reusing a key replaces the earlier command.
     */
    public void setComponentSelectorCommand(BaseSelectorCommand component,
                                            String key)
    {
        if (key != null) {
            selectorCommands.put(key, component);
        }
    }

    /**
     * A null or unknown key yields null, which every caller in this class checks before use.
     */
    public BaseSelectorCommand getComponentSelectorCommand(String key)
    {
        BaseSelectorCommand command = null;
        if (key != null) {
            command = (BaseSelectorCommand) selectorCommands.get(key);
        }
        return command;
    }

    /**
     * Reports support for any filter, including null, without consulting the components.
     */
    public boolean isSupported(ActionSupportFilter actionFilter)
    {
        return true;
    }

    /**
     * Status comes only from the advanced command; 0 is returned when it is absent.
     */
    public int getCommandStatus(ActionSupportFilter filter)
    {
        int status = 0;
        AdvancedFilterSelectorCommand command = (AdvancedFilterSelectorCommand) this.
                getComponentSelectorCommand(ADVANCED_FILTER_SELECTOR_COMMAND);
        if (command != null) {
            status = command.getCommandStatus(filter);
        }
        return status;
    }

    /**
     * Gives the attribute to every registered component through the static helper, passing the
     * map's live value collection.
     */
    public void setCommonAttribute(String attributeName, Object attributeValue)
    {
        CompositeDynamicAttributeCommand.setCommonAttribute(
                this.selectorCommands.values(), attributeName, attributeValue);

    }

    /**
     * Collects the bean property names of each registered component's class into one HashSet, so a
     * name found in both classes appears once and the order is unspecified; the set is empty when
     * the map is null.
     */
    public Collection getCommandAttributeNames()
    {
        Set attrNames = new HashSet();
        BeanInfo beanInfo = null;
        PropertyDescriptor[] pd = null;
        Object command = null;

        if (selectorCommands != null) {

            Iterator iterator = selectorCommands.keySet().iterator();
            while (iterator.hasNext()) {
                command = selectorCommands.get(iterator.next());
                if (command != null) {
                    try {
                        beanInfo = Introspector.getBeanInfo(command.getClass());
                    }
                    catch (IntrospectionException e) {
                    }
                    // Cleared on each pass so one component's descriptors are not added again for
                    // the next.
                    pd = null;

                    if (beanInfo != null) {
                        pd = beanInfo.getPropertyDescriptors();
                    }

                    if (pd != null) {
                        attrNames = addAttributeNames(attrNames, pd);
                    }
                }
            }
        }
        return attrNames;
    }

    /**
     * Adds each descriptor's name to the given set and returns that same set; a null set or array
     * leaves it unchanged.
     */
    private Set addAttributeNames(Set attrNames, PropertyDescriptor[] pd) {
        if ((attrNames != null) && (pd != null)) {
            int size = pd.length;
            for (int i = 0; i < size; i++) {
                attrNames.add(pd[i].getName());
            }
        }
        return attrNames;
    }

    /**
     * This getter and the period-related pairs that follow, up to the remote action, forward to
     * the time-based command and yield null when it is absent.
     */
    public String getPeriodType() {
        String value = null;
        OLAPTimeBasedFilterCommand command = (OLAPTimeBasedFilterCommand) getComponentSelectorCommand(
                OLAP_TIME_BASED_FILTER_COMMAND);

        if (command != null) {
            value = command.getPeriodType();
        }

        return value;
    }

    public void setPeriodType(String value) {
        OLAPTimeBasedFilterCommand command = (OLAPTimeBasedFilterCommand) getComponentSelectorCommand(
                OLAP_TIME_BASED_FILTER_COMMAND);

        if (command != null) {
            command.setPeriodType(value);
        }

    }

    public String getNumberOfPeriods() {
        String value = null;
        OLAPTimeBasedFilterCommand command = (OLAPTimeBasedFilterCommand) getComponentSelectorCommand(
                OLAP_TIME_BASED_FILTER_COMMAND);

        if (command != null) {
            value = command.getNumberOfPeriods();
        }

        return value;
    }

    public void setNumberOfPeriods(String value) {
        OLAPTimeBasedFilterCommand command = (OLAPTimeBasedFilterCommand) getComponentSelectorCommand(
                OLAP_TIME_BASED_FILTER_COMMAND);

        if (command != null) {
            command.setNumberOfPeriods(value);
        }

    }

    public String getSelectOption() {
        String value = null;
        OLAPTimeBasedFilterCommand command = (OLAPTimeBasedFilterCommand) getComponentSelectorCommand(
                OLAP_TIME_BASED_FILTER_COMMAND);

        if (command != null) {
            value = command.getSelectOption();
        }

        return value;
    }

    public void setSelectOption(String value) {
        OLAPTimeBasedFilterCommand command = (OLAPTimeBasedFilterCommand) getComponentSelectorCommand(
                OLAP_TIME_BASED_FILTER_COMMAND);

        if (command != null) {
            command.setSelectOption(value);
        }

    }

    public String getStartingPeriodOption() {
        String value = null;
        OLAPTimeBasedFilterCommand command = (OLAPTimeBasedFilterCommand) getComponentSelectorCommand(
                OLAP_TIME_BASED_FILTER_COMMAND);

        if (command != null) {
            value = command.getStartingPeriodOption();
        }

        return value;
    }

    public void setStartingPeriodOption(String value) {
        OLAPTimeBasedFilterCommand command = (OLAPTimeBasedFilterCommand) getComponentSelectorCommand(
                OLAP_TIME_BASED_FILTER_COMMAND);

        if (command != null) {
            command.setStartingPeriodOption(value);
        }

    }

    public String getEndingPeriodOption() {
        String value = null;
        OLAPTimeBasedFilterCommand command = (OLAPTimeBasedFilterCommand) getComponentSelectorCommand(
                OLAP_TIME_BASED_FILTER_COMMAND);

        if (command != null) {
            value = command.getEndingPeriodOption();
        }

        return value;
    }

    public void setEndingPeriodOption(String value) {
        OLAPTimeBasedFilterCommand command = (OLAPTimeBasedFilterCommand) getComponentSelectorCommand(
                OLAP_TIME_BASED_FILTER_COMMAND);

        if (command != null) {
            command.setEndingPeriodOption(value);
        }

    }

    public String[] getSelectedPeriods() {
        String[] value = null;
        OLAPTimeBasedFilterCommand command = (OLAPTimeBasedFilterCommand) getComponentSelectorCommand(
                OLAP_TIME_BASED_FILTER_COMMAND);

        if (command != null) {
            value = command.getSelectedPeriods();
        }

        return value;
    }

    public void setSelectedPeriods(String[] value) {
        OLAPTimeBasedFilterCommand command = (OLAPTimeBasedFilterCommand) getComponentSelectorCommand(
                OLAP_TIME_BASED_FILTER_COMMAND);

        if (command != null) {
            command.setSelectedPeriods(value);
        }

    }

    public String getShowOption() {
        String value = null;
        OLAPTimeBasedFilterCommand command = (OLAPTimeBasedFilterCommand) getComponentSelectorCommand(
                OLAP_TIME_BASED_FILTER_COMMAND);

        if (command != null) {
            value = command.getShowOption();
        }

        return value;
    }

    public void setShowOption(String value) {
        OLAPTimeBasedFilterCommand command = (OLAPTimeBasedFilterCommand) getComponentSelectorCommand(
                OLAP_TIME_BASED_FILTER_COMMAND);

        if (command != null) {
            command.setShowOption(value);
        }

    }

    public String getSelectedStartingPeriod() {

        String value = null;
        OLAPTimeBasedFilterCommand command = (OLAPTimeBasedFilterCommand) getComponentSelectorCommand(
                OLAP_TIME_BASED_FILTER_COMMAND);

        if (command != null) {
            value = command.getSelectedStartingPeriod();
        }

        return value;
    }

    /**
     * getProcessMethodKeys also calls this with null when the period type changes.
     */
    public void setSelectedStartingPeriod(String value) {
        OLAPTimeBasedFilterCommand command = (OLAPTimeBasedFilterCommand) getComponentSelectorCommand(
                OLAP_TIME_BASED_FILTER_COMMAND);

        if (command != null) {
            command.setSelectedStartingPeriod(value);
        }

    }

    public String getSelectedEndingPeriod() {
        String value = null;
        OLAPTimeBasedFilterCommand command = (OLAPTimeBasedFilterCommand) getComponentSelectorCommand(
                OLAP_TIME_BASED_FILTER_COMMAND);

        if (command != null) {
            value = command.getSelectedEndingPeriod();
        }

        return value;
    }

    public void setSelectedEndingPeriod(String value) {
        OLAPTimeBasedFilterCommand command = (OLAPTimeBasedFilterCommand) getComponentSelectorCommand(
                OLAP_TIME_BASED_FILTER_COMMAND);

        if (command != null) {
            command.setSelectedEndingPeriod(value);
        }

    }

    /**
     * Stored on the time-based command, where getProcessMethodKeys reads it back through
     * getRemoteAction to detect a period-type change.
     */
    public void setRemoteAction(String value) {
        OLAPTimeBasedFilterCommand command = (OLAPTimeBasedFilterCommand) getComponentSelectorCommand(
                OLAP_TIME_BASED_FILTER_COMMAND);

        if (command != null) {
            command.setRemoteAction(value);
        }

    }

    public String getRemoteAction() {
        String value = null;
        OLAPTimeBasedFilterCommand command = (OLAPTimeBasedFilterCommand) getComponentSelectorCommand(
                OLAP_TIME_BASED_FILTER_COMMAND);

        if (command != null) {
            value = command.getRemoteAction();
        }

        return value;
    }

    /**
     * The where checkbox belongs to the advanced command, unlike the period properties just above.
     */
    public void setWhereCheckbox(String value) {
        AdvancedFilterSelectorCommand command = (AdvancedFilterSelectorCommand) getComponentSelectorCommand(
                ADVANCED_FILTER_SELECTOR_COMMAND);

        if (command != null) {
            command.setWhereCheckbox(value);
        }

    }

    public String getWhereCheckbox() {
        String value = null;
        AdvancedFilterSelectorCommand command = (AdvancedFilterSelectorCommand) getComponentSelectorCommand(
                ADVANCED_FILTER_SELECTOR_COMMAND);

        if (command != null) {
            value = command.getWhereCheckbox();
        }

        return value;
    }
}

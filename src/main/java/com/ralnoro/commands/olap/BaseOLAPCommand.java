package com.ralnoro.commands.olap;

import com.ralnoro.actionprovider.CommandStatusInterface;
import com.ralnoro.actionprovider.CommandSupportedInterface;
import com.ralnoro.commands.ContentsChangedInterface;
import com.ralnoro.storage.olap.OLAPDataSetInterface;

import java.util.HashMap;

/**
 * Base of the OLAP commands (drill, expand, collapse, move, shift, rotate, swap, isolate,
 * remove, sort, show detail). A command acts on the OLAP data set model its host sets, runs
 * in a Swing client or in a web application, and after a run tells the host whether the
 * contents of the model changed, with the event information and the event source.
 * Subclasses do the work in {@link #execute(Object)} and answer
 * {@link #isSupported(com.ralnoro.actionprovider.ActionSupportFilter)} and
 * {@link #getCommandStatus(com.ralnoro.actionprovider.ActionSupportFilter)}.
 */
public abstract class BaseOLAPCommand
        implements CommandSupportedInterface, CommandStatusInterface, ContentsChangedInterface {

    /** The name of the command (in a Swing client, the name of the menu action). */
    protected String name;

    /** True when the command runs in a Swing client, false in a web application. */
    protected boolean swing;

    /** The OLAP data set the command acts on. */
    protected OLAPDataSetInterface model;

    /** True when the last run changed the contents of the model. */
    protected boolean contentsChanged;

    /** The information about the last change, for the listeners of the model. */
    protected HashMap eventInfo = new HashMap();

    /** The object whose contents the last run changed. */
    protected Object eventSource;

    /**
     * No name, and the command takes itself to run in a web application until setSwing(true).
     */
    public BaseOLAPCommand() {
        this(null);
    }

    /**
     * @param name the name of the command
     */
    public BaseOLAPCommand(String name) {
        // swing starts false: a command built from a name alone acts as in a web application.
        this(name, false);
    }

    /**
     * @param name the name of the command
     * @param swing true when the command runs in a Swing client
     */
    public BaseOLAPCommand(String name, boolean swing) {
        this.name = name;
        this.swing = swing;
    }

    /**
     * Runs the command on the model.
     * @param parameter what the host passes with the run (may be null)
     */
    public abstract void execute(Object parameter);

    public String getName() {
        return name;
    }

    /**
     * Returns the OLAP data set the command acts on.
     */
    public OLAPDataSetInterface getModel() {
        return model;
    }

    /**
     * Sets the OLAP data set the command acts on.
     */
    public void setModel(OLAPDataSetInterface model) {
        // Setting a model does not reset contentsChanged, eventInfo or eventSource.
        this.model = model;
    }

    public boolean isSwing() {
        return swing;
    }

    public void setSwing(boolean swing) {
        this.swing = swing;
    }

    public boolean isContentsChanged() {
        // Nothing in this class sets or resets it; each subclass run must set it, or a former
        // run's value is reported.
        return contentsChanged;
    }

    /**
     * Returns the information about the last change (such as "ROW" -> "INITIALIZE").
     */
    public HashMap getEventInfo() {
        // The live map, not a copy; nothing here clears it between runs.
        return eventInfo;
    }

    public Object getEventSource() {
        return eventSource;
    }

    public void setEventSource(Object eventSource) {
        // The host reads it after a run to know which views to refresh.
        this.eventSource = eventSource;
    }
}

package com.ralnoro.commands.dataselectors;

import com.ralnoro.commands.CompositeDynamicAttributeCommand;
import com.ralnoro.dataselectors.DataSelectorInterface;
import com.ralnoro.util.UncheckedException;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Base of the commands that drive a selector (a dialog in a Swing client, a page in a web
 * application) over a model: the host sets the model, the selector, the request attributes and
 * the mode, then calls {@link #execute(Object)}, which dispatches by the mode:
 * <ul>
 * <li>SHOW: the subclass builds the selector model from the model and hands it to the
 * selector, which is then shown;</li>
 * <li>PROCESS: a web request changed the selector's state, which the subclass applies
 * without closing the selector;</li>
 * <li>COMMIT: the subclass applies the selector model to the model and marks the contents as
 * changed;</li>
 * <li>CANCEL: the changes are dropped and the selector closed.</li>
 * </ul>
 * After a run the host reads {@link #isContentsChanged()}, {@link #getEventInfo()} and
 * {@link #getEventSource()} to refresh its views.
 */
public class BaseSelectorCommand {

    /**
     * Modes are compared ignoring case; null or any other text runs SHOW.
     */
    public static final String SHOW = "SHOW";
    public static final String PROCESS = "PROCESS";
    public static final String COMMIT = "COMMIT";
    public static final String CANCEL = "CANCEL";

    /** The properties the host sets itself, which posted values never set. */
    private static final Set OWN_PROPERTIES = new HashSet(Arrays.asList(new String[] {
        "model", "selector", "selectorModel", "mode", "modal", "complete", "eventSource" }));

    /** The name of the command (in a Swing client, the name of the menu action). */
    protected String name;

    /** The class name of the action provider that offers this command. */
    protected String actionClass;

    /** The model the command acts on (a query, a query provider, an OLAP data set ...). */
    protected Object model;

    /** The selector the command drives. */
    protected DataSelectorInterface selector;

    /** The model of the selector, built from the model when the selector is shown. */
    protected Object selectorModel;

    /** What the next run does: SHOW, PROCESS, COMMIT or CANCEL. */
    protected String mode = SHOW;

    protected boolean modal = true;

    /** True once the selector's work is done (committed, cancelled or closed). */
    protected boolean complete;

    /** True when the last run changed the contents of the model. */
    protected boolean contentsChanged;

    /** The information about the last change, for the listeners of the model. */
    protected HashMap eventInfo = new HashMap();

    /** The object whose contents the last run changed. */
    protected Object eventSource;

    /** The attributes the host sets for a run, such as "request" and "response" in a web application. */
    protected Map attributes = new HashMap();

    public BaseSelectorCommand() {
    }

    /**
     * @param name the name of the command
     */
    public BaseSelectorCommand(String name) {
        this.name = name;
    }

    /**
     * @param name the name of the command
     * @param actionClass the class name of the action provider that offers it
     */
    public BaseSelectorCommand(String name, String actionClass) {
        this(name);
        this.actionClass = actionClass;
    }

    /**
     * Runs the step of the selector's life that the mode names (SHOW when none is set).
     */
    public void execute(Object parameter) {
        // Cleared first, so that a run that changes nothing does not report the change of a former
        // run.
        contentsChanged = false;
        String current = mode == null ? SHOW : mode;
        if (PROCESS.equalsIgnoreCase(current)) {
            process(parameter);
        } else if (COMMIT.equalsIgnoreCase(current)) {
            try {
                commit(parameter);
            } catch (IOException e) {
                // commit may throw IOException, which execute cannot declare, so it leaves as
                // unchecked.
                throw new UncheckedException(e, null);
            }
        } else if (CANCEL.equalsIgnoreCase(current)) {
            cancel(parameter);
        } else {
            show(parameter);
        }
    }

    /**
     * Shows the selector; subclasses first set its model.
     */
    protected void show(Object parameter) {
        complete = false;
        if (selector != null) {
            // The selector shows whatever model it holds, so subclasses set it before calling
            // this.
            selector.setVisible(true);
        }
    }

    /**
     * Applies a change of the selector's state; the selector stays open. The values posted
     * with a web request (the parameter, when it is a map of names to values, else the
     * parameters of the "request" attribute) are set on the command's properties of the same
     * names, which subclasses then apply.
     */
    protected void process(Object parameter) {
        complete = false;
        // A map passed as the parameter wins over the parameters of the "request" attribute.
        Map parameters = parameter instanceof Map ? (Map) parameter : getRequestParameters();
        if (parameters != null) {
            // The command passes as a one-element collection so that the shared setter lookup and
            // conversion apply to its own properties.
            List self = Collections.singletonList(this);
            for (Iterator it = parameters.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry entry = (Map.Entry) it.next();
                // Non-String keys, and names matching no writable property, are passed over.
                if (entry.getKey() instanceof String && !OWN_PROPERTIES.contains(entry.getKey())) {
                    CompositeDynamicAttributeCommand.setCommonAttribute(self,
                            (String) entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /**
     * Returns the parameters of the "request" attribute, or null.
     */
    private Map getRequestParameters() {
        Object request = getAttribute("request");
        if (request != null) {
            try {
                // The request type belongs to the web container, so it is reached by reflection.
                Method method = request.getClass().getMethod("getParameterMap", new Class[0]);
                // In the servlet API each value is a String[]; a String property gets its first
                // element.
                Object parameters = method.invoke(request, new Object[0]);
                if (parameters instanceof Map) {
                    return (Map) parameters;
                }
            } catch (Exception e) {
                // a request without parameters
            }
        }
        // Also null when the request has no getParameterMap or the call fails.
        return null;
    }

    /**
     * Ends the work of the selector after its changes have been applied.
     */
    protected void commit(Object parameter) throws IOException {
        // This base reports no change; a subclass that applied the selector model sets
        // contentsChanged itself.
        complete = true;
    }

    /**
     * Drops the changes: nothing is reported as changed and the selector is closed.
     */
    public void cancel(Object parameter) {
        cancelSelector();
    }

    /**
     * Drops the changes: nothing is reported as changed and the selector is closed.
     */
    public void cancel() {
        cancelSelector();
    }

    private void cancelSelector() {
        // Cleared here too because the public cancel methods may be called outside execute.
        contentsChanged = false;
        if (selector != null) {
            selector.setVisible(false);
        }
        // Complete even when no selector is set.
        complete = true;
    }

    /**
     * Hides the selector and marks the command complete.
     */
    protected void closeSelector() {
        if (selector != null) {
            selector.setVisible(false);
        }
        // Unlike cancel, leaves contentsChanged as it is, so a committed change is still reported.
        setComplete(true);
    }

    public String getName() {
        return name;
    }

    public Object getModel() {
        return model;
    }

    public void setModel(Object model) {
        this.model = model;
    }

    public DataSelectorInterface getSelector() {
        return selector;
    }

    public void setSelector(DataSelectorInterface selector) {
        this.selector = selector;
    }

    public Object getSelectorModel() {
        return selectorModel;
    }

    public void setSelectorModel(Object selectorModel) {
        this.selectorModel = selectorModel;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public boolean isModal() {
        return modal;
    }

    public void setModal(boolean modal) {
        this.modal = modal;
    }

    public boolean isComplete() {
        return complete;
    }

    public void setComplete(boolean complete) {
        this.complete = complete;
    }

    public Object getAttribute(String attributeName) {
        return attributes.get(attributeName);
    }

    /**
     * Sets an attribute for the runs; a null value removes it.
     */
    public void setAttribute(String attributeName, Object value) {
        // Removing "request" makes isSwing true again.
        if (value == null) {
            attributes.remove(attributeName);
        } else {
            attributes.put(attributeName, value);
        }
    }

    /**
     * True when the command runs in a Swing client: web requests set the "request" attribute.
     */
    protected boolean isSwing() {
        // Also true before the host has set any attributes.
        return getAttribute("request") == null;
    }

    /**
     * Returns the locale of the user: the "locale" attribute, else the locale of the web
     * request, else the default locale.
     */
    public Locale getLocale() {
        // An explicit "locale" attribute wins over the locale of the web request.
        Object locale = getAttribute("locale");
        if (locale instanceof Locale) {
            return (Locale) locale;
        }
        Object request = getAttribute("request");
        if (request != null) {
            try {
                // The request type belongs to the web container, so it is reached by reflection.
                Method method = request.getClass().getMethod("getLocale", new Class[0]);
                Object requestLocale = method.invoke(request, new Object[0]);
                if (requestLocale instanceof Locale) {
                    return (Locale) requestLocale;
                }
            } catch (Exception e) {
                // no locale on this request
            }
        }
        return Locale.getDefault();
    }

    public boolean isContentsChanged() {
        return contentsChanged;
    }

    /**
     * Returns the information the last run left for the host (what changed, values asked for,
     * errors).
     */
    public HashMap getEventInfo() {
        // The command's own map, not a copy; execute never clears it, so entries of former runs
        // stay unless removed.
        return eventInfo;
    }

    public Object getEventSource() {
        return eventSource;
    }

    public void setEventSource(Object eventSource) {
        this.eventSource = eventSource;
    }
}

package com.ralnoro.commands.dataselectors;

import com.ralnoro.actionprovider.ActionSupportFilter;
import com.ralnoro.actionprovider.CommandStatusInterface;
import com.ralnoro.actionprovider.CommandSupportedInterface;
import com.ralnoro.dataselectors.DataSelectorInterface;
import com.ralnoro.dataselectors.format.DataItemFormatAdapter;
import com.ralnoro.entities.AttributeSetException;
import com.ralnoro.iquery.intelligentquery.BusinessQueryProviderInterface;
import com.ralnoro.iquery.intelligentquery.IntelligentQueryException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.StructureOfDataItem;
import com.ralnoro.iquery.metadata.serverprop.formats.SASFormatDescriptionUtil;
import com.ralnoro.swing.visuals.dataselectors.format.FormatAdapterInterface;
import com.ralnoro.swing.visuals.dataselectors.format.FormatTypeAdapterInterface;
import com.ralnoro.swing.visuals.tableview.TableViewUtil;
import com.ralnoro.util.Strings;
import com.ralnoro.util.log.LoggerRepository;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.table.TableModel;

/**
 * Command to process selection of formats.
 */
public class FormatSelectorCommand
    extends BaseSelectorCommand
    implements CommandSupportedInterface,
               CommandStatusInterface {

    /**
     * This prefix, and the errorMessage prefix below, start resource bundle keys.
     */
    public static final String RB_KEY        = "FormatSelectorCommand.";
    public static final String ERROR_MESSAGE = "errorMessage.";
    public static final String FORMAT_TYPE_CHANGED = "formatTypeChanged";
    public static final String FORMAT_SELECTED = "formatSelected";


    /**
     * Represents the possible actions.
     * Values should be FormatSelectorCommand.FORMAT_TYPE_CHANGED or
     * FormatSelectorCommand.FORMAT_SELECTED.
     * @see com.ralnoro.commands.dataselectors.FormatSelectorCommand#FORMAT_TYPE_CHANGED
     * @see com.ralnoro.commands.dataselectors.FormatSelectorCommand#FORMAT_SELECTED
     */
    private String action;

    /**
     * Represents the format type.
     */
    private String formatType;
	
    /**
     * Represents the possible formats.
     * Valid values depend on the formatType
     */
    private String format;

    /**
     * The width
     */
    private String width;

    /**
     * The decimal width
     */
    private String decimalWidth;

    /**
     * The userDefinedFormat setting
     * Values should be false, true.
     */
    private String userDefinedFormat;
	
    /**
     * Map used when response info.
     */
    protected Map actionInfo = new HashMap();

    /**
     * The field is static, so the current phase is shared by every instance of this class and is
     * overwritten by whichever instance runs last.
     */
    public static String mode = "SHOW";

    /** The DataItem we're editing */
    private DataItem dataItem;

    /** Variable that signals this is an olap model so some actions are different */
    private boolean isOLAP;

    /**
     * Constructor.
     */
    public FormatSelectorCommand() {
      super();
	}

    /**
     * Constructor.
     * @param name Name of this command.
     */
    public FormatSelectorCommand(String name) {
      this(name, null);
    }

    /**
     * Constructor.
     * @param name Name of this command.
     * @param actionClass Name of the Struts Action Class that instantiates
     * this class.
     */
    public FormatSelectorCommand(String name, String actionClass) {
      super(name, actionClass);
    }

    /**
     * Invokes selector and passes it to visual.
     * Sets required attributes.
     * @param object
     */
    protected void show(Object object) {
		mode = "SHOW";

        Object model = getModel();

        FormatAdapterInterface adapter = null;
        // A model that already is a format adapter is used as it is. Otherwise an adapter is built
        // from the stored DataItem, but only when the model supplies a business query.
        if (model instanceof FormatAdapterInterface) {
            adapter = (FormatAdapterInterface) model;
        }
        else {
            BusinessQuery bq = null;
            if (model instanceof BusinessQueryProviderInterface) {
                bq = ((BusinessQueryProviderInterface)model).getBusinessQuery();
            }
            if (model instanceof BusinessQuery) {
                bq = (BusinessQuery)model;
            }

            DataItem di = getDataItem();

            if (bq != null) {
                adapter = new DataItemFormatAdapter(di);
            }
        }

        DataSelectorInterface selector = getSelector();

        // The selector model is set only when both an adapter and a selector exist. Otherwise the
        // selector keeps whatever model it had before.
        if (adapter != null && selector != null) {
            // set selector model
            setSelectorModel(adapter);
            selector.setSelectorModel(adapter);
        }

		eventInfo.clear();
		actionInfo.clear();
		super.show(object);
	}

    /**
     * Cleans up objects.
     */
    protected void cleanUp() {
        // This needs a non-null selector. Clearing the model references stops a later show from
        // seeing this run's model.
        getSelector().setSelectorModel(null);
        setSelectorModel(null);
        setModel(null);
    }

    /**
     * Determines if the command was invoked from swing
     * @return boolean Returns true if the command was invoked from swing.
     */
    protected boolean isSwing() {
        // Web invocations always set a "request" attribute, so its absence is taken to mean the
        // command was invoked from Swing.
        return getAttribute("request") == null;
    }

    /**
     * Processes selector data.
     * @param object
     * Sets required attributes.
     */
    protected void process(Object object) {
		mode = "PROCESS";
        eventInfo.clear();
		
        super.process(object);

        boolean modified = false;

        String act = getAction();
        // Only the two named actions lead to an event. With any other action, or with no model,
        // contentsChanged stays as it was and no event data is sent.
        if (act != null && getModel() != null) {
            if (FORMAT_TYPE_CHANGED.equals(act)) {
		      eventInfo.put(FORMAT_TYPE_CHANGED, getFormatType());
			  modified = true;
            }
            else if (FORMAT_SELECTED.equals(act)) {
		      eventInfo.put(FORMAT_SELECTED, getFormat());
			  modified = true;
            }
        }

        if (modified) {
            contentsChanged = true;
            eventSource = getModel();

		    eventInfo.put("request", getAttribute("request"));
		    eventInfo.put("response", getAttribute("response"));
        }

    }

    /**
     * Cancels the command.
     * @param object
     */
    public void cancel(Object object) {

        eventInfo.clear();

        cleanUp();
		super.cancel(object);
	}

    /**
     * Commits format selector data.
     * @param object
     * Required attributes.
     *         - "userDefinedFormat": true if the format is a user-defined format
     */
    protected void commit(Object object)
        throws IOException {
		mode = "COMMIT";
        eventInfo.clear();

        boolean changed = false;

        DataItem di = getDataItem();

        FormatAdapterInterface formatAdapter = (FormatAdapterInterface)getSelectorModel();
        FormatTypeAdapterInterface formatTypeAdapter = null;
        if (formatAdapter instanceof FormatTypeAdapterInterface) { 
            formatTypeAdapter = (FormatTypeAdapterInterface)formatAdapter;
        }

        String formatString = null;
        String f = getFormat();

        // A user-defined format gets only a trailing period, and width and decimal width are
        // ignored. For example, "myfmt" becomes "myfmt.".
        if ("true".equalsIgnoreCase(getUserDefinedFormat())) {
            // the format is a user-defined format:
            formatString = f + ".";
        }
        else {
            // With an empty or blank format name, formatString stays null and the format is
            // cleared.
            if (f != null && f.trim().length() > 0) {
                int iWidth = -1;
                if (getWidth() != null) {
                    // The width strings must be integers or a NumberFormatException escapes
                    // commit. A missing value becomes -1, which selects the shorter overload.
                    iWidth = new Integer(getWidth()).intValue();
                }
                int iDecimalWidth = -1;
                if (getDecimalWidth() != null) {
                    iDecimalWidth = new Integer(getDecimalWidth()).intValue();
                }

                // A decimal width is used only together with a width. If only the decimal width is
                // given, it is dropped.
                if (iWidth >= 0 && iDecimalWidth >= 0) {
                    formatString = SASFormatDescriptionUtil.getFormatDescriptionString(f, iWidth, iDecimalWidth);
                }
                else if (iWidth >= 0) {
                    formatString = SASFormatDescriptionUtil.getFormatDescriptionString(f, iWidth);
                }
                else {
                    formatString = SASFormatDescriptionUtil.getFormatDescriptionString(f);
                }
            }
        }

        try {
            // When the selector model is also a format type adapter, it takes precedence over the
            // DataItem. The format is written only when it differs from the current one under this
            // comparison, which is what sets changed.
            if (formatTypeAdapter != null) {
                if (!Strings.equal(formatTypeAdapter.getFormat(), formatString, true, true)) {
                    formatTypeAdapter.setFormat(formatString);
                    changed = true;
                }
            }
            else if (di != null) {
                if (!Strings.equal(di.getFormat(), formatString, true, true)) {
                    di.setFormat(formatString);
                    changed = true;
                }
            }

            // The event is raised even when nothing changed, and it always carries the resulting
            // format string, which may be null.
            contentsChanged = true;
            eventSource = getModel();

		    eventInfo.put("request", getAttribute("request"));
		    eventInfo.put("response", getAttribute("response"));
            eventInfo.put("format", formatString);
            // isOLAP is set by getCommandStatus, so this reflects the last status check made on
            // this instance.
            if (isOLAP && changed) {
                eventInfo.put("ROW_COLUMN", "INITIALIZE");
            }

            // if the model is intelli query then we have to refresh
            if (changed && model instanceof BusinessQueryProviderInterface) {
                try {
                    ((BusinessQueryProviderInterface)model).refreshBusinessQuery(((BusinessQueryProviderInterface)model).getBusinessQuery());
                } catch (IntelligentQueryException e) {
                    LoggerRepository.getLogger(getClass().getName(), null).error(e.getMessage(), e);
                }
            }
        }
        catch (MetadataException e) {
            LoggerRepository.getLogger(getClass().getName(), null).error(e.getMessage(), e);
        }

        // Cleanup runs even after a MetadataException, so the selector never keeps this run's
        // model.
        cleanUp();
        super.commit(object);
    }

    /**
     * Sets the name of the action to be executed.
     * @param value String Name of the action to be executed.
     */
    public void setAction(String value) {
      action = value;
    }

    /**
     * Returns the name of the action to be executed.
     * @return String Name of the action to be executed.
     */
    public String getAction() {
      return action;
    }

    /**
     * Get the identifier used for the selector.
     * @return String The unique identifier used for the selector.
     */
    protected static String getID(Object object) {
        // The hex identity hash is unique only among live objects, and null gives a null id.
        String id = null;
        if (object != null) {
            id = Integer.toHexString(System.identityHashCode(object));
        }

        return id;
    }

    /**
     * Determines the status of this command for the selected object.
     * @param filter ActionSupportFilter
     * @return int The command status.
     */
    public int getCommandStatus(ActionSupportFilter filter) {

        // Status values used here are 0 for enabled, 4 for a data item that cannot be formatted
        // and 2 for a model without a business query.
        int status = 0;

        Object model = filter.getAttribute("model");

        BusinessQuery bq = null;
        BusinessModel bm = null;

        if( model instanceof BusinessQueryProviderInterface){
            bq = ((BusinessQueryProviderInterface) model).getBusinessQuery();
        }
        else if (model instanceof BusinessQuery) {
            bq = (BusinessQuery)model;
        }

        DataItem di = null;

        if (bq != null) {
            bm = bq.getBusinessModel();
            // A missing business model is treated as relational, so the bq.getResultItems
            // fallback below is used for it.
            if (bm == null || !bm.getStructure().isOLAP()) {
                // relational model
                isOLAP = false;

                Object columnName = filter.getAttribute("columnName");
                Object column = filter.getAttribute("column");
                Object columnId = null;

                // The "column" attribute is one-based while TableViewUtil takes a zero-based
                // index, hence the minus one. For example, column 3 looks up index 2.
                if (model instanceof TableModel && column instanceof Integer) {
                    columnId = TableViewUtil.getColumnName((TableModel)model, ((Integer)column).intValue()-1);
                }

                List dataItems;
                if (bm != null) {
                    dataItems = bm.getObjects(1, DataItem.class);
                }
                else {
                    dataItems = bq.getResultItems();
                }

                DataItem currItem;
                for (int j = 0, size = dataItems.size(); j < size; j++) {
                    currItem = (DataItem)dataItems.get(j);
                    if (currItem != null) {
                        // A result-set ID match from the table takes priority. The label is
                        // compared only when no column ID could be derived.
                        if (columnId != null) {
                            if (currItem.getResultSetID().equals(columnId)) {
                                di = currItem;
                            }
                        }
                        else if (columnName != null) {
                            if (currItem.getLabel().equals(columnName)) {
                                di = currItem;
                            }
                        }
                        // The matched item is stored on the filter as "dataItem" so later steps
                        // can use it, and the search stops at the first match even if storing it
                        // fails.
                        if (di != null) {
                            try {
                                filter.setAttribute("dataItem", di);
                                break;
                            } catch (AttributeSetException e) {
                                LoggerRepository.getLogger(getClass().getName(), null).error(e.getMessage(), e);
                                break;
                            }
                        }
                    }
                }
            }
            else {
                // olap model
                isOLAP = true;
                // For OLAP models the filter must carry a Boolean "isMeasure"; if it is missing,
                // the unboxing throws. Only measures can be formatted.
                boolean isMeasure = ((Boolean)filter.getAttribute("isMeasure")).booleanValue();
                if (!isMeasure) {
                    status = 4;
                }
                else {
                    Object dataItem = filter.getAttribute("dataItem");
                    if (dataItem != null && dataItem instanceof DataItem) {
                       di = (DataItem)dataItem;
                    }
                }
            }

            // An item is disabled if it is read-only, unresolved or does not allow other formats.
            // When no item was found, status stays as set above.
            if (di != null) {
                if (di.isReadOnly()) {
                    status = 4;
                }
                else if (di.isUnresolved()) {
                    status = 4;
                }
                else if (!di.isActionSupported(DataItemActionType.OTHER_FORMAT)) {
                    status = 4;
                }
            }
        }
        else {
            status = 2;
        }
        return status;
    }

private boolean isMeasure(DataItem dataItem){

	StructureOfDataItem dataItemStructure = dataItem.getStructure();

	// A column counts as a measure only when its expression type is 2 and its usage is not
	// category. Every other structure is treated as not a measure.
	if(dataItemStructure == StructureOfDataItem.STRUCTURE_MEASURE){
		return true;
	}

	if(dataItemStructure == StructureOfDataItem.STRUCTURE_COLUMN){
		if(dataItem.getExpressionType() == 2) {
			if(!(dataItem.getUsage() == DataItemActionType.USAGE_CATEGORY)) {
				return true;
			}
			else{
				return false;
			}
		}
		else {
			return false;
		}
	}
	return false;
}

    /**
     * Support is always reported. Whether the command is enabled is decided only by
     * getCommandStatus.
     */
    public boolean isSupported(ActionSupportFilter actionFilter) {
		return true;
    }

    public DataItem getDataItem() {
        return dataItem;
    }

    public void setDataItem(DataItem dataItem) {
        this.dataItem = dataItem;
    }

	public String getFormatType() {
		return formatType;
	}

	/**
	 * @param formatType The formatType to set.
	 */
	public void setFormatType(String formatType) {
		this.formatType = formatType;
	}

	/**
	 * @return Returns the format.
	 */
	public String getFormat() {
		return format;
	}

	/**
	 * @param format The format to set.
	 */
	public void setFormat(String format) {
		this.format = format;
	}


	/**
	 * @return Returns the decimalWidth.
	 */
	public String getDecimalWidth() {
		return decimalWidth;
	}

	/**
	 * @param decimalWidth The decimalWidth to set.
	 */
	public void setDecimalWidth(String decimalWidth) {
		this.decimalWidth = decimalWidth;
	}

	/**
	 * @return Returns the width.
	 */
	public String getWidth() {
		return width;
	}

	/**
	 * @param width The width to set.
	 */
	public void setWidth(String width) {
		this.width = width;
	}

	/**
	 * @return Returns the userDefinedFormat.
	 */
	public String getUserDefinedFormat() {
		return userDefinedFormat;
	}

	/**
	 * @param userDefinedFormat The userDefinedFormat to set.
	 */
	public void setUserDefinedFormat(String userDefinedFormat) {
		this.userDefinedFormat = userDefinedFormat;
	}

}

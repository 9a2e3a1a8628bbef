package com.ralnoro.commands.dataselectors;

import com.ralnoro.actionprovider.ActionSupportFilter;
import com.ralnoro.actionprovider.CommandSupportedInterface;
import com.ralnoro.iquery.dataretrieval.convenience.olap.ShowDetail;
import com.ralnoro.iquery.intelligentquery.BusinessQueryProviderInterface;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.DrillThroughToDetail;
import com.ralnoro.storage.jdbc.JDBCToTableModelAdapter;
import com.ralnoro.storage.olap.CubeInterface;
import com.ralnoro.storage.olap.Filter;
import com.ralnoro.storage.olap.MetadataInterface;
import com.ralnoro.storage.olap.OLAPDataSetInterface;
import com.ralnoro.storage.olap.TupleElementInterface;
import com.ralnoro.util.log.LoggerRepository;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;

/**
 *
 * This (conditional) command returns detailed data behind an aggregate value.
 * It displays the detailed data in the selector.
 *
 */
public class ShowDetailSelectorCommand extends BaseSelectorCommand implements CommandSupportedInterface {
	/** Indicates if the command should be executed with swing, false by default. */
	protected boolean swing = false;
	protected boolean contentsChanged;
	protected HashMap eventInfo;
	protected Object eventSource;

    private TupleElementInterface[] tupleElements;
    
    /**
     * Default constructor.
     * @ibm-api
     */
    public ShowDetailSelectorCommand() {
        this("");
    }

	/**
	 * Contructor.
	 * @param name The name of the Swing JAction. The name is shown on menudisplay.
     * @ibm-api
	 */
	public ShowDetailSelectorCommand(String name) {
        super(name);
		eventInfo = new HashMap(2);
	}

	/**
	 * Contructor.
	 * @param name The name of the Swing JAction. The name is shown on menudisplay.
	 * @param swing  Indicates if the command should be executed with swing.
     * @ibm-api
	 *
	 */
	public ShowDetailSelectorCommand(String name, boolean swing) {
		super(name);
		setSwing(swing);
		eventInfo = new HashMap(2);
	}

	/**
	 * Contructor.
	 * @param name The name of the Swing JAction. The name is shown on menudisplay.
	 * @param actionClass Name of the class that overrides the BaseActionProvider
     * @ibm-api
	 *
	 */
	public ShowDetailSelectorCommand(String name, String actionClass) {
        // The delegated constructor already creates the event map, so this replaces it with a
        // fresh empty one.
        this(name);
		this.actionClass = actionClass;
		eventInfo = new HashMap(2);
	}

	protected void show(final Object model) {
		ResultSet detailResultSet = null;
		try {
			Object selectorModel = getModel();
            
            // The detail query runs only when tuple elements were set beforehand; otherwise the
            // selector keeps its current model.
            tupleElements = getTupleElements();
                
            if (tupleElements != null) {
                // The selector model is assumed to be an OLAP data set; any other type throws here
                // and is only logged.
                detailResultSet = ShowDetail.getDetailData((OLAPDataSetInterface)selectorModel, tupleElements);
                JDBCToTableModelAdapter adapter = new JDBCToTableModelAdapter(detailResultSet);
                selector.setSelectorModel(adapter);
            }

    	    // The parent show runs even when no detail data was loaded.
    	    super.show(model);
        }
        catch (Exception e) {
            LoggerRepository.getLogger(this.getClass().getName(), null).error(e.getMessage(), e);
        }
        finally {
            // The result set is closed after the selector is shown, so the adapter is expected to
            // have read what it needs by then; a close failure is only logged.
            try {
                if (detailResultSet != null) {
                    detailResultSet.close();
                }
            } catch (SQLException e) {
                LoggerRepository.getLogger(this.getClass().getName(), null).error(e.getMessage(), e);
            }
        }
	}
	protected void commit(Object model) throws IOException {

		super.commit(model);

	}
    
    // Determine if ShowDetail is supported given the current configuration.
	public boolean isSupported(ActionSupportFilter filter) {
        TupleElementInterface[] elements = (TupleElementInterface[]) filter.getAttribute("tupleElements");

        // Without selected tuple elements there is nothing to drill into, so the command reports
        // unsupported.
        if (elements != null && elements.length > 0) {
            try {
                // First, see if ShowDetail is even possible based on the current selection.
                Object model =  filter.getAttribute("model");

                boolean isIQShowDetailEnabled = false;
                // A model that is not an OLAP data set leaves the flag false, so the method
                // returns before the unconditional cast below.
                if( model instanceof OLAPDataSetInterface ) {
                    isIQShowDetailEnabled = ShowDetail.isShowDetailValid((OLAPDataSetInterface)model, elements);
                }
                if (!isIQShowDetailEnabled) {
                    return false;
                }

                // Next, see if ShowDetail is enabled on the cube metadata.  (Note, cube metadata may co-exist with business metadata)
                String cubeName = ((OLAPDataSetInterface)model).getCubeName();

                if (cubeName == null) {
                    return false;
                }
                Filter cubeFilter = new Filter();
                cubeFilter.setCubeName(cubeName);
                MetadataInterface metaData =  ((OLAPDataSetInterface)model).getDatabaseMetadata();
                CubeInterface [] cubes = metaData.getCubes(cubeFilter);
                // Only the first cube returned for the name is consulted; an empty result throws
                // here and is caught below, which yields false.
                boolean cubeDrillThroughEnabled = cubes[0].isDrillThroughEnabled();
                
                // The business model can only narrow an enabled cube: its first
                // DrillThroughToDetail rule decides, and with no rule or no model the cube setting
                // stands.
                if (cubeDrillThroughEnabled) {
                    if (model instanceof BusinessQueryProviderInterface) {
                        
                        BusinessQuery bq = ((BusinessQueryProviderInterface)model).getBusinessQuery();
                        BusinessModel bm = bq.getBusinessModel();
                        if (bm != null) {
                            
                            // The class object is loaded once by name and cached in a static
                            // field; a missing class surfaces as NoClassDefFoundError, which is
                            // not caught here.
                            List rules = bm.getObjects(true, drillThroughToDetailClass==null?(drillThroughToDetailClass=loadClass("com.ralnoro.iquery.metadata.business.DrillThroughToDetail")):drillThroughToDetailClass);
                            
                            if (rules != null && !rules.isEmpty()) {
                                DrillThroughToDetail dttdRule = (DrillThroughToDetail) rules.get(0);
                                cubeDrillThroughEnabled = dttdRule.isDrillThroughAllowed();
                            }
                        }
                    }
                }
                
                return cubeDrillThroughEnabled;
            }
            catch (Exception e) {
                LoggerRepository.getLogger(this.getClass().getName(), null).error(e.getMessage(), e);
            }   
        }
        
        return false;
    }

    /**
     * @ibm-private-in-progress
     */
    public TupleElementInterface[] getTupleElements() {
        return tupleElements;
    }

    /**
     * @ibm-private-in-progress
     */
    public void setTupleElements(TupleElementInterface[] e) {
        tupleElements = e;	
    }
	//Change notification methods

    public boolean isContentsChanged() {
		return contentsChanged;
	}

	/**
	 * Event info is exposed only while contents are marked changed; otherwise callers get null.
	 */
	public HashMap getEventInfo() {
		if(contentsChanged) {
			return eventInfo;
		}
		else return null;
	}

	public Object getEventSource() {
		return eventSource;
	}

	public void setEventSource(Object source) {
		eventSource = source;
	}

	/**
	 * @ibm-private-in-progress
	 * @param swing  Indicates if the command should be executed with swing.
	 */
	
	public void setSwing(boolean swing) {
		this.swing = swing;
	}

    public boolean isSwing() {
        return swing;
    }

    static Class drillThroughToDetailClass;

    static Class loadClass(String string) {
        try {
            return Class.forName(string);
        } catch (ClassNotFoundException e) {
            // Converts the checked exception into an error so callers need no throws clause,
            // keeping the original cause.
            throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(e);
        }
    }


}

/*
 * Adapts a BusinessQuery to the calculated-item list base class by handing it a
 * BusinessQueryCalculatedObjectFactory built on the same query. It also caches a format adapter
 * and a maximum caption length, both drawn from the query's business model. It locates the
 * time-dimension result item and its hierarchy through the OLAP metadata of the provider kept in
 * model. Only the provider constructors set model, so getTimeHierarchy resolves a hierarchy only
 * for adapters built that way.
 */
package com.ralnoro.dataselectors.calculateditems;

import com.ralnoro.dataselectors.format.BusinessModelFormatAdapter;
import com.ralnoro.iquery.intelligentquery.BusinessQueryProviderInterface;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.ResourceAwareStringExpression;
import com.ralnoro.iquery.metadata.physical.Hierarchy;
import com.ralnoro.iquery.metadata.physical.OlapItem;
import com.ralnoro.iquery.metadata.serverprop.ServerAttribute;
import com.ralnoro.iquery.metadata.serverprop.ServerProperties;
import com.ralnoro.iquery.util.BusinessQueryOLAPUtil;
import com.ralnoro.storage.iquery.IQUeryUtil;
import com.ralnoro.storage.olap.Filter;
import com.ralnoro.storage.olap.HierarchyInterface;
import com.ralnoro.storage.olap.LevelInterface;
import com.ralnoro.storage.olap.MemberInterface;
import com.ralnoro.storage.olap.OLAPDataSetInterface;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.swing.visuals.dataselectors.format.FormatAdapterInterface;

import java.util.List;
import java.util.Locale;

public class BusinessQueryToCalculatedItemListAdapter extends BaseCalculatedItemListAdapter {

    private BusinessQuery businessQuery;
    private FormatAdapterInterface formatAdapter;
    /**
     * Stays at Integer.MAX_VALUE until getMaxLengthOfItemName has read the server limit.
     */
    int maxNameLength = Integer.MAX_VALUE;
    boolean maxNameLengthCalculated;
    
    private BusinessQueryProviderInterface model;

    public BusinessQueryToCalculatedItemListAdapter(BusinessQueryProviderInterface factory) {
    	this(factory.getBusinessQuery(), new BusinessQueryCalculatedObjectFactory(factory.getBusinessQuery()));
        model = factory;
    }

    public BusinessQueryToCalculatedItemListAdapter(BusinessQueryProviderInterface factory, Locale loc) {
    	this(factory.getBusinessQuery(), new BusinessQueryCalculatedObjectFactory(factory.getBusinessQuery(), loc));
        model = factory;
    }

    public BusinessQueryToCalculatedItemListAdapter(BusinessQuery dataSelection) {
        this(dataSelection, new BusinessQueryCalculatedObjectFactory(dataSelection));
    }

    /**
     * Shared by the public constructors so the base class and this adapter always work on the same
     * query.
     */
    private BusinessQueryToCalculatedItemListAdapter(BusinessQuery dataSelection, CalculatedObjectFactoryInterface factory) {
        super(factory);
        this.businessQuery = dataSelection;
    }

    public FormatAdapterInterface getFormatAdapter() {
        if (this.formatAdapter == null) {
            // Built on first request and reused afterwards.
            this.formatAdapter = new BusinessModelFormatAdapter(businessQuery.getBusinessModel());
        }
        return this.formatAdapter;
    }
        
    public int getMaxLengthOfItemName() {
    	if (!this.maxNameLengthCalculated) {
    	    // Set before the lookup, so if the lookup throws, later calls return the default
    	    // Integer.MAX_VALUE without trying again.
    	    this.maxNameLengthCalculated = true;
    	    ServerProperties sp;
			try {
				sp = businessQuery.getBusinessModel().getServerProperties();
				// The limit arrives as text: a missing value throws, and a value such as "50"
				// becomes 48 after the two-character margin below.
				String maxlength = sp.getServerAttributeValue(ServerAttribute.CAPTION_LABEL_MAX_LENGTH);
				if (maxlength == null) {
					throw new IllegalStateException("ServerAttribute.CAPTION_LABEL_MAX_LENGTH is not present");
				}
				// Keep two characters below the server's maximum length.
				maxNameLength = Integer.parseInt(maxlength) - 2;
			} catch (MetadataException me) {
				// Both metadata and number-parsing failures are rethrown as IllegalStateException
				// with the original exception as cause, so callers handle one unchecked type.
				IllegalStateException ise = new IllegalStateException(me.getLocalizedMessage());
				ise.initCause(me);
				throw ise;
			} catch (NumberFormatException nfe) {
				IllegalStateException ise = new IllegalStateException(nfe.getLocalizedMessage());
				ise.initCause(nfe);
				throw ise;
			}			
			
    	    if (sp == null) {
    	    	throw new IllegalStateException("businessQuery.getBusinessModel().getServerProperties() returned null");
    	    }
    	    this.maxNameLengthCalculated = true;
    	}
    	return this.maxNameLength;
    }

    /**
	 * @return Returns the time dataItem.
	 */
	public DataItem getTimeDataItem() {
		try {
			// Result items are scanned only when the level has members; otherwise the method
			// returns null.
			boolean isOLAP = getLevelHasMembers();
			if (isOLAP) {
			List itemList = businessQuery.getResultItems();
			int size = itemList.size();
			for (int i=0; i<size; i++) {
				// The first result item the utility accepts as a time dimension wins; each item is
				// cast to DataItem.
				DataItem di = (DataItem)itemList.get(i);
				if (IQUeryUtil.isTimeDimension(businessQuery.getBusinessModel(), di)) {
					return di;
				}
			}
			}
		} catch(OLAPException oe) {
			return null;
		}
		return null;
	}
    
	/**
	 * @return true if TimeDimension is present in the result items.
	 */
	public boolean isTimeDimensionPresent() {
		return getTimeDataItem() != null;
	}

	/**
	 * @return Returns the time hierarchy.
	 */
	public Object getTimeHierarchy() {
		try {
			DataItem timeDI = getTimeDataItem();
			String hierName	 = null;
			// With no time item, timeDI is null, the call throws, and the handler below returns
			// null.
			ExpressionInterface exp = timeDI.getExpression();
			// A Hierarchy expression supplies its unique name directly, while a string expression
			// is resolved to a hierarchy name through the business model.
			if (exp instanceof Hierarchy) {
				hierName = ((OlapItem) exp).getUniqueName();
			} else if (exp instanceof ResourceAwareStringExpression) {
				hierName = BusinessQueryOLAPUtil.getHierarchyName(businessQuery.getBusinessModel(), timeDI);
			}
			if (hierName == null) {
				return null;
			}
			OLAPDataSetInterface olapDataSet = (OLAPDataSetInterface)model;
			// Looks up hierarchies by cube name and unique hierarchy name; only the first match is
			// used.
			Filter f = new Filter();
			f.setCubeName(olapDataSet.getCubeName());
			f.setUniqueHierarchyName(hierName);
			HierarchyInterface[] hierarchies = olapDataSet.getDatabaseMetadata().getHierarchies(f);
			if (hierarchies != null && hierarchies.length > 0) {
				LevelInterface[] levels = hierarchies[0].getLevels();
				// Uses the second level of the hierarchy; a hierarchy with fewer levels throws and
				// the method returns null.
				NodeInfo n = new LevelNodeInfo(levels[1]);
				return n;
			}
		} catch(Exception oe) {
			return null;
		}
		return null;
	}

	/**
	 * Builds a NodeInfo tree depth-first, adding one child node per member child; any exception
	 * makes that subtree null.
	 */
	private NodeInfo getMemberNodeInfo(MemberInterface member) {		
		try {
			NodeInfo memberNodeInfo = new NodeInfo();
			member.getLabel();
			if (member.getChildCount() > 0) {
				MemberInterface[] children = member.getChildren();
				for (int j=0; j<children.length; j++) {
					memberNodeInfo.add(getMemberNodeInfo(children[j]));	
				}
			}					
			return memberNodeInfo;
		} catch(Exception oe) {
			return null;
		}
	}
}

package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.entities.EntityInterface;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.MetadataUnresolvedException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.BusinessModelResourceReferencer;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.DataItemExtendedType;
import com.ralnoro.iquery.metadata.business.DataItemReference;
import com.ralnoro.iquery.metadata.business.FolderItem;
import com.ralnoro.iquery.metadata.business.Lookup;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.business.StructureOfDataItem;
import com.ralnoro.iquery.metadata.business.step.StepInterface;
import com.ralnoro.iquery.metadata.business.step.olap.StepManager;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.OLAPResourceAwareStringExpression;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;
import com.ralnoro.iquery.metadata.impl.Utils;
import com.ralnoro.iquery.metadata.physical.Hierarchy;
import com.ralnoro.iquery.metadata.physical.Level;
import com.ralnoro.iquery.metadata.serverprop.Function;
import com.ralnoro.iquery.metadata.serverprop.ServerProperties;
import com.ralnoro.iquery.strategies.sas.oma.GenerationUtil;
import com.ralnoro.iquery.util.Logger;
import com.ralnoro.iquery.util.impl.ListUtils;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.util.LocalizableString;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * A <code>DataItemReferenceImpl</code> delegates to the specified base data item.  The structure and expressions of a data
 * item reference is always the same as the base data item.  For other attributes, the data item reference is initially
 * the same as the base data item, but some aspects of these attributes things can be modified,
 * e.g. label, description, aggregation function, etc.
 */
public class DataItemReferenceImpl extends AbstractDataItem implements DataItemReference, FolderItem {
	
	private static final String DEFAULT_ID_PREFIX = "DIR_";

	private DataItem baseDataItem;

	// modifiable attributes
	private boolean labelModified = false;
	private boolean descriptionModified = false;
	private boolean labelsModified = false;
	private boolean descriptionsModified = false;
	private boolean formatModified = false;
	private String modifiedFormat;
	private boolean lookupModified = false;
	private Lookup modifiedLookupType;

	// extended attributes
    private boolean extendedTypeModified = false;
    private DataItemExtendedType modifiedExtendedType;

	private boolean aggregationTypeModified = false;
	private Function modifiedAggregationType;
	private boolean sortDirectionModified = false;
	private DataItemActionType modifiedSortDirection;
	private boolean usageModified = false;
	private DataItemActionType modifiedUsage;
	private boolean formattingForcedModified = false;
	private boolean modifiedFormattingForced = false;
	
	private boolean extendedAttributesModified = false;

	private List _disabledActions = new ArrayList(0);
	private List _disabledAggregationTypes = new ArrayList(0);
	
	// support for OLAP data item references
	private boolean sortCriteriaModified = false;
	private OlapDataItemSortCriteria modifiedSortCriteria;
	private boolean startingLevelModified = false;
	private boolean startingLevelNameModified = false;
	private Level modifiedStartingLevel = null;
	private String modifiedStartingLevelName = null;
	private boolean memberPropertiesModified = false;
	private List modifiedMemberProperties = ListUtils.newList();
	// end of support for OLAP data item references
	
	private List steps = ListUtils.newList();
	
	/** true if this item's user visible attributes match the underlying item's - this attribute
	 *  supports the "override" model of data item reference items, and determines whether the item
	 *  may be swapped up or not.  See setIsEquivalentToParent.
	 */
	private boolean userConsidersEquivalentToParent = true;
	
	private String resultSetID;

	/** Creates a new <code>DataItemReferenceImpl</code> built off the supplied base data item. */
	DataItemReferenceImpl(AbstractBusinessModel bm,DataItem bd) throws MetadataException {
		super(bm);
		setBaseDataItem(bd);
		// The result set ID starts equal to the intra-model ID, which is why writeDefinition omits
		// it while the two match.
		resultSetID = super.getIntraModelID();
	}

	/** This package private constructor is provided for use in cloning */
	DataItemReferenceImpl(AbstractBusinessModel bm) {
		super(bm);
	}

	/**
	 * This constructor only exists for testing purposes, should never be needed
	 * ordinarily.  If you create an instance of this object with this constructor, make sure to call
	 * the method "bindReference(DataItem)" or the entity-based test utilities won't work properly
	 * on the object.  Also please note that you probably want to be resolving this item to a resource
	 * anyway, not just creating a random uneye dataitemreferenceimpl object.
	 */
	public DataItemReferenceImpl() {}

	protected String getDefaultIDPrefix() {
		return DEFAULT_ID_PREFIX;
	}


	/** Replaces references to resources within this object.  See {@link BusinessModelResourceReferencer} */
	public void replaceResource(BusinessModelResource oldResource, BusinessModelResource newResource, BusinessModel referencingModel) throws MetadataException {
		replaceResource(oldResource, newResource, referencingModel, true); //recurse by default
	}
	
	public void replaceResource(BusinessModelResource oldResource, BusinessModelResource newResource, BusinessModel referencingModel, boolean recursive) throws MetadataException {
		changeableCheck();
		// The base item is swapped first, then every step that itself references resources is
		// updated with the same arguments.
		baseDataItem = (DataItem) Utils.replaceResource(baseDataItem, oldResource, newResource, referencingModel, recursive);

		if (steps != null) {
			for (int i=0; i<steps.size(); i++) {
				Object obj = steps.get(i);
				if (obj instanceof BusinessModelResourceReferencer) {
					BusinessModelResourceReferencer refr = (BusinessModelResourceReferencer) obj;
					refr.replaceResource(oldResource, newResource, referencingModel, recursive);
				}
			}
		}
	}

	/* Remember: this is a "best effort" - you won't get all of the reasons; only
	 * the ones we can find in this instance.
	 */
	protected void accumulateReasonsItemItselfIsUnusable(List reasons) {
		super.accumulateReasonsItemItselfIsUnusable(reasons);
		
		// Empty branch: a format override whose action is disabled adds no reason here.
		if ((formatModified) && (!isActionSupported(DataItemActionType.OTHER_FORMAT))) {
		}

		// check the format against the current expression, usage and aggregation
		String currentFormat = getFormat();
		if(!isValidFormat(currentFormat)) {
			reasons.add(new Reason(this, Reason.REASON_NOT_USABLE_IN_QUERY, 
					Reason.SUBREASON_INVALID_FORMAT, 
					"DataItem.InvalidFormat.fmt.txt",
					new String[]{currentFormat, getLabel()}));
		}

        // check for null or unsupported usage
        DataItemActionType currentUsage = getUsage();
        if(!isValidUsage(currentUsage)) {
            reasons.add(
                new Reason(
                    this, 
                    Reason.REASON_NOT_USABLE_IN_QUERY, 
                    Reason.SUBREASON_INVALID_USAGE, 
                    "DataItem.InvalidUsage.fmt.txt",
                    new Object[] {currentUsage, getLabel()}));
        }

		// An override is only reported when it is no longer supported, for example after the
		// action or function was disabled.
		if ((aggregationTypeModified) && (modifiedAggregationType != null)) {
			if (!isAggregationTypeSupported(modifiedAggregationType)) {
				reasons.add(new Reason(this, Reason.REASON_NOT_USABLE_IN_QUERY,
								Reason.SUBREASON_AGGREGATION_FUNCTION_MODIFIED_WITH_ILLEGAL_VALUE,
								"DataItemReferenceImpl.AggregationFunctionModifiedWithIllegalValue.fmt.txt",
								new String[] {getIdentityString(), modifiedAggregationType.toString()}));
			}
		}

		if ((usageModified) && (modifiedUsage != null)) {
			if (!isActionSupported(modifiedUsage)) {
				reasons.add(new Reason(this, Reason.REASON_NOT_USABLE_IN_QUERY,
								Reason.SUBREASON_USAGE_MODIFIED_BUT_NOT_ALLOWED,
								"DataItemReferenceImpl.UsageModifiedButNotAllowed.fmt.txt",
								new String[] {getIdentityString(), modifiedUsage.toString()}));
			}
		}

		if ((sortDirectionModified) && (modifiedSortDirection != null)) {
			if (!isActionSupported(modifiedSortDirection)) {
				reasons.add(new Reason(this, Reason.REASON_NOT_USABLE_IN_QUERY,
								Reason.SUBREASON_SORT_DIRECTION_MODIFIED_BUT_NOT_ALLOWED,
								"DataItemReferenceImpl.SortDirectionModifiedButNotAllowed.fmt.txt",
								new String[] {getIdentityString(), modifiedSortDirection.toString()}));
			}
		}

		if ((sortCriteriaModified) && (!isActionSupported(DataItemActionType.SORT_CRITERIA))) {
			reasons.add(new Reason(this, Reason.REASON_NOT_USABLE_IN_QUERY,
							Reason.SUBREASON_SORT_CRITERIA_MODIFIED_BUT_NOT_ALLOWED,
							"DataItemReferenceImpl.SortCriteriaModifiedButNotAllowed.fmt.txt",
							new String[] {getIdentityString()}));
		}
		
		try {
			boolean isValidResultSetID = isValidResultSetID(resultSetID, this);
			if(!isValidResultSetID) {
				reasons.add(	
					new Reason(
						this,
						Reason.REASON_NOT_USABLE_IN_QUERY,
						Reason.SUBREASON_INVALID_RESULTSETID,
                        "DataItem.InvalidResultID.fmt.txt",
						new Object[] { resultSetID }));
			}
		} catch(MetadataException e) {
			reasons.add(	
				new Reason(
					this,
					Reason.REASON_NOT_USABLE_IN_QUERY,
					Reason.SUBREASON_INVALID_RESULTSETID,
					e));
		}
		
	}
	
	protected String getDefinitionElementName() {
		return "DataItemReference"; 
	}
	
	/** @returns the base DataItem associated with this data item reference. */
	public DataItem getBaseDataItem() {
		return baseDataItem;
	}

	///////////////////////////////////////////////////////////////////////////
	/* BaseDataItem Stuff */
	///////////////////////////////////////////////////////////////////////////

	/** The ExpressionInterface can only be set upon reference creation - it <B>cannot</B> be
	  * modified explicitly.
	  */
	public void setExpression(ExpressionInterface newExp) throws MetadataException {
		throw new MetadataException(getMessageFormatter("DataItemReferenceImplIllegalUseOnExpression.txt"));
	}

	/** We delegate this call to the base data item, as the expression of a reference is identical
	  * to the base data item's.
	  */
	public ExpressionInterface getExpression() {
		return baseDataItem.getExpression();
	}

	/** We delegate this call to the base data item, as the structure of a reference is identical
	  * to the base data item's.
	  */
	public StructureOfDataItem getStructure() {
		return baseDataItem.getStructure();
	}

	public boolean isEquivalentToParent() {
		return userConsidersEquivalentToParent;
	}
	
	public void setIsEquivalentToParent(boolean equiv) {
		userConsidersEquivalentToParent = equiv;
	}


	/** We override this method to calculate the label on the fly if needed, otherwise we return the
	  * label saved in the object instance.
	  */
	public String getLabel() {
		String returnValue = null;

		if (isLabelModified()) {
			returnValue = super.getLabel();
		} else {
			if (baseDataItem != null) {
				returnValue = baseDataItem.getLabel();
			}
		}

		return returnValue;
	}

	/** Calling this method forces the item reference's label to be modified, such that
	  * if you change the base data item's label, the reference change does not track it.
	  */
	public void setLabel(String label) throws MetadataException {
		changeableCheck();
		unresolvedCheck();

		List reasons = DataItemImpl.getReasonsLabelNotValid(this, label);

		if (reasons.isEmpty()) {
			labelModified = true;
			super.setLabel(label);
		} else {
			MetadataException exc = new MetadataException(getMessageFormatter("AbstractBusinessModel.InvalidLabelChars.txt"));
			exc.setReasons(reasons);
			throw exc;
		}
	}

	public List getReasonsLabelNotValid(String label) throws MetadataException {
		return DataItemImpl.getReasonsLabelNotValid(this, label);
	}

	/** @returns true if the data item reference's label is modified from the base item's label. */
	public boolean isLabelModified() {
		return labelModified;
	}

	/** Resets the label to be "unmodified".  If the caller changes this they should call
	  * reset to indicate the reference again tracks the base item's label attribute.
	  */
	public void resetLabel() throws MetadataException {
		changeableCheck();
		labelModified = false;
		fireChangeEvent("label changed");
	}

	/** We override this method to calculate the description on the fly if needed, otherwise we
	  * return the description saved in the object instance.
	  */
	public String getDescription() {
		String returnValue = null;

		if (isDescriptionModified()) {
			returnValue = super.getDescription();
		} else {
			// Unlike getLabel, this assumes the base item is set when the description is not
			// overridden.
			returnValue = baseDataItem.getDescription();
		}

		return returnValue;
	}

	/** Calling this method forces the item reference's description to be modified, such that
	  * if you change the base data item's description, the reference change does not track it.
	  */
	public void setDescription(String description) throws MetadataException {
		changeableCheck();
		descriptionModified = true;
		super.setDescription(description);
	}

	/** @returns true if the data item reference's description is modified from the base item's
	  * description.
	  */
	public boolean isDescriptionModified() {
		return descriptionModified;
	}

	/** Resets the description to be "unmodified".  If the caller changes this they should call
	  * reset to indicate the reference again tracks the base item's description attribute.
	  */
	public void resetDescription() throws MetadataException {
		changeableCheck();
		descriptionModified = false;
		fireChangeEvent("description changed");
	}

	/** We override this method to calculate the format on the fly if needed, otherwise we return the
	  * format saved in the object instance.
	  */
	public String getFormat() {
		String returnValue = null;

		if (isFormatModified()) {
			returnValue = modifiedFormat;
		} else {
			if (baseDataItem != null) {
				returnValue = baseDataItem.getFormat();
			}
		}

		return returnValue;
	}

	/** Sets a modified format on this reference, so that it no longer tracks the base item's format.
	  */
	public void setFormat(String format) throws MetadataException {
		// There is nothing to do.
		if((format == null) && (modifiedFormat == null) && formatModified) {
			return;
		}
		if(format != null) {
			// The format is trimmed before comparison and storage, so "  F  " and "F" count as the
			// same format.
			format = format.trim();
		}
		// There is nothing to do.
		if((format != null) && (modifiedFormat != null) && format.equals(modifiedFormat)) {
			return;
		}
		changeableCheck();
		// modify as per the supported and allowed attributes
		if (!isActionSupported(DataItemActionType.OTHER_FORMAT)) {
			throw new MetadataException(getMessageFormatter("DataItem.FormatNotAllowed.fmt.txt", new Object[] {getIdentityString()}));
		}
		DataItemImpl.setFormatCheck(this, format);
		modifiedFormat = format;
		formatModified = true;
		fireChangeEvent("The data item's format changed.");
	}

	/** @returns true if the data item reference's format is modified from the base item's format. */
	public boolean isFormatModified() {
		return formatModified;
	}

	/** Resets the format to be "unmodified".  If the caller changes this they should call reset to
	  * indicate the reference again tracks the base item's format attribute.
	  */
	public void resetFormat() throws MetadataException {

		changeableCheck();

		modifiedFormat = null;
		formatModified = false;
		fireChangeEvent("The data item's format changed.");
	}

	public boolean isValidFormat(String format) {


		// Usage modification is captured before validation; when the usage override changes the
		// generated type, a format that fails the plain check is still accepted.
		boolean usageModified = isUsageModified();	// in some cases we will fake a resource update on type
		ExpressionInterface expression = null;
		DataItemActionType newUsage = null;
		Function aggregationFunction = null;

		try {
			expression = getExpression();
			newUsage = getUsage();
			aggregationFunction = getAggregationType();
		} catch(MetadataUnresolvedException mue) {
			BusinessModelResource unresolvedRes = mue.getUnresolvedResource();
			String idString = unresolvedRes.getIdentityString();

			// write to our Logger but don't blow up
			String[] args = new String[] { (expression == null ? "null" : idString)};
			MessageFormatter warnMsg = IQModelImplUtilities.getMessageFormatter("DataItemImpl.UnresolvedResourceValidatingFmt.fmt.txt", args);
			String message = warnMsg.getMessage(Locale.getDefault());
			Logger.warn(message, DataItemReferenceImpl.class, mue);

			// true for pass
			return true;
		}

		boolean valid = DataItemImpl.isValidFormat(format, expression, newUsage, aggregationFunction);

		// Accept the format if the modified usage changes the generated type, since the plain
		// check used the underlying type.
		if(!valid &&  usageModified && GenerationUtil.isTypeChanged(expression, newUsage, aggregationFunction)) {
			valid = true;
		}

		return valid;
	}

	protected boolean isValidUsage(DataItemActionType usage) {
		boolean returnValue = true;

		if(usage == null) {
			return false;
		}
		else {
			if(!isActionSupported(usage)) {
				returnValue = false;
			}
		}

		return returnValue;
	}


	///////////////////////////////////////////////////////////////////////////
	// Lookup type stuff
	///////////////////////////////////////////////////////////////////////////

	/** Calling this method forces the item reference's look type to be modified, such that
	  * if you change the base data item's lookup type, the reference change does not track it.
	  */
	public void setLookupType(Lookup lookup) throws MetadataException {
		changeableCheck();
		if (lookup == null) {
			throw new IllegalArgumentException(getMessage("DataItemReferenceImplNullLookup.txt"));
		}

		if (isActionSupported(DataItemActionType.OTHER_LOOKUP)) {
			lookupModified = true;
			modifiedLookupType = lookup;
		} else {
			throw new MetadataException(getMessageFormatter("DataItemReferenceImplModLookNotAllowed.txt"));
		}
		fireChangeEvent("The data item's lookup type changed.");
	}
	
	/** This method returns the lookup type associated with this data item.  You need to examine the structure of the
	  * item as well as the lookup type to determine the semantics associated with the type returned.
	  */
	public Lookup getLookupType() {
		Lookup returnValue = null;
		if (isLookupTypeModified()) {
			returnValue = modifiedLookupType;
		} else if (baseDataItem != null) {
			returnValue = baseDataItem.getLookupType();
		}
		return returnValue;
	}

	/** @returns true if the data item reference's looup type is modified from the base item's
	  * look type. Note that when we reference a measure, we cannot change the look type per se,
	  * but the lookup type attribute can still be modified. This mechanism helps us track and hide
	  * the lookup type when needed.
	  */	  	
	public boolean isLookupTypeModified() {
		return lookupModified;
	}

	/** Resets the lookup type to be "unmodified".  If the caller changes this they should call
	  * reset to indicate the reference again tracks the base item's lookup type. Note that when
	  * we reference a measure, we cannot change the look type per se, but the lookup type attribute
	  * can still be modified. This mechanism helps us track and hide the lookup type when needed.
	  */
	public void resetLookupType() throws MetadataException {

		changeableCheck();

		lookupModified = false;
		fireChangeEvent("The data item's lookup type changed.");
	}

	///////////////////////////////////////////////////////////////////////////
	/*
	 *  Calculated Item Stuff
	 */
	///////////////////////////////////////////////////////////////////////////

	/** A convenience function that returns true if the base data item is a calculated data item.
	  */
	public boolean isCalculatedItem() {
		boolean rc = false;

		// make sure base data item is set
		if (baseDataItem != null) {
			rc = baseDataItem.isCalculatedItem();
		}
		return rc;
	}

	///////////////////////////////////////////////////////////////////////////
	// DataItemActions stuff
	///////////////////////////////////////////////////////////////////////////

	public List getValidActions() {
		List outList;
		if(baseDataItem != null) {
			outList = baseDataItem.getSupportedActionsList();
		}
		else {
			outList = ListUtils.newList(0);
		}
		return outList;
	}

	/** This returns the DataItemActionTypes associated with the item.  Here, we take the underlying
	  * items supported actions and subtract out the unsupported actions for this item itself.
	  */
	public List getSupportedActionsList() {
		List outList = ListUtils.newList();
		List baseList = ListUtils.newList();

		if(baseDataItem != null) {
			baseList = baseDataItem.getSupportedActionsList();
		}

		// The result keeps the base item's order and filters out locally disabled actions; with no
		// base item the result is empty.
		Iterator it = baseList.iterator();
		while(it.hasNext()) {
			DataItemActionType action = (DataItemActionType) it.next();
			if(!_disabledActions.contains(action)) {
				outList.add(action);
			}
		}

		return outList;
	}


	/** This tells us whether or not a data item action is supported.  From an
	  * item perspective, this just checks to make sure the action isn't in the exclusion list
	  * for this instance.  You might want to make also sure it exists in the underlying
	  * item, if you think this instance object might have been corrupted.
	  * */
	public boolean isActionSupported(DataItemActionType action) {
		if(action == null) {
			throw new IllegalArgumentException(getMessage("DataItemReferenceImplNullActionType.txt"));
		}

		// Support is the base item's supported list minus this reference's disabled list, so the
		// list is rebuilt on every call.
		return getSupportedActionsList().contains(action);
	}

	/** This method sets whether or not a data item action is supported for this
	  * object instance.  You cannot "enable" an action not supported by the 
	  * underlying base data item.
	  *
	  * @param action - one of the DataItemActionType constants.
	  * @param actionSupported This should be "true" to enable this action, or 
	  * 	"false" to disable it.
	  */
	public void setActionSupported(DataItemActionType action, boolean actionSupported) throws MetadataException {
		changeableCheck();

		if(action == null) {
			throw new IllegalArgumentException(getMessage("DataItemActionTypeNotSpecified.txt"));
		}

		Logger.debug("DataItemReferenceImpl.setActionSupported(" + action.toString() + "," + actionSupported + ")", this);

		// Actions are checked against the base item's supported list: an action the base does not
		// support cannot be enabled, and disabling it is a no-op apart from the change event.
		if(getValidActions().contains(action)) {
			if(!_disabledActions.contains(action)) {
				if(!actionSupported) {
					_disabledActions.add(action);
				}
			}
			else {
				// The action was disabled, now enabled.
				if(actionSupported) {
					_disabledActions.remove(action);
				}
			}
		}
		else {
			// this action isn't valid and/or supported by the underlying item
			if(actionSupported) {
				throw new MetadataException(getMessageFormatter("DataItemActionTypeInvalid.fmt.txt", new Object[] {action}));
			}
		}

		fireChangeEvent("The data item's supported actions changed.");

	}

	public DataItemActionType getSortDirection() {
		DataItemActionType resultValue = null;

		if (isSortDirectionModified()) {
			resultValue = modifiedSortDirection;
		} else {
			resultValue = baseDataItem.getSortDirection();
		}

		return resultValue;
	}

	public void setSortDirection(DataItemActionType sortDirection) throws MetadataException {

		changeableCheck();

		if(sortDirection == null) {
			throw new IllegalArgumentException(getMessage("DataItemReferenceNullSortDirection.txt"));
		}

		// modify as per the supported and allowed attributes
		if (isActionSupported(sortDirection)) {
			modifiedSortDirection = sortDirection;
			sortDirectionModified = true;
		} else {
			throw new MetadataException(getMessageFormatter("DataItemSortDirectionNotEnabled.txt"));
		}
		fireChangeEvent("The data item's sort direction changed.");
	}

	public boolean isSortDirectionModified() {
		return sortDirectionModified;
	}

	public void resetSortDirection() throws MetadataException {
		changeableCheck();
		sortDirectionModified = false;
		fireChangeEvent("The data item's sort direction changed.");
	}

	/** This method sets the data item sort criteria.  In most cases there is only one sort
	  * criterion, but in some cases there may be multiple criteria.  For example, a time hierarchy
	  * data item may allow a sort criterion for both Month and Year, the nesting of which starts from
	  * the higher level of the hierarchy to the lower level.  The outer object in the list is an
	  * ordered list of the sort criterion.  The inner list is the set of sort criterion that are
	  * possible for the given data item, as implemented by the getDefaultSortCriterion().  Each
	  * member of the inner list must be a string, denoting the parameterized expressions to generate
	  * as sort criterion: for example, ORDER BY Month, Year;
	  */
	public void setSortCriteria(List sortCriteria) throws MetadataException {
		changeableCheck();
		if (isActionSupported(DataItemActionType.SORT_CRITERIA)) {
			modifiedSortCriteria = new OlapDataItemSortCriteria(sortCriteria);
			sortCriteriaModified = true; 
		} else {
			throw new MetadataException(getMessageFormatter("DataItemSortCriteriaNotEnabled.txt"));
		}
		fireChangeEvent("The data item's sort criteria changed.");
	}

	/** This method returns the data item sort criteria.
	  * See the setSortCriteria(List) javadoc for more on the return value.
	  */
	public List getSortCriteria() {
		List outList = null;
		if (isSortCriteriaModified()) {
			outList = modifiedSortCriteria.get(); 
		} else {
			outList = baseDataItem.getSortCriteria();
		}
		return outList;
	}

	public boolean isSortCriteriaModified() {
		return sortCriteriaModified;
	}

	public void resetSortCriteria() throws MetadataException {
		changeableCheck();
		sortCriteriaModified = false;
		fireChangeEvent("The data item's sort criteria changed.");
	}

	public DataItemActionType getUsage() {
		DataItemActionType resultValue = null;

		if (isUsageModified()) {
			resultValue = modifiedUsage;
		} else {
			if (baseDataItem != null) {
				resultValue = baseDataItem.getUsage();
			}
		}

		return resultValue;
	}

	public void setUsage(DataItemActionType usage) throws MetadataException {

		changeableCheck();

		if(Logger.isDebugEnabled(this)) {
			Logger.debug("DataItemReferenceImpl.setUsage(" + usage + ")", this);
		}

		if (isActionSupported(usage)) {
			usageModified = true;
			modifiedUsage = usage;
		} else {
			throw new MetadataException(getMessageFormatter("DataItemUsageNotEnabled.fmt.txt",
					new Object[] {usage, getIdentityString()}));
		}
		fireChangeEvent("The data item's usage changed.");
	}

	public boolean isUsageModified() {
		return usageModified;
	}

	public void resetUsage() throws MetadataException {

		changeableCheck();

		usageModified = false;
		fireChangeEvent("The data item's usage changed.");
	}

	public boolean isFormattingForced() {
		boolean resultValue = false;

		if (isFormattingForcedModified()) {
			resultValue = modifiedFormattingForced;
		} else {
			if (baseDataItem != null) {
				resultValue = baseDataItem.isFormattingForced();
			}
		}

		return resultValue;
	}
	
	public void setFormattingForced(boolean formattingForced) throws MetadataException {
		changeableCheck();
		// Formatting can be forced only on column-structured items; any other structure throws
		// before any state changes.
		if(getStructure() != StructureOfDataItem.STRUCTURE_COLUMN) {
			throw new MetadataException(getMessageFormatter("DataItem.FormattingForcedNotAllowed.fmt.txt", new Object[] {getIdentityString()}));
		}
		formattingForcedModified = true;
		modifiedFormattingForced = formattingForced;
		fireChangeEvent("This data item's attribute \"formatting forced\" has changed.");
	}
	
	public boolean isFormattingForcedModified() {
		return formattingForcedModified;
	}
	
	public void resetFormattingForced() {
		changeableCheck();
		formattingForcedModified = false;
		fireChangeEvent("This data item's attribute \"formatting forced\" has changed.");
	}

	////////////////////////////////////
	// Member Property stuff
	////////////////////////////////////

	public boolean isMemberPropertiesModified() {
		return memberPropertiesModified;
	}
	
	public boolean isStartingLevelModified() {
		return startingLevelModified;
	}
	
	public boolean isStartingLevelNameModified() {
		return startingLevelNameModified;
	}

	public void resetMemberProperties() throws MetadataException {
		changeableCheck();
		memberPropertiesModified = false;
		fireChangeEvent("The data item's list of member properties has changed.");
	}

	public void resetStartingLevel() throws MetadataException {
		changeableCheck();
		startingLevelModified = false;
		fireChangeEvent("The data item's starting level has changed.");
	}

	public void resetStartingLevelName() throws MetadataException {
		changeableCheck();
		startingLevelNameModified = false;
		fireChangeEvent("The data item's starting level name has changed.");
	}

	public List getMemberProperties() throws MetadataException {
		List outList = null;
		if (isMemberPropertiesModified()) {
			// A fresh copy is returned so callers cannot modify the stored override list.
			outList = ListUtils.newList(modifiedMemberProperties);
		} else {
			outList = baseDataItem.getMemberProperties();
		}
		return outList;
	}

	public Level getStartingLevel() throws MetadataException {
		Level level = null;
		if (isStartingLevelModified()) {
			level = modifiedStartingLevel;
		} else {
			level = baseDataItem.getStartingLevel(); 
		}
		return level;
	}

	public String getStartingLevelName() throws MetadataException {
		String level = null;
		if (isStartingLevelNameModified()) {
			level = modifiedStartingLevelName;
		} else {
			level = baseDataItem.getStartingLevelName(); 
		}
		return level;
	}

 	/**
 	  * Set the list of property names for which the measure item should be returned.
 	  * The property names are <B>fully qualified</B> and should be fully resolved before setting
 	  * the property.
 	  * @param properties the list of <b>Strings</b>
 	  * @throws MetadataException
 	  */
 	public void setMemberProperties(List properties) throws MetadataException {
 		changeableCheck();
 		// A copy is stored, so later changes to the caller's list do not alter this reference.
 		properties = getDefensiveCopy(properties);
		Utils.ensureProperArgumentTypes(properties, new Class[] { String.class });

 		// Member properties apply only to hierarchy expressions or OLAP resource-aware string
 		// expressions.
 		if (!((getExpression() instanceof Hierarchy) || (getExpression() instanceof OLAPResourceAwareStringExpression))) {
 			throw new MetadataException(getMessageFormatter("DataItemExpressionInvalidForMemberProps.txt"));
 		}
 		
 		// Setting an equal list while already modified changes nothing and fires no event.
 		if (!memberPropertiesModified || !same(modifiedMemberProperties, properties)) {
 			modifiedMemberProperties = properties;
			memberPropertiesModified = true;
 			fireChangeEvent("The data item's list of member properties has changed.");
		}

 	}

 	/**
 	  * Set the starting level of the hierarchy for which the measure would be returned
 	  * 
 	  * @param level The Level object representing the starting level of the hierarchical data item
 	  * It is assumed previously that the level belongs to the underlying hierarchy and is resolved.
 	  * @throws MetadataException
 	  * The starting level could be specified as a physical level object or a fully qualified level
 	  * name. If the object is not null, the starting level name must be null. Only one value may be
 	  * specified for a starting level. The name of the level must be a "compound" name, that is of the form
 	  *
 	  * lev1.lev2.lev3
 	  *
 	  * A simple level name is acceptable as well  
 	  */
 	public void setStartingLevel(Level level) throws MetadataException {
 		changeableCheck();

 		// Starting levels apply only when the expression is a hierarchy.
 		if (!(getExpression() instanceof Hierarchy)) {
 			throw new MetadataException(getMessageFormatter("DataItemExpressionInvalidForStartingLevel.txt"));
 		}
 		
		// A starting level and a starting level name are mutually exclusive: setting one clears
		// the other, but both modified flags become true so neither falls back to the base item.
		modifiedStartingLevel = level;
		startingLevelModified = true;
		modifiedStartingLevelName = null;
		startingLevelNameModified = true;
 	}

 	/**
 	  * Set the starting level name of the hierarchy for which the measure would be returned
 	  * @param levelName - the name of a level or a compound name of a level like
 	  *        tm.fiscal.quarter
 	  * @throws MetadataException
 	  */
 	public void setStartingLevelName(String levelName) throws MetadataException {
 		changeableCheck();
		// Setting a name clears any level object; both flags are set so getStartingLevel returns
		// null instead of the base item's level.
		modifiedStartingLevelName = levelName;
		startingLevelNameModified = true;
		modifiedStartingLevel = null;
		startingLevelModified = true;
 	}

 	///////////////////////
 	// Aggregation stuff
 	///////////////////////	

	public Function getAggregationType() {
		Function resultValue = null;

		if (isAggregationTypeModified()) {
			resultValue = modifiedAggregationType;
		} else {
			if (baseDataItem != null) {
				resultValue = baseDataItem.getAggregationType();
			}
		}

		return resultValue;
	}


	public void setAggregationType(Function aggregationType) throws MetadataException {

		changeableCheck();

		if (isAggregationTypeSupported(aggregationType)) {
			aggregationTypeModified = true;
			modifiedAggregationType = aggregationType;
		} else {
			throw new MetadataException(getMessageFormatter("DataItemAggregationNotEnabled.fmt.txt",
					new Object[] {aggregationType, getIdentityString()}));
		}
		fireChangeEvent("The data item's aggregation type changed.");
	}


	public boolean isAggregationTypeModified() {
		return aggregationTypeModified;
	}

	public void resetAggregationType() throws MetadataException {

		changeableCheck();

		aggregationTypeModified = false;
		fireChangeEvent("The data item's aggregation type changed.");
	}

	public List getValidAggregationTypes() {
		return baseDataItem.getSupportedAggregationTypesList();
	}

	public List getSupportedAggregationTypesList() {
		List outList = ListUtils.newList();
		List baseList = ListUtils.newList();

		if(baseDataItem != null) {
			baseList = baseDataItem.getSupportedAggregationTypesList();
		}

		Iterator it = baseList.iterator();
		while(it.hasNext()) {
			Function function = (Function) it.next();

			if(!_disabledAggregationTypes.contains(function)) {
				outList.add(function);
			}
		}

		return outList;
	}

	public void setAggregationTypeSupported(Function aggregationType, boolean aggregationTypeSupported) throws MetadataException {
		changeableCheck();

		if(Logger.isDebugEnabled(this)) {
			Logger.debug("DataItemReferenceImpl.setAggregationTypeSupported(" + aggregationType.toString() + "," + aggregationTypeSupported + ")", this);
		}
		
		// Only types the base item supports can be toggled; disabling an unsupported type is
		// silently accepted, and enabling one throws.
		if(getValidAggregationTypes().contains(aggregationType)) {
			if(!_disabledAggregationTypes.contains(aggregationType)) {
				if(!aggregationTypeSupported) {
					// The aggregation type currently in effect cannot be disabled, because the
					// item would then report an aggregation it does not support. Identity
					// comparison is used here, not equals.
					if(aggregationType == getAggregationType()) {
						throw new MetadataException(getMessageFormatter("DataItem.CannotDisableUsedAggregateFunction.fmt.txt", new Object[] {aggregationType, getIdentityString()}));
					}
					_disabledAggregationTypes.add(aggregationType);
				}
			}
			else {
				// The action was disabled, now enabled.
				if(aggregationTypeSupported) {
					_disabledAggregationTypes.remove(aggregationType);
				}
			}
		}
		else {
			// this action isn't valid and/or supported by the underlying item
			if(aggregationTypeSupported) {
				throw new MetadataException(getMessageFormatter("DataItemAggregationNotValidOrSupport.fmt.txt", new Object[] {aggregationType}));
			}
		}
		
		fireChangeEvent("The data item's list of supported/enabled aggregation types changed.");
	}

	public boolean isAggregationTypeSupported(Function aggregationType) {

		if(aggregationType == null) {
			throw new IllegalArgumentException(getMessage("DataItemReferenceImplNullAggregation.txt"));
		}

		return getSupportedAggregationTypesList().contains(aggregationType);
	}

	///////////////////////////////////////////////////////////////////////////
	/* Step stuff */
	///////////////////////////////////////////////////////////////////////////
	public boolean hasSteps() {
		boolean returnValue = false;

		// Local steps count first; otherwise the base item's steps decide.
		if(steps.size() > 0) {
			returnValue = true;
		}

		if((!returnValue) && (baseDataItem != null)) {
			returnValue = baseDataItem.hasSteps();
		}

		return returnValue;
	}


	public List getSteps(boolean includeSubStepList) {
		unresolvedCheck();

		List outList = ListUtils.newList();

		// When substeps are included, the base item's steps come before this reference's own
		// steps.
		if(includeSubStepList) {
			if(baseDataItem != null) {
				outList.addAll(baseDataItem.getSteps(true));
			}
		}

		outList.addAll(StepManager.getSteps(steps));

		return outList;
	}

	///////////////////////////////////////////////////////////////////////////
	/* DataItemReference methods */
	///////////////////////////////////////////////////////////////////////////

	public int getExpressionType() {
		int expressionType = 0;

		if (getExpression() != null) {
			// if formatting is forced, the expression is treated as a column
			if(isFormattingForced()) {
				// A forced-formatting item is treated as a column expression regardless of usage
				// or aggregation; getExpressionTypeIgnoringFormattingForced skips this override.
				expressionType = 3;
			} else {
				// Calculate the expression type, factoring in the aggregate function
				expressionType = getExpressionTypeFactoringInAggregation(getExpression(), getUsage(), getAggregationType());
			}
		}

		return expressionType;
	}

	/**
	 * Get the extended type. This is defined for metadata types to override in order to
	 * uniquely identify the data item within the selected domain. When the type is set 
	 * to a non default value, this overrides the format information and validation logic
	 * will take the extended type into account when determining valid expressions. 
	 * @return the extended type in effect 
	 */
	public DataItemExtendedType getExtendedType() {		
		DataItemExtendedType result = null;		
		if (extendedTypeModified){
			result = modifiedExtendedType;
		} else {
			result = baseDataItem.getExtendedType();
		}
		return result;
	}

	/**
	 * Set a new extended type. This will override the base type in effect.
	 * @param type - the new extended type
	 * @throws MetadataException if the type is not permitted
	 * @throws IllegalArgumentException if the type was <code>null</code>
	 */
	public void setExtendedType(DataItemExtendedType type) throws MetadataException {
		
		changeableCheck();

		if (type == null){
			throw new IllegalArgumentException(getMessage("DataItem.NullExtendedType.txt"));
		}

		this.extendedTypeModified = true;
		this.modifiedExtendedType = type;	
		fireChangeEvent("The data item's extended type changed.");
	}

	/**
	 * Clear any override to the extended type, reverting back to type on the base item.
	 * @throws MetadataException 
	 */
	public void resetExtendedType() throws MetadataException {
		changeableCheck();
		this.extendedTypeModified = false;
		this.modifiedExtendedType = null;
		fireChangeEvent("The data item's extended type changed.");
	}

	public boolean isExtendedTypeModified() {
		return extendedTypeModified;
	}

	///////////////////////////////////////////////////////////////////////////
	// Other stuff
	///////////////////////////////////////////////////////////////////////////

	/** This sets the underlying base item, which must belong to a model this item's model is based upon.
	 */
	void setBaseDataItem(DataItem baseDataItem)
	throws MetadataException {
		if (baseDataItem == null) {
			throw new IllegalArgumentException(getMessage("DataItemReferenceObjectNull.txt"));
		}

		// The base item must belong to a model this reference's model is based upon; a null base
		// item is rejected with IllegalArgumentException.
		boolean ok =	getBusModel().isBasedUpon(baseDataItem.getBusinessModel());

		if (!ok) {
			throw new MetadataException(getMessageFormatter("DataItemReferenceNotLegalCreateOfDataItemRef.txt"));
		}

		this.baseDataItem = baseDataItem;
	}

	public String getResultSetID(){
		return resultSetID;
	}

	public void setResultSetID(String resultSetID) throws MetadataException {

		logArgs("DataItemReference.setResultSetID()", new Object[] {resultSetID});

		changeableCheck();

		if (resultSetID == null) {
			throw new IllegalArgumentException(getMessage("DataItemReferenceNotLegalCreateOfDataItemRef.txt"));
		}
		
		// The validity check runs against the argument's form; the new ID is only stored if it
		// passes, and a null argument is rejected before either. Another item of the model may hold
		// the same ID, as the copies that the filter optimizer gives its union branches do.
		boolean isValidResultSetID = isValidResultSetID(resultSetID, null);
				
		if(isValidResultSetID) {
			this.resultSetID = resultSetID;
		}else{
			throw new IllegalArgumentException(
				getMessage("DataItem.InvalidResultID.fmt.txt",
					 new Object[] { resultSetID } ));
		}
	
		fireChangeEvent("The data item's resultset ID has changed.");
	}

	public void setExtendedAttributes(EntityInterface attrEntity) throws MetadataException {
		super.setExtendedAttributes(attrEntity);
		extendedAttributesModified = true;
	}

	public EntityInterface getExtendedAttributes() {
		EntityInterface result = null;
		if(extendedAttributesModified) {
			result = super.getExtendedAttributes();
		}
		else {
			result = baseDataItem.getExtendedAttributes();
		}

		return result;
	}

	public void resetExtendedAttributes() throws MetadataException {

		// Clearing local attributes and the flag makes getExtendedAttributes delegate to the base
		// item again.
		super.setExtendedAttributes(null);
		
		extendedAttributesModified = false;
	}

	public boolean isExtendedAttributesModified() {
		return extendedAttributesModified;
	}
	
	
	//  getLabels / setLabels implementation
	public LocalizableString getLabels(){
		LocalizableString returnValue = null;
		if (isLabelsModified()) {
			returnValue = super.getLabels();
		}else{			
			if (baseDataItem != null) {
				returnValue = baseDataItem.getLabels();
			} 			
		}
        return returnValue;
	}

	
	public void setLabel(String label, Locale locale) throws MetadataException {		
		changeableCheck();
		unresolvedCheck();		
		// The flag is set before copying, so getLabels switches to this item's own set; on the
		// first call the full base set is copied so that only locales set here differ from the base.
		if (!labelsModified) {
			labelsModified = true;   
			// Get the base Labels from base item
			super.setLabels(baseDataItem.getLabels());
		}
		// Change the Label for Target Locale
		super.setLabel(label,locale);
	}

	
	/** @returns true if the data item reference's label is modified from the base item's label. */
	public boolean isLabelsModified() {
		return labelsModified;
	}
	
	/** Resets the label to be "unmodified".  If the caller changes this they should call
	  * reset to indicate the reference again tracks the base item's label attribute.
	  */
	public void resetLabels() throws MetadataException {		
		changeableCheck();		
		labelsModified = false;
		super.setLabels(null);
	}

	public LocalizableString getDescriptions(){
		LocalizableString returnValue = null;		
		if (isDescriptionsModified()) {
			returnValue = super.getDescriptions();
		}else{
			returnValue = baseDataItem.getDescriptions();
		}
       
		return returnValue;
	}

	
	public void setDescription(String description, Locale locale) throws MetadataException {
		changeableCheck();		
		// As with labels, all base descriptions are copied on the first call so that only the
		// descriptions of locales set here diverge.
		if (!descriptionsModified) {
			descriptionsModified = true;
			// Get the base Descriptions from base item
			super.setDescriptions(baseDataItem.getDescriptions());		
		}
		// Change the Description for Target Locale
		super.setDescription(description,locale);
	}

	
	/** @returns true if the data item reference's description is modified from the base item's description. */
	public boolean isDescriptionsModified() {
		return descriptionsModified;
	}
	
	/** Resets the description to be "unmodified".  If the caller changes this they should call
	  * reset to indicate the reference again tracks the base item's description attribute.
	  */
	public void resetDescriptions() throws MetadataException {		
		changeableCheck();		
		descriptionsModified = false;
		super.setDescriptions(null);
	}

	/** Writes an element containing definition for this object.  This should serialize all attributes and
	  * related objects.
	  */
	protected void writeDefinition(org.w3c.dom.Element thisElement, WritingContext writingContext) throws MetadataException {

		super.writeDefinition(thisElement, writingContext);
		writeRelatedObject(baseDataItem, thisElement, writingContext, "BaseDataItem");

		if(labelModified) {
			setBooleanAttr(thisElement, "labelModified", true);
		}
		else {
			// When the label is not overridden, the label attribute written by the superclass is
			// removed so that reading back leaves the reference tracking the base item.
			removeAttr(thisElement, "label");
		}

		if(descriptionModified) {
			setBooleanAttr(thisElement, "descModified", true);
		}
		else {
			// Same rule as for the label: an unmodified description is not persisted, so the
			// reference keeps following the base item after reading.
			removeAttr(thisElement, "desc");
		}

		if(extendedAttributesModified) {
			setBooleanAttr(thisElement, "extendedAttributesModified", true);
		}
		else {
			// Unmodified extended attributes are dropped from the output so getExtendedAttributes
			// keeps delegating to the base item after a reload.
			removeSubelement(thisElement, "ExtendedAttributes");
		}

		setBooleanAttr(thisElement, "equiv", userConsidersEquivalentToParent, true);
		
		if(formatModified) {
			setBooleanAttr(thisElement, "fmtModified", true);
			if(modifiedFormat != null) {
				setAttr(thisElement, "fmt", modifiedFormat);  
			}
		}

		if(aggregationTypeModified) {
			setBooleanAttr(thisElement, "aggrFtnModified", true);
			if(modifiedAggregationType != null) {
				setAttr(thisElement, "aggrFtn", modifiedAggregationType.getID());
			}
		}

		if(sortDirectionModified) {
			setBooleanAttr(thisElement, "sortDirectionModified", true);
			if(modifiedSortDirection != null) {
				setEnumAttr(thisElement, "sortDirection", modifiedSortDirection);
			}
		}

		if(usageModified) {
			setBooleanAttr(thisElement, "usageModified", true);
			if(modifiedUsage != null) {
				setEnumAttr(thisElement, "usage", modifiedUsage);
			}
		}

		if(formattingForcedModified) {
			setBooleanAttr(thisElement, "formattingForcedModified", true);
			setBooleanAttr(thisElement, "formattingForced", modifiedFormattingForced );
		}
		
		if(extendedTypeModified) {
			setBooleanAttr(thisElement, "extendedTypeModified", true);
			if(modifiedExtendedType != null) {
				setEnumAttr(thisElement, "extendedType", modifiedExtendedType);
			}
		}
		
		DataItemImpl.writeDisabledActions(_disabledActions, thisElement);
		DataItemImpl.writeDisabledAggregateFunctions(_disabledAggregationTypes, thisElement);

		// support for OLAP item refs starts here
		if(sortCriteriaModified) {
			setBooleanAttr(thisElement, "sortCriteriaModified", true);
			writeRelatedObject(modifiedSortCriteria, thisElement, writingContext, "SortCriteria");
		}

		writeRelatedObjects(steps, thisElement, writingContext, "Steps");

		if(memberPropertiesModified) {
			setBooleanAttr(thisElement, "memberPropertiesModified", true);
			setCommaSeparatedStringAttr(thisElement, "memberProperties", modifiedMemberProperties);
		}

		if(startingLevelModified) {
			setBooleanAttr(thisElement, "startingLevelModified", true);
			writeRelatedObject(modifiedStartingLevel, thisElement, writingContext, "StartingLevel");
		}

		if(startingLevelNameModified) {
			setBooleanAttr(thisElement, "startingLevelNameModified", true);
			setAttr(thisElement, "startingLevelName", modifiedStartingLevelName);
		}

		// end of support for OLAP item refs
		
		if(!same(resultSetID, getIntraModelID())) {
			setAttr(thisElement, "rsID", resultSetID);
		}
		
		if(labelsModified) {			
			setBooleanAttr(thisElement, "labelsModified", true);
		}
		
		if(descriptionsModified) {			
			setBooleanAttr(thisElement, "descsModified", true);
		}
	}

	public void consumeAttributes(AttributesProvider attrsProvider) throws org.xml.sax.SAXException {
		super.consumeAttributes(attrsProvider);

		labelModified = attrsProvider.consumeBooleanAttr("labelModified", false);
		descriptionModified = attrsProvider.consumeBooleanAttr("descModified", false);
		extendedAttributesModified = attrsProvider.consumeBooleanAttr("extendedAttributesModified", false);
		userConsidersEquivalentToParent = attrsProvider.consumeBooleanAttr("equiv", true);
		formatModified = attrsProvider.consumeBooleanAttr("fmtModified", false);
		if(formatModified) {
			modifiedFormat = attrsProvider.consumeAttr("fmt");
		}
		aggregationTypeModified = attrsProvider.consumeBooleanAttr("aggrFtnModified", false);
		if(aggregationTypeModified) {
			modifiedAggregationType = attrsProvider.consumeFunction("aggrFtn");
		}
		sortDirectionModified = attrsProvider.consumeBooleanAttr("sortDirectionModified", false);
		if(sortDirectionModified) {
			modifiedSortDirection = DataItemActionType.consumeValue(attrsProvider, "sortDirection", null);
		}
		usageModified = attrsProvider.consumeBooleanAttr("usageModified", false);
		if(usageModified) {
			modifiedUsage = DataItemActionType.consumeValue(attrsProvider, "usage", null);
		}
		formattingForcedModified = attrsProvider.consumeBooleanAttr("formattingForcedModified", false);
		if(formattingForcedModified) {
			modifiedFormattingForced = attrsProvider.consumeBooleanAttr("formattingForced", false);
		}
		extendedTypeModified = attrsProvider.consumeBooleanAttr("extendedTypeModified", false);
		if(extendedTypeModified) {
			modifiedExtendedType = DataItemExtendedType.consumeValue(attrsProvider, "extendedType", null);
		}
		_disabledActions = DataItemImpl.consumeDisabledActions(attrsProvider);
		_disabledAggregationTypes = DataItemImpl.consumeDisabledAggregateFunctions(attrsProvider);

		// OLAP starts here
		memberPropertiesModified = attrsProvider.consumeBooleanAttr("memberPropertiesModified", false);
		if (memberPropertiesModified) {
			modifiedMemberProperties = attrsProvider.consumeCommaSeparatedStringAsList("memberProperties");
		}

		// A missing rsID attribute means the result set ID equalled the intra-model ID when
		// written, since writeDefinition omits it in that case; falling back keeps the round trip
		// stable.
		resultSetID = attrsProvider.consumeAttr("rsID");
		
		if(resultSetID == null){
			resultSetID = getIntraModelID();
		}
		
		startingLevelNameModified = attrsProvider.consumeBooleanAttr("startingLevelNameModified", false);
		if (startingLevelNameModified) {
			modifiedStartingLevelName = attrsProvider.consumeAttr("startingLevelName");
		}
		// Only the flag is read here; consumeRelatedObjects reads the StartingLevel object only
		// when this flag is true, so the flag must be consumed before related objects.
		startingLevelModified = attrsProvider.consumeBooleanAttr("startingLevelModified", false);
		// Only the flag is read here; the modified sort criteria object is read later in
		// consumeRelatedObjects, which relies on this flag being set first.
		sortCriteriaModified = attrsProvider.consumeBooleanAttr("sortCriteriaModified", false);
		labelsModified = attrsProvider.consumeBooleanAttr("labelsModified", false);
		descriptionsModified = attrsProvider.consumeBooleanAttr("descsModified", false);
	}


	public void consumeRelatedObjects(RelatedObjectListsHolder riHolder) throws SAXException {
		super.consumeRelatedObjects(riHolder);

		baseDataItem = (DataItem) riHolder.consumeObject("BaseDataItem");

		steps = riHolder.consumeObjects("Steps", StepInterface.class);

		// Reading StartingLevel only when the flag was set mirrors writeDefinition, which writes
		// that related object only when startingLevelModified is true.
		if (startingLevelModified) {
			modifiedStartingLevel = (Level) riHolder.consumeObject("StartingLevel");	
		}

		if (sortCriteriaModified) {
			modifiedSortCriteria = (OlapDataItemSortCriteria) riHolder.consumeObject("SortCriteria");	
		}
	}

	protected void readDefinitionV1(org.w3c.dom.Element dataItemRefElement, ReadingContext readingContext) throws MetadataException {
		super.readDefinitionV1(dataItemRefElement, readingContext);
		baseDataItem = (DataItem) v1_readItemUnderSubelement(dataItemRefElement, readingContext, "BaseDataItem", new Class[] { DataItem.class });
		labelModified = getBooleanAttr(dataItemRefElement, "labelModified", false);
		descriptionModified = getBooleanAttr(dataItemRefElement, "descriptionModified", false);
		extendedAttributesModified = getBooleanAttr(dataItemRefElement, "extendedAttributesModified", false);
		userConsidersEquivalentToParent = getBooleanAttr(dataItemRefElement, "equiv", true);
		formatModified = getBooleanAttr(dataItemRefElement, "formatModified", false);
		if(formatModified) {
			modifiedFormat = getAttr(dataItemRefElement, "format");
		}
		aggregationTypeModified = getBooleanAttr(dataItemRefElement, "aggregateFunctionModified", false);

		if(aggregationTypeModified) {
			String ftnID = getAttr(dataItemRefElement, "aggregateFunction");

			if(ftnID != null) {
				modifiedAggregationType = ServerProperties.getFunctionByFullID(ftnID);
			}
		}

		sortDirectionModified = getBooleanAttr(dataItemRefElement, "sortDirectionModified", false);
		if(sortDirectionModified) {
			String attrValue = getAttr(dataItemRefElement, "sortDirection");
			if(attrValue != null) {
				modifiedSortDirection = DataItemActionType.fromPersistentForm(attrValue);
			}
		}

		usageModified = getBooleanAttr(dataItemRefElement, "usageModified", false);
		if(usageModified) {
			String attrValue = getAttr(dataItemRefElement, "usage");
			if(attrValue != null) {
				modifiedUsage = DataItemActionType.fromPersistentForm(attrValue);
			}
		}

		formattingForcedModified = getBooleanAttr(dataItemRefElement, "formattingForcedModified", false);
		if(formattingForcedModified) {
			modifiedFormattingForced = getBooleanAttr(dataItemRefElement, "formattingForced", false);
		}
		
		extendedTypeModified = getBooleanAttr(dataItemRefElement, "extendedTypeModified", false);
		if(extendedTypeModified) {
			String extendedTypePersistentForm = getAttr(dataItemRefElement, "extendedType");
			if(extendedTypePersistentForm != null) {
				modifiedExtendedType = DataItemExtendedType.fromPersistentForm(extendedTypePersistentForm);
			}
		}
		
		Element disallowedActionsElement = getFirstSubelementNamed(dataItemRefElement, "DisallowedActions");

		// Lists are cleared and refilled from the DisallowedActions attributes; unknown attribute
		// names are skipped.
		_disabledActions.clear();
		if((disallowedActionsElement != null) && (disallowedActionsElement.hasAttributes())) {
			NamedNodeMap map = disallowedActionsElement.getAttributes();
			int mapCount = map.getLength();

			for(int index=0; index<mapCount; index++) {
				Node attrNode = map.item(index);
				if(attrNode.getNodeType() == Node.ATTRIBUTE_NODE) {
					String nodeName = attrNode.getNodeName();
					DataItemActionType action = DataItemActionType.fromPersistentForm(nodeName);

					if(action != null) {
						boolean value = getBooleanAttr(disallowedActionsElement, nodeName, false);

						// There are only these two possible states in a DisallowedActions element:
						//
						//   * attribute is missing - the action is allowed
						//   * attribute present and true - the action is not allowed
						// 
						// The state "present and false" is invalid; we treat it the same as "absent".
						if(value) {
							_disabledActions.add(action);
						}
					}
				}
			}
		}

		Element disallowedAggregationTypesElement = getFirstSubelementNamed(dataItemRefElement, "DisallowedAggregateFunctions");

		_disabledAggregationTypes.clear();
		if((disallowedAggregationTypesElement != null) && (disallowedAggregationTypesElement.hasAttributes())) {
			NamedNodeMap map = disallowedAggregationTypesElement.getAttributes();
			int mapCount = map.getLength();

			for(int index=0; index<mapCount; index++) {
				Node attrNode = map.item(index);
				if(attrNode.getNodeType() == Node.ATTRIBUTE_NODE) {
					String nodeName = attrNode.getNodeName();
					Function ftn = ServerProperties.getFunctionByFullID(nodeName);

					if(ftn != null) {
						boolean value = getBooleanAttr(disallowedAggregationTypesElement, nodeName, false);

						// There are only these two possible states in a DisallowedAggregateFunctions element:
						//
						//   * attribute is missing - the aggregation is allowed
						//   * attribute present and true - the aggregation is not allowed
						//
						// The state "present and false" is invalid; we treat it the same as "absent".
						if(value) {
							_disabledAggregationTypes.add(ftn);
						}
					}
				}
			}
		}

		// Read the sort criteria list: one element per criterion, with attributes crit0, crit1, ...

		Element sortCriteriaListElement = getFirstSubelementNamed(dataItemRefElement, "SortCriteriaList");
		// The presence of a SortCriteriaList element alone marks the criteria as modified, even
		// when it has no children.
		sortCriteriaModified = false;
		if(sortCriteriaListElement!=null) {
			sortCriteriaModified = true;
			List readSortCriteria = new ArrayList();
			List criteriaElements = getSubelements(sortCriteriaListElement);
			Iterator it = criteriaElements.iterator();
			Element oneCriteriaElement;
			while(it.hasNext()) {
				oneCriteriaElement = (Element) it.next();
				List oneCriteria = new ArrayList();
				int index = 0;
				// Criteria are read as crit0, crit1, ... until the first missing index, so a gap
				// ends the list; e.g. crit0, crit1, crit3 yields two entries.
				while(index!=-1) {
					String attrValue = getAttr(oneCriteriaElement, "crit" + index);
					if(attrValue==null) {
						index = -1;
					} else {
						oneCriteria.add(attrValue);
						index++;
					}
				}
				String[] array = new String[oneCriteria.size()];
				for(int i=0;i<oneCriteria.size();i++) {
					array[i] = (String) oneCriteria.get(i);
				}
				readSortCriteria.add(array);
			}
			this.modifiedSortCriteria = new OlapDataItemSortCriteria(readSortCriteria);
		}

		steps = v1_readItemListUnderSubelement(dataItemRefElement, readingContext,
				"Steps", new Class[] { StepInterface.class });
		
		Element memberPropsElement = getFirstSubelementNamed(dataItemRefElement, "MemberProperties");
		if (memberPropsElement != null) {
			modifiedMemberProperties = getMultiValueAttr(memberPropsElement, "memberProps");
			memberPropertiesModified = true;
		}

		Element startingLevelElement = getFirstSubelementNamed(dataItemRefElement, "StartingLevel");
		if (startingLevelElement != null) {
			modifiedStartingLevel = (Level) v1_readItemUnderSubelement(dataItemRefElement, readingContext,
											"StartingLevel",
									  new Class[] { Level.class });
			startingLevelModified = true;
		}	
		resultSetID = getAttr(dataItemRefElement, "resultSetID");
		// get the compound level name
		modifiedStartingLevelName = getAttr(dataItemRefElement, "startingLevelName");
		if (modifiedStartingLevelName != null) {
			startingLevelNameModified = true;
		}

		if(resultSetID == null){
			resultSetID = getIntraModelID();
		}
	}

	public String toDebugString() {
		String baseString = "null";

		if(baseDataItem != null) {
			baseString = baseDataItem.toString();
		}

		return super.toString() + " ** based on DataItem: ** " + baseString;
	}

	public boolean containsUserTypedAggregation() throws MetadataException {
		return (baseDataItem != null ? baseDataItem.containsUserTypedAggregation() : false);
	}

	/** This is a template method override of {@link DataItem#getLeafDataItems()}.
	 */
	public List getLeafDataItems() {
		List leafItems = new ArrayList();

		if(baseDataItem != null) {
			List temp = baseDataItem.getLeafDataItems();

			// When the base item is its own single leaf, this reference replaces it so callers see
			// the reference rather than the base item.
			if((temp.size() == 1) && (temp.get(0) == baseDataItem)) {
				// Add this instance, not the base item.
				leafItems.add(this);
			}
			else {
				leafItems.addAll(temp);
			}
		}

		return leafItems;
	}

    public int getExpressionTypeIgnoringFormattingForced() {
       return getExpressionTypeFactoringInAggregation(getExpression(), getUsage(), getAggregationType()); 
    }

	public Object clone() throws CloneNotSupportedException {
		DataItemReferenceImpl clone = (DataItemReferenceImpl) super.clone();

		if(modifiedLookupType != null) {
			clone.modifiedLookupType = (Lookup) modifiedLookupType.clone();
		}

		if(modifiedSortCriteria != null) {
			clone.modifiedSortCriteria = (OlapDataItemSortCriteria) modifiedSortCriteria.clone();
		}

		// Disabled lists are copied so the clone and the original can change them independently.
		clone._disabledActions = new ArrayList(_disabledActions);
		clone._disabledAggregationTypes = new ArrayList(_disabledAggregationTypes);

		// Steps are deep-cloned and the clone listens to its own copies; any step that is not an
		// AbstractModelItem makes cloning fail.
		clone.steps = new ArrayList();
		Iterator itSteps = steps.iterator();
		while (itSteps.hasNext()) {
			StepInterface step = (StepInterface) itSteps.next();
			if (step != null) {
				if (step instanceof AbstractModelItem) {
					step = (StepInterface) ((AbstractModelItem)step).clone();
					clone.steps.add(step);
					step.addListener(clone);
				} else {
					String[] msgArgs =  new String[] {getIdentityString()};
					throw new CloneNotSupportedException(getMessage("StepFactory.CannotCloneStep.fmt.txt", msgArgs));
				}
			}
		}

		return clone;
	}
	

	/** See {@link AbstractModelItem#accumulateDirectlyReferencedItemsInDownwardDefinition(List)} */
	protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List intoList) {
		// The base item is always listed first, followed by every step.
		intoList.add(baseDataItem);

		if (steps != null) {
			intoList.addAll(steps);
		}
	}

	/** See {@link AbstractModelItem#replaceDirectReferences(Object,Object)} */
	protected void replaceDirectReferences(Object oldObject, Object newObject) {
		baseDataItem = (DataItem) replace(baseDataItem, oldObject, newObject);
		replaceInList(steps, oldObject, newObject);
	}

	protected final void setStepsTrusted(List steps) {
		this.steps = steps;
	}

	protected final List getStepsTrusted() {
		return steps;
	}
}

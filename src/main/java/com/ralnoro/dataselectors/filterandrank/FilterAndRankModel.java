package com.ralnoro.dataselectors.filterandrank;

import com.ralnoro.beans.PropertyChangeEvent;
import com.ralnoro.beans.PropertyChangeSupport;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSourceCube;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.StructureOfDataItem;
import com.ralnoro.iquery.metadata.business.step.StepInterface;
import com.ralnoro.iquery.metadata.business.step.olap.BusinessQueryDataBasedFilter;
import com.ralnoro.iquery.metadata.business.step.olap.BusinessQueryRankFilter;
import com.ralnoro.iquery.metadata.expr.ComparisonOperator;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.StringExpression;
import com.ralnoro.iquery.metadata.expr.StringExpressionUtil;
import com.ralnoro.iquery.util.BusinessQueryOLAPUtil;
import com.ralnoro.storage.iquery.BusinessQueryToOLAPDataSetAdapter;
import com.ralnoro.storage.olap.Filter;
import com.ralnoro.storage.olap.MemberInterface;
import com.ralnoro.storage.olap.MetadataInterface;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.TupleElementInterface;
import com.ralnoro.storage.olap.TupleInterface;
import com.ralnoro.text.Message;
import com.ralnoro.util.ChainedException;
import com.ralnoro.util.log.LoggerRepository;

import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * A FilterAndRankModel implementation that uses BusinessQuery object for
 * managing the Filter & Rank steps. The BusinessQuery object contains two
 * lists of steps, one for columns and one for rows. Each list may contain
 * one FilterStep object (a data based filter), and one RankStep object.
 */
public class FilterAndRankModel implements FilterAndRankModelInterface
{
	/** Resource bundle key name for accessing text resources. */
	public static final String RB_KEY = "FilterAndRankModel.";

	/** Support for property change listeners; created lazily. */
	protected PropertyChangeSupport propertyChangeSupport = null;

	/** The BusinessQuery object. */
	BusinessQuery query;

	/** The current TupleElementInterface object. */
	TupleElementInterface element;
	
	/** The current cube name used in interrogating the cube. */
	String cubeName;

	/** The row step (RankStep or FilterStep object). */
	StepInterface rowStep;

	/** The column step (RankStep or FilterStep object). */
	StepInterface colStep;


	/**
	 * Creates a FilterAndRankModel initialized with no BusinessQuery object.
	 */
	public FilterAndRankModel()
	{
		this(null);
	}

	/**
	 * Creates a FilterAndRankModel object.
	 * @param query The BusinessQuery object.
	 */
	public FilterAndRankModel(BusinessQuery query)
	{
		this.query = query;
		this.element = null;
		this.cubeName = null;
		// Local step copies are taken from the query. Edits made through setStep or clearStep stay
		// local until applyChanges writes them back.
		this.rowStep = getModelStep(FilterAxisEnum.ROWS);
		this.colStep = getModelStep(FilterAxisEnum.COLUMNS);
	}

	/**
	 * Simply delegates to propertyChangeSupport.addPropertyChangeListener(listener).
	 * @see java.beans.PropertyChangeSupport
	 */
	public void addPropertyChangeListener(PropertyChangeListener listener)
	{
		// The listener support is created only when the first listener is added. Until then, every
		// fire method does nothing.
		if (propertyChangeSupport == null)
		{
			propertyChangeSupport = new PropertyChangeSupport(this);
		}
		propertyChangeSupport.addPropertyChangeListener(listener);
	}

	/**
	 * Simply delegates to propertyChangeSupport.removePropertyChangeListener(p, l).
	 * @see java.beans.PropertyChangeSupport
	 */
	public void removePropertyChangeListener(PropertyChangeListener listener)
	{
		if (propertyChangeSupport != null)
		{
			propertyChangeSupport.removePropertyChangeListener(listener);
		}
	}

	/**
	 * Notifies any property change listeners that a property has changed.
	 */
	protected void firePropertyChange(PropertyChangeEvent evt)
	{
		if (propertyChangeSupport != null)
		{
			propertyChangeSupport.processPropertyChange(evt);
		}
	}

	/**
	 * Fires a property change event if there are any property change listeners.
	 */
	protected void firePropertyChange(String propName, Object oldValue, Object newValue)
	{
		if (propertyChangeSupport != null)
		{
			propertyChangeSupport.firePropertyChange(propName, oldValue, newValue);
		}
	}

	/**
	 * Gets the BusinessQuery object.
	 * @return The BusinessQuery object.
	 */
	public Object getBusinessQuery()
	{
		return query;
	}

	/**
	 * Sets the BusinessQuery object.
	 * @param query The data object.
	 */
	public void setBusinessQuery(BusinessQuery query)
	{
		if (this.query != query)
		{
			Object oldValue = this.query; 
			this.query = query;
			this.cubeName = null;
			// A new query discards any unapplied local step edits. They are replaced by the steps
			// already stored in the new query.
			this.rowStep = getModelStep(FilterAxisEnum.ROWS);
			this.colStep = getModelStep(FilterAxisEnum.COLUMNS);
			firePropertyChange("businessQuery", oldValue, query);
		}
	}

	/**
	 * Apply the Filter & Rank steps.
	 * @return true if any step of the business query was changed, otherwise false.
	 * @throws ChainedException if there was an error applying the steps to the business query
	 */
	public boolean applyChanges()
		throws ChainedException
	{
		boolean changed = false;
		try 
		{
			// With no business query, nothing is applied and the result is false.
			if (null != this.query)
			{
				// Both axes are always written back. The result is true if either axis changed. A
				// MetadataException from the row axis stops the method before the column axis is
				// written.
				if (setModelStep(this.rowStep, FilterAxisEnum.ROWS)) changed = true;
				if (setModelStep(this.colStep, FilterAxisEnum.COLUMNS)) changed = true;
			}
		}
		catch(MetadataException me)
		{
			throw new ChainedException(me, me.getMessage());
		}
		return changed;
	}

	/**
	 * Gets the TupleElementInterface object.
	 * @return The TupleElementInterface object.
	 */
	public TupleElementInterface getTupleElement()
	{
		return this.element;
	}

	/**
	 * Sets the TupleElementInterface object.
	 * @param element The data object.
	 */
	public void setTupleElement(TupleElementInterface element)
	{
		if (this.element != element)
		{
			Object oldValue = this.element;
			this.element = element;
			firePropertyChange("tupleElement", oldValue, element);
		}
	}

	/**
	 * Gets the axis of the tuple element.
	 * @return The axis of the tuple element.
	 * @throws OLAPException if there was an error
	 */
	public FilterAxisEnum getFilterAxis()
		throws OLAPException
	{
		FilterAxisEnum value = null;
		if (this.element != null)
		{
			TupleInterface tuple = this.element.getTuple();
			// Axis number 0 is treated as rows and 1 as columns. Any other axis number, or no
			// tuple element, yields null.
			switch (tuple.getAxis().getAxisNumber())
			{
				case 0:
					value = FilterAxisEnum.ROWS;
					break;
				case 1:
					value = FilterAxisEnum.COLUMNS;
					break;
			}
		}
		return value;
	}

	/**
	 * Gets the dotted member text for the current tuple element.
	 * @return The dotted member text for the current tuple element.
	 */
	public String getTupleElementLabel()
	{
		String label = null;
		TupleElementInterface tupleElement = getTupleElement();
		if (null != tupleElement)
		{
			try
			{
				TupleInterface tuple = tupleElement.getTuple();
				// The whole tuple's element labels are joined with '.'. If the tuple cannot be
				// read, the label of this element alone is used instead.
				TupleElementInterface [] elements = tuple.getElements(0,-1);
				StringBuffer sb = new StringBuffer();
				for (int i = 0; i < elements.length; i++)
				{
					if (i > 0) sb.append('.');
					sb.append(elements[i].getLabel());
				}
				label = sb.toString();
			}
			catch (OLAPException e)
			{
				// If neither the tuple nor this element's own label can be read, the label is the
				// fixed text "<error>".
				try { label = tupleElement.getLabel(); } catch (OLAPException e1) { label = "<error>"; }
			}

			if (label != null)
			{
				label = label.trim();
			}
		}
		return label;
	}

	/**
	 * Gets the FilterAndRankStepInterface associated with the specified FilterAxisEnum.
	 * @return The FilterAndRankStepInterface associated with the specified FilterAxisEnum.
	 */
	public Object getStep(FilterAxisEnum role)
	{
		StepInterface step;
		if (FilterAxisEnum.ROWS == role)
		{
			step = this.rowStep;
		}
		else if (FilterAxisEnum.COLUMNS == role)
		{
			step = this.colStep;
		}
		else
		{
			step = null;
		}
		return step;
	}

	/**
	 * Gets the modeled FilterAndRankStepInterface associated with the specified FilterAxisEnum.
	 * @return The modeled FilterAndRankStepInterface associated with the specified FilterAxisEnum.
	 */
	private StepInterface getModelStep(FilterAxisEnum role)
	{
		StepInterface step = null;
		if (null != this.query && null != role)
		{
			// Only the first step of the role's list is modeled. Any further steps are ignored
			// here, and applyChanges replaces the whole list with at most one step.
			List stepList = this.query.getSteps(getRole(role));
			step = (StepInterface) (stepList.isEmpty() ? null : stepList.get(0));
		}
		return step;
	}

	/**
	 * Gets the text for the current step.
	 * @return The text for the current step.
	 */
	public String getStepText(FilterAxisEnum role, Locale locale)
	{
		StepInterface step = (StepInterface)getStep(role);
		String text = getStepText(step, locale);
		if (text != null)
		{
			text = text.trim();
		}
		return text;
	}

	/**
	 * Gets the text for the specified step.
	 * @return The text for the specified step.
	 */
	protected String getStepText(StepInterface step, Locale locale)
	{
		String text = null;
		if (step != null)
		{
			/*
			 * If the step is a rank filter, build the rank step text.
			 */
			if (step instanceof BusinessQueryRankFilter)
			{
				text = getRankStepText((BusinessQueryRankFilter)step, locale);
			}
			/*
			 * If the step is a filter filter, build the filter step text.
			 */
			else if (step instanceof  BusinessQueryDataBasedFilter)
			{
				text = getFilterStepText((BusinessQueryDataBasedFilter)step, locale);
			}
		}
		return text;
	}

	/**
	 * Gets the filter step text.
	 * @return the filter step text.
	 */
	private String getFilterStepText(BusinessQueryDataBasedFilter filter, Locale locale)
	{
		String format = RB.getStringResource(RB_KEY, "filterFormat.txt.fmt", locale);
		String member = null;
		String opText = null;
		String value = null;

		List leftExprList   = filter.getLeftExpression();	   // ordered list of ExpressionInterface objects
		ComparisonOperator op = filter.getOperator();		   // ComparisonOperator object
		List rightExprList  = filter.getRightExpression();	// ordered list of StringExpression objects

		// An operator with no FilterOperatorEnum mapping leaves the operator text null in the
		// formatted message.
		FilterOperatorEnum foe = getFilterOperator(op);
		if (null != foe)
		{
			opText = foe.getSqlText();
		}

		// Build the member text
		member = getReadableTextForMembers(leftExprList, locale, ".");

		// Build the value text
		StringBuffer sb = new StringBuffer();
		// Only StringExpression values are shown, joined by ", ". A value whose text cannot be
		// read is logged and skipped.
		Iterator i = rightExprList.iterator();

		while (i.hasNext())
		{
			Object o = i.next();
			if (o instanceof StringExpression)
			{
				try
				{
					String temp = ((StringExpression)o).getText();
					if (sb.length() > 0) sb.append(", ");
					sb.append(temp);
				}
				catch (MetadataException e)
				{
					LoggerRepository.getLogger(this.getClass().getName(), null).error(e.getMessage(), e);
				}
			}
		}
		value = sb.toString();

		String text = Message.format(format, member, opText, value);
		return text;
	}

	/**
	 * Gets the rank step text.
	 * @return the rank step text.
	 */
	private String getRankStepText(BusinessQueryRankFilter filter, Locale locale)
	{
		String format;
		String order = null;
		String value = null; 
		String type = null; 
		String member = null; 

		// Get the rank order
		RankOrderEnum roe = getRankOrder(filter.getRankOrder());
		if (null != roe)
		{
			order = roe.getLabel(locale);
		}

		// Get the rank value
		value = Integer.toString(filter.getValue());

		// Get the rank type
		RankTypeEnum rte = getRankType(filter.getRankType());
		if (null != rte)
		{
			type = rte.getLabel(locale);
		}

		// Build the member text
		member = getReadableTextForMembers(filter.getRankQualifiers(), locale, ".");
		
		String text;
		// SUM ranks use formats without a type argument. All other ranks also pass the type label,
		// so each format expects a different argument count.
		if (RankTypeEnum.SUM == rte)
		{
			if (filter.isIncludeTies())
			{
				format = RB.getStringResource(RB_KEY, "rankSumWithTiesFormat.txt.fmt", locale);
			}
			else
			{
				format = RB.getStringResource(RB_KEY, "rankSumWithoutTiesFormat.txt.fmt", locale);
			}
			text = Message.format(format, order, value, member);
		}
		else
		{
			if (filter.isIncludeTies())
			{
				format = RB.getStringResource(RB_KEY, "rankWithTiesFormat.txt.fmt", locale);
			}
			else
			{
				format = RB.getStringResource(RB_KEY, "rankWithoutTiesFormat.txt.fmt", locale);
			}
			text = Message.format(format, order, value, type, member);
		}

		return text;
	}

	/**
	 * Gets the member text for a qualifier list.
	 * @return the member text for a qualifier list.
	 */
	private String getMemberText(List qualifiers)
	{
		StringBuffer text = new StringBuffer();
		if (null != qualifiers)
		{
			int size = qualifiers.size();
			for (int i = 0; i < size; i++)
			{
				Object o = qualifiers.get(i);
				if (o instanceof StringExpression)
				{
					// The separator is keyed on the list index. An unreadable first expression
					// followed by a readable one therefore gives text that starts with '.'.
					if (i > 0) text.append('.');
					try
					{
						text.append(expressionUtil.getReadableText((StringExpression)o));
					}
					catch (MetadataException e)
					{
						LoggerRepository.getLogger(this.getClass().getName(), null).error(e.getMessage(), e);
					}
				}
			}
		}
		return text.toString();
	}

	/**
	 * Sets the FilterAndRankStepInterface associated with the specified AxisEnum.
	 * This is only a convenience method that allows for and external way of 
	 * setting the current step.
	 * @return true if successful, otherwise false
	 */
	public boolean setStep(Object step, FilterAxisEnum role)
	{
		StepInterface stepObj = (StepInterface)step;
		if (null != role)
		{
			Object oldValue = getStep(role);
			// The stored step changes and an event fires only when a different object is given.
			// Any non-null role returns true, including one that matches neither axis; such a role
			// stores nothing.
			if (oldValue != step)
			{
				if (FilterAxisEnum.ROWS == role)
				{
					this.rowStep = stepObj;
				}
				else if (FilterAxisEnum.COLUMNS == role)
				{
					this.colStep = stepObj;
				}
				// Any role other than COLUMNS is reported as a "rowStep" change.
				String property = (FilterAxisEnum.COLUMNS == role) ? "columnStep" : "rowStep";
				firePropertyChange(property, oldValue, step);
			}
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Sets the FilterAndRankStepInterface associated with the specified AxisEnum
	 * in the modeled business query.
	 * @return true if the modeled step was changed, otherwise false
	 */
	private boolean setModelStep(StepInterface step, FilterAxisEnum role)
		throws MetadataException
	{
		if (null != this.query && null != role)
		{
			Object oldValue = getModelStep(role);
			// Comparison is by reference against the first step now in the query. Re-applying the
			// same step object does not rewrite the query and does not count as a change.
			if (oldValue != step)
			{
				// Passing an empty list removes every step for the role. Otherwise the role ends
				// up holding exactly the one step given.
				List stepList = (step == null ? new ArrayList(0) : Collections.singletonList(step));
				this.query.setSteps(stepList, getRole(role));
				return true;
			}
		}
		return false;
	}

	/**
	 * Removes the steps associated with the specified axis in the modeled business query.
	 */
	private boolean clearModelStep(FilterAxisEnum role)
		throws MetadataException
	{
		if (null != this.query && null != role)
		{
			this.query.setSteps(new ArrayList(0), getRole(role));
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Removes the step associated with the specified axis.
	 */
	public boolean clearStep(FilterAxisEnum role)
	{
		if (null != role)
		{
			Object oldValue = getStep(role);
			// Clearing an axis that already has no step returns false and fires no event.
			if (oldValue != null)
			{
				if (FilterAxisEnum.ROWS == role)
				{
					this.rowStep = null;
				}
				else if (FilterAxisEnum.COLUMNS == role)
				{
					this.colStep = null;
				}
				String property = (FilterAxisEnum.COLUMNS == role) ? "columnStep" : "rowStep";
				firePropertyChange(property, oldValue, null);
				return true;
			}
		}
		return false;
	}

	/**
	 * Removes the steps associated with all axes.
	 */
	public boolean clearAllSteps()
	{
		// The result is true only if both axes had a step to clear. Both axes are cleared
		// regardless of the first result.
		boolean success = true;
		if (! clearStep(FilterAxisEnum.COLUMNS)) success = false;
		if (! clearStep(FilterAxisEnum.ROWS)) success = false;
		return success;
	}
	
	/**
	 * Creates a list of qualifier objects that specifies the current 
	 * element location on the grid.
	 * If an element is contextual, it is excluded.
	 * If an element is a measure, a DataItem object is added, otherwise
	 * a StringExpression object is added.
	 * @return a list of qualifier objects.
	 */
	private List createQualifierList(TupleElementInterface element)
	{
		List list = new ArrayList();
		if (element != null)
		{
			try
			{
				TupleInterface tuple = element.getTuple();
				TupleElementInterface [] elements = tuple.getElements(0,-1);
				for (int i = 0; i < elements.length; i++)
				{
					// Contextual elements are excluded from the qualifier list. Measures become
					// DataItem objects, and all other elements become member-name expressions.
					if (! elements[i].isContextual())
					{
						DataItem di = BusinessQueryToOLAPDataSetAdapter.findDataItem(query, null, elements[i], 1);
						if (di != null && di.getStructure() == StructureOfDataItem.STRUCTURE_MEASURE)
						{
							// Add the DataItem object to the list
							list.add(di);
						}
						else
						{
							// Add a StringExpression object to the list
							list.add(createMemberNameExpression(elements[i].getName()));
						}
					}
				}
			}
			catch (OLAPException e) 
			{
				/* Ignore */
			}
		}
		return list;
	}
	
	/**
	 * Creates a BusinessQueryDataBasedFilter for the specified filter operator and value and current member location.
	 * @return The BusinessQueryDataBasedFilter for the specified filter operator and value and current member location.
	 */
	public Object createFilterStep(FilterOperatorEnum operator, String value)
	{
		BusinessQueryDataBasedFilter filter = null;

		// A filter step needs a current tuple element. Without one, null is returned.
		if (null != this.element)
		{
			// Create the left expression list
			List leftExprList = createQualifierList(this.element);

			// Translate the operator to an iQuery operator
			ComparisonOperator filterOp = getComparisonOperator(operator);

			// Create the filter object
			filter = new BusinessQueryDataBasedFilter(leftExprList, filterOp, value);
		}

		return filter;
	}
	
	/**
	 * Creates a BusinessQueryRankFilter for the specified order, value and for the specified member location.
	 * @return The BusinessQueryRankFilter for the specified order, value and for the specified member location.
	 */
	public Object createRankStep(RankOrderEnum rankOrder, int value, boolean includeTies, RankTypeEnum rankType)
	{
		BusinessQueryRankFilter filter = null;

		String order = getIQRankOrder(rankOrder);
		String type  = getIQRankType(rankType);
		// An unknown order or rank type yields null. So does a value out of range: COUNT needs a
		// value of at least 1, PERCENT needs 1 to 100, and SUM needs at least 0.
		if (order != null && type != null)
		{
			if (rankType == RankTypeEnum.COUNT)
			{
				if (value > 0)
				{
					// Only COUNT passes the include-ties flag into the rank filter.
					filter = new BusinessQueryRankFilter(order, value, includeTies);
				}
			}
			else if (rankType == RankTypeEnum.PERCENT)
			{
				if (value > 0 && value <=100)
				{
					filter = new BusinessQueryRankFilter(order, value);
				}
			}
			else if (rankType == RankTypeEnum.SUM)
			{
				if (value >= 0)
				{
					filter = new BusinessQueryRankFilter(order, value);
				}
			}

			/*
			 * Set the rank type and rank qualifiers for the filter object.
			 */
			if (filter != null)
			{
				filter.setRankType(type);
				/*
				 * If we have a current tuple element, set the appropriate rank qualifications.
				 */
				if (null != this.element)
				{
					filter.setRankQualifiers(createQualifierList(this.element));
				}
			}
		}

		return filter;
	}

	/**
	 * Creates a StringExpression object for the specified member unique name.
	 * @return The StringExpression object for the specified member unique name.
	 */
	private ExpressionInterface createMemberNameExpression(String memberName)
	{
		StringExpression member = new StringExpression();
		member.setText(memberName);
		member.setExpressionType(3);
		return member;
	}

	/**
	 * Maps a RankTypeEnum to an iQuery rank type.
	 * @return the iQuery rank type corresponding to a RankTypeEnum.
	 */
	public static String getIQRankType(RankTypeEnum rankType)
	{
		String type;
		if (RankTypeEnum.COUNT == rankType)
		{
			type = "Count";
		}
		else if (RankTypeEnum.PERCENT == rankType)
		{
			type = "Percent";
		}
		else if (RankTypeEnum.SUM == rankType)
		{
			type = "Sum";
		}
		else
		{
			type = null;
		}
		return type;
	}
	
	/**
	 * Maps an iQuery rank type to a RankTypeEnum constant.
	 * @return the RankTypeEnum constant corresponding to an iQuery rank type.
	 */
	public static RankTypeEnum getRankType(String iqRankType)
	{
		RankTypeEnum type;
		if ("Count".equals(iqRankType))
		{
			type = RankTypeEnum.COUNT;
		}
		else if ("Percent".equals(iqRankType))
		{
			type = RankTypeEnum.PERCENT;
		}
		else if ("Sum".equals(iqRankType))
		{
			type = RankTypeEnum.SUM;
		}
		else
		{
			type = null;
		}
		return type;
	}

	/**
	 * Maps a RankOrderEnum to an iQuery rank order.
	 * @return the iQuery order corresponding to a RankOrderEnum.
	 */
	public static String getIQRankOrder(RankOrderEnum rankOrder)
	{
		String order;
		if (RankOrderEnum.TOP == rankOrder)
		{
			order = "Top";
		}
		else if (RankOrderEnum.BOTTOM == rankOrder)
		{
			order = "Bottom";
		}
		else
		{
			order = null;
		}
		return order;
	}

	/**
	 * Maps an iQuery rank order to a RankOrderEnum constant.
	 * @return the RankOrderEnum constant corresponding to an iQuery rank order.
	 */
	public static RankOrderEnum getRankOrder(String iqRankOrder)
	{
		RankOrderEnum order;
		if ("Top".equals(iqRankOrder))
		{
			order = RankOrderEnum.TOP;
		}
		else if ("Bottom".equals(iqRankOrder))
		{
			order = RankOrderEnum.BOTTOM;
		}
		else
		{
			order = null;
		}
		return order;
	}

	/**
	 * Maps a FilterAxisEnum constant to an iQuery role.
	 * @return the iQuery Role corresponding to a FilterAxisEnum.
	 */
	public static Role getRole(FilterAxisEnum role)
	{
		Role iqRole;
		if (FilterAxisEnum.COLUMNS == role)
		{
			iqRole = Role.COLUMN;
		}
		else if (FilterAxisEnum.ROWS == role)
		{
			iqRole = Role.ROW;
		}
		else
		{
			iqRole = null;
		}
		return iqRole;
	}

	/**
	 * Maps a FilterOperatorEnum to an iQuery ComparisonOperator.
	 * @return the iQuery ComparisonOperator corresponding to a FilterOperatorEnum.
	 */
	public static ComparisonOperator getComparisonOperator(FilterOperatorEnum op)
	{
		ComparisonOperator iqOp;
		if (FilterOperatorEnum.EQ == op)
		{
			iqOp = ComparisonOperator.COMPARE_EQ;
		}
		else if (FilterOperatorEnum.NE == op)
		{
			iqOp = ComparisonOperator.COMPARE_NEQ;
		}
		else if (FilterOperatorEnum.LT == op)
		{
			iqOp = ComparisonOperator.COMPARE_LT;
		}
		else if (FilterOperatorEnum.GT == op)
		{
			iqOp = ComparisonOperator.COMPARE_GT;
		}
		else if (FilterOperatorEnum.LE == op)
		{
			iqOp = ComparisonOperator.COMPARE_LE;
		}
		else if (FilterOperatorEnum.GE == op)
		{
			iqOp = ComparisonOperator.COMPARE_GE;
		}
		else
		{
			iqOp = null;
		}
		return iqOp;
	}

	/**
	 * Maps an iQuery ComparisonOperator to a FilterOperatorEnum.
	 * @return the FilterOperatorEnum corresponding to an iQuery ComparisonOperator.
	 */
	public static FilterOperatorEnum getFilterOperator(ComparisonOperator iqOp)
	{
		FilterOperatorEnum op;
		if (ComparisonOperator.COMPARE_EQ == iqOp)
		{
			op = FilterOperatorEnum.EQ;
		}
		else if (ComparisonOperator.COMPARE_NEQ == iqOp)
		{
			op = FilterOperatorEnum.NE;
		}
		else if (ComparisonOperator.COMPARE_LT == iqOp)
		{
			op = FilterOperatorEnum.LT;
		}
		else if (ComparisonOperator.COMPARE_GT == iqOp)
		{
			op = FilterOperatorEnum.GT;
		}
		else if (ComparisonOperator.COMPARE_LE == iqOp)
		{
			op = FilterOperatorEnum.LE;
		}
		else if (ComparisonOperator.COMPARE_GE == iqOp)
		{
			op = FilterOperatorEnum.GE;
		}
		else
		{
			op = null;
		}
		return op;
	}

	private static StringExpressionUtil expressionUtil = StringExpressionUtil.getInstance();

	/**
	 * Extract the readable text for each member.
	 * Each member may specify more than one element of the member name. Use .<label-name>.
	 * The label name is obtained from the corresponding metadata hierarchy.
	 * @param list	a list of ExpressionInterface objects
	 * @param locale	the locale for the language for which the text should be rendered
	 * @param separator	a separator used to separate the member names that are in multiple elements
	 * @return A String containing the member names separated by {@code separator}
	 */
	private String getReadableTextForMembers(List list, Locale locale, String separator)
	{
		String text = "";
		MetadataInterface metadata = null;

		// The cube name is looked up once and cached. It is reset to null only when the business
		// query changes. If the lookup fails, the cache stays null and the lookup runs again next
		// time.
		if (this.cubeName == null)
		{
			this.cubeName = getCubeName();
		}
		// Each entry is looked up and labelled independently. An entry that yields no text adds no
		// separator, but later entries still add one whenever k > 0. So a null first entry
		// followed by "A" gives ".A".
		int kSize = list.size();
		for (int k = 0; k < kSize; k++)
		{
			String memberText = null;
			Object obj = list.get(k);
			try
			{
				// Get the readable name string from the ExpressionInterface object.
				if (obj instanceof StringExpression)
				{
					String readableText = expressionUtil.getReadableText((StringExpression)obj);

					// Contruct a filter to query for all the levels for a member.
					Filter filter = new Filter();
					// Asking for ancestors plus self returns every level from the top of the
					// hierarchy down to the member itself. Their labels are joined with '.' to
					// form the full path text.
					filter.setTreeOperator(Filter.ANCESTORS_TREE_OPERATOR | Filter.SELF_TREE_OPERATOR);
					filter.setUniqueMemberName(readableText);
					filter.setCubeName(this.cubeName);

					// Get the label for the member.
					if (metadata == null) metadata = BusinessQueryOLAPUtil.getMetadataInterface(this.query);
					MemberInterface [] members = metadata.getMembers(filter, 0, -1);
					for (int i = 0; i < members.length; i++)
					{
						// Skip members of type 2
						if (members[i].getType() != 2)
						{
							String label = members[i].getLabel().trim();
							if (memberText != null)
							{
								memberText = memberText + "." ;
								memberText = memberText + label;
							}
							else
							{
								memberText = label;
							}
						}
					}
				}

				// Get the readable name string from the DataItem object.
				else if (obj instanceof com.ralnoro.iquery.metadata.business.DataItem)
				{
					memberText = ((com.ralnoro.iquery.metadata.business.DataItem)obj).getLabel();
				}
			}
			catch(Exception e)
			{
				LoggerRepository.getLogger(this.getClass().getName(), null).error("_DEBUG_:An error occurred while generating member name text!", e);
			}
			finally
			{
				// Release the metadata interface object.
				if (metadata != null)
				{
					// The metadata interface is released after every list entry, including failed
					// ones, and reacquired for the next StringExpression. The null reset forces
					// that reacquisition instead of reusing a released handle.
					BusinessQueryOLAPUtil.releaseMetadataInterface(metadata);
					metadata = null;
				}
			}

			// Append the name of the current member in the tuple to the q list text.
			if (memberText != null)
			{
				if (k != 0) text = text + separator;
				text = text + memberText;
			}
		}
		return text;
	}

	/**
	 * Get the business query cube name.
	 * @return a string containing the name of the cube.
	 */
	private String getCubeName()
	{
		String name = null;
		if (this.query != null)
		{
			// Only the first cube data source of the business model is used. Any error reading its
			// cube yields a null name.
			List dataSources = query.getBusinessModel().getObjects(true, DataSourceCube.class);
			if (dataSources.size() > 0)
			{
				try
				{
					name = ((DataSourceCube)dataSources.get(0)).getCube().getCubeName();
				}
				catch(Exception e)
				{
					name = null;
				}
			}
		}
		return name;
	}
}

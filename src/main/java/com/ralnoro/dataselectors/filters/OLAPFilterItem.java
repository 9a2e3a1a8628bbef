package com.ralnoro.dataselectors.filters;

import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.PropertyInterface;

import java.util.Iterator;
import java.util.List;

/**
 * Extends the DefaultFilterItem class to allow for two different instances
 * to be created, one being data specific to character values, the other
 * being data specific to numeric values.
 */

public class OLAPFilterItem extends DefaultFilterItem
{
	// data values
	FilterItemInterface numQualifiedItem;
	/**
	 * Both versions start null and are only filled through the setters; getQualifiedItem returns
	 * whichever one the qualifiers select.
	 */
	FilterItemInterface charQualifiedItem;

/**
 * Constructor
 */

public OLAPFilterItem()
{
	// No qualified items are set by any constructor; callers must use the setters.
	super();
}

/**
 * Constructor
 */

public OLAPFilterItem(String itemLabel)
{
	super(itemLabel);
}

/**
 * Constructor
 */

public OLAPFilterItem(String itemLabel, FilterConditionListInterface itemConditions,
	boolean allowUserValues)
{
	super(itemLabel,itemConditions,allowUserValues);
}

/**
 * Constructor
 */

public OLAPFilterItem(String itemLabel, FilterConditionListInterface itemConditions,
		boolean allowUserValues, Object[] itemPossibleValues, Object[] itemActualValues)
{
	super(itemLabel,itemConditions,allowUserValues,itemPossibleValues,itemActualValues);
}

/**
 * Constructor
 */

public OLAPFilterItem(String itemLabel, FilterConditionListInterface itemConditions,
		boolean allowUserValues, Object[] itemPossibleValues, Object[] itemActualValues,
		FilterItemListInterface itemSubitems, boolean subitemsRequired)
{
	super(itemLabel,itemConditions,allowUserValues,itemPossibleValues,itemActualValues,
		itemSubitems,subitemsRequired);
}

/**
 * Constructor
 */

public OLAPFilterItem(String itemLabel, FilterConditionListInterface itemConditions,
	boolean allowUserValues, List itemPossibleValues, List itemActualValues)
{
	super(itemLabel,itemConditions,allowUserValues,itemPossibleValues,itemActualValues);
}

/**
 * Constructor
 */

public OLAPFilterItem(String itemLabel, FilterConditionListInterface itemConditions,
		boolean allowUserValues, List itemPossibleValues, List itemActualValues,
		FilterItemListInterface itemSubitems, boolean subitemsRequired)
{
	super(itemLabel,itemConditions,allowUserValues,itemPossibleValues,itemActualValues,
		itemSubitems,subitemsRequired);
}

/**
 * Constructor
 */

public OLAPFilterItem(String itemLabel, FilterConditionListInterface itemConditions,
		boolean allowUserValues, Object[] itemPossibleValues, Object[] itemActualValues,
		FilterQualifierListInterface itemQualfiers, boolean qualifiersRequired)
{
	super(itemLabel,itemConditions,allowUserValues,itemPossibleValues,itemActualValues,
		itemQualfiers,qualifiersRequired);
}

/**
 * Constructor
 */

public OLAPFilterItem(String itemLabel, FilterConditionListInterface itemConditions,
		boolean allowUserValues, Object[] itemPossibleValues, Object[] itemActualValues,
		FilterQualifierListInterface itemQualfiers, boolean qualifiersRequired,
		FilterItemListInterface itemSubitems, boolean subitemsRequired)
{
	super(itemLabel,itemConditions,allowUserValues,itemPossibleValues,itemActualValues,
		itemQualfiers,qualifiersRequired,itemSubitems,subitemsRequired);
}

/**
 * Constructor
 */

public OLAPFilterItem(String itemLabel, FilterConditionListInterface itemConditions,
		boolean allowUserValues, List itemPossibleValues, List itemActualValues,
		FilterQualifierListInterface itemQualfiers, boolean qualifiersRequired)
{
	super(itemLabel,itemConditions,allowUserValues,itemPossibleValues,itemActualValues,
		itemQualfiers,qualifiersRequired);
}

/**
 * Constructor
 */

public OLAPFilterItem(String itemLabel, FilterConditionListInterface itemConditions,
		boolean allowUserValues, List itemPossibleValues, List itemActualValues,
		FilterQualifierListInterface itemQualfiers, boolean qualifiersRequired,
		FilterItemListInterface itemSubitems, boolean subitemsRequired)
{
	super(itemLabel,itemConditions,allowUserValues,itemPossibleValues,itemActualValues,
		itemQualfiers,qualifiersRequired,itemSubitems,subitemsRequired);
}

/**
 * Implements the inherited method.
 * @see FilterItemInterface#getQualifiedItem(List)
 */

public FilterItemInterface getQualifiedItem(List qualifiers)
{
	// initialize the return value
	FilterItemInterface qualifiedItem = null;

	// if there are no qualifiers, then just return null, otherwise
	//	check whether or not the character or numeric version of
	//	this object should be returned
	if (qualifiers!=null && !qualifiers.isEmpty())
	{
		// search the list of qualifiers for a MemberPropertyQualifierData
		//	instance whose property is not of type String, breaking out of
		//	the loop as soon as one is found
		boolean isNumeric = false;
		// Only the first qualifier whose property is non-String matters; qualifiers that carry
		// other data, a null property or an unreadable type do not make the item numeric, so a
		// list with none of these yields the character item.
		for (Iterator i = qualifiers.iterator(); i.hasNext();)
		{
			// get the next FilterQualifierInterface instance and then get
			//	its qualifier data
			FilterQualifierInterface qualifier = (FilterQualifierInterface)(i.next());
			// The cast above throws ClassCastException if the list holds anything other than
			// FilterQualifierInterface instances.
			Object data = qualifier.getQualifier();

			// if the data is not a MemberPropertyQualifierData instance, then
			//	continue looping to the next iteration of this loop, otherwise
			//	check the property and, if it is not of data type String,
			//	break out of this loop and return the numeric version of
			//	this object
			if (data instanceof MemberPropertyQualifierData)
			{
				PropertyInterface property =
					((MemberPropertyQualifierData)data).getProperty();

				try
				{
					// Any non-String data type counts as numeric here, so a Date or Boolean
					// property also selects the numeric item.
					if (property!=null
						&& property.getDataType()!=String.class)
					{
						isNumeric = true;
						// Stopping at the first match means later qualifiers cannot switch the
						// result back to character.
						break;
					}
				}
				catch (OLAPException oe)
				{
					// the data type is unknown, so check the next qualifier
				}
			}
		}

		// return the numeric or character qualified item based on whether
		//	it can be assumed that the measure values should be numeric or
		//	characters
		qualifiedItem = isNumeric
			? getNumericQualifiedItem()
			: getCharacterQualifiedItem();
	}

	// return the qualified item
	return qualifiedItem;
}

/**
 * Gets the item which represents the character version of this object.
 *
 * @return com.ralnoro.dataselectors.filters.FilterItemInterface the item which represents the character version of this object
 */

public FilterItemInterface getCharacterQualifiedItem()
{
	// May be null until setCharacterQualifiedItem is called, in which case getQualifiedItem also
	// returns null for a non-empty qualifier list.
	return charQualifiedItem;
}

/**
 * Sets the item which represents the character version of this object.
 *
 * @param item com.ralnoro.dataselectors.filters.FilterItemInterface the item which represents the character version of this object
 */

public void setCharacterQualifiedItem(FilterItemInterface item)
{
	charQualifiedItem = item;
}

/**
 * Gets the item which represents the numeric version of this object.
 *
 * @return com.ralnoro.dataselectors.filters.FilterItemInterface the item which represents the numeric version of this object
 */

public FilterItemInterface getNumericQualifiedItem()
{
	// May be null until setNumericQualifiedItem is called; getQualifiedItem passes that null
	// through when a numeric property is found.
	return numQualifiedItem;
}

/**
 * Sets the item which represents the numeric version of this object.
 *
 * @param item com.ralnoro.dataselectors.filters.FilterItemInterface the item which represents the numeric version of this object
 */

public void setNumericQualifiedItem(FilterItemInterface item)
{
	numQualifiedItem = item;
}

}

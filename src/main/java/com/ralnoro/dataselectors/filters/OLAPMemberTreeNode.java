package com.ralnoro.dataselectors.filters;

import com.ralnoro.dataselectors.LabeledStringValueInterface;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.util.BusinessQueryOLAPUtil;
import com.ralnoro.storage.olap.DimensionInterface;
import com.ralnoro.storage.olap.HierarchyInterface;
import com.ralnoro.storage.olap.LevelInterface;
import com.ralnoro.storage.olap.MemberInterface;
import com.ralnoro.storage.olap.MetadataEntityInterface;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.TupleElementInterface;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Wraps OLAP metadata in a TreeNode implementation.
 * The wrapped object may be a DimensionInterface, HierarchyInterface,
 * LevelInterface, MemberInterface, TupleElementInterface or DataItem.
 * If any other object is passed it is simply wrapped and no properties
 * are set.
 */

public class OLAPMemberTreeNode extends DefaultMutableTreeNode
	implements FilterValueInterface, LabeledStringValueInterface
{
	/**
	 * Constant false, so any code guarded by it is dropped at compile time.
	 */
	private static final boolean DEBUG = false;

	/** The value for this node. */
	Object _value;
	/** The unformatted value for this node. */
	Object _unformattedValue;
	/** The label for this node. */
	String _label;
	/** The format for this node. */
	Object _format;
	/** The type for this node. */
	int _dataType;

	/**
	 * Constructs an OLAPMemberTreeNode instance.
	 */
	OLAPMemberTreeNode()
	{
		super();
	}
	/**
	 * Creates a tree node that has no parent and no children,
     * but which allows children, and initializes it with
     * the specified user object.
	 *
	 * @param userObject an Object provided by the user
	 */
	public OLAPMemberTreeNode(Object userObject)
	{
		super(userObject);
	}

	/**
     * Creates a tree node with no parent, no children, initialized with
     * the specified user object, and that allows children only if
     * specified.
     *
	 * @param userObject an Object provided by the user
	 * @param allowsChildren if true, the node is allowed to have child nodes --
     *          otherwise, it is always a leaf node
	 */
	public OLAPMemberTreeNode(Object userObject, boolean allowsChildren)
	{
		super(userObject, allowsChildren);
	}

	/**
	 * Constructor which builds filter information from MetadataEntityInterface.
	 * 
	 * @param entity MetadataEntityInterface metadata representation of entity
	 * @throws OLAPException if an error occurs reading the metadata
	 */
	protected OLAPMemberTreeNode(MetadataEntityInterface entity)
		throws OLAPException
	{
		super(entity);
		// Label and value come from the entity; the data type is left at 0 for subclasses' typed
		// constructors to set.
		setProperties(entity);
	}

	/**
	 * Constructor which builds filter information from HierarchyInterface.
	 * Specializes the type setting, since the type is a property of the dimension.
	 * 
	 * @param hierarchy the HierarchyInterface to load
	 * @throws OLAPException if an error occurs reading the metadata
	 */
	public OLAPMemberTreeNode(HierarchyInterface hierarchy)
		throws OLAPException
	{
		// The cast picks the MetadataEntityInterface constructor; without it this call would
		// recurse into itself.
		this((MetadataEntityInterface)hierarchy);
		if (hierarchy!=null)
		{
			// must set the data type
			this._dataType = hierarchy.getDimension().getType();
		}
	}

	/**
	 * Constructor which builds filter information from DimensionInterface.
	 * 
	 * @param dimension the DimensionInterface to load
	 * @throws OLAPException if an error occurs reading the metadata
	 */
	public OLAPMemberTreeNode(DimensionInterface dimension)
		throws OLAPException
	{
		this((MetadataEntityInterface)dimension);
		if (dimension!=null)
		{
			// must set the data type
			this._dataType = dimension.getType();
		}
	}

	/**
	 * Constructor which builds filter information from LevelInterface.
	 * 
	 * @param level the LevelInterface to load
	 * @throws OLAPException if an error occurs reading the metadata
	 */
	public OLAPMemberTreeNode(LevelInterface level)
		throws OLAPException
	{
		this((MetadataEntityInterface)level);
		if (level!=null)
		{
			// must set the data type
			this._dataType = level.getType();
		}
	}

	/**
	 * Constructor which builds filter information from MemberInterface.
	 * 
	 * @param member the MemberInterface to load
	 * @throws OLAPException if an error occurs reading the metadata
	 */
	public OLAPMemberTreeNode(MemberInterface member)
		throws OLAPException
	{
		this((MetadataEntityInterface)member);
		if (member!=null)
		{
			// must set the data type
			this._dataType = member.getType();
		}
	}

	/**
	 * Constructor which builds filter information from DataItem.
	 * Specializes the unformatted setting, since the value is a UniqueName.
	 * 
	 * @param item DataItem for the root of the model
	 * @throws MetadataException if an error occurs reading the metadata
	 */
	public OLAPMemberTreeNode(DataItem item)
		throws MetadataException
	{
		// The DataItem is not a metadata entity, so the label, value and unformatted value are
		// each set by hand.
		super(item);
		if (item!=null)
		{
			// must set the label
			setLabel(item.getLabel());

			// must set the proxy value for getValue
			setValue(item.getID());

			// must set the value for getUnformattedValue
			_unformattedValue = BusinessQueryOLAPUtil.
				getUniqueNameWithHierarchyAllMember(item);
		}
	}

	/**
	 * Constructor which builds filter information from TupleElementInterface.
	 * 
	 * @param element the tuple element to load
	 * @throws OLAPException if an error occurs reading the metadata
	 */
	public OLAPMemberTreeNode(TupleElementInterface element)
		throws OLAPException
	{
		// No unformatted value is set, so getUnformattedValue falls back to the element name.
		super(element);
		if (element!=null)
		{
			// must set the label
			setLabel(element.getLabel());

			// must set the proxy value for getValue
			setValue(element.getName());
		}
	}

	/**
	 * Builds out this class from the MetadataEntityInterface data.
	 * 
	 * @param entity MetadataEntityInterface metadata representation of entity
	 * @throws OLAPException if an error occurs reading the metadata
	 */
	private void setProperties(MetadataEntityInterface entity)
		throws OLAPException
	{
		if (entity!=null)
		{
			// must set the label
			setLabel(entity.getLabel());

			// must set the value for getValue
			setValue(entity.getUniqueName());
		}
	}

	/**
	 * Implements the inherited method.
	 * @see FilterValueInterface#getLabel
	 */
	public String getLabel()
	{
		// Labels are trimmed on read and stored as given.
		return _label==null? null : _label.trim();
	}

	/**
	 * Implements the inherited method.
	 * @see FilterValueInterface#getValue
	 */
	public String getValue()
	{
		return _value==null? null : _value.toString();
	}

	/**
	 * Sets the label to the specified value.
	 * @param string the value for the label
	 */
	public void setLabel(String string)
	{
		this._label = string;
	}

	/**
	 * Implements the inherited method.
	 * @see FilterValueInterface#getFormattedValue
	 */
	public String getFormattedValue()
	{
		return getLabel();
	}

	/**
	 * Implements the inherited method.
	 * @see FilterValueInterface#getUnformattedValue
	 */
	public Object getUnformattedValue()
	{
		// Only DataItem nodes set this field; all other nodes report getValue here.
		if (_unformattedValue!=null)
			return _unformattedValue;
		else
			return getValue();
	}

	/**
	 * Implements the inherited method.
	 * @see FilterValueInterface#getDataType
	 */
	public int getDataType()
	{
		return _dataType;
	}

	/**
	 * Implements the inherited method.
	 * @see FilterValueInterface#getFormat
	 */
	public Object getFormat()
	{
		return _format;
	}

	/**
	 * Wrapper to return the "user object".
	 *
	 * @return the user object 
	 */
	public Object getData()
	{
		return getUserObject();
	}

	/**
	 * Returns the label of this node.
	 */
	public String toString()
	{
		return getLabel();
	}

	/**
	 * Sets the data type to the specified value.
	 * @param i int the value for the data type
	 */
	public void setDataType(int i)
	{
		this._dataType = i;
	}

	/**
	 * Sets the format to the specified value.
	 * @param object the value for the format
	 */
	public void setFormat(Object object)
	{
		this._format = object;
	}

	/**
	 * Sets the value to the specified value.
	 * @param object the value for the value
	 */
	public void setValue(Object object)
	{
		this._value = object;
	}

}

/*
 * Lazy tree node over business-model objects served by a CalculatedObjectFactoryInterface. init()
 * asks the factory once for the name, description, tool tip, child flag and image names. load()
 * builds the child nodes once, on the first child query, and those children share this node's
 * factory. Distinct values come from an adapter that is built once and fetches the values from the
 * factory on first request. Icons are cached per node by image name.
 */
package com.ralnoro.dataselectors.calculateditems;

import com.ralnoro.expressions.visuals.DataSourceNodeInterface;
import com.ralnoro.expressions.visuals.DataValuesInterface;
import com.ralnoro.expressions.visuals.DistinctValuesInterface;
import com.ralnoro.expressions.visuals.FormattedValuesInterface;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.Lookup;
import com.ralnoro.iquery.metadata.business.LookupNotAllowed;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.tree.TreeNode;

public class DataSourceTreeNode implements DataSourceNodeInterface {

	public static final String RB_KEY = "DataSourceTreeNode."; //$NON-NLS-1$
	/**
	 * Text shown when a name is null or empty.
	 */
	protected String DISPLAY_NAME_EMPTY = RB.getStringResource(RB_KEY,"DISPLAY_NAME_EMPTY.txt"); //$NON-NLS-1$
	protected CalculatedObjectFactoryInterface _factory = null;

	protected DataSourceTreeNode _parent = null;
	protected Object _orig = null;

	protected boolean _init = false;
	protected boolean _loaded = false;
	protected boolean _dviLoaded = false;
	protected boolean _readValues = false;
	protected String _name = null;
	protected String _displayName = null;
	protected String _description = null;
	protected String _toolTip = null;
	protected String _insertName = null;
	protected DistinctValuesInterface _distinctValuesInterface = null;
	protected List _values = null;

	protected boolean _canHaveChildren = true;
	protected List _children = new ArrayList();

	protected Map _distinctValuesMap = null;
	protected List _dataSourceList = null;
	protected boolean _isCube = false;
	protected String _imageNameExpanded = null;
	protected String _imageNameCollapsed = null;



	/**
	 * Root built from the factory: physicalData chooses data sources over data items and folders.
	 * That list is both the original object and the list load() turns into children. init() runs
	 * first and fills the fields from the factory, so the given name and description overwrite
	 * them. Setting _dviLoaded leaves _distinctValuesInterface null, so the root never offers
	 * distinct values.
	 */
	public DataSourceTreeNode(String name, String desc, CalculatedObjectFactoryInterface factory, boolean physicalData) {
		_factory = factory;

		if (physicalData) {
			_dataSourceList = _factory.getDataSources(true);
		} else {
			_dataSourceList = _factory.getDataItemsAndFolders(true);
		}

		_isCube = _factory.getLevelHasMembers();
		_parent = null;
		_orig = _dataSourceList;
		init();

		_name = name;
		_description = desc;

		_displayName = getDisplayName(_name);

		_toolTip = desc;
		if (_toolTip != null && _toolTip.trim().length() == 0) {
			_toolTip = null;
		}
		_dviLoaded = true;

	}

	/**
	 * Child node that shares the parent's data source list; init() is deferred until the first
	 * getter needs it.
	 */
	public DataSourceTreeNode(CalculatedObjectFactoryInterface factory, DataSourceTreeNode parent, Object value) {
		_factory = factory;
		_parent = parent;

		_orig = value;

		_dataSourceList = parent._dataSourceList;
	}

	/**
	 * The given list is used as the child source only when parent is null; otherwise load() asks
	 * the factory for the children.
	 */
	public DataSourceTreeNode(CalculatedObjectFactoryInterface factory, DataSourceTreeNode parent, Object value, List children) {
		_factory = factory;
		_parent = parent;
		_orig = value;
		_dataSourceList = children;


	}

	/**
	 * Node with no factory: _init and _loaded are preset, so init() and load() return at once and
	 * never touch the null factory. The given list becomes _children by reference, so later
	 * changes to it show in the tree. A null list leaves the empty ArrayList in place.
	 */
	public DataSourceTreeNode(String name, String desc, List children) {
		_orig = children;
		_parent = null;
		_dataSourceList = null;
		_init = true;

		_name = name;
		_description = desc;

		_displayName = getDisplayName(_name);

		_toolTip = desc;
		if (_toolTip != null && _toolTip.trim().length() == 0) {
			_toolTip = null;
		}

		_canHaveChildren = children!=null;
		_loaded = true;
		if (children != null) _children = children;
		_dviLoaded = true;

	}

	public Object getOriginalObject() {
		return _orig;
	}

	/**
	 * When the original object is itself a DataSourceTreeNode, the factory is asked about that
	 * node's original object instead. The name falls back to orig.toString() when the factory
	 * returns null.
	 */
	void init() {
		if (_init) return;
		_init = true;


		// Replaces the starting list, so init() must run before load() adds children; otherwise
		// the children added would be lost.
		_children = new Vector();

		java.lang.Object orig = getOriginalObject();
		java.lang.Object item = null;
		if (orig instanceof DataSourceTreeNode) {
			DataSourceTreeNode node = (DataSourceTreeNode) orig;
			item = node.getOriginalObject();
		} else item = orig;

		String text = _factory.getBusinessObjectDisplayName(item);
		if (text==null) text = orig.toString();
		String tipText = _factory.getBusinessObjectTipText(item);
		_canHaveChildren = _factory.canBusinessModelObjectHaveChildren(item);

		_name = text;
		_description = _factory.getBusinessObjectDescription(item);
		_displayName = getDisplayName(_name);

		if (_description == null) {
			_description = ""; //$NON-NLS-1$
		} else {
			_description = _description.trim();
		}

		_toolTip = tipText;
		if (_toolTip != null && _toolTip.trim().length() == 0) {
			_toolTip = null;
		}
		
		_imageNameExpanded = _factory.getBusinessModelObjectImageName(item, true);
		_imageNameCollapsed = _factory.getBusinessModelObjectImageName(item, false);
	}

	/**
	 * Root nodes take their children from _dataSourceList, and other nodes ask the factory. Null
	 * entries are skipped. Existing DataSourceTreeNode entries are reused as they are, with their
	 * parent unchanged. Any other entry is wrapped with this node as its parent.
	 */
	void load() {

		init();
		if (_loaded) return;
		_loaded = true;

		List children = null;
		if (_parent==null) {
			children = _dataSourceList;
		} else {
			java.lang.Object orig = getOriginalObject();
			children = _factory.getBusinessModelObjectChildren(orig);

		}
		if (children != null) {
			int size = children.size();
			for (int i = 0; i < size; i++) {
				java.lang.Object child = children.get(i);

				if (child == null)
					continue;
				DataSourceTreeNode item = null;
				if (child instanceof DataSourceTreeNode) {
					item = (DataSourceTreeNode) child;
				} else {
					item = new DataSourceTreeNode(_factory, this, child);
				}
				_children.add(item);
			}

		}
	}

	public TreeNode getParent() {
		return _parent;
	}

	public TreeNode getChildAt(int index) {
		load();
		return (TreeNode) _children.get(index);
	}

	public int getChildCount() {
		load();
		return _children.size();
	}

	public int getIndex(TreeNode value) {
		load();
		return _children.indexOf(value);
	}

	/**
	 * Loads the children, then answers true whatever _canHaveChildren says.
	 */
	public boolean getAllowsChildren() {
		load();
		return true;
	}

	/**
	 * A root is never a leaf. For other nodes the factory's child flag decides, and the children
	 * are not loaded.
	 */
	public boolean isLeaf() {
		if (_parent==null) {
			return false;
		}
		init();

		return !_canHaveChildren;
	}

	/**
	 * Returns the children of this node.
	 * @return an <code>Enumeration</code> of this node's children
	 */
	public Enumeration children() {

		load();

		// Reads _children live by index, so it reflects the list as it stands at each call.
		Enumeration kids = new Enumeration() {
			int i = 0;

			public boolean hasMoreElements() {
				return i < _children.size();
			}

			public Object nextElement() {
				return _children.get(i++);
			}

		};
		return kids;
	}

	public String toString(){
		init();
		return _displayName;
	}
	
	public java.lang.String getName() {
		init();
		return _name;
	}

	public java.lang.String getDisplayName() {
		init();
		return _displayName;
	}

	public java.lang.String getDescription() {
		init();
		return _description;
	}



	public java.lang.String getToolTip() {
		init();
		return _toolTip;
	}

	/**
	 * Keyed by image name, null included. A null icon from the factory is cached too, so the
	 * factory is not asked again. When there is no factory, null is returned and nothing is
	 * cached.
	 */
	Map _iconMap = new HashMap();
	public Icon getImageIcon(boolean expanded) {
		init();
		String imageName = getImageName(expanded);
		if (_iconMap.containsKey(imageName)) {
			return (ImageIcon) _iconMap.get(imageName);
		}
		if (_factory == null) return null;

		Icon imageIcon = _factory.getImageIconFromIqVisualsBundle(imageName);
		_iconMap.put(imageName, imageIcon);
		return imageIcon;

	}

	public String getImageName(boolean expanded) {
		init();
		
		if (expanded) {
			return _imageNameExpanded;
		}
		return _imageNameCollapsed;
	}




	/**
	 * Returns null for a root. The name is fetched from the factory again on every call, and
	 * _insertName is overwritten each time.
	 */
	public String getInsertName() {
		if (_parent==null) return null;
		init();
		if (_factory==null) return null;
		java.lang.Object orig = getOriginalObject();
		_insertName = _factory.getBusinessObjectInsertName(orig);
		return _insertName;
	}




	/**
	 * _dviLoaded is set before the checks, so the first result sticks: null when there is no
	 * factory, when the object cannot have values, or when it is a DataItem whose lookup type is
	 * LookupNotAllowed.
	 */
	public DistinctValuesInterface getDistinctValuesInterface() {
		init();

		if (!_dviLoaded) {
			_dviLoaded = true;
			if (_factory==null) return null;
			java.lang.Object orig = getOriginalObject();

			if (!_factory.canBusinessModelObjectHaveValues(orig))	return null;

			boolean lookupValues = true;

			if (orig instanceof DataItem) {
				DataItem dataItem = (DataItem)orig;
				Lookup lookupType = dataItem.getLookupType();
				if (lookupType instanceof LookupNotAllowed) {
					lookupValues = false;
				}
			}
			_distinctValuesInterface = null;
			// Look up values supported?
			if (lookupValues) {
				// Offers a single set: getDistinctValueSet ignores nSetSize and returns all
				// values, and no further set follows.
				_distinctValuesInterface = new DistinctValuesInterface() {
					public boolean supportsDistinctValues() {
						return true;
					}

					public int getDataType() {
						return 0;
					}

					public int getLength() {
						return 0;
					}

					public boolean isNullable() {
						return false;
					}

					public List getDistinctValueSet(int nSetSize) {
						return getDistinctValues();
					}

					public boolean isThereAnotherDistinctValue() {
						return false;
					}

					public List getNextDistinctValueSet(int nSetSize) {
						return new Vector();
					}

					public List getDistinctValues() {
						load();
						// _readValues stays false while the factory returns null, so each call
						// retries until a list arrives; after that the cached list is returned.
						if (!_readValues) {
							java.lang.Object orig = getOriginalObject();
							_values = _factory.getBusinessModelObjectValues(orig);
						
							_readValues = _values!=null;

						}

						return _values;
					}

					public String getInsertValue(Object distinctValue) {
						return _factory.getBusinessModelObjectValuesToInsert(distinctValue);
					}

				};
			}
		}
		return _distinctValuesInterface;
	}

	public DataValuesInterface getDataValuesInterface() {
		init();
		// TODO: implement
		return null;
	}

	public FormattedValuesInterface getFormattedValuesInterface() {
		init();
		// TODO: implement
		return null;
	}

	/**
	 * For example, null or "" gives DISPLAY_NAME_EMPTY, and "Sales" stays "Sales".
	 */
	protected String getDisplayName(String name) {
		String displayName = DISPLAY_NAME_EMPTY;
		if (name != null && name.length() > 0) {
			displayName = name;
		}
		return displayName;
	}




}

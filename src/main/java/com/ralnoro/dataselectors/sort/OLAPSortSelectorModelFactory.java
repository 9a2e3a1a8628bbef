/*
 * Builds the models that a sort selector shows for an OLAP result, one part for sorting by cell
 * values and one for sorting by level labels. getAdapter first finds the row axis (axis number 1)
 * and the column axis (axis number 0). It then reads the business query's sort criteria and
 * directions into Swing tree models and parallel direction arrays, and stores them on a new
 * OLAPSortSelectorAdapter. getNameOfSortedItem and getDisplayedName turn sort criteria into
 * readable dotted names, and addDataItem turns each level-label data item into a tree leaf. An
 * OLAPException or MetadataException is logged, and the adapter is returned holding whatever was
 * set before the failure.
 */
package com.ralnoro.dataselectors.sort;

import com.ralnoro.iquery.intelligentquery.BusinessQueryProviderInterface;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.BusinessQueryActionType;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.StructureOfDataItem;
import com.ralnoro.iquery.util.BusinessQueryOLAPUtil;
import com.ralnoro.storage.olap.AxisInterface;
import com.ralnoro.storage.olap.Filter;
import com.ralnoro.storage.olap.MemberInterface;
import com.ralnoro.storage.olap.MetadataInterface;
import com.ralnoro.storage.olap.OLAPDataSetInterface;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.embedded.OLAPDataSet;
import com.ralnoro.swing.models.OLAPMemberDeferredRetrievalTreeNode;
import com.ralnoro.swing.models.OLAPMemberTreeNode;
import com.ralnoro.swing.visuals.dataselectors.sort.SortedItem;
import com.ralnoro.util.SortDirectionInterface;
import com.ralnoro.util.log.LoggerRepository;

import java.util.ArrayList;
import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;

/**
 * This class creates, restores, and binds multi-dimensional query content
 * (such as OLAP data) and the application of sort criteria upon that data.
 *
 */
public class OLAPSortSelectorModelFactory implements SortDirectionInterface {

	/**
	 * The key prefix for resource strings.
	 */
	public static final String RB_KEY = "OLAPSortSelectorModelFactory.";
	
	
	/**
	 * Gets a <tt>OLAPSortSelectorInterface</tt> class by using a
	 * <tt>OLAPDataSet</tt> class.
	 *
	 * @param dataModel
	 *            OLAP result to query against.
	 * @return A <tt>OLAPSortSelectorInterface</tt> adapter around a
	 *         <tt>OLAPDataSet</tt>
	 */
	public static OLAPSortSelectorInterface getAdapter(OLAPDataSetInterface dataModel) {
		// A null model, or one that is not a BusinessQueryProviderInterface, gets back this
		// adapter with nothing set on it.
		OLAPSortSelectorAdapter adapter = new OLAPSortSelectorAdapter();
		if(dataModel != null) {
			try {
				if(dataModel instanceof BusinessQueryProviderInterface) {
					//sorted cell values section:
					BusinessQuery query = ((BusinessQueryProviderInterface)dataModel).getBusinessQuery();
					AxisInterface[] axes = dataModel.getResultSetMetadata().getAxes(0,-1);
					AxisInterface rowAxis = null;
					AxisInterface columnAxis = null;
					int count = 0;
					// When two axes carry the same number, the later one in the array wins.
					for(count=0; count<axes.length; count++) {
						if( axes[count].getAxisNumber() == 1) {
							rowAxis = axes[count];
						} else if( axes[count].getAxisNumber() == 0) {
							columnAxis = axes[count];
						}
					}
					// The cell-value section is built only when the query supports all four sort
					// actions; otherwise those adapter properties stay unset, while the
					// level-label section below is still built.
					if (query.isActionSupported(BusinessQueryActionType.SORT_ASCENDING) &&
                        query.isActionSupported(BusinessQueryActionType.SORT_DESCENDING) &&
                        query.isActionSupported(BusinessQueryActionType.SORT_HIERARCHICAL_ASCENDING) &&
                        query.isActionSupported(BusinessQueryActionType.SORT_HIERARCHICAL_DESCENDING)) {

						// The available cell values are not copied into nodes here; the whole data
						// model is wrapped in one deferred-retrieval root node.
						DefaultTreeModel faker = new DefaultTreeModel(new OLAPMemberDeferredRetrievalTreeNode(dataModel, new int[] { 1, 0 }, true));
						adapter.setAvailableCellValueItems(faker);

						// The two lists are crossed on purpose: the row-axis node below is filled
						// from the COLUMN criteria and direction, and the column-axis node from
						// the ROW criteria and direction.
						List columnRowSorted = query.getSortCriteria(Role.COLUMN);
						List rowSorted = query.getSortCriteria(Role.ROW);
						// Stays true only while every applied sort is hierarchical; any plain
						// ascending or descending sort on either axis sets it to false for the
						// whole cell-value section.
						boolean hier = true;
						DefaultMutableTreeNode root = new DefaultMutableTreeNode(RB.getStringResource(RB_KEY, "root.txt"));
						DefaultTreeModel sortedTree = new DefaultTreeModel(root);
						// With this false, DefaultTreeModel treats a node as a leaf when it has no
						// children, so empty axis nodes show as leaves.
						sortedTree.setAsksAllowsChildren(false);
						// Gets one entry per axis whose direction is one of the four sort actions,
						// with 0 for ascending and 1 for descending. SORT_NONE adds nothing, so
						// the list holds 0, 1 or 2 entries.
						List directions = new ArrayList();
						if(rowAxis != null) {
							DefaultMutableTreeNode rowNode = new OLAPMemberTreeNode(rowAxis);
							int size = columnRowSorted.size();
							BusinessQueryActionType dir = query.getSortDirection(Role.COLUMN);
							int direction = 0;
							if (dir == BusinessQueryActionType.SORT_ASCENDING) {
								hier = false;
								direction = 0;
								Integer intDir = new Integer(0);
								directions.add(intDir);
							} else if (dir == BusinessQueryActionType.SORT_DESCENDING) {
								hier = false;
								direction = 1;
								Integer intDir = new Integer(1);
								directions.add(intDir);
							} else if (dir == BusinessQueryActionType.SORT_HIERARCHICAL_ASCENDING) {
								direction = 0;
								Integer intDir = new Integer(0);
								directions.add(intDir);
							} else if (dir == BusinessQueryActionType.SORT_HIERARCHICAL_DESCENDING) {
								direction = 1;
								Integer intDir = new Integer(1);
								directions.add(intDir);
							}
							// At most one leaf goes under the axis node, and it stands for the
							// whole criteria list, labelled with the joined dotted name and
							// carrying all ids.
							if (dir != BusinessQueryActionType.SORT_NONE) {
								if (columnRowSorted != null && size > 0) {
									String name = null;
									List id = new ArrayList();
									name = getNameOfSortedItem(columnRowSorted, id, dataModel, query);
									SortedItem item = new SortedItem(name, direction, id, 2);
									DefaultMutableTreeNode leaf = new DefaultMutableTreeNode(item);
									rowNode.add(leaf);
								}
							}
							// The axis node is added even when no leaf was added, so the tree
							// always shows each axis that exists.
							root.add(rowNode);
						}
						if(columnAxis != null) {
							DefaultMutableTreeNode columnNode = new OLAPMemberTreeNode(columnAxis);
							int size = rowSorted.size();
							BusinessQueryActionType dir = query.getSortDirection(Role.ROW);
							int direction = 0;
							if (dir == BusinessQueryActionType.SORT_ASCENDING) {
								hier = false;
								direction = 0;
								Integer intDir = new Integer(0);
								directions.add(intDir);
							} else if (dir == BusinessQueryActionType.SORT_DESCENDING) {
								hier = false;
								direction = 1;
								Integer intDir = new Integer(1);
								directions.add(intDir);
							} else if (dir == BusinessQueryActionType.SORT_HIERARCHICAL_ASCENDING) {
								direction = 0;
								Integer intDir = new Integer(0);
								directions.add(intDir);
							} else if (dir == BusinessQueryActionType.SORT_HIERARCHICAL_DESCENDING) {
								direction = 1;
								Integer intDir = new Integer(1);
								directions.add(intDir);
							}
							if (dir != BusinessQueryActionType.SORT_NONE) {
								if (rowSorted != null && size > 0) {
									String name = null;
									List id = new ArrayList();
									name = getNameOfSortedItem(rowSorted, id, dataModel, query);
									SortedItem item = new SortedItem(name, direction, id, 1);
									DefaultMutableTreeNode leaf = new DefaultMutableTreeNode(item);
									columnNode.add(leaf);
								}
							}
							root.add(columnNode);
						}
						// Unboxes the directions into the int array the adapter expects. The
						// entries keep axis order, row axis first, and match the leaves only when
						// each present axis has one.
						int[] dirs = new int[directions.size()];
						for(int i = 0; i < dirs.length; i++) {
							dirs[i] = ((Integer)directions.get(i)).intValue();
						}
						adapter.setCellValueHierarchicalSort(hier);
						adapter.setSortedCellValueDirections(dirs);
						adapter.setSortedCellValueItems(sortedTree);
					}

					//level label availables:
					List availItems = query.getResultItems(Role.COLUMN);
					// Column items come first and row items after them, so the reverse walk below
					// handles row items before column items, each group from its last item back.
					availItems.addAll(query.getResultItems(Role.ROW));

					DefaultMutableTreeNode root = new DefaultMutableTreeNode(RB.getStringResource(RB_KEY, "root.txt"));
					DefaultTreeModel availTree = new DefaultTreeModel(root);
					availTree.setAsksAllowsChildren(false);
					// Both trees get a rows node and a columns node, added in that order, so their
					// child positions line up between the available and sorted trees.
					DefaultMutableTreeNode availRowNode = new DefaultMutableTreeNode(RB.getStringResource(RB_KEY, "rows.txt"));
					DefaultMutableTreeNode availColumnNode = new DefaultMutableTreeNode(RB.getStringResource(RB_KEY, "columns.txt"));
					root.add(availRowNode);
					root.add(availColumnNode);

					//level label sorted:
					DefaultMutableTreeNode root1 = new DefaultMutableTreeNode(RB.getStringResource(RB_KEY, "root.txt"));
					DefaultTreeModel sortedTree = new DefaultTreeModel(root1);
					sortedTree.setAsksAllowsChildren(false);
					DefaultMutableTreeNode sortedRowNode = new DefaultMutableTreeNode(RB.getStringResource(RB_KEY, "rows.txt"));
					DefaultMutableTreeNode sortedColumnNode = new DefaultMutableTreeNode(RB.getStringResource(RB_KEY, "columns.txt"));
					root1.add(sortedRowNode);
					root1.add(sortedColumnNode);

					List directions = new ArrayList();
					boolean hier = true;
					String[] rowDimensions = null;
					String[] columnDimensions = null;

					MutableTreeNode insertTo = null;
					String[] dims = null;
					AxisInterface dimAxis = null;

					if(rowAxis != null) {
						rowDimensions = rowAxis.getDimensionNames();
					}
					if(columnAxis != null) {
						columnDimensions = columnAxis.getDimensionNames();
					}

					// walk the result items in reverse order
					for(int i = availItems.size() - 1; i >= 0; i--) {
						DataItem item = (DataItem) availItems.get(i);
						// Measures are left out, as are items that cannot sort both ascending and
						// descending. Each remaining item lands in exactly one of the available or
						// sorted trees.
						if(item.isActionSupported(DataItemActionType.SORT_ASCENDING) &&
								item.isActionSupported(DataItemActionType.SORT_DESCENDING)
								&& item.getStructure() != StructureOfDataItem.STRUCTURE_MEASURE) {

							Role role = query.getResultItemRole(item);
							DataItemActionType dataItemActionType = item.getSortDirection();

							String dimName = BusinessQueryOLAPUtil.getDimensionName(query.getBusinessModel(), item);
							boolean ascending = true;
							if(role == Role.ROW) {
								// An unsorted item goes under the available node and a sorted one
								// under the sorted node, each under the group for its role.
								if(dataItemActionType == DataItemActionType.SORT_NONE) {
									insertTo = availRowNode;
								} else {
									insertTo = sortedRowNode;
								}
								dims = rowDimensions;
								dimAxis = rowAxis;
							} else if(role == Role.COLUMN) {
								if(dataItemActionType == DataItemActionType.SORT_NONE) {
									insertTo = availColumnNode;
								} else {
									insertTo = sortedColumnNode;
								}
								dims = columnDimensions;
								dimAxis = columnAxis;
							}
							// Unsorted items add no direction entry, so the direction array lines
							// up only with the leaves in the sorted tree, in the order of the
							// reverse walk.
							if(dataItemActionType == DataItemActionType.SORT_ASCENDING) {
								hier = false;
								ascending = true;
								Integer dir = new Integer(0);
								directions.add(dir);
							} else if(dataItemActionType == DataItemActionType.SORT_DESCENDING) {
								hier = false;
								ascending = false;
								Integer dir = new Integer(1);
								directions.add(dir);
							} else if(dataItemActionType == DataItemActionType.SORT_HIERARCHICAL_ASCENDING) {
								Integer dir = new Integer(0);
								directions.add(dir);
								ascending = true;
							} else if(dataItemActionType == DataItemActionType.SORT_HIERARCHICAL_DESCENDING) {
								Integer dir = new Integer(1);
								directions.add(dir);
								ascending = false;
							}
							// Unsorted items keep ascending at true, so their leaves carry
							// direction 0.
							addDataItem(insertTo, dims, dimName, dimAxis, ascending ? 0 : 1, item);
						}
					}
					int[] dirs = new int[directions.size()];
					for(int i = 0; i < dirs.length; i++) {
						dirs[i] = ((Integer)directions.get(i)).intValue();
					}
					adapter.setAvailableLevelLabelItems(availTree);
					adapter.setSortedLevelLabelItems(sortedTree);
					// The hierarchical flag here is computed apart from the cell-value one: it
					// turns false as soon as one level-label item has a plain ascending or
					// descending sort.
					adapter.setSortedLevelLabelDirections(dirs);
					adapter.setLevelLabelHierarchicalSort(hier);
				}
			} catch(OLAPException e) {
				LoggerRepository.getLogger(OLAPSortSelectorModelFactory.class.getName(), null).error(e.getMessage(), e);
			} catch(MetadataException e) {
				LoggerRepository.getLogger(OLAPSortSelectorModelFactory.class.getName(), null).error(e.getMessage(), e);
			}
		}
		return adapter;
	}

	/**
	 * Appends a sorted item for a data item to the given tree node, labelled
	 * with the matching axis headers or the item's own label.
	 *
	 * @param insertTo the node to append to
	 * @param dimensions the dimension names of the axis
	 * @param dimName the dimension name of the data item
	 * @param dimAxis the axis holding the headers
	 * @param dir the sort direction
	 * @param item the data item
	 */
	private static void addDataItem(MutableTreeNode insertTo, String[] dimensions, String dimName, AxisInterface dimAxis, int dir, DataItem item)
			throws OLAPException, MetadataException {
		String name = null;
		// Each axis position whose dimension name equals the item's dimension adds its header. For
		// example, with dimensions Time, Product, Time, headers Year, Item, Quarter and dimName
		// Time, the name becomes "Year-Quarter".
		for(int j = 0; j < dimensions.length; j++) {
			if(dimName.equals(dimensions[j])) {
				if(name == null) {
					name = dimAxis.getAxisHeaders()[j];
				} else {
					name = name + '-' + dimAxis.getAxisHeaders()[j];
				}
			}
		}
		// The item's own label is used when no axis dimension matches.
		if(name == null) {
			name = item.getLabel();
		}
		// The node is made with allowsChildren false and appended after the existing children, so
		// the order of calls decides the displayed order.
		DefaultMutableTreeNode display = new DefaultMutableTreeNode(new SortedItem(name, dir, item.getID()), false);
		insertTo.insert(display, insertTo.getChildCount());
	}

	/**
	 * This method extracts the displayed name for an item in the OLAP data set.
	 *
	 * @param uniqueName the unique member name to resolve.
	 * @param model the complete OLAP data model.
	 * @return the user friendly name that should be displayed.
	 */
	public static String getDisplayedName(String uniqueName, OLAPDataSetInterface model) {
		//display name may not exist
		String label = null;
		// OLAPDataSet instances are skipped and give null. Otherwise the name comes from a SELF
		// filter on the unique member name.
		if(model != null && !(model instanceof OLAPDataSet)) {
			try {
				MetadataInterface metadata = model.getDatabaseMetadata();
				if(metadata != null) {
					Filter filter = new Filter();
					filter.setTreeOperator(Filter.SELF_TREE_OPERATOR);
					filter.setUniqueMemberName(uniqueName);
					MemberInterface[] current = metadata.getMembers(filter, 0, -1);
					// When several members match, the last one's trimmed name is kept; with no
					// match, or on an OLAPException, the label stays null.
					for(int i = 0; i < current.length; i++) {
						label = current[i].getName().trim();
					}
				}
			} catch(OLAPException e) {
			}
		}
		return label;
	}

	/**
	 * Flattens the criteria list, including any nested Object arrays, into one dotted display
	 * name, and appends each part's key to the caller's id list in the same order. A String part
	 * is a unique member name resolved through getDisplayedName, and a DataItem part uses its
	 * label and ID. For example, two strings whose displayed names are East and Q1 give "East.Q1",
	 * with id holding both unique names. A part of any other type adds no id but still joins as
	 * null. StringBuffer writes a null part after the first as the text "null", and a
	 * MetadataException ends the walk with the name built so far.
	 */
	private static String getNameOfSortedItem(List columnRowSorted, List id, OLAPDataSetInterface model, BusinessQuery query) {
		String name = null;
		try {
			int size = columnRowSorted.size();
			for(int i = 0; i < size; i++) {
				Object obj = columnRowSorted.get(i);
				if(obj != null && obj instanceof Object[] && ((Object[])obj).length != 0) {
					Object[] array = (Object[])obj;
					for(int j = 0; j < array.length; j++) {
						String dn = null;
						if(array[j] instanceof String) {
							dn = getDisplayedName((String)array[j], model);
							id.add(array[j]);
						} else if(array[j] instanceof DataItem) {
							dn = ((DataItem)array[j]).getLabel();
							id.add(((DataItem)array[j]).getID());
						}
						if(name == null) {
							name = dn;
						} else {
							name = new StringBuffer().append(name).append(".").append(dn).toString();
						}
					}
				} else if(obj != null) {
					String dn = null;
					if(obj instanceof String) {
						dn = getDisplayedName((String)obj, model);
						id.add(obj);
					} else if(obj instanceof DataItem) {
						dn = ((DataItem)obj).getLabel();
						id.add(((DataItem)obj).getID());
					}
					if(name == null) {
						name = dn;
					} else {
						name = new StringBuffer().append(name).append(".").append(dn).toString();
					}
				}
			}
		} catch(MetadataException e) {
		}
		return name;
	}
}

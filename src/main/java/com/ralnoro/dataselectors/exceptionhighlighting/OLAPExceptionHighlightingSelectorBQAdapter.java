package com.ralnoro.dataselectors.exceptionhighlighting;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.StructureOfDataItem;
import com.ralnoro.iquery.util.BusinessQueryOLAPUtil;
import com.ralnoro.storage.olap.AxisInterface;
import com.ralnoro.storage.olap.Filter;
import com.ralnoro.storage.olap.HierarchyInterface;
import com.ralnoro.storage.olap.LevelInterface;
import com.ralnoro.storage.olap.OLAPDataSetInterface;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.util.log.LoggerRepository;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;

public class OLAPExceptionHighlightingSelectorBQAdapter extends ExceptionHighlightingSelectorBQAdapter {
	protected OLAPDataSetInterface odsi;

	public void setOLAPDataSetInterface(OLAPDataSetInterface odsi) {
		this.odsi = odsi;
	}

	public OLAPDataSetInterface getOLAPDataSetInterface() {
		return odsi;
	}
	
	/**
	 * Maps each measure result item's result set ID to its label; only items with measure
	 * structure are included.
	 */
	public Map getMeasureNames() {
		// Get the columns but filter to just Measure columns
		Map measures = new HashMap();
		Iterator dataItemIterator = ( (BusinessQuery)getModel() ).getResultItems().iterator();
		while (dataItemIterator.hasNext()) {
			DataItem dataItem = (DataItem)dataItemIterator.next();
			if (dataItem.getStructure().equals(StructureOfDataItem.STRUCTURE_MEASURE)) {
				measures.put(dataItem.getResultSetID(), dataItem.getLabel());
			}
		}
		
		return measures;
	}
	
	/**
	 * For the given hierarchy from the model determine which, if any, level from this hierarchy exists on the 
	 * axes of the odsi object associated with this adapter.  If a level is not found then an empty string is
	 * returned.  Otherwise the unique name of the level is returned. 
	 * @param hierarchy model hierarchy to search for
	 * @return the unique name of the level or "" if not found
	 */
	protected String getMostDetailedVisibleLevelForHierarchy(HierarchyInterface hierarchy) {
		String uniqueLevelName = "";
		try {
			// Only the first axis returned for each position is read; index 1 is taken as the row
			// axis and index 0 as the column axis.
			AxisInterface rowAxis = getOLAPDataSetInterface().getResultSetMetadata().getAxes(1, 1)[0];
			AxisInterface columnAxis = getOLAPDataSetInterface().getResultSetMetadata().getAxes(0, 1)[0];
			String[] hiers = rowAxis.getHierarchyNames();
			String[] levs = rowAxis.getUniqueLevelNames();
			
			// The loop does not stop at a match, so if the hierarchy appears more than once on an
			// axis, the level from the last matching position wins.
			for (int i = 0; i < hiers.length; i++) {
				if (hiers[i].equalsIgnoreCase(hierarchy.getUniqueName())) {
					uniqueLevelName = levs[i];
				}
			}
			// The column axis is searched only when the row axis has no match, so a row placement
			// takes precedence over a column placement.
			if ("".equals(uniqueLevelName)) {
				hiers = columnAxis.getHierarchyNames();
				levs = columnAxis.getUniqueLevelNames();
				for (int i = 0; i < hiers.length; i++) {
					if (hiers[i].equalsIgnoreCase(hierarchy.getUniqueName())) {
						uniqueLevelName = levs[i];
					}
				}
			}
		}
		catch (OLAPException e) {
			LoggerRepository.getLogger(getClass().getName(), null).error(e.getMessage(), e);
		}
		return uniqueLevelName;
	}
	
	/**
	 * Builds a root, then one node per query hierarchy labelled with its dimension, then one child
	 * per level holding a map of "Text", "Value" and "Default".
	 */
	public TreeModel getLevelTreeModel() {
		DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode("root");
		
		// Loop over all the hierarchies that are in the query
		Map hierarchies = getHierarchies();
		Iterator hierarchyIterator = hierarchies.keySet().iterator();
		while (hierarchyIterator.hasNext()) {
			String hierarchyKey = (String)hierarchyIterator.next();
			HierarchyInterface hierarchy = (HierarchyInterface)hierarchies.get(hierarchyKey);
			
			// Get the name of the level that should be selected by default
			String defaultLevel = getMostDetailedVisibleLevelForHierarchy(hierarchy);

			DefaultMutableTreeNode dimensionNode = null;
			try {
				// If the label lookup fails, dimensionNode stays null and the add calls below will
				// fail for this hierarchy.
				dimensionNode = new DefaultMutableTreeNode(hierarchy.getDimension().getLabel());
			}
			catch (OLAPException e) {
				LoggerRepository.getLogger(getClass().getName(), null).error(e.getMessage(), e);
			}
			
			try {
				// Iterate over all the levels, skipping those of type 2, and create tree nodes
				// out of them
				LevelInterface[] levels = hierarchy.getLevels();
				for (int i = 0; i < levels.length; i++) {
					LevelInterface level = levels[i];
					// Levels of type 2 get no tree node.
					if (level.getType() != 2) {
						DefaultMutableTreeNode levelNode = new DefaultMutableTreeNode();
						
						// Create a Map to hold data relative to the level.
						Map map = new HashMap(2);
						map.put("Text", level.getLabel());
						// The value is built from the hierarchy unique name plus the bracketed
						// level name, e.g. "[Time].[Year]" and "Month" give
						// "[Time].[Year].[Month]".
						map.put("Value", hierarchy.getUniqueName() + ".[" + level.getName() + "]");
						// At most the levels whose unique name matches the visible level are
						// flagged; when no level is visible, the empty string matches none and
						// every level is false.
						if (defaultLevel.equalsIgnoreCase(level.getUniqueName())) {
							map.put("Default", new Boolean(true));
						}
						else {
							map.put("Default", new Boolean(false));
						}
					
						levelNode.setUserObject(map);
						dimensionNode.add(levelNode);
					}
				}
			}
			catch (OLAPException e) {
				LoggerRepository.getLogger(getClass().getName(), null).error(e.getMessage(), e);
			}
			
			rootNode.add(dimensionNode);
		}
		
		DefaultTreeModel treeModel = new DefaultTreeModel(rootNode);
		return treeModel;
	}
	
	public boolean isOLAP() {
		return true;
	}
	
	/**
	 * Gets a Map containing the hierarchies for the query.  The key of this map is the hierarchy unique
	 * name and the value is the HierarchyInterface.
	 * @return Map containing hierarchies
	 */
	protected Map getHierarchies() {
		// Get all the hierarchies of the cube
		HierarchyInterface[] hiers = new HierarchyInterface[0];
		try {
			Filter filter = new Filter();
			filter.setCubeName(getOLAPDataSetInterface().getCubeName());
			hiers = getOLAPDataSetInterface().getDatabaseMetadata().getHierarchies(filter);
		} 
		catch (OLAPException e) {
			LoggerRepository.getLogger(getClass().getName(), null).error(e.getMessage(), e);
		}
		
		// Now get all of the hierarchies we are interested in
		Map hierarchies = new HashMap();
		Iterator dataItemIterator = ( (BusinessQuery)getModel() ).getResultItems().iterator();
		while (dataItemIterator.hasNext()) {
			DataItem dataItem = (DataItem)dataItemIterator.next();
			// Only hierarchy result items are considered; each hierarchy name is added at most
			// once.
			if (dataItem.getStructure().equals(StructureOfDataItem.STRUCTURE_HIERARCHY)) {
				String hierarchyName = null;
				try {
					hierarchyName = BusinessQueryOLAPUtil.getHierarchyName(dataItem.getBusinessModel(), dataItem);
				}
				catch (MetadataException e1) {
					e1.printStackTrace();
				}
				if (hierarchyName == null) {
					// Do nothing
				}
				else {
					if (hierarchies.containsKey(hierarchyName)) {
						// Already have it so don't do anything
					}
					else {
						// Find the hierarchy
						for (int i = 0; i < hiers.length; i++) {
							HierarchyInterface hier = hiers[i];
							try {
								// Names are compared ignoring case, and the first cube hierarchy
								// that matches is kept.
								if (hier.getUniqueName().equalsIgnoreCase(hierarchyName)) {
									hierarchies.put(hierarchyName, hier);
									break;
								}
							}
							catch (OLAPException e) {
								LoggerRepository.getLogger(getClass().getName(), null).error(e.getMessage(), e);
							}
						}
					}
				}
			}
		}
		
		return hierarchies;
	}
}

/*
 * Adapts the base advanced filter factory to a business model searched in business and physical
 * scope, sharing the inherited _businessModel across its methods. It trims the inherited list of
 * eligible filter items and builds qualifiers from cube measures and from calculated measure
 * items. After the base class updates a simple filter from a test node, it keeps a top-level
 * filter of an information map inside a map folder.
 */
package com.ralnoro.dataselectors.filters;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.DataSourceCube;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.InformationMap;
import com.ralnoro.iquery.metadata.business.MapFolder;
import com.ralnoro.iquery.metadata.business.StructureOfDataItem;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.ResourceAwareStringExpression;
import com.ralnoro.iquery.metadata.expr.ResourceScope;
import com.ralnoro.iquery.metadata.expr.parser.ExpressionIdentifier;
import com.ralnoro.iquery.metadata.impl.Utils;
import com.ralnoro.iquery.metadata.physical.Measure;
import com.ralnoro.iquery.metadata.physical.oma.OMAMeasure;
import com.ralnoro.util.log.LoggerRepository;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AdvancedBusinessModelFilterObjectFactory extends
		BaseAdvancedFilterObjectFactory {

	private static final boolean DEBUG = false; 


	public AdvancedBusinessModelFilterObjectFactory(FilterBaseModelData baseModel) {
		super(baseModel, ResourceScope.BUSINESS_AND_PHYSICAL_SCOPE);
	}
	
	/**
	 * Wraps the bare model in a FilterBaseModelData so that both constructors reach the base class
	 * in the same form.
	 */
	public AdvancedBusinessModelFilterObjectFactory(BusinessModel model) {
		super(new FilterBaseModelData(model), ResourceScope.BUSINESS_AND_PHYSICAL_SCOPE);
	}


	public List getEligibleFilterItems(boolean includeBaseModels) {
		List list = super.getEligibleFilterItems(includeBaseModels);
		if (list != null) {
			// Walks backwards so that removing index i never shifts an entry still to be visited;
			// with three items, removing index 2 leaves indexes 0 and 1 where they were.
			for (int i = list.size() - 1; i >= 0; i--) {
				DataItem item = (DataItem) list.get(i);
				// In an OLAP model an item without STEP_MEMBER_FILTER support is dropped; a
				// measure is dropped in any model.
				if (_businessModel.getStructure().isOLAP() &&
					!item.isActionSupported(DataItemActionType.STEP_MEMBER_FILTER)) 
				{
					list.remove(i);
				}
				else if (item.getStructure() == StructureOfDataItem.STRUCTURE_MEASURE) {
					list.remove(i);					
				}				
			}
		}
		return list;
	}
	
	
	/**
	 * Cube measures come first, captioned by their measure caption, then calculated measure items
	 * labelled by their own label. The result is null, not an empty list, when there is no model
	 * or nothing qualifies.
	 */
	public FilterQualifierListInterface getQualifiers(List selectionItems) {
		FilterQualifierListInterface result = null;
		List list = null;
		if (_businessModel != null) {
			list = new ArrayList();
			List objects = _businessModel.getObjects(1, DataSourceCube.class);

			if (objects != null) {
				Iterator i = objects.iterator();
				while (i.hasNext()) {
					DataSourceCube cubeSource = (DataSourceCube) i.next();
					try {
						List measures = cubeSource.getMeasures();
						Iterator j = measures.iterator();
						while (j.hasNext()) {
							Measure m = (Measure) j.next();
							list.add(new DefaultFilterQualifier(m.getMeasureCaption(), m));
						}
					} catch (MetadataException e) {
						// A failure on one cube is logged and the loop goes on to the next cube,
						// so qualifiers for measures already added from that cube are kept.
						LoggerRepository.getLogger(getClass().getName(), null).error( e.getMessage(), e);
					}
				}
			}
	
			objects = Utils.filterObjects(
				_businessModel, 
				true, 
				DataItem.class);
			if (objects != null) {
				Iterator i = objects.iterator();
				while (i.hasNext()) {
					DataItem item = (DataItem) i.next();
					if (item.getStructure() == StructureOfDataItem.STRUCTURE_MEASURE) {
						// Only calculated measure items are considered; plain measure items are
						// left out.
						if (item.isCalculatedItem()) {
							boolean add = true;
							// Skip items that only wrap a measure already in "list"
							if (!item.isUsableInQuery()) {
								add = false;
							}
							else {
								ExpressionInterface expression = item.getExpression();
								if (expression instanceof ResourceAwareStringExpression) {
									ResourceAwareStringExpression strExpression = (ResourceAwareStringExpression) expression;
									List identifiers = strExpression.getExpressionIdentifiers();
									// The skip applies only to an expression with exactly one
									// identifier that resolves to an OMAMeasure, and only when
									// list.contains finds a qualifier with the item's label and
									// that measure, as judged by DefaultFilterQualifier equality.
									if (identifiers != null && identifiers.size() == 1) {
										ExpressionIdentifier id = (ExpressionIdentifier) identifiers.get(0);
										Object resource = id.getBusinessModelResource();
										if (
											(resource instanceof OMAMeasure) &&
											list.contains(new DefaultFilterQualifier(item.getLabel(), resource))) 
										{
											add = false;
										}
									}
								}
							}
							if (add) {
								list.add(new DefaultFilterQualifier(item.getLabel(), item));
							}
						}
					}
				}
			}
		}
		// An empty list is turned into a null result.
		if (list != null && list.size() > 0) {
			result = new DefaultFilterQualifierList(list);
		}
		return result;
	}
	

	public boolean updateSimpleFilterFromTestNode(
			FilterItem filterItem,
			FilterLogicTestNodeInterface testNode) 
	{

		boolean isOk = super.updateSimpleFilterFromTestNode(filterItem, testNode);
		// The folder step runs only for a test node with no parent logic node and only when the
		// model is an InformationMap; otherwise the base result is returned unchanged.
		if (testNode.getParentLogicNode() == null && _businessModel instanceof InformationMap) {
			// This test node is visible in list, we need to add the filter
			// to visible set of filters, if not already in.
			
			boolean isVisible = false;
			if (testNode.getParentLogicNode() == null) { 
				// Top level item
				isVisible = true;
			}

			InformationMap map = (InformationMap) _businessModel;
			MapFolder folder = null;
			try {
				// The filter stays in the folder that already holds it; if no folder holds it, it
				// goes into the root folder.
				folder = map.getMapFolderContaining(filterItem);
				if (folder == null && isVisible) {
					// Filter not yet in map, associate with root folder
					folder = map.getRootMapFolder();					
				}
			} catch (MetadataException e) {
				// A failed folder lookup is only logged and leaves isOk as it was, whereas a
				// failed add or remove below turns the result to false.
				LoggerRepository.getLogger(getClass().getName(), null).error( e.getMessage(), e);
			}
			try {
				if (folder != null) {
					if (isVisible) {
						folder.addBusinessItem(filterItem);
					}
					else {
						folder.removeBusinessItem(filterItem);
					}
				}
			} catch (MetadataException e) {
				LoggerRepository.getLogger(getClass().getName(), null).error( e.getMessage(), e);
				isOk = false;
			}
		}
		return isOk;
	}


}

/*
 * Precomputes, for an OLAP data selection, the per-data-item values and filter groupings that MDX
 * generation reads later. The constructor sorts the selection's effective filters into slicer, MDX
 * and DDL groups in an OLAPGeneratedCollection, building entries for DDL filter targets. It then
 * builds an OLAPGeneratedItem for each result item, stored under a key made from the label plus
 * expression text or structure. Those entries carry labels, unique names, all-member names,
 * accessibility, visibility, formats and an MDXVariable, and the first time dimension met fixes
 * the time hierarchy fields. The getters and predicates only read this state; setOLAPValue and the
 * prompt-root setter add to it, and release clears most of it.
 */
package com.ralnoro.iquery.strategies.sas.oma.olap.util;

import com.ralnoro.iquery.IQueryServicesException;
import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.InvalidIDException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemReference;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.StructureOfDataItem;
import com.ralnoro.iquery.metadata.business.impl.IdentityList;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.FractionOfTotalExpression;
import com.ralnoro.iquery.metadata.expr.ResourceAwareStringExpression;
import com.ralnoro.iquery.metadata.expr.olap.BaseFilterExpression;
import com.ralnoro.iquery.metadata.expr.olap.MemberFilterExpression;
import com.ralnoro.iquery.metadata.expr.olap.SlicerFilterExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeExpressionMeasure;
import com.ralnoro.iquery.metadata.expr.olap.TimeFilterFirstLastPeriodsExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeFilterNParallelPeriodsExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeFilterNPeriodsExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeRangeFilterExpression;
import com.ralnoro.iquery.metadata.physical.Dimension;
import com.ralnoro.iquery.metadata.physical.Hierarchy;
import com.ralnoro.iquery.metadata.physical.Level;
import com.ralnoro.iquery.metadata.physical.Measure;
import com.ralnoro.iquery.metadata.physical.OlapItem;
import com.ralnoro.iquery.metadata.physical.olap.AllLevel;
import com.ralnoro.iquery.metadata.physical.oma.OMACalculatedMeasure;
import com.ralnoro.iquery.metadata.physical.oma.OMAHierarchy;
import com.ralnoro.iquery.util.BusinessQueryOLAPUtil;
import com.ralnoro.iquery.util.Logger;
import com.ralnoro.iquery.util.impl.ArrayMessageFormatter;
import com.ralnoro.iquery.util.impl.OLAPServerUtilities;
import com.ralnoro.storage.olap.Filter;
import com.ralnoro.storage.olap.HierarchyInterface;
import com.ralnoro.storage.olap.LevelInterface;
import com.ralnoro.storage.olap.MemberInterface;
import com.ralnoro.storage.olap.MetadataInterface;
import com.ralnoro.storage.olap.OLAPException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class OLAPValues{

    /**
     * Static, so it is shared by every instance: each getLevels and getHierarchy call this class
     * makes on a metadata interface runs inside it, one at a time across all instances.
     */
    private static final Object _lock = new Object();
	
  private String _measureName = null;
  private DataSelection _dataSelection;

  /**
   * Every label handed to buildOLAPDataItemComponents, duplicates included, in processing order;
   * isDataItemOrphaned tests membership here, so a filter data item whose label is already present
   * is not built again.
   */
  private List _resultItemLabels = new ArrayList();

  private OLAPServerUtilities _olapServerUtil = null;
  private BusinessModel _businessModel;

  private MetadataInterface _metadataInterface = null;

  /**
   * Set by the first time dimension met in buildOLAPDataItemComponents; once true, no further
   * items are examined for time, so the three time fields describe that first dimension only.
   */
  private boolean _isTimePresent = false;

  /**
   * Maps the string from getKey to the OLAPGeneratedItem built for that data item; entries with
   * the same key overwrite each other, so the last item processed wins.
   */
  private Map _olapValuesAppliedForEachDataItem;
  /**
   * Holds the filter groupings made by buildFilterLists (SLICER, MDXFILTERS, DDLFILTERS,
   * DDLDATAITEMS, DDLEXPRESSION and the two TOTALED groups) plus the prompt roots set later.
   */
  private OLAPGeneratedCollection _olapGeneratedLists = null;
  /**
   * Expressions of the data items targeted by DDL filters; isFilterDDLApplied and, through it,
   * isAllMemberAccessible consult it.
   */
  private IdentityList _filterListOfDataItem;

  private List _resultItems;

  private String _timeHierName;
  /**
   * For a physical time hierarchy this starts as the hierarchy unique name and
   * buildTimeHierarchyName extends it to the top level; for a resource-aware time item it is set
   * only when the server reports more than one level.
   */
  private String _timeHierUName = null;
  private String _timeTopLevelName;

  /**
   * Resolves the business model, falling back to the base model, then the measure caption and the
   * OLAPServerUtilities instance, and requires a non-null metadata interface; an
   * IQueryServicesException is turned into a GenerationException. Filters are processed before
   * result items, so entries built for filter targets are stored first and any result item with
   * the same key replaces them with an accessibility-checked entry.
   */
  public OLAPValues(MetadataInterface metaI, List resultItems, DataSelection model) throws GenerationException{

    _dataSelection = model;
    String cubeName = OLAPConnectionInfoUtil.getCubeName(model);
    try{
      _resultItems = resultItems;

      _olapValuesAppliedForEachDataItem = new HashMap();
      _businessModel = _dataSelection.getBusinessModel();

      _olapGeneratedLists = new OLAPGeneratedCollection();

      if (_businessModel == null){
        _businessModel = _dataSelection.getBaseModel();
      }

      _measureName = MDXGenerationUtil.getLocalMeasure(_businessModel, _metadataInterface);

      // The utilities object has this metadata interface set on it below, so it is configured
      // before getUniqueName uses it for hierarchies and dimensions.
      _olapServerUtil = OLAPServerUtilities.getInstance();

      // A null metadata interface raises a GenerationException here, before any field that needs
      // it is set.
      if (metaI == null){
        String[] msgArgs = new String[]{IQDataServicesResourceBundle.getStringResource("OLAPConnectionInfoUtilBadMetaI.txt")};
        GenerationException e;
        Logger.error(cubeName.toString(), OLAPValues.class);
        ArrayMessageFormatter msgFormatter = new ArrayMessageFormatter(2, msgArgs);
        e = new GenerationException(msgFormatter.toString());
        throw (e);
      }
      _metadataInterface = metaI;
      _olapServerUtil.setMetadataInterace(metaI);

    }catch (IQueryServicesException e){
      Object[] msgArgs = new Object[]{cubeName, IQDataServicesResourceBundle.getStringResource("OLAPValuesNoMetadata.txt")};
      ArrayMessageFormatter msgFormatter = new ArrayMessageFormatter(2, msgArgs);
      MDXGenerationUtil.rethrowAsGenerationException(msgFormatter, e);
    }

    // Must run before the result items are built: it fills _filterListOfDataItem, which
    // isAllMemberAccessible reads through isFilterDDLApplied to skip the top-member probe for
    // filtered items.
    buildFilterLists(cubeName);

    buildOLAPDataItemComponents(_resultItems, _olapValuesAppliedForEachDataItem, true, cubeName);

  }

  /**
   * Clears the per-item map, the processed labels and the generated lists; the filter expression
   * list, time fields and measure caption are kept, and getOLAPValue then finds no entries.
   */
  public void release(){

    _olapValuesAppliedForEachDataItem.clear();
    _resultItemLabels.clear();
    _olapGeneratedLists.release();

  }

  public String getMeasureCaption(){

    return _measureName;
  }

  /**
   * Lists the text of each DDL-eligible filter without needing an instance. References in a
   * filter's compared expression are followed to their base data item; slicer and old by-group
   * member filters are skipped, and member or time filters contribute their toString. Filters that
   * are not BaseFilterExpression are ignored, and a filter whose target does not resolve to a data
   * item raises a GenerationException.
   */
  public static List getDDLFilterList(DataSelection model) throws GenerationException{

    List filterListForDDL = new ArrayList();
    Iterator filterIt = model.getEffectiveFilters().iterator();

    while (filterIt.hasNext()){
      FilterItem filterItemDefinition = (FilterItem)filterIt.next();
      String filterId = "";

      try{
        filterId = filterItemDefinition.getID();
      }catch (InvalidIDException iE){
        Logger.error(filterIt.toString(), OLAPValues.class);
        GenerationException e = new GenerationException(IQDataServicesResourceBundle.getStringResource("DataServices.UnknownDataItemID.Message.txt"));
        throw e;
      }

      boolean isOldByGroup = false;
      ExpressionInterface filterExpression = filterItemDefinition.getExpression();
      ExpressionInterface whatToCompare;
      DataItem filterDataItem = null;

      if (filterExpression instanceof BaseFilterExpression){
        BaseFilterExpression baseFilter = (BaseFilterExpression)filterExpression;
        whatToCompare = baseFilter.getWhatToCompare();

        // Follows chains of references, e.g. a reference to a reference to item X ends with
        // whatToCompare and filterDataItem both set to X.
        while (whatToCompare instanceof DataItemReference){
          filterDataItem = ((DataItemReference)whatToCompare).getBaseDataItem();
          whatToCompare = filterDataItem;

        }

        if (whatToCompare instanceof DataItem){
          filterDataItem = (DataItem)whatToCompare;
        }

        if (filterDataItem == null){
          Object[] msgArgs = new Object[]{IQDataServicesResourceBundle.getStringResource("OLAPValuesBadType.txt")};
          Logger.error(filterIt.toString(), OLAPValues.class);
          ArrayMessageFormatter msgFormatter = new ArrayMessageFormatter(2, msgArgs);
          GenerationException e = new GenerationException(msgFormatter);
          throw e;
        }

        if (filterExpression instanceof MemberFilterExpression){
          isOldByGroup = MDXGenerationUtil.isOldByGroupExpression(filterExpression, model, filterId, filterItemDefinition);
        }

        // Checked before the member test below so that old by-group member filters are excluded
        // even though they are also MemberFilterExpressions.
        if (filterExpression instanceof SlicerFilterExpression || isOldByGroup){
          continue;
        }

        if (filterExpression instanceof MemberFilterExpression){
          filterListForDDL.add(((MemberFilterExpression)filterExpression).toString());
          continue;
        }

        if (filterExpression instanceof TimeFilterFirstLastPeriodsExpression){
          filterListForDDL.add(((TimeFilterFirstLastPeriodsExpression)filterExpression).toString());
          continue;
        }

        if (filterExpression instanceof TimeFilterNParallelPeriodsExpression){
          filterListForDDL.add(((TimeFilterNParallelPeriodsExpression)filterExpression).toString());
          continue;
        }

        if (filterExpression instanceof TimeFilterNPeriodsExpression){
          filterListForDDL.add(((TimeFilterNPeriodsExpression)filterExpression).toString());
          continue;
        }

        if (filterExpression instanceof TimeRangeFilterExpression){
          filterListForDDL.add(((TimeRangeFilterExpression)filterExpression).toString());
        }
      }
    }
    return filterListForDDL;
  }

  /**
   * Sorts each effective filter: slicers and old by-group member filters go to SLICER and
   * MDXFILTERS, member and time filters go to DDLFILTERS with their target data item recorded, and
   * any other filter goes to MDXFILTERS. For a DDL filter it also builds an entry for the target
   * item when its label has not been processed yet, and marks it as totaled when its role asks for
   * a total and the filter is not negated. A MetadataException on any filter becomes a
   * GenerationException.
   */
  private void buildFilterLists(String cubeName) throws GenerationException{

    _filterListOfDataItem = new IdentityList();
    Iterator filterIt = _dataSelection.getEffectiveFilters().iterator();

    while (filterIt.hasNext()){
      FilterItem filterItemDefinition = (FilterItem)filterIt.next();
      String filterId = "";

      try{
        filterId = filterItemDefinition.getID();
      }catch (InvalidIDException iE){
        Object[] msgArgs = new Object[]{IQDataServicesResourceBundle.getStringResource("DataServices.UnknownDataItemID.Message.txt")};
        Logger.error(filterIt.toString(), OLAPValues.class);
        ArrayMessageFormatter msgFormatter = new ArrayMessageFormatter(2, msgArgs);
        MDXGenerationUtil.rethrowAsGenerationException(msgFormatter, iE);
      }

      boolean isOldByGroup = false;
      ExpressionInterface filterExpression = filterItemDefinition.getExpression();
      ExpressionInterface whatToCompare;
      DataItem filterDataItem = null;
      DataItem actualDataItem = null;
      Role role = null;
      try{
        if (filterExpression instanceof BaseFilterExpression){
          BaseFilterExpression baseFilter = (BaseFilterExpression)filterExpression;
          whatToCompare = baseFilter.getWhatToCompare();
          // Asks for the role first with the outermost reference, then with each base data item;
          // the first non-null role is kept while the loop descends to the final data item.
          while (whatToCompare instanceof DataItemReference){
            if (role == null){
              role = _dataSelection.getResultItemRole((DataItemReference)whatToCompare);
            }
            filterDataItem = ((DataItemReference)whatToCompare).getBaseDataItem();
            if (role == null){
              role = _dataSelection.getResultItemRole(filterDataItem);
            }
            whatToCompare = filterDataItem;
          }

          if (whatToCompare instanceof DataItem){
            filterDataItem = (DataItem)whatToCompare;
            if (role == null){
              role = _dataSelection.getResultItemRole(filterDataItem);
            }
          }else{
            Object[] msgArgs = new Object[]{IQDataServicesResourceBundle.getStringResource("OLAPValuesBadType.txt")};
            Logger.error(filterExpression.toString(), OLAPValues.class);
            ArrayMessageFormatter msgFormatter = new ArrayMessageFormatter(2, msgArgs);
            GenerationException e = new GenerationException(msgFormatter);
            throw e;
          }

          // filterDataItem is the fully resolved item, while actualDataItem is the expression the
          // filter names directly; both must be non-null to continue.
          actualDataItem = (DataItem)baseFilter.getWhatToCompare();

          if (filterDataItem == null || actualDataItem == null){
            Object[] msgArgs = new Object[]{IQDataServicesResourceBundle.getStringResource("OLAPValuesBadType.txt")};
            Logger.error(filterExpression.toString(), OLAPValues.class);
            ArrayMessageFormatter msgFormatter = new ArrayMessageFormatter(2, msgArgs);
            GenerationException e = new GenerationException(msgFormatter);
            throw e;
          }

          // When neither the references nor the item carry a role, the first result item whose
          // label matches case-insensitively lends its role; with no match, role stays null and no
          // total is recorded below.
          if (role == null){
            Iterator it = _dataSelection.getResultItems().iterator();
            String label1 = filterDataItem.getLabel();
            while (it.hasNext()){
              DataItem da = (DataItem)it.next();
              String label2 = da.getLabel();
              if (label1.equalsIgnoreCase(label2)){
                role = _dataSelection.getResultItemRole(da);
                break;
              }
            }
          }

          if (filterExpression instanceof MemberFilterExpression){
            isOldByGroup = MDXGenerationUtil.isOldByGroupExpression(filterExpression, _dataSelection, filterId, filterItemDefinition);

          }
        }

        // Slicer filters are recorded under SLICER by target data item, which
        // isSlicerFilterApplied tests, and under MDXFILTERS, then skip all DDL handling.
        if (filterExpression instanceof SlicerFilterExpression){
          BaseFilterExpression baseFilter = (BaseFilterExpression)filterExpression;
          whatToCompare = baseFilter.getWhatToCompare();
          _olapGeneratedLists.setValue(OLAPItemType.SLICER, (DataItem)whatToCompare, null);
          _olapGeneratedLists.setValue(OLAPItemType.MDXFILTERS, filterItemDefinition, null);
          continue;
        }

        // Old by-group member filters are treated like slicers even though they are
        // MemberFilterExpressions, which is why this test comes before the member and time test.
        if (isOldByGroup){
          BaseFilterExpression baseFilter = (BaseFilterExpression)filterExpression;
          whatToCompare = baseFilter.getWhatToCompare();
          _olapGeneratedLists.setValue(OLAPItemType.SLICER, (DataItem)whatToCompare, null);
          _olapGeneratedLists.setValue(OLAPItemType.MDXFILTERS, filterItemDefinition, null);
          continue;
        }

        if (filterExpression instanceof MemberFilterExpression
            || filterExpression instanceof TimeFilterFirstLastPeriodsExpression
            || filterExpression instanceof TimeFilterNParallelPeriodsExpression
            || filterExpression instanceof TimeFilterNPeriodsExpression
            || filterExpression instanceof TimeRangeFilterExpression){
          // DDLDATAITEMS is keyed by filter ID and DDLEXPRESSION by the target item's label, so
          // lookups must use the matching key.
          _olapGeneratedLists.setValue(OLAPItemType.DDLFILTERS, filterItemDefinition, null);

          if (filterExpression instanceof BaseFilterExpression){
            if (filterDataItem != null){
              _olapGeneratedLists.setValue(OLAPItemType.DDLDATAITEMS, filterId, filterDataItem);
              _filterListOfDataItem.add(filterDataItem.getExpression());

              _olapGeneratedLists.setValue(OLAPItemType.DDLEXPRESSION, filterDataItem.getLabel(), filterExpression);
            }

            if (filterDataItem != null && actualDataItem != null){
              // Builds an entry for the target without the accessibility check when its label is
              // not yet among the processed labels, so getOLAPValue can serve filter-only items
              // too.
              getOLAPInfoOnOrphanedFilter(_resultItems, filterDataItem, cubeName);

              boolean totalOn = false;
              if (role != null){
                // Any of the three total types, compared case-insensitively, turns totals on; e.g.
                // a role whose total type is grandTotal matches the third test.
                if (_dataSelection.getTotalType(role).equalsIgnoreCase("AXISTOTAL")
                    || _dataSelection.getTotalType(role).equalsIgnoreCase("ALLTOTAL")
                    || _dataSelection.getTotalType(role).equalsIgnoreCase("GRANDTOTAL")){
                  totalOn = true;
                }
              }

              BaseFilterExpression baseFilter = (BaseFilterExpression)filterExpression;
              // The filter expression is stored with its target item so getAllTotalLabelForDDL can
              // map it back to that item's all-member label; negated filters are never marked as
              // totaled.
              if (totalOn && !baseFilter.isNegated()){
                _olapGeneratedLists.setValue(OLAPItemType.DDLFILTEREXPRESSIONTOTALED, filterExpression, filterDataItem);
                _olapGeneratedLists.setValue(OLAPItemType.DDLDATAITEMTOTALED, baseFilter.getWhatToCompare(), null);
              }
            }
          }else{
            // Reached when the filter is one of the member or time types but not a
            // BaseFilterExpression; such a filter has no target to record, so generation stops.
            Object[] msgArgs = new Object[]{IQDataServicesResourceBundle.getStringResource("OLAPValuesBadType.txt")};
            Logger.error(filterExpression.toString(), OLAPValues.class);
            ArrayMessageFormatter msgFormatter = new ArrayMessageFormatter(2, msgArgs);
            GenerationException e = new GenerationException(msgFormatter);
            throw e;
          }
        }else{
          _olapGeneratedLists.setValue(OLAPItemType.MDXFILTERS, filterItemDefinition, null);
        }
      }catch (MetadataException me){
        Object[] msgArgs = new Object[2];
        msgArgs[0] = filterItemDefinition.toString();
        msgArgs[1] = filterExpression.toString();
        ArrayMessageFormatter msgFormatter = new ArrayMessageFormatter(2, msgArgs);
        Logger.error(msgFormatter.toString(), OLAPValues.class);
        throw new GenerationException(me, IQDataServicesResourceBundle.getStringResource("OLAPValuesBadType.txt"));
      }
    }
  }

  private void getOLAPInfoOnOrphanedFilter(List resultItems, DataItem filterDataItem, String cubeName) throws GenerationException{

    // Uses the result of isDataItemOrphaned inverted: only a label not yet processed leads to a
    // one-item build with checkAccessible false, so no server probe is made and the item is
    // recorded as accessible.
    boolean foundMatchingDataItem = isDataItemOrphaned(filterDataItem.getLabel());
    if (!foundMatchingDataItem){
      List orphanedInOlapValuesAppliedForEachDataItem = new ArrayList();
      orphanedInOlapValuesAppliedForEachDataItem.add(filterDataItem);
      buildOLAPDataItemComponents(orphanedInOlapValuesAppliedForEachDataItem, _olapValuesAppliedForEachDataItem, false, cubeName);
    }
  }

  /**
   * Builds one OLAPGeneratedItem per non-null data item and stores it in the given map under
   * getKey. A counter per label, local to this call, numbers repeats: labels Sales, Region, Sales
   * get 1, 1 and 2, and the counter reaches the MDXVariable through setMDXLabel. Every label is
   * appended to _resultItemLabels, and time detection runs for non-measures until one time
   * dimension is found. A MetadataException for an item is logged and passed to
   * rethrowAsGenerationException.
   */
  public void buildOLAPDataItemComponents(List resultItems,
      Map olapValuesAppliedForEachDataItem, boolean checkAccessible, String cubeName)
      throws GenerationException{

    Iterator resultItemIterator = resultItems.iterator();
    Map prefixMap = new HashMap();
    DataItem resultItem = null;

    while (resultItemIterator.hasNext()){
      try{

        resultItem = (DataItem)resultItemIterator.next();
        StringBuilder preFilterDataItemLabel = new StringBuilder(500);
        if (resultItem != null){
          String checkLabel = resultItem.getLabel();
          boolean foundLabel = prefixMap.containsKey(checkLabel);
          String counterText;
          Filter filter = new Filter();
          filter.setCubeName(cubeName);
          _resultItemLabels.add(checkLabel);
          int counter = 1;

          // The count is kept as a decimal string in prefixMap and parsed back, so the value
          // stored after this step is the occurrence number of this label within the call.
          if (foundLabel){
            counterText = (String)prefixMap.get(checkLabel);
            counter = Integer.parseInt(counterText);
            counter++;
          }

          prefixMap.put(checkLabel, Integer.toString(counter));
          int dimType = 1;

          ExpressionInterface expression = resultItem.getExpression();
          MDXGenerationUtil.applyDebugStatement("OLAP values are being retrieved: ", this.getClass());
          MDXGenerationUtil.applyDebugStatement(expression.toString(), this.getClass());

          // Measures keep the measure caption as both hierarchy and dimension name; non-measures
          // replace both with names looked up from the business model, which may be null.
          String hierName = _measureName;
          OLAPGeneratedItem olapItemResultItem = new OLAPGeneratedItem(_dataSelection, resultItem, _measureName);

          boolean isResultItemMeasure = olapItemResultItem.isMeasure();
          String dName = _measureName;

          if (!isResultItemMeasure){
            // Get the hierarchy name of the result Item
            hierName = BusinessQueryOLAPUtil.getHierarchyName(_businessModel, resultItem);
            if (expression instanceof Hierarchy){
              filter.setHierarchyName(((Hierarchy)expression).getHierarchyName());
            }
            dName = BusinessQueryOLAPUtil.getDimensionName(_dataSelection.getBusinessModel(), resultItem);
          }

          OlapItem resultOLAPItem = BusinessQueryOLAPUtil.getOlapItem(resultItem);

          // A null model lookup falls back to the physical hierarchy's own name when the OLAP item
          // is a Hierarchy.
          if (hierName == null && (resultOLAPItem != null && resultOLAPItem instanceof Hierarchy)){
            hierName = ((Hierarchy)resultOLAPItem).getHierarchyName();
          }
          String uniqueName = getUniqueName(resultItem, olapItemResultItem);

          // Builds the prefix of the pre-filter label: with no hierName a non-measure starts from
          // its unique name, otherwise hierName is used, and an empty hierName adds nothing; e.g.
          // hierName H and dimension label D end up as H.[D].
          if (hierName == null && !isResultItemMeasure){
            preFilterDataItemLabel.append(uniqueName);
          }else if (hierName != null){
            if (hierName.length() > 0){
              preFilterDataItemLabel.append(hierName);
            }
          }else{
            preFilterDataItemLabel.append(_measureName);
          }

          olapItemResultItem.setValue(OLAPItemType.LABEL, resultItem.getLabel());

          String dimensionLabel = getMemberLabel(resultItem);
          filter.setDimensionName(dimensionLabel);

          // Resource-aware expressions prefer dName from the business model for both the suffix
          // and DIMNAME, falling back to the member label for the suffix only when dName is null;
          // other expressions always store the member label as DIMNAME, even for measures.
          // Measures never get a .[ ] suffix.
          if (expression instanceof ResourceAwareStringExpression){
            if (null == dName){
              if (dimensionLabel.length() > 0 && !isResultItemMeasure){
                preFilterDataItemLabel.append(".[").append(dimensionLabel).append("]");
              }
            }else{
              if (dName.length() > 0 && !isResultItemMeasure){
                preFilterDataItemLabel.append(".[").append(dName).append("]");
                olapItemResultItem.setValue(OLAPItemType.DIMNAME, dName);
              }
            }
          }else{
            olapItemResultItem.setValue(OLAPItemType.DIMNAME, dimensionLabel);
            if ((dimensionLabel.length() > 0) && !isResultItemMeasure){
              preFilterDataItemLabel.append(".[").append(dimensionLabel).append("]");
            }
          }
          olapItemResultItem.setValue(OLAPItemType.PREFILTERLABEL, preFilterDataItemLabel.toString());

          // Resource-aware items keep the raw member label while others are bracketed, e.g. D
          // becomes [D].
          if (expression instanceof ResourceAwareStringExpression){
            olapItemResultItem.setValue(OLAPItemType.MEMBERNAME, dimensionLabel);
          }else{
            olapItemResultItem.setValue(OLAPItemType.MEMBERNAME, new StringBuffer().append("[").append(dimensionLabel).append("]").toString());
          }

          if (uniqueName == null){
            Object[] msgArgs = new Object[]{expression.toString(), IQDataServicesResourceBundle.getStringResource("OLAPValuesNullUniqueName.txt")};
            ArrayMessageFormatter msgFormatter = new ArrayMessageFormatter(2, msgArgs);
            GenerationException e = new GenerationException(msgFormatter);
            throw e;
          }

          olapItemResultItem.setValue(OLAPItemType.UNIQUENAME, uniqueName);

          String allMember = null;

          // Get All member info

          if (expression instanceof Hierarchy){
            Hierarchy physHierarchy = (Hierarchy)expression;
            allMember = physHierarchy.getAllMember();
          }else if (expression instanceof Level){
            Level physLevel = (Level)expression;
            List hier = physLevel.getOwningDimension().getHierarchies();
            if (hier.size() > 0){
              Hierarchy physHierarchy = (Hierarchy)hier.get(0);
              allMember = physHierarchy.getAllMember();
            }
          }

          // We could not find All member for the hierarchy
          if (allMember == null){
            allMember = "All";
          }

          olapItemResultItem.setValue(OLAPItemType.ALL, allMember);

          boolean isAccessible = true;

          // The server probe is made only for plain physical, non-measure items and only when
          // checkAccessible is set; resource-aware, time, fraction-of-total and measure items, and
          // every item built for a filter, are recorded as accessible.
          if (!(expression instanceof ResourceAwareStringExpression)
              && !(expression instanceof TimeExpressionMeasure)
              && !(expression instanceof FractionOfTotalExpression)
              && !isResultItemMeasure
              && checkAccessible){
            isAccessible = isAllMemberAccessible(filter, resultItem);
          }

          olapItemResultItem.setValue(OLAPItemType.ISACCESSIBLE, MDXGenerationUtil.BooleanValue(isAccessible));

          // An item is visible only when it has a role and that role is an output role; an item
          // without a role is hidden.
          boolean isVisible = true;
          Role role = _dataSelection.getResultItemRole(resultItem);
          if (role != null){
            if (!Role.isOutputResultRole(_dataSelection, role)){
              isVisible = false;
            }
          }else{
            isVisible = false;
          }

          olapItemResultItem.setValue(OLAPItemType.ISVISIBLE, MDXGenerationUtil.BooleanValue(isVisible));
          olapItemResultItem.setValue(OLAPItemType.FILTER, filter);

          // Get measure specific info using the info from data item of a measure
          if (expression instanceof Measure){
            if (resultOLAPItem != null && resultOLAPItem instanceof OMACalculatedMeasure){
              uniqueName = resultOLAPItem.getUniqueName();
              olapItemResultItem.setValue(OLAPItemType.UNIQUENAME, uniqueName);
            }
            Measure meas = (Measure)expression;
            olapItemResultItem.setValue(OLAPItemType.LABEL, meas.getLabel());
            olapItemResultItem.setValue(OLAPItemType.FORMAT, meas.getSasFormat());
          }else{
            // Get non-measure specific info using the info from data item of a non measure
            if (hierName == null){
              olapItemResultItem.setValue(OLAPItemType.HIERNAME, uniqueName);
            }else{
              olapItemResultItem.setValue(OLAPItemType.HIERNAME, hierName);
            }
            // Time detection differs by expression: a physical OMA hierarchy counts when its
            // dimension type is 0, a resource-aware item when BusinessQueryOLAPUtil reports type
            // 1; only the first match sets the time fields.
            if (expression instanceof OMAHierarchy && !_isTimePresent){
              OMAHierarchy timeHierarchy = (OMAHierarchy)expression;
              Dimension omaD = timeHierarchy.getOwningDimension();
              dimType = omaD.getDimensionType();
              if (dimType == 0){
                _isTimePresent = true;
                // The hierarchy unique name goes into both fields; buildTimeHierarchyName then
                // extends _timeHierUName to the top level and leaves _timeHierName naming the
                // hierarchy.
                _timeHierUName = timeHierarchy.getHierarchyUniqueName();
                _timeHierName = timeHierarchy.getHierarchyUniqueName();
                buildTimeHierarchyName(false, timeHierarchy, _timeHierName, cubeName);
              }

            }else if (expression instanceof ResourceAwareStringExpression && !_isTimePresent){
              dimType = BusinessQueryOLAPUtil.getDimensionType(resultItem, expression);
              if (dimType == 1){
                _isTimePresent = true;
                _timeHierName = BusinessQueryOLAPUtil.getHierarchyName(resultItem.getBusinessModel(), resultItem);
                buildTimeHierarchyName(true, null, _timeHierName, cubeName);
              }
            }
          }

          // Must be stored before setMDXLabel runs, because checkFormat reads the measure's FORMAT
          // back through getOLAPValue, which looks in _olapValuesAppliedForEachDataItem, the map
          // every caller in this class passes.
          olapValuesAppliedForEachDataItem.put(getKey(resultItem), olapItemResultItem);
          setMDXLabel(expression, resultItem, resultItem.getStructure(), _dataSelection.getResultItemRole(resultItem), counter, olapItemResultItem);

        }
      }catch (MetadataException me){
        String valueOfError = "";
        if (null != resultItem){
          valueOfError = resultItem.toString();
        }
        Object[] msgArgs = new Object[]{};
        ArrayMessageFormatter msgFormatter = new ArrayMessageFormatter(2, msgArgs);
        Logger.error(valueOfError, OLAPValues.class);

        MDXGenerationUtil.rethrowAsGenerationException(msgFormatter, me);
      }
    }
  }

  /**
   * Sets the time top-level name. For a physical hierarchy the top level is the first level, or
   * the second when the first is an AllLevel and a second exists, and its name is appended to
   * _timeHierUName: unique name U and level Year give U.[Year]. For a resource-aware item the
   * server's levels for the unique hierarchy name are fetched under the shared lock. A null
   * physical hierarchy is only logged; metadata and OLAP failures become GenerationExceptions.
   */
  private void buildTimeHierarchyName(boolean isTimeRASE, Hierarchy timeHierarchy, String timeHierName, String cubeName) throws GenerationException{

    try{
      if (!isTimeRASE){
        if (timeHierarchy == null){
          Object[] msgArgs = new Object[]{timeHierName, IQDataServicesResourceBundle.getStringResource("OLAPValuesNullLevel.txt")};
          ArrayMessageFormatter msgFormatter = new ArrayMessageFormatter(2, msgArgs);
          Logger.error(msgFormatter.toString(), OLAPValues.class);
          return;
        }

        List levels = timeHierarchy.getLevels();

        if (levels.size() == 0){
          Object[] msgArgs = new Object[]{IQDataServicesResourceBundle.getStringResource("OLAPValuesNullLevel.txt")};
          Logger.error(timeHierarchy.toString(), OLAPValues.class);
          ArrayMessageFormatter msgFormatter = new ArrayMessageFormatter(2, msgArgs);
          GenerationException e = new GenerationException(msgFormatter);
          throw e;
        }

        // Get the top time level
        Level topLevel = (Level)levels.get(0);
        if (topLevel instanceof AllLevel && levels.size() >= 2){
          topLevel = (Level)levels.get(1);
        }

        StringBuilder topBuff = new StringBuilder(400);
        topBuff.append(_timeHierUName).append(".[").append(topLevel.getLevelName()).append("]");
        _timeHierUName = topBuff.toString();
        _timeTopLevelName = _timeHierUName;

      }else{
        Filter filter = new Filter();
        filter.setCubeName(cubeName);
        filter.setUniqueHierarchyName(timeHierName);
        LevelInterface[] levelI = null;
        synchronized (_lock) {
            levelI = _metadataInterface.getLevels(filter);
        }

        if (null == levelI){
          Object[] msgArgs = new Object[]{filter.toString(), IQDataServicesResourceBundle.getStringResource("OLAPValuesNullLevel.txt")};
          ArrayMessageFormatter msgFormatter = new ArrayMessageFormatter(2, msgArgs);
          GenerationException e = new GenerationException(msgFormatter);
          throw e;
        }

        // Index 1 is taken as the top level when the server lists more than one level; with a
        // single level neither field changes.
        if (levelI.length > 1){
          _timeTopLevelName = levelI[1].getUniqueName();
          _timeHierUName = _timeTopLevelName;
        }
      }

    }catch (MetadataException e){
      Object[] msgArgs = new Object[]{timeHierName, cubeName};
      ArrayMessageFormatter msgFormatter = new ArrayMessageFormatter(2, msgArgs);
      Logger.error(msgFormatter.toString(), OLAPValues.class);
      throw new GenerationException(e, IQDataServicesResourceBundle.getStringResource("OLAPValuesMetaETime.txt"));
    }catch (OLAPException e){
      Object[] msgArgs = new Object[]{timeHierName, cubeName};
      ArrayMessageFormatter msgFormatter = new ArrayMessageFormatter(2, msgArgs);
      Logger.error(msgFormatter.toString(), OLAPValues.class);
      throw new GenerationException(e, IQDataServicesResourceBundle.getStringResource("OLAPValuesOLAPELevels.txt"));
    }
  }

  /**
   * Compares the cube's measure format with the format set on the query item and, when they
   * differ, marks the MDXVariable as a special label with this counter and the query format. An
   * empty or null query format means no difference. A non-empty cube format is normalized first: a
   * leading F is dropped and a trailing .0 loses its 0, so F8.0 becomes 8. and matches a query
   * format of 8.
   */
  private boolean checkFormat(DataItem resultItem, MDXVariable mdxVariable, int counter, OLAPGeneratedItem olapGeneratedItem) throws GenerationException{

    boolean formatDifference = false;
    String formatInCube = getMeasureFormat(resultItem); // The format of measure in server
    String formatInMap = resultItem.getFormat(); // The format of measure defined in the query

    if (null == formatInMap || formatInMap.length() == 0){
      return formatDifference; // we're done here
    }

    // getMeasureFormat gives an empty string rather than null when no format is stored, so the
    // else branch, which always reports a difference, handles a cube with no format.
    if ((null != formatInCube && 0 != formatInCube.length()) || null == formatInMap){
      if (null != formatInCube){
        if (formatInCube.substring(0, 1).equalsIgnoreCase("F")){
          formatInCube = formatInCube.substring(1);
          int indexFormat = formatInCube.indexOf(".");
          // indexFormat > 0 also leaves a format that begins with a period unchanged.
          if (indexFormat > 0){
            String decimal = formatInCube.substring(indexFormat);
            if (decimal.equalsIgnoreCase(".0")){
              formatInCube = formatInCube.substring(0, indexFormat + 1);

            }
          }
        }
        if (!formatInCube.equalsIgnoreCase(formatInMap)){
          mdxVariable.setSpecialLabel(true);
          mdxVariable.setCounter(counter);
          formatDifference = true;
          mdxVariable.setFormat(formatInMap);
        }
      }

    }else{
      mdxVariable.setSpecialLabel(true);
      mdxVariable.setCounter(counter);
      formatDifference = true;
      mdxVariable.setFormat(formatInMap);
    }
    return formatDifference;
  }

  /**
   * Combines the label with the expression text for resource-aware items and with the structure
   * otherwise; e.g. two items labelled Sales with the same structure share one key, so the later
   * entry replaces the earlier. Every lookup and store in this class uses this key.
   */
  private String getKey(DataItem dataItem){

    ExpressionInterface expressionDataItem = dataItem.getExpression();
    StringBuilder key = new StringBuilder(100);
    key.append(dataItem.getLabel());
    if (expressionDataItem instanceof ResourceAwareStringExpression){
      key.append(expressionDataItem.toString());
    }else{
      key.append(dataItem.getStructure().toString());
    }
    return key.toString();
  }

  /**
   * The list holds the FilterItems that buildFilterLists placed under MDXFILTERS: slicers, old
   * by-group filters and every filter that is not a DDL filter.
   */
  public List getFilterListForMDX(){

    return (List)_olapGeneratedLists.getObjectValue(OLAPItemType.MDXFILTERS, null);
  }

  /**
   * Only measures have a FORMAT entry to read; other expressions yield an empty string, as does a
   * measure whose stored format is null.
   */
  private String getMeasureFormat(DataItem dataItem) throws GenerationException{
    String format = "";
    ExpressionInterface expression = dataItem.getExpression();
    if (expression instanceof Measure){
      return getOLAPValue(dataItem, OLAPItemType.FORMAT).toString();
    }

    return format;
  }

  /**
   * Returns the dimension name for physical hierarchies, dimensions, levels and measures. For a
   * resource-aware expression each resource is mapped in turn and the last one wins; an
   * unrecognized resource yields the item label, and with no resources the label is returned
   * directly. Any other expression also yields the item label.
   */
  private String getMemberLabel(DataItem resultItem) throws GenerationException{

    String memberLabel = null;

    try{
      ExpressionInterface dataItemExpression = resultItem.getExpression();
      if (dataItemExpression instanceof Hierarchy){
        Hierarchy dH = (Hierarchy)dataItemExpression;
        memberLabel = dH.getDimensionName();
        return memberLabel;
      }else if (dataItemExpression instanceof Dimension){
        Dimension dD = (Dimension)dataItemExpression;
        memberLabel = dD.getDimensionName();
        return memberLabel;
      }else if (dataItemExpression instanceof Level){
        Level dL = (Level)dataItemExpression;
        memberLabel = dL.getDimensionName();
        return memberLabel;
      }else if (dataItemExpression instanceof Measure){
        Measure meas = (Measure)dataItemExpression;
        memberLabel = meas.getDimensionName();
        return memberLabel;
      }else if (dataItemExpression instanceof ResourceAwareStringExpression){
        ResourceAwareStringExpression resourceExp = (ResourceAwareStringExpression)dataItemExpression;
        List resources = resourceExp.getResources(BusinessModelResource.class, 65535);
        if (resources.size() == 0){
          return resultItem.getLabel();
        }
        Iterator it = resources.iterator();
        while (it.hasNext()){
          BusinessModelResource bmaResource = (BusinessModelResource)it.next();
          if (bmaResource instanceof Dimension){
            Dimension physDimension = (Dimension)bmaResource;
            memberLabel = BusinessQueryOLAPUtil.getPhysDimensionName(physDimension);
          }else if (bmaResource instanceof Hierarchy){
            Hierarchy physHierarchy = (Hierarchy)bmaResource;
            memberLabel = BusinessQueryOLAPUtil.getPhysHierarchyName(physHierarchy);
          }else if (bmaResource instanceof Level){
            Level physLevel = (Level)bmaResource;
            memberLabel = BusinessQueryOLAPUtil.getPhysLevelName(physLevel);
          }else{
            memberLabel = resultItem.getLabel();
          }
        }
        return memberLabel;
      }else{
        memberLabel = resultItem.getLabel();
        return memberLabel;
      }

    }catch (MetadataException ex){
      Object[] msgArgs = new Object[]{IQDataServicesResourceBundle.getStringResource("OLAPValuesMetaEResultItem.txt")};
      Logger.error(resultItem.toString(), OLAPValues.class);
      ArrayMessageFormatter msgFormatter = new ArrayMessageFormatter(2, msgArgs);
      MDXGenerationUtil.rethrowAsGenerationException(msgFormatter, ex);
      return memberLabel;
    }
  }

  public MetadataInterface getMetadataInterface(){

    return _metadataInterface;
  }

  /**
   * Returns the live map itself, so changes made through it are seen by every getter here.
   */
  public Map getOLAPConstantValues(){

    return _olapValuesAppliedForEachDataItem;
  }

  /**
   * Expects an entry under the item's key, built during construction or by setOLAPValue;
   * hasOLAPValue tells whether one exists. A null stored value comes back as an empty string, so
   * the boolean readers below parse the string form of whatever is returned.
   */
  public Object getOLAPValue(DataItem dataItem, OLAPItemType key){

    Object valueObject = null;
    OLAPGeneratedItem olapResultItem = (OLAPGeneratedItem)_olapValuesAppliedForEachDataItem.get(getKey(dataItem));
    valueObject = olapResultItem.getValue(key);
    if (null == valueObject){
      Logger.debug(IQDataServicesResourceBundle.getStringResource("OLAPValuesValueIsNull.txt"), OLAPValues.class);
      valueObject = "";
    }
    return valueObject;
  }

  /**
   * Holds the FilterItems of member and time filters, while getDDLFilterList returns their text.
   */
  public List getFilterListForDDL(){

    return (List)_olapGeneratedLists.getObjectValue(OLAPItemType.DDLFILTERS, null);
  }

  /**
   * Reads the ISVISIBLE flag, stored as a string by MDXGenerationUtil.BooleanValue and parsed back
   * here.
   */
  public boolean isVisible(DataItem dataItem){

    Object returnValue = getOLAPValue(dataItem, OLAPItemType.ISVISIBLE);
    Boolean returnValueOfObject = MDXGenerationUtil.BooleanStringValueOf(returnValue.toString());
    return returnValueOfObject.booleanValue();
  }

  /**
   * ISMEASURE is never set directly in this class, so its value comes from OLAPGeneratedItem or
   * from a setOLAPValue call.
   */
  public boolean isMeasure(DataItem dataItem){

    Object returnValue = getOLAPValue(dataItem, OLAPItemType.ISMEASURE);
    Boolean returnValueOfObject = MDXGenerationUtil.BooleanStringValueOf(returnValue.toString());
    return returnValueOfObject.booleanValue();
  }

  public boolean isFormatDifferent(DataItem dataItem){

    Object returnValue = getOLAPValue(dataItem, OLAPItemType.ISFORMATDIFFERENCE);
    Boolean returnValueOfObject = MDXGenerationUtil.BooleanStringValueOf(returnValue.toString());
    return returnValueOfObject.booleanValue();
  }

  /**
   * Reads ISACCESSIBLE, which is true unless the top-member probe in isAllMemberAccessible
   * reported the item as not accessible.
   */
  public boolean isAllMemberPresent(DataItem dataItem){

    Object returnValue = getOLAPValue(dataItem, OLAPItemType.ISACCESSIBLE);
    Boolean returnValueOfObject = MDXGenerationUtil.BooleanStringValueOf(returnValue.toString());
    return returnValueOfObject.booleanValue();
  }

  public DataItem getDataItemForDDLFilter(String filterId){

    return (DataItem)_olapGeneratedLists.getObjectValue(OLAPItemType.DDLDATAITEMS, filterId);
  }

  /**
   * DDLEXPRESSION entries are keyed by the target data item's label, so the argument must be that
   * label for a match.
   */
  public ExpressionInterface getFilterExpressionListForDDL(String filterId){

    return (ExpressionInterface)_olapGeneratedLists.getObjectValue(OLAPItemType.DDLEXPRESSION, filterId);
  }

  /**
   * True when the item's expression is one recorded for a DDL filter target.
   */
  public boolean isFilterDDLApplied(DataItem filterDataItem, boolean checkPreviousDDLSetting){

    return _filterListOfDataItem.contains(filterDataItem.getExpression());
  }

  /**
   * Tests the expression stored by buildFilterLists for totaled, non-negated DDL filters; the
   * DataItem overload below tests the compared expression stored alongside it.
   */
  public boolean doesFilterDDLHaveTotal(ExpressionInterface filterExpression){

    return _olapGeneratedLists.isAValue(OLAPItemType.DDLFILTEREXPRESSIONTOTALED, filterExpression);
  }

  public boolean doesFilterDDLHaveTotal(DataItem dataItem){

    return _olapGeneratedLists.isAValue(OLAPItemType.DDLDATAITEMTOTALED, dataItem);
  }

  /**
   * Maps a totaled filter expression back to its target data item, then reads that item's
   * all-member label; when no data item comes back, the overload returns an empty string.
   */
  public String getAllTotalLabelForDDL(ExpressionInterface filterExpression){

    DataItem da = (DataItem)_olapGeneratedLists.getObjectValue(OLAPItemType.DDLFILTEREXPRESSIONTOTALED, filterExpression);
    return getAllTotalLabelForDDL(da);
  }

  /**
   * A non-null item must have an entry, since the all-member label is read through getOLAPValue.
   */
  public String getAllTotalLabelForDDL(DataItem da){

    String returnValue = "";

    if (da != null){
      returnValue = (String)getOLAPValue(da, OLAPItemType.ALL);
    }
    return returnValue;
  }

  /**
   * Matches data items recorded as slicer targets, including those of old by-group member filters.
   */
  public boolean isSlicerFilterApplied(DataItem filterDataItem){

    return _olapGeneratedLists.isAValue(OLAPItemType.SLICER, filterDataItem);
  }

  /**
   * Null until a time dimension is detected.
   */
  public String getTimeHierName(){

    return _timeHierName;
  }

  /**
   * After detection of a physical time hierarchy this names its top level rather than the
   * hierarchy.
   */
  public String getTimeHierUniqueName(){

    return _timeHierUName;
  }

  public String getTimeTopLevelName(){

    return _timeTopLevelName;
  }

  /**
   * Produces the MDX text naming the item: dimensions, levels and measures delegate to
   * MDXGenerationUtil, hierarchies use the server's starting expression, and resource-aware
   * expressions have each resource replaced by its MDX name, with data-item resources resolved
   * recursively. The resource-aware result is also stored as RASENAME and wrapped as ( text ).
   * Other expression types give an empty string.
   */
  private String getUniqueName(DataItem dataItem, OLAPGeneratedItem olapItemResultItem) throws GenerationException{

    ExpressionInterface expression = dataItem.getExpression();
    String hierarchy;
    try{
      if (expression instanceof Dimension){
        return MDXGenerationUtil.getDimensionExpression((Dimension)expression, _olapServerUtil);
      }else if (expression instanceof Hierarchy){
        Hierarchy hierExpression = (Hierarchy)expression;
        hierarchy = hierExpression.getUniqueName();
        String hierarchyStart = _olapServerUtil.getHierarchyExpression((Hierarchy)expression, MDXGenerationUtil.getStartingLevel(dataItem));

        // A starting expression equal to All, in any case, is qualified with the hierarchy, so
        // unique name U gives U.[All]; anything else is used as returned.
        if (hierarchyStart.equalsIgnoreCase("All")){
          hierarchy = new StringBuffer().append(hierarchy).append(".[").append(hierarchyStart).append("]").toString();
        }else{
          hierarchy = hierarchyStart;
        }

        if (hierarchy == null){
          Logger.debug(expression.toString(), OLAPValues.class);
          Logger.error(IQDataServicesResourceBundle.getStringResource("OLAPValuesNullHier.txt"), OLAPValues.class);
        }

        return hierarchy;

      }else if (expression instanceof Level){
        return MDXGenerationUtil.getLevelExpression((Level)expression);
      }else if (expression instanceof Measure){
        return MDXGenerationUtil.getMeasureExpression((Measure)expression);
      }else if (expression instanceof ResourceAwareStringExpression){
        ResourceAwareStringExpression resourceExp = (ResourceAwareStringExpression)expression;

        WeakHashMap resourceToMDXMap = new WeakHashMap();

        // Process every resource, getting the MDX expression for the resource
        Iterator i = resourceExp.getResources(BusinessModelResource.class, 65535).iterator();
        while (i.hasNext()){
          BusinessModelResource bmaResource = (BusinessModelResource)i.next();

          if (bmaResource instanceof DataItem){
            DataItem di = (DataItem)bmaResource;
            // Recursion passes the same generated item, so each nested resource-aware data item
            // writes RASENAME first and the outermost expression's value, set last, remains.
            resourceToMDXMap.put(di, getUniqueName(di, olapItemResultItem));
          }else if (bmaResource instanceof Dimension){
            Dimension physDimension = (Dimension)bmaResource;
            String dimName = BusinessQueryOLAPUtil.getPhysDimensionName(physDimension);
            resourceToMDXMap.put(physDimension, dimName);
          }else if (bmaResource instanceof Hierarchy){
            Hierarchy physHierarchy = (Hierarchy)bmaResource;
            String hierName = BusinessQueryOLAPUtil.getPhysHierarchyName(physHierarchy);
            resourceToMDXMap.put(physHierarchy, hierName);
          }else if (bmaResource instanceof Level){
            Level physLevel = (Level)bmaResource;
            String levelName = BusinessQueryOLAPUtil.getPhysLevelName(physLevel);
            resourceToMDXMap.put(physLevel, levelName);
          }else if (bmaResource instanceof Measure){
            Measure physMeasure = (Measure)bmaResource;
            String measureName = BusinessQueryOLAPUtil.getPhysMeasureName(physMeasure);
            resourceToMDXMap.put(physMeasure, measureName);
          }
        }

        String resourceMDX = resourceExp.getText(resourceToMDXMap);
        olapItemResultItem.setValue(OLAPItemType.RASENAME, resourceMDX);
        return new StringBuffer().append("( ").append(resourceMDX).append(" )").toString();
      }else{
        return "";
      }
    }catch (MetadataException me){
      Object[] msgArgs = new Object[]{IQDataServicesResourceBundle.getStringResource("OLAPValuesExcOLAPValue.txt")};
      Logger.error(expression.toString(), OLAPValues.class);
      ArrayMessageFormatter msgFormatter = new ArrayMessageFormatter(2, msgArgs);
      MDXGenerationUtil.rethrowAsGenerationException(msgFormatter, me);
      return "";
    }
  }

  /**
   * Reports whether an entry exists under the item's key; call it before getOLAPValue, or the
   * readers built on it, when the item may not have been processed.
   */
  public boolean hasOLAPValue(DataItem dataItem){

    Object valueInResult = _olapValuesAppliedForEachDataItem.get(getKey(dataItem));
    if (null == valueInResult){
      return false;
    }else{
      return true;
    }
  }

  /**
   * Fetches the item's hierarchy from the server under the shared lock, and a null hierarchy is an
   * error. Items already targeted by a DDL filter are taken as accessible without further calls.
   * Otherwise the top member is requested, and an OLAPException from that request or a null member
   * means not accessible. An OLAPException from the hierarchy lookup itself goes to
   * rethrowAsGenerationException instead.
   */
  private boolean isAllMemberAccessible(Filter filter, DataItem dataItem) throws GenerationException{

    try{
      // Check that the hierarchy object can be retrieved for the cube
      HierarchyInterface hierarchy = null;
      synchronized (_lock) {
          hierarchy = _metadataInterface.getHierarchy(filter);
      }
      
      if (hierarchy == null){
        Object[] msgArgs = new Object[]{IQDataServicesResourceBundle.getStringResource("OLAPValuesNullHier.txt")};
        Logger.error(filter.toString(), OLAPValues.class);
        ArrayMessageFormatter msgFormatter = new ArrayMessageFormatter(2, msgArgs);
        GenerationException e = new GenerationException(msgFormatter);
        throw e;
      }else{
        // Try to use the hierarchy to get the top member, if we fail to get it, we know that is all not accessible
        // to us.
        MemberInterface topMember = null;
        if (!isFilterDDLApplied(dataItem, true)){
          try{
            topMember = hierarchy.getTopMember();
          }catch (OLAPException me){
            return false;
          }

          if (topMember == null){
            return false;
          }else{
            return true;
          }

        }else{
          return true;
        }
      }

    }catch (OLAPException me){
      Object[] msgArgs = new Object[]{IQDataServicesResourceBundle.getStringResource("OLAPValuesOLAPEStarting.txt")};
      Logger.error(filter.toString(), OLAPValues.class);
      ArrayMessageFormatter msgFormatter = new ArrayMessageFormatter(2, msgArgs);
      MDXGenerationUtil.rethrowAsGenerationException(msgFormatter, me);
    }
    return true;
  }

  /**
   * True when the label has already been processed by buildOLAPDataItemComponents; the list
   * compares with String.equals, so labels differing only in case do not match.
   */
  public boolean isDataItemOrphaned(String dataItemLabel){

    return _resultItemLabels.contains(dataItemLabel);
  }

  public boolean isTimeDimensionPresent(){

    return _isTimePresent;
  }

  public DataSelection getDataSelection(){

    return _dataSelection;
  }


  /**
   * Creates the MDXVariable for an item and stores it under MDXVARIABLE together with
   * ISFORMATDIFFERENCE. Resource-aware items become special labels with the occurrence counter;
   * time-measure and fraction-of-total items get the counter too. Measures take the measure
   * caption as label and run checkFormat, which may also set counter and format; other structures
   * take the counter and the UNIQUENAME value as label, and their format flag stays false.
   */
  private void setMDXLabel(ExpressionInterface expressionForResultItem, DataItem resultItem, StructureOfDataItem resultItemStructure, Role role, int counter, OLAPGeneratedItem olapGeneratedItem)
      throws GenerationException{

    MDXVariable mdxVariable = new MDXVariable(_metadataInterface, resultItem, Role.isOutputResultRole(_dataSelection, role));

    boolean isFormatDifferent = false;

    if (expressionForResultItem instanceof ResourceAwareStringExpression){
      mdxVariable.setCounter(counter);
      mdxVariable.setSpecialLabel(true);
    }

    if (expressionForResultItem instanceof TimeExpressionMeasure || expressionForResultItem instanceof FractionOfTotalExpression){
      mdxVariable.setCounter(counter);
    }


    if ((resultItemStructure.equals(StructureOfDataItem.STRUCTURE_MEASURE))){
      isFormatDifferent = checkFormat(resultItem, mdxVariable, counter, olapGeneratedItem);
      mdxVariable.setLabel(_measureName);
      olapGeneratedItem.setValue(OLAPItemType.MDXVARIABLE, mdxVariable);
    }else{
      mdxVariable.setCounter(counter);
      mdxVariable.setLabel((String)olapGeneratedItem.getValue(OLAPItemType.UNIQUENAME));
      olapGeneratedItem.setValue(OLAPItemType.MDXVARIABLE, mdxVariable);
    }
    olapGeneratedItem.setValue(OLAPItemType.ISFORMATDIFFERENCE, MDXGenerationUtil.BooleanValue(isFormatDifferent));
  }

  /**
   * Stored in the generated lists keyed by data item label; getPromptMemberLevelRoot reads it back
   * by the same label.
   */
  public void setPromptMemberLevelRoot(String dataItemLabel, String levelRoot){

      _olapGeneratedLists.setValue(OLAPItemType.PROMPTROOTS, dataItemLabel, levelRoot);
  }

  public String getPromptMemberLevelRoot(String dataItemLabel){

      return _olapGeneratedLists.getStringValue(OLAPItemType.PROMPTROOTS, dataItemLabel);
  }

  /**
   * Creates an entry with the measure caption when none exists yet, sets the value and stores the
   * entry under getKey, so later readers find it even for items never built during construction.
   */
  public void setOLAPValue(DataItem dataItem, OLAPItemType olapItemType, Object value) throws GenerationException{

    OLAPGeneratedItem olapItemResultItem = (OLAPGeneratedItem)_olapValuesAppliedForEachDataItem.get(getKey(dataItem));
    if (olapItemResultItem == null){
      olapItemResultItem = new OLAPGeneratedItem(_dataSelection, dataItem, _measureName);
    }
    olapItemResultItem.setValue(olapItemType, value);
    _olapValuesAppliedForEachDataItem.put(getKey(dataItem), olapItemResultItem);
  }


}

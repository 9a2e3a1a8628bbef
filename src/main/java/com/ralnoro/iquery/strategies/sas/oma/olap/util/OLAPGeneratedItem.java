/*
 * Holds the per-item values that MDX generation gathers for one result data item, in a property
 * bag keyed by OLAPItemType. The constructor decides once whether the item is a measure and, for a
 * measure, seeds the hierarchy name with the local measure name. Callers then read and write the
 * other fields through getValue and setValue, and each getter or setter call selects a field by an
 * equals chain on the key. Boolean fields cross this interface as objects converted by
 * MDXGenerationUtil.
 */
package com.ralnoro.iquery.strategies.sas.oma.olap.util;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.StructureOfDataItem;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.FractionOfTotalExpression;
import com.ralnoro.iquery.metadata.expr.ResourceAwareStringExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeExpressionMeasure;
import com.ralnoro.iquery.metadata.physical.Measure;
import com.ralnoro.iquery.util.BusinessQueryOLAPUtil;
import com.ralnoro.iquery.util.impl.ArrayMessageFormatter;
import com.ralnoro.storage.olap.Filter;

public class OLAPGeneratedItem{

  private DataSelection _model = null;

  private boolean _isMeasure = false;

  private String _label = null;

  private String _dimName = null;

  private String _preFilterDimName = null;

  private String _memberName = null;

  private String _uName = null;

  private String _RASENAME = null;

  /**
   * Accessible and visible default to true, the format to an empty string and the all-member to
   * "[All]"; the other fields stay null until set.
   */
  private boolean _isAccessible = true;

  private boolean _isVisible = true;

  private Filter _filter = null;

  private String _format = "";

  private String _hierName = null;

  private MDXVariable _mdxVariable = null;

  /**
   * Read and written only through the ISFORMATDIFFERENCE key.
   */
  private boolean _formatDiff = false;

  private String _allMember = "[All]";

  /**
   * The hierarchy name is seeded only for measures; for other items it stays null until set
   * through HIERNAME.
   */
  public OLAPGeneratedItem(DataSelection model,DataItem resultItem,String localMeasure)
  throws GenerationException{
    // _model must be assigned before setMeasure, which passes it to the measure-dimension lookup.
    _model = model;
    _isMeasure = setMeasure(resultItem);
    if( _isMeasure )
      _hierName = localMeasure;
  }

  /**
   * Boolean fields come back as objects from MDXGenerationUtil.BooleanValue, and all other fields
   * come back as stored.
   */
  public Object getValue(OLAPItemType valueType){
    Object value = null;
    if(valueType.equals(OLAPItemType.DIMNAME))
        return _dimName;
    else if(valueType.equals(OLAPItemType.MEMBERNAME))
      return _memberName;
    else if(valueType.equals(OLAPItemType.PREFILTERLABEL))
      return _preFilterDimName;
    else if(valueType.equals(OLAPItemType.UNIQUENAME))
      return _uName;
    else if(valueType.equals(OLAPItemType.ISACCESSIBLE))
      return MDXGenerationUtil.BooleanValue(_isAccessible);
    else if(valueType.equals(OLAPItemType.RASENAME))
      return _RASENAME;
    else if(valueType.equals(OLAPItemType.ISVISIBLE))
      return MDXGenerationUtil.BooleanValue(_isVisible);
    else if(valueType.equals(OLAPItemType.FILTER))
      return _filter;
    else if(valueType.equals(OLAPItemType.FORMAT))
      return _format;
    else if(valueType.equals(OLAPItemType.HIERNAME))
      return _hierName;
    else if(valueType.equals(OLAPItemType.LABEL))
      return _label;
    else if(valueType.equals(OLAPItemType.MDXVARIABLE))
      return _mdxVariable;
     else if(valueType.equals(OLAPItemType.ISMEASURE))
       return MDXGenerationUtil.BooleanValue(_isMeasure);
    else if(valueType.equals(OLAPItemType.ISFORMATDIFFERENCE))
      return MDXGenerationUtil.BooleanValue(_formatDiff);
    else if(valueType.equals(OLAPItemType.ALL))
      return _allMember;
    // Keys with no branch above return null: MDXFILTERS, the DDL keys, SLICER, PROMPTROOTS and
    // RESULTLABELS.
    return value;
  }


  public boolean isMeasure(){
    return _isMeasure;
  }

  /**
   * Measure, time-measure and fraction-of-total expressions count as measures directly. Anything
   * not matched below counts as not a measure.
   */
  private boolean setMeasure(DataItem resultItem) throws GenerationException{
    ExpressionInterface expression = resultItem.getExpression();
    boolean isMeasure = false;
    if( expression instanceof Measure || expression instanceof TimeExpressionMeasure ||
        expression instanceof FractionOfTotalExpression){
      isMeasure=true;
    } else if(expression instanceof DataItem) {
      DataItem daItem = (DataItem) expression;
      expression = daItem.getExpression();
      StructureOfDataItem struct = daItem.getStructure();
      if(struct.equals(StructureOfDataItem.STRUCTURE_MEASURE))
        isMeasure = true;
    } else if(expression instanceof ResourceAwareStringExpression){
      try{
        isMeasure = BusinessQueryOLAPUtil.isInMeasureDimension(_model, resultItem);
      } catch(MetadataException me){
        Object args[]={expression.toString(),IQDataServicesResourceBundle.getStringResource("OLAPValuesNoMetadataForMeasure.txt")};//$NON-NLS-1$
        ArrayMessageFormatter msF= new ArrayMessageFormatter(2,args);
        GenerationException e = new GenerationException(msF);
        e.initCause(me);
        throw e;
      }
    }
    return isMeasure;
  }

  /**
   * The value is cast to the key's field type, so a mismatched object raises ClassCastException.
   * Keys with no branch are silently ignored. Setting ISMEASURE overrides the value computed in
   * the constructor.
   */
  public void setValue(OLAPItemType valueType, Object objectValue){
    if(valueType.equals(OLAPItemType.DIMNAME))
        _dimName = (String) objectValue;
    else if(valueType.equals(OLAPItemType.MEMBERNAME))
      _memberName = (String) objectValue;
    else if(valueType.equals(OLAPItemType.PREFILTERLABEL))
      _preFilterDimName = (String) objectValue;
    else if(valueType.equals(OLAPItemType.UNIQUENAME))
      _uName = (String) objectValue;
    else if(valueType.equals(OLAPItemType.ISACCESSIBLE))
      _isAccessible = MDXGenerationUtil.BooleanObjectValue(objectValue);
    else if(valueType.equals(OLAPItemType.RASENAME))
      _RASENAME = (String) objectValue;
    else if(valueType.equals(OLAPItemType.ISVISIBLE))
      _isVisible = MDXGenerationUtil.BooleanObjectValue(objectValue);
    else if(valueType.equals(OLAPItemType.FILTER)){
      Filter filterIn = (Filter)objectValue;
      _filter = filterIn;
    } else if(valueType.equals(OLAPItemType.FORMAT))
      _format = (String) objectValue;
    else if(valueType.equals(OLAPItemType.HIERNAME))
      _hierName = (String) objectValue;
    else if(valueType.equals(OLAPItemType.LABEL))
      _label = (String) objectValue;
    else if(valueType.equals(OLAPItemType.MDXVARIABLE)){
      MDXVariable MDXVar = (MDXVariable)objectValue;
      _mdxVariable = MDXVar;
    }else if(valueType.equals(OLAPItemType.ISMEASURE))
      _isMeasure = MDXGenerationUtil.BooleanObjectValue(objectValue);
    else if(valueType.equals(OLAPItemType.ISFORMATDIFFERENCE))
      _formatDiff = MDXGenerationUtil.BooleanObjectValue(objectValue);
    else if(valueType.equals(OLAPItemType.ALL))
      _allMember = (String) objectValue;
  }

}

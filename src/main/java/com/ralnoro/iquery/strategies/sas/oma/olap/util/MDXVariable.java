/*
 * Wraps one data item as a named MDX calculated MEMBER or SET and renders its definition text. The
 * constructor resolves the data item and picks the member/set type and the aggregate mode.
 * setCounter, setSpecialLabel and the label setters must run before the text is built, because
 * setLabel reads the counter, the special flag and the type. getMDXPhrase and getMDXForFilter
 * build the expression from metadata when none was set, pass it through the optional StepManager,
 * store it back in _mdxExpression, and wrap it in MDX syntax.
 */
package com.ralnoro.iquery.strategies.sas.oma.olap.util;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.StructureOfDataItem;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.strategies.sas.oma.olapv2.step.StepManager;
import com.ralnoro.iquery.util.BusinessQueryOLAPUtil;
import com.ralnoro.iquery.util.Logger;
import com.ralnoro.iquery.util.impl.ArrayMessageFormatter;
import com.ralnoro.storage.olap.MetadataInterface;

import java.util.List;

public class MDXVariable {
  // Constants
  private static final String MEMBER="MEMBER ";

  private static final String SET="SET ";

  /**
   * The quote opened here is closed after the expression in getMDXPhrase.
   */
  private static final String AGGREGATE=" AGGREGATE_TOTAL as '";

  private static final String SPECIAL_AGGRE=" AGGREGATE(";

  private DataItem _dataItem;

  private DataSelection _dataSelection=null;

  private String _label;

  private String _mdxExpression=null;

  private MetadataInterface _metadataI;

  private String _type;

  /**
   * When true, getMDXPhrase leaves out the "MEMBER label AS" header and emits only the
   * AGGREGATE_TOTAL fragment.
   */
  private boolean _aggregateOn=false;

  /**
   * Read only by the one-argument setLabel, so it must be set before that call.
   */
  private int _counter=0;

  private String _format=null;

  private boolean _isSpecialLabel=false;

  private boolean _specialAggrOn=false;

  /**
   * Null means the expression is used without step rewriting; set together with _dataSelection
   * through setSteps.
   */
  private StepManager _stepManager=null;

  private boolean _coalesceEmpty=false;

  /**
   * A DataItem is used as given; for an expression, the first DataItem among its resources is
   * used. An expression with no data item, or any other object type, raises GenerationException.
   */
  public MDXVariable(MetadataInterface metadataInt, Object daItem,boolean dataSelection) throws GenerationException{
    _metadataI=metadataInt;
    _dataItem=null;
    if (daItem instanceof DataItem){
      _dataItem=(DataItem)daItem;
    } else if(daItem instanceof ExpressionInterface){
      ExpressionInterface expr=(ExpressionInterface)daItem;
      List daList=expr.getResources(DataItem.class,0);
      if(daList.size()>0){
        _dataItem=(DataItem)daList.get(0);
      } else {
        Object args[]={daItem.toString(),IQDataServicesResourceBundle.getStringResource("MDXVariableHierNameNoDataItem.txt")};//$NON-NLS-1$
        ArrayMessageFormatter msF= new ArrayMessageFormatter(2,args);
        GenerationException e = new GenerationException(msF);
        throw e;
      }
    } else {
     Object args[]={daItem.toString(),IQDataServicesResourceBundle.getStringResource("MDXVariableHierNameBadObject.txt")};//$NON-NLS-1$
     ArrayMessageFormatter msF= new ArrayMessageFormatter(2,args);
     GenerationException e = new GenerationException(msF);
     throw e;
    }
    StructureOfDataItem struct = _dataItem.getStructure();
    // The condition reduces to "not a measure and dataSelection": a non-measure with dataSelection
    // true becomes a SET; a measure becomes a MEMBER with no aggregate; a non-measure with
    // dataSelection false becomes a MEMBER with _aggregateOn set.
    if((!struct.equals(StructureOfDataItem.STRUCTURE_MEASURE)
        &&(struct==StructureOfDataItem.STRUCTURE_MEASURE
            ||dataSelection))){
      _type=SET;
    } else {
      _type=MEMBER;
      if(struct!=StructureOfDataItem.STRUCTURE_MEASURE && !dataSelection )
        _aggregateOn=true;
    }
  }

  public void setAggregateOn(boolean b){
    _aggregateOn = b;
  }

  public int getCounter(){
    return _counter;
  }

  public boolean isSpecialAggregateOn() {
    return _specialAggrOn;
  }

  public void setSpecialAggregateOn(boolean b) {
    _specialAggrOn = b;
  }

  public String getLabel(){
    return _label;
  }

  public void setSteps(StepManager sm, DataSelection model ){
    _stepManager = sm;
    _dataSelection = model;
  }

  /**
   * Builds the full definition. With label [M].[Sales] and expression X, and no aggregate and no
   * format, the result is a newline, then "MEMBER [M].[Sales] AS", a newline, five spaces and 'X'.
   */
  public String getMDXPhrase() throws GenerationException{
    StringBuilder MDXClause = new StringBuilder(5000);
    Logger.info("MDXPhrase being built",this.getClass());
    if(!_aggregateOn)
      MDXClause.append(MDXGenerationUtil.NEWLINE).append(_type).append("").
      append(_label).append(" AS").append(MDXGenerationUtil.NEWLINE).append("     ").append("'");
    // A value from setMDXExpression or an earlier call is reused, and metadata is consulted only
    // when none exists; without metadata this throws GenerationException.
    if ( _mdxExpression == null ){
      if (_metadataI == null){
        Object args[]={_dataItem.toString(),IQDataServicesResourceBundle.getStringResource("MDXVariableNoMetaI.txt")};//$NON-NLS-1$
        ArrayMessageFormatter msF= new ArrayMessageFormatter(2,args);
        GenerationException e = new GenerationException(msF);
        throw e;
      }
      _mdxExpression = BusinessQueryOLAPUtil.buildOLAPExpression(_dataItem,_metadataI);
    }
    // The stepped result replaces the stored expression, so any later call starts from the already
    // stepped text.
    if ( _stepManager != null ){
      _mdxExpression = _stepManager.generateMDX(_dataSelection,_mdxExpression);
    }
    _mdxExpression = MDXGenerationUtil.repairQuotes(_mdxExpression);
    // Only measures are wrapped, and only when setCoalesceEmpty(true) was called; the result is
    // CoalesceEmpty(X, 999999999999999999).
    if ( _dataItem.getStructure().equals(StructureOfDataItem.STRUCTURE_MEASURE)
          && _coalesceEmpty){
      StringBuilder tempBuilder = new StringBuilder();
      tempBuilder.append("CoalesceEmpty(").append(_mdxExpression)
        .append(", 999999999999999999)");
        _mdxExpression = tempBuilder.toString();
      tempBuilder.delete(0,tempBuilder.length());
    }
    //TODO setup support for AGGRE, AGGRE_FILTER, AGGRE_COUNT
    // a special aggregate and a normal aggregate are never both emitted
    if(!_aggregateOn && !(_specialAggrOn && _mdxExpression.length()>0)){
      MDXClause.append(_mdxExpression);
      MDXClause.append("'");
    }
    // The aggregate branch takes priority over the special aggregate. An aggregate with an empty
    // expression emits nothing beyond any format.
    if(_aggregateOn && _mdxExpression.length()>0)//TODO bad smell here, what if aggregate with no list
      MDXClause.append(MDXGenerationUtil.NEWLINE).append(AGGREGATE).append(_mdxExpression).append("' ");
    else if(_specialAggrOn && _mdxExpression.length()>0)
      MDXClause.append(MDXGenerationUtil.NEWLINE).append(SPECIAL_AGGRE).append(_mdxExpression).append(")' ");
    // A null or empty format adds no FORMAT_STRING clause.
    if(_format!=null&&_format.length()>0){
      MDXClause.append(", FORMAT_STRING=\"").append(_format).append("\"");
    }
    if (Logger.isInfoEnabled(this)){
      Logger.info(MDXClause.toString(), this.getClass());
    }
    return MDXClause.toString();
  }

  /**
   * Unlike getMDXPhrase, this always writes the header, ignores both aggregate flags, and skips
   * quote repair and CoalesceEmpty. The quote is closed only when the expression is non-empty.
   */
  public String getMDXForFilter() throws GenerationException{
    StringBuilder MDXClause = new StringBuilder(5000);
    MDXClause.append(MDXGenerationUtil.NEWLINE).append( _type).append("").
    append(_label).append(" AS").append(MDXGenerationUtil.NEWLINE).append("     ").append("'");
    if ( _mdxExpression == null ){
      if (_metadataI == null){
        Object args[]={_dataItem.toString(),IQDataServicesResourceBundle.getStringResource("MDXVariableNoMetaI.txt")};//$NON-NLS-1$
        ArrayMessageFormatter msF= new ArrayMessageFormatter(2,args);
        GenerationException e = new GenerationException(msF);
        throw e;
      }
      _mdxExpression = BusinessQueryOLAPUtil.buildOLAPExpression(_dataItem,_metadataI);
    }
    if ( _stepManager != null )
      _mdxExpression = _stepManager.generateMDX(_dataSelection, _mdxExpression);
    if(_mdxExpression.length()>0)//TODO bad smell here, what if aggregate with no list
      MDXClause.append(MDXGenerationUtil.NEWLINE).append(_mdxExpression).append("' ");
    if (Logger.isInfoEnabled(this))
      Logger.info(MDXClause.toString(), this.getClass());
    return MDXClause.toString();
  }

  protected String getType(){
    return _type;
  }

  public boolean isAggregateOn(){
    return _aggregateOn;
  }

  public void setCounter(int counter){
    _counter = counter;
  }

  public void setCoalesceEmpty(boolean coalesceEmptyOn){
    _coalesceEmpty = coalesceEmptyOn;
  }

  public void setFormat(String format){
    _format=format;
  }

  /**
   * A null hierarchy logs an error and leaves the bare item label, without brackets.
   */
  public void setLabel(String hierarchyName){
    StringBuilder label = new StringBuilder(1000);
    if(hierarchyName==null){
      Logger.error(IQDataServicesResourceBundle.getStringResource
          ("MDXVariableHierNameNotUsed.txt"),this.getClass());//$NON-NLS-1$
      _label = _dataItem.getLabel();
      return;
    }
    _label = _dataItem.getLabel();
    String filler="";
    // labels that are empty would be ambiguous,
    // so if it is empty, generate a label which will be the &<count> id.
    if(_counter>1|| _isSpecialLabel || _label.trim().length()==0)
      filler="&"+_counter;
    if(_type.equals(MEMBER))
      label.append(hierarchyName).append(".[").append(filler).append(_label).append("] ");
    else {
      label.append("[").append(filler).append(_label).append("] ");
    }
    _label=label.toString();
  }

  /**
   * The label is supplied by the caller instead of the data item and is prefixed with DATAITEM_.
   * No counter prefix and no trailing space are added.
   */
  public void setLabel(String hierarchyName, String labelOfDataItem){
    StringBuilder label = new StringBuilder(1000);
    if(hierarchyName==null){
      Logger.error(IQDataServicesResourceBundle.getStringResource
          ("MDXVariableHierNameNotUsed.txt"),this.getClass());//$NON-NLS-1$
      _label = _dataItem.getLabel();
      return;
    }
    _label = labelOfDataItem;
    String temp = _label;
    // have labels that are empty replaced with a generic label for MDX processing.
    if(_type.equals(MEMBER)){
      if(_label.length()==0)
        temp = "BIQTempMem20030402";
      label.append(hierarchyName).append(".[DATAITEM_").append(temp).append("]");
    }else {
      if(temp.length()==0)
        temp = "BIQTempSet20030402";
      label.append("[DATAITEM_").append(temp).append("]");
    }
    _label=label.toString();
    Logger.info(_label, this.getClass());
  }

  /**
   * Setting a value here bypasses building the expression from metadata in both render methods.
   */
  public void setMDXExpression(String mdxExpression) {
    _mdxExpression = mdxExpression;

  }

  public String getMDXExpression(){
    return _mdxExpression;
  }

  public void setSpecialLabel(boolean b) {
    _isSpecialLabel = b;
  }

}

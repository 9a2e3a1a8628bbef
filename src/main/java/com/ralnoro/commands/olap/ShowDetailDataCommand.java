package com.ralnoro.commands.olap;

import com.ralnoro.actionprovider.ActionSupportFilter;
import com.ralnoro.iquery.dataretrieval.convenience.olap.ShowDetail;
import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.intelligentquery.BusinessQueryProviderInterface;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.DrillThroughToDetail;
import com.ralnoro.storage.flattened.sasmdx.FlattenResultSetToTableModelAdapter;
import com.ralnoro.storage.olap.CubeInterface;
import com.ralnoro.storage.olap.Filter;
import com.ralnoro.storage.olap.MetadataInterface;
import com.ralnoro.storage.olap.OLAPDataSetInterface;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.TupleElementInterface;
import com.ralnoro.storage.olap.TupleInterface;
import com.ralnoro.util.log.LoggerRepository;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.table.TableModel;

/*******************************************************************************************************************************************************
 * <pre>Description: ShowDetail Command
 *
 * Notes: ShowDetail has the ability to be called from a cell or from a tupleElement(vertical).
 *        If a cell is right clicked then the row/ column for the tuples have to be determined in order to set
 *        the appropriate tuples needed for the drillthrough statement.
 *        If a tupleElement is right clicked then no code needs to be executed for that scenario because the
 *        tupleElement is all thats needed for the drill through statement.
 *******************************************************************************************************************************************************/
public class ShowDetailDataCommand extends BaseOLAPCommand {

   public static final String RB_KEY = "ShowDetailDataCommand.";

   private TupleElementInterface[] tupleElements;
   private TableModel tableModel;
   private int rowIndex=-1;
   private int columnIndex=-1;
   private TupleInterface[] rowTuples;
   private TupleInterface[] columnTuples;

   /**
    * Constructs a ShowDetailDataCommand
    */
   public ShowDetailDataCommand() {
      super();
   }

   /**
    * Constructs a ShowDetailDataCommand with the given name
    * @param name The name
    */
   public ShowDetailDataCommand(String name) {
      super(name);
   }

   /**
    * Constructs a ShowDetailDataCommand with the given name and swing
    * @param name The name
    * @param swing
    */
   public ShowDetailDataCommand(String name, boolean swing) {
      super(name, swing);
   }

   /**
    * Not implemented
    */
   public void execute(Object parameter) {
   }

   /**
    * Gets TupleElements: the elements for the ShowDetail
    */
   public TupleElementInterface[] getTupleElements(){
      return tupleElements;
   }

   /**
    * Sets RowTuples: the rowTuples
    * @param rowTuplesIn - array of TupleInterface row rowTuples
    */
   public void setRowTuples(TupleInterface[] rowTuplesIn) {
      rowTuples = rowTuplesIn;
      tableModel = null;
   }
   public TupleInterface[] getRowTuples(){
      return rowTuples;
   }

   /**
    * Sets ColumnTuples: the columnTuples
    * @param columnTuplesIn - array of TupleInterface column rowTuples
    */
   public void setColumnTuples(TupleInterface[] columnTuplesIn) {
      columnTuples = columnTuplesIn;
      tableModel = null;
   }
   public TupleInterface[] getColumnTuples(){
      return columnTuples;
   }

   /**
    * Sets TupleElements: the elements for the ShowDetail
    * @param tuples - TupleElement array
    */
   public void setTupleElements(TupleElementInterface[] tuples){
      tupleElements = tuples;
      tableModel = null;
   }

   /**
    * Gets RowIndex: index of the selected row position
    * pass in rowTuplesObject index of the selected row position.
    */
   public int getRowIndex(){
      return rowIndex;
   }
   /**
    * Sets RowIndex: index of the selected row position
    * pass in rowTuplesObject index of the selected row position.
    */
   public void setRowIndex(int indexIn){
      tableModel = null;
      rowIndex = indexIn;
   }

   /**
    * Gets ColumnIndex: index of the selected column position
    * pass in columnTuplesObject index of the selected column position.
    */
   public int getColumnIndex(){
      return columnIndex;
   }

   /**
    * Sets ColumnIndex: index of the selected column position
    * pass in columnTuplesObject index of the selected column position.
    */
   public void setColumnIndex(int indexIn){
      tableModel = null;
      columnIndex = indexIn;
   }

   /**
    * Get the TableModel of the ShowDetail data.
    * @return TableModel of ShowDetail data
    */
   public TableModel getShowDetailDataModel(){
      // A cached model is returned as long as no setter has cleared it. Each setter resets
      // tableModel to null, so changing elements, tuples or indexes forces a rebuild on the next
      // call.
      if(tableModel==null) {
         Object model = getModel();

         if (model == null)
            throw new IllegalStateException("model not set");
            
         TupleElementInterface[] tupleElements = null;
         try {
            tupleElements = getTupleElements();
         }catch ( Exception e ){
            IllegalStateException ise = new IllegalStateException(IQDataServicesResourceBundle
                  .getStringResource("ShowDetail.ShowDetailException.Message.txt"));
            ise.initCause(e);
            throw ise;
         }

         // Explicit tuple elements take priority. Only when none are set are they derived from the
         // selected cell's row and column tuples; at least one of the two arrays is required, and
         // each array given needs its index set.
         if (tupleElements == null) {
            TupleInterface[] rowTuples = getRowTuples();
            TupleInterface[] columnTuples = getColumnTuples();
            if (rowTuples == null && columnTuples == null)
               throw new IllegalStateException("Neither row or column Tuples set");

            int rowIndex = getRowIndex();
            if (rowTuples != null && rowIndex == -1)
               throw new IllegalStateException("rowIndex not set");

            int columnIndex = getColumnIndex();
            if (columnTuples != null && columnIndex == -1)
               throw new IllegalStateException("columnIndex not set");
               
            Vector tupleElementVector = new Vector();
            try {
               if (rowTuples != null) 
               {
                  // get all the elements on a row
                  TupleElementInterface[] elements = rowTuples[rowIndex].getElements(0, rowTuples[rowIndex].getTupleDepth());
                  if (elements != null)
                  {
                     for (int i = 0; i < elements.length; i++) 
                     {
                        tupleElementVector.addElement( elements[i] );
                     }
                  }
               }
               if (columnTuples != null) 
               {
                  //get all the elements on a column
                  TupleElementInterface[] elements = columnTuples[columnIndex].getElements(0, columnTuples[columnIndex].getTupleDepth());
                  for (int i = 0; i < elements.length; i++) 
                  {
                      tupleElementVector.addElement( elements[i] );
                  }
               }
            }
            catch ( OLAPException oe )
            {
               IllegalStateException ise = new IllegalStateException(IQDataServicesResourceBundle
                                                     .getStringResource("ShowDetail.ShowDetailException.Message.txt"));
               ise.initCause(oe);
               throw ise;
            }
            // turn the row/col elements into the tupleElments to use for the drillthrough
            Object[] objs = tupleElementVector.toArray();
            tupleElements = new TupleElementInterface[objs.length];
            for (int i=0; i<objs.length; i++)
            {
               tupleElements[i] = (TupleElementInterface) objs[i];
            }
         }
         
         try
         {
            TableModel tm = getShowDetailModel(tupleElements);
            return tm;
         }
         catch(Exception ex)
         {
            LoggerRepository.getLogger(getClass().getName(), null).error(ex.getMessage(), ex);
            
            IllegalStateException ise = new IllegalStateException(IQDataServicesResourceBundle
                  .getStringResource("ShowDetail.ShowDetailException.Message.txt"));
            // The cause is ex.getCause(), not ex, so when the caught exception has no cause of its
            // own the new exception carries none and only the log line above records the failure.
            ise.initCause(ex.getCause());
            throw ise;
         }
         
      }
      return tableModel;
   }


   /**
    * Builds the detail table for the given elements and stores it in tableModel as well as
    * returning it, so later calls to getShowDetailDataModel can reuse it until a setter clears it.
    * RuntimeExceptions pass through unchanged; checked exceptions become IllegalStateException
    * with the original as cause.
    */
   private TableModel getShowDetailModel(TupleElementInterface[] tupleElements){

      ResultSet resultSet= null;
      
      try{
         // The last argument, 2, is passed unchanged to ShowDetail.getDetailData.
         resultSet = ShowDetail.getDetailData(model,tupleElements,2);
         tableModel = new FlattenResultSetToTableModelAdapter(resultSet, true);
      }
      catch(Exception e){
         if (e instanceof RuntimeException)
            throw (RuntimeException)e;
         IllegalStateException ise = new IllegalStateException(RB.getStringResource(RB_KEY, "showDetailError.ex.txt"));
         ise.initCause(e);
         throw ise;
      }
      finally{
         // The adapter is built from the open result set before this close runs, so closing it
         // here does not affect the returned model. A failure to close is only logged so that it
         // cannot replace the result or the original exception.
         try {
            if (resultSet != null)
               resultSet.close();
         } catch (SQLException e) {
             LoggerRepository.getLogger(getClass().getName(), null).error(e.getMessage(), e);
         }
      }
      return tableModel;
   }
      

   /**
    * Replaces the cached model directly. A non-null value is returned by getShowDetailDataModel
    * without any query until a setter clears it.
    */
   public void setShowDetailDataModel(TableModel tModel){
      tableModel = tModel;
   }

   /**
    * Get whether this command is supported.
    * Simply checks for a rule on the cube indicating that drillthrough to detail data is allowed
    * @param filter - The commands included in the filter
    * @return true if drillthrough to detail data is allowed
    */
   public boolean isSupported(ActionSupportFilter filter){
      try {
         Object model = filter.getAttribute("model");

         if (!(model instanceof OLAPDataSetInterface))
            return false;

         String cubeName = ((OLAPDataSetInterface)model).getCubeName();
         if (cubeName == null)
            return false;

         //Find the cube. Check 'drill-through' is enabled in the cube
         Filter cubeFilter = new Filter();
         cubeFilter.setCubeName(cubeName);

         MetadataInterface metadata = ((OLAPDataSetInterface)model).getDatabaseMetadata();

         CubeInterface[] cubes = metadata.getCubes(cubeFilter);

         // Only the first cube the filter returns is checked. An empty result throws, which the
         // catch below turns into false.
         boolean isDrillThroughEnabled = cubes[0].isDrillThroughEnabled();
         
         // The cube setting can only be narrowed or widened by a business model rule. When the
         // model supplies a business query, the first DrillThroughToDetail rule decides, and with
         // no rule the cube setting stands.
         if (isDrillThroughEnabled && (model instanceof BusinessQueryProviderInterface) ){
              
              BusinessQuery businessQuery = ((BusinessQueryProviderInterface)model).getBusinessQuery();
              BusinessModel businessModel = businessQuery.getBusinessModel();
              if (businessModel !=null) {
                 // The rule class is resolved by name once and kept in a static field shared by
                 // all instances. Unsynchronized access can at most load the same class twice.
                 List rules = businessModel.getObjects(true, drillThroughToDetailClass==null?(drillThroughToDetailClass=classForName("com.ralnoro.iquery.metadata.business.DrillThroughToDetail")):drillThroughToDetailClass);
                 if (rules != null && !rules.isEmpty()){
                    DrillThroughToDetail drillThroughRule = ((DrillThroughToDetail)rules.get(0));
                    isDrillThroughEnabled = drillThroughRule.isDrillThroughAllowed();
                 }
              }
         }
         
         return isDrillThroughEnabled;

      } catch (Exception e) {
         LoggerRepository.getLogger(getClass().getName(), null).error(e.getMessage(), e);
         return false;
      }
     
   }

   /**
    * Get the enabled status of this command.
    * @param filter - The commands included in the filter
    * @return CommandStatus (0 if enabled, 2 if disabled)
    */
   public int getCommandStatus(ActionSupportFilter filter) {
      try {

      //drill through to detail
      //distinguish between the tupleElement and cell on the grid..(row/column)
      Object model = filter.getAttribute("model");

      TupleElementInterface tupleElement = (TupleElementInterface) filter.getAttribute("tupleElement");
      
      List teList = new ArrayList();
      // A null tupleElement means the command came from a grid cell, so the tuples are rebuilt
      // from the filter's rowTuples and columnTuples at the "row" and "column" indexes. When a
      // tuples attribute is present its matching index attribute must be an Integer, or the cast
      // or unboxing throws and the command reports disabled.
      if (tupleElement == null) {
         //this ShowDetail command was activated from a cell thats right clicked
         //pass along the int row/column
         Object tuples = filter.getAttribute("rowTuples");

         if (tuples != null){
            TupleInterface[] rowTuples = (TupleInterface[])tuples;
            int rowIndex = ((Integer) filter.getAttribute("row")).intValue();
            TupleElementInterface[] te = rowTuples[rowIndex].getElements(0,-1);
            for (int i=0; i<te.length; i++){
               teList.add(te[i]);
            }
         }

         tuples = filter.getAttribute("columnTuples");

         if (tuples != null){
            TupleInterface[] colTuples = (TupleInterface[])tuples;
            int colIndex = ((Integer) filter.getAttribute("column")).intValue();
            TupleElementInterface[] te = colTuples[colIndex].getElements(0,-1);
            for (int i=0; i<te.length; i++){
               teList.add(te[i]);
            }
         }
      }else if (tupleElement != null) {
         //this ShowDetail command was activated from a tupleElement thats right clicked
         //pass along the list or tupleElements in the tuple that the tupleElement belongs to
         TupleElementInterface[] te = tupleElement.getTuple().getElements(0, -1);
         for (int i=0; i<te.length; i++){
            teList.add(te[i]);
         }
      }

      TupleElementInterface[] te = (TupleElementInterface[])teList.toArray(new TupleElementInterface[0]);

      // ShowDetail validation runs first. Only a valid request reaches the cube and rule checks,
      // which repeat the logic of isSupported.
      boolean isIQShowDetailEnabled = false;
      if (model instanceof OLAPDataSetInterface) {
         isIQShowDetailEnabled = ShowDetail.isShowDetailValid((OLAPDataSetInterface)model, te);
      }

      // if the show detail request is not valid the command is disabled.
      // if it is valid then checks to see if drill through is enabled in the metadata.
      if (!isIQShowDetailEnabled) return 2;
      String cubeName = ((OLAPDataSetInterface)model).getCubeName();
         if (cubeName == null)
         return 2;

      //Find the cube. Check 'drill-through' is enabled in the cube
      Filter cubeFilter = new Filter();
      cubeFilter.setCubeName(cubeName);

      MetadataInterface metadata = ((OLAPDataSetInterface)model).getDatabaseMetadata();

      CubeInterface[] cubes = metadata.getCubes(cubeFilter);

      boolean isDrillThroughEnabled = cubes[0].isDrillThroughEnabled();

      if (isDrillThroughEnabled && (model instanceof BusinessQueryProviderInterface) ){

           BusinessQuery businessQuery = ((BusinessQueryProviderInterface)model).getBusinessQuery();
           BusinessModel businessModel = businessQuery.getBusinessModel();
           if (businessModel !=null) {
              List rules = businessModel.getObjects(true, drillThroughToDetailClass==null?(drillThroughToDetailClass=classForName("com.ralnoro.iquery.metadata.business.DrillThroughToDetail")):drillThroughToDetailClass);
              if (rules != null && !rules.isEmpty()){
                 DrillThroughToDetail drillThroughRule = ((DrillThroughToDetail)rules.get(0));
                 isDrillThroughEnabled = drillThroughRule.isDrillThroughAllowed();
              }
           }
      }

      if (!isDrillThroughEnabled)
         return 2;

         return 0;

      } catch (Exception e) {
         LoggerRepository.getLogger(getClass().getName(), null).error(e.getMessage(), e);
         return 2;
      }
   }

   static Class drillThroughToDetailClass;

   /**
    * Loads a class by name, failing with NoClassDefFoundError if it is missing
    */
   static Class classForName(String s){
      try
      {
         return Class.forName(s);
      }
      catch(ClassNotFoundException e)
      {
         throw (NoClassDefFoundError)(new NoClassDefFoundError()).initCause(e);
      }
   }
   
}

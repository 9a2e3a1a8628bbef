package com.ralnoro.dataselectors.ranking;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemRankFilter;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

/**
 * Holds ranking settings for a query and reads the rank filter stored on each data item, using
 * OLAP or relational filter classes depending on the model.
 */
public abstract class BaseRankingSelectorAdapter implements RankingSelectorInterface {
    private boolean isTop = true;
    private boolean isPercentage = true;
    private int rankingCount=10;//default is 10
    protected BusinessQuery dataModel;
    private boolean isIncludeTies;//set the default for all OLAP and relational
    private String includeTies;
    private int rankType;

    protected boolean valuesFromDataModel;

    protected Object model;
    private boolean isOLAP=false;
    protected Map rankStatuses;

    protected Locale locale;
    protected String RB_KEY="RankingSelector.";
    protected java.util.ResourceBundle bundle;
    protected Map dataItems;
    /**
     * Creates a new instance.
     */
    public BaseRankingSelectorAdapter() {
    }

    //  default is 'Top'
    /**
     * @return true if the product is supposed to display rankings based on descending
     * order of the dataItem's measure value (or aggregated measure value for OLAP) or
     * false of the ranking is supposed to be based on the ascending order of the values.
     **/
    public boolean topRanking(){
        return isTop;
    }
    // default value is 10
    /**
     * @return an integer value representing the number of members that will be ranked
     * from the dataItem's members
     **/
    public int rankingCount(){
        return rankingCount;
    }
    //default is True
    /**
     * @return Set to true if the product is supposed to display the ranking values
     * as a percentage of the overall 100% values or false if the ranking is
     * displayed as "flat"(or total value) versus percentage
     **/
    public boolean percentageRanking(){
        return isPercentage;
    }
    /**
     * @param isTop true if the product is supposed to display rankings based on descending
     * order of the dataItem's measure value (or aggregated measure value for OLAP) or
     * false of the ranking is supposed to be based on the ascending order of the values.
     **/
    public void topRanking(boolean isTop){
        this.isTop=isTop;
    }
    /**
     * @param isPercentage Set to true if the product is supposed to display the ranking values
     * as a percentage of the overall 100% values or false if the ranking is
     * displayed as "flat"(or total value) versus percentage
     **/
    public void percentageRanking(boolean isPercentage){
        this.isPercentage=isPercentage;
    }
    /**
     * @param count an integer value representing the number of members that
     * will be ranked from the dataItem's members
     **/
    public void rankingCount(int count){
        // Zero or negative counts are ignored and the previous count, 10 by default, is kept.
        if (count>0)
            rankingCount=count;
    }

    protected Map dataItems() {
    	return this.dataItems;
    }

    protected void dataItems(Map dataItems) {
    	this.dataItems = dataItems;
    }

    /**
     * @param model The base business model that can be used to modify and query the AF dataModel
     **/
    public void dataModel(BusinessQuery model) {
        // Resetting to the same model or to null does nothing, and initDataItems runs only for a
        // new model.
        if (dataModel!=model&&model!=null){
            dataModel=model;

        	// isOLAP follows the kind of each new model, so switching to a relational model clears
        	// it.
        	isOLAP = model.getInputStructure().isOLAP() == true;
        	initDataItems();
        }
    }

    /**
     *@return The base business model reference
     **/
    public BusinessQuery dataModel() {
        return dataModel;
    }

    protected abstract void initDataItems();

    /**
     * Sets the isIncludeTies flag value
     * @param isIncludeTies flag value to be set
     */
    public void includeTies(boolean isIncludeTies){
        this.isIncludeTies=isIncludeTies;
    }
    /**
     * @return The isIncludeTies flag value
     */
    public boolean includeTies(){
        return isIncludeTies;
    }


    /**
     * Sets the IncludeTies flag value
     * @param isIncludeTies flag value to be set
     */
    public void setIncludeTies(String isIncludeTies){
        this.includeTies=isIncludeTies;
    }
    /**
     *@return The includeTies flag value
     **/
    public String getIncludeTies(){
        return includeTies;
    }



    public void rankType(int rankType){

        // OLAP accepts rank types 0, 1 and 2; relational accepts only 0. Any other value is
        // ignored and the old type kept.
        if (isOLAP){
            if ((rankType==0)||(rankType==1)||(rankType==2))
              this.rankType=rankType;
        }
        else
            if (rankType==0)
              this.rankType=rankType;
    }

    public int rankType(){
        return rankType;
    }

    public abstract Map rankTypes();

    /**
     * Flag indicating whether or not rank values are obtained from relational datamodel
     */
    public boolean valuesFromDataModel()
    {
    	return valuesFromDataModel;
    }

    /**
     * Sets the valuesFromDataModel flag.
     * @param newValue the new flag value
     */
    public void valuesFromDataModel(boolean newValue)
    {
        this.valuesFromDataModel = newValue;
    }

    /**
     * Return the Rank status for a data item ID, if rank status is empty which means that the
     * dataItem is not rank by the filter, then null is returned.
     * @param dataItemID The data item ID
     */
    public abstract String dataItemRankStatus(String dataItemID);

    /**
     * Save all of the current data items' rankStatus into a map
     * @param rankStatuses The rank statuses to be saved
     */
    protected void rankStatuses(Map rankStatuses){
        this.rankStatuses=rankStatuses;
    }
    /**
     * Retrieve the rank status map contained in this class
     * @return The rank statuses.
     */
    protected Map rankStatuses(){
        return rankStatuses;
    }

    /**
     * Return rankOrder for a dataItem's ID
     * @param dataItemID ID associated with the data item to be queried.
     * @return rank order, valid values are "T", "B" or null ("B" means 'Bottom'  and "T" means 'Top')
     */
    public String rankOrder(String dataItemID){
        String rankOrder=null;

        Object filter =getRankFilter(dataItemID);

        if(filter != null) {
            if(this.isOLAP){
                if(filter instanceof com.ralnoro.iquery.metadata.business.step.olap.DataItemRankFilter){
                    int order = ((DataItemRankFilter)filter).getRankOrder();
                    // Filter order 0 maps to "T" and 1 to "B"; any other order yields null.
                    if (order==0)
                        rankOrder = "T"  ;
                    else if (order==1)
                        rankOrder = "B";
                }
            }
            else{
                if (filter instanceof com.ralnoro.iquery.metadata.business.step.relational.DataItemRankFilter){
                   int order = ((com.ralnoro.iquery.metadata.business.step.relational.DataItemRankFilter)filter).getRankOrder();
                    if (order==0)
                        rankOrder = "T";
                    else if (order==1)
                        rankOrder = "B";
                }
            }
        }
        return rankOrder;
    }

    /**
     * Return rank value for a data item ID
     * @param dataItemID ID associated with the data item to be queried
     * @return rank value
     */
    public int rankValue(String dataItemID){
        // -9999 means no matching rank filter was found for the data item.
        int rankValue= -9999;

        Object filter =getRankFilter(dataItemID);

        if(filter != null) {
            if(this.isOLAP){
                if (filter instanceof com.ralnoro.iquery.metadata.business.step.olap.DataItemRankFilter)
                    rankValue = ((DataItemRankFilter)filter).getValue();
            }
            else{
                if (filter instanceof com.ralnoro.iquery.metadata.business.step.relational.DataItemRankFilter)
                    rankValue = ((com.ralnoro.iquery.metadata.business.step.relational.DataItemRankFilter)filter).getValue();
            }
        }

        return rankValue;

    }

    /**
     * Return rank type for a data item ID
     * @param dataItemID ID associated with the data item to be queried
     * @return rank type id, rank values for OLAP are: 0, 1 or 2.  For relational, 0.
     */
    public int rankType(String dataItemID){
        // -9999 means no matching rank filter was found.
        int rankType=-9999;
        Object filter =getRankFilter(dataItemID);

        if(filter != null) {
            if(this.isOLAP){
                if (filter instanceof com.ralnoro.iquery.metadata.business.step.olap.DataItemRankFilter){
                    rankType = ((DataItemRankFilter)filter).getRankType();
                }
            }
            else{
                if (filter instanceof com.ralnoro.iquery.metadata.business.step.relational.DataItemRankFilter){
                    rankType = ((com.ralnoro.iquery.metadata.business.step.relational.DataItemRankFilter)filter).getRankType();
                }
            }
        }
        return rankType;
    }

    /**
     * Return includeTies flag defined for a data item ID
     * @param dataItemID ID associated with the data item to be queried
     * @return includeTies flag
     */
    public boolean includeTies(String dataItemID){
        boolean includeTies=false;

        Object filter =getRankFilter(dataItemID);

        if(filter != null) {
            if(this.isOLAP){
                if (filter instanceof com.ralnoro.iquery.metadata.business.step.olap.DataItemRankFilter)
                    includeTies = ((DataItemRankFilter)filter).isIncludeTies();
            }
            else{
                if (filter instanceof com.ralnoro.iquery.metadata.business.step.relational.DataItemRankFilter)
                    includeTies = ((com.ralnoro.iquery.metadata.business.step.relational.DataItemRankFilter)filter).isIncludeTies();
            }
        }
        return includeTies;
    }

    /**
     * Return includeTies flag defined for a data item ID
     * @param dataItemID ID associated with the data item to be queried
     * @return the string "0" or "1", which represents whether or not to include Ties not considering the limits
     */
    public String getIncludeTies(String dataItemID){
        // Encodes the filter's includeTies flag as "1"; "0" covers both false and no filter.
        String includeTies="0";

        Object filter =getRankFilter(dataItemID);

        if(filter != null) {
            if(this.isOLAP){
                if (filter instanceof com.ralnoro.iquery.metadata.business.step.olap.DataItemRankFilter)
                    if (((DataItemRankFilter)filter).isIncludeTies())
                        includeTies = "1";
            }
            else{
                if (filter instanceof com.ralnoro.iquery.metadata.business.step.relational.DataItemRankFilter)
                  if (((com.ralnoro.iquery.metadata.business.step.relational.DataItemRankFilter)filter).isIncludeTies())
                    includeTies = "1";
            }
        }
        return includeTies;
    }

    /**
     * Return the number of rankType item in the property supported by this RankingSelectorInterface
     * @return the number of rankType item
     */
    public int countRankTypeValue(){
        // Returns 0 in both the OLAP and relational cases.
        int rankTypeSize=0;
        if (this.isOLAP)
            rankTypeSize=0;

        return rankTypeSize;
    }

    /**
     * Return the rank filter defined on a data item
     * @param dataItemID ID associated with the data item to be queried
     * @return filter a rank filter, if no rank filter defined, return null
     */
    protected Object getRankFilter(String dataItemID){
        // Only the first step of the class matching the model kind counts; a filter of the other
        // kind is not seen.
        Object filter = null;

        List steps = this.getDataItemSteps(dataItemID);
        if (steps != null){
            Iterator iterator = steps.iterator();
            Object step =null;

            while(iterator.hasNext()){
                step = iterator.next();
                if(this.isOLAP){
                    if (step instanceof com.ralnoro.iquery.metadata.business.step.olap.DataItemRankFilter){
                        filter=step;
                        break;
                    }
                }
                else{
                    if (step instanceof com.ralnoro.iquery.metadata.business.step.relational.DataItemRankFilter){
                        filter=step;
                        break;
                    }
                }
            }//while
        }//if (steps != null)

        return filter;
    }

    /**
     * Return the List of data item steps associated with the a data item ID
     * @param dataItemID ID associated with the data item to be queried
     * @return steps List of steps associated with this data item.  Null of no steps defined.
     */
    private List getDataItemSteps(String dataItemID){
        List steps =null;

        BusinessQuery dataModel= this.dataModel();
        DataItem dataItem = null;
        // An unknown ID or a metadata error yields null steps, and so no filter; a null model or
        // business model would throw here instead.
        try{
            dataItem = (DataItem)dataModel.getBusinessModel().getBusinessItemByID(dataItemID);
        }catch(MetadataException me){
        }
        if (dataItem!=null){
            steps= dataItem.getSteps();
        }

        return steps;
    }

    public void setModel(Object model) {
        this.model = model;
    }

    public Object getModel( ) {
        return this.model;
    }

    public void setLocale( Locale locale ) {
        this.locale = locale;

        if ( locale != null ) {
            // The bundle is loaded only for a non-null locale; until then the localized-text
            // methods have no bundle to use.
            bundle = ResourceBundle.getBundle(
                "com.ralnoro.swing.visuals.dataselectors.ranking.Resources", locale );
        }
    }

    public Locale getLocale( ) {
        return this.locale;
    }

    public String getLocalizedInfoText(String rankOrder,
                          int rankValue,
                          int rankType,
                          String includeTies,
                          String basedOnDesc){
    	String infoText=null;
    	// Any order other than "T", ignoring case, is shown with the bottom label; a null order is
    	// passed on as null.
    	if (rankOrder!=null)
            rankOrder = rankOrder.equalsIgnoreCase("T") ? bundle.getString(RB_KEY+"topRadio.txt") :
                                                                  bundle.getString(RB_KEY+"bottomRadio.txt");

        String remoteRankTypeInfo = bundle.getString(RB_KEY+"count.txt");

        // Relational models always use the count label; for OLAP, types 1 and 2 use the percent
        // and sum labels and any other type uses count.
        if (this.isOLAP){
            switch (rankType){
              case 1:remoteRankTypeInfo= bundle.getString(RB_KEY+"percent.txt");
                     break;
              case 2:remoteRankTypeInfo = bundle.getString(RB_KEY+"sum.txt");
                     break;
            }
        }

        infoText = com.ralnoro.swing.visuals.dataselectors.Util.localizeRankStatus(rankOrder,
                                         rankValue,
                                         remoteRankTypeInfo,
                                         includeTies,
                                         basedOnDesc,
                                         this.getLocale());
        return infoText;

    }

  /**
   * Returns null when the text or bundle is missing; the key is prefixed with RB_KEY, e.g.
   * "count.txt" looks up "RankingSelector.count.txt".
   */
  public String getLocalizedText(String text){
      String localizedText=null;

    if ((text!=null)&&(bundle!=null)){
        localizedText = bundle.getString(RB_KEY+text);
    }

    return localizedText;
  }

}

package com.ralnoro.dataselectors.ranking;

import com.ralnoro.iquery.metadata.business.BusinessQuery;

import java.util.Locale;
import java.util.Map;

/**
 * The model of a ranking selector: a rank (top or bottom, a count or a percentage, with or
 * without ties) on a query, read from the query's rank steps or held by the selector.
 */
public interface RankingSelectorInterface {

    /**
     * True for a top ranking, false for a bottom one.
     */
    public boolean topRanking();

    /**
     * A count of items, or a percentage when percentageRanking() is true.
     */
    public int rankingCount();

    public boolean percentageRanking();

    public void topRanking(boolean isTop);

    public void percentageRanking(boolean isPercentage);

    public void rankingCount(int count);

    public void dataModel(BusinessQuery model);

    public BusinessQuery dataModel();

    /**
     * The same setting as the string form below, given as a boolean.
     */
    public void includeTies(boolean isIncludeTies);

    public boolean includeTies();

    public void setIncludeTies(String isIncludeTies);

    public String getIncludeTies();

    public void rankType(int rankType);

    public int rankType();

    /**
     * When true, the getters read the query's rank steps; when false, they return the values held
     * by the selector.
     */
    public boolean valuesFromDataModel();

    public void valuesFromDataModel(boolean newValue);

    /**
     * These take the rank of one data item, given by its id, rather than the selector's own held
     * rank.
     */
    public String rankOrder(String dataItemID);

    public int rankValue(String dataItemID);

    public int rankType(String dataItemID);

    public boolean includeTies(String dataItemID);

    public String getIncludeTies(String dataItemID);

    public int countRankTypeValue();

    public void setModel(Object model);

    public Object getModel( );

    public void setLocale( Locale locale );

    public Locale getLocale( );

    public String getLocalizedInfoText(String rankOrder, int rankValue, int rankType, String includeTies, String basedOnDesc);

    public String getLocalizedText(String text);

    /** @return the items that can be ranked, ids to labels */
    public Map rankableColumnNames();

    /** @return the kinds of rank offered, Integer types to shown names */
    public Map rankTypes();

    /** @return the readable text of the item's rank, or null */
    public String dataItemRankStatus(String dataItemID);
}
